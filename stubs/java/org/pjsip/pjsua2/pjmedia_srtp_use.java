package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjmedia_srtp_use (pjsip's native SIP/media library; no Java artifact is served).
public enum pjmedia_srtp_use {
    PJMEDIA_SRTP_MANDATORY(2);

    private final int value;

    pjmedia_srtp_use(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
