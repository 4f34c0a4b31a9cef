package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsip_transport_type_e (pjsip's native SIP/media library; no Java artifact is served).
public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TLS(3);

    private final int value;

    pjsip_transport_type_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
