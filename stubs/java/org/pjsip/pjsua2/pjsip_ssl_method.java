package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsip_ssl_method (pjsip's native SIP/media library; no Java artifact is served).
public enum pjsip_ssl_method {
    PJSIP_TLSV1_2_METHOD(5);

    private final int value;

    pjsip_ssl_method(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
