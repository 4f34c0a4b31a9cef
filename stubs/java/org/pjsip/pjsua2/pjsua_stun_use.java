package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsua_stun_use (pjsip's native SIP/media library; no Java artifact is served).
public enum pjsua_stun_use {
    PJSUA_STUN_USE_DISABLED(1);

    private final int value;

    pjsua_stun_use(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
