package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsip_role_e (pjsip's native SIP/media library; no Java artifact is served).
public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
