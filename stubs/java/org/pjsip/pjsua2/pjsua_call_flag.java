package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjsua_call_flag (pjsip's native SIP/media library; no Java artifact is served).
public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1),
    PJSUA_CALL_UPDATE_CONTACT(2);

    private final int value;

    pjsua_call_flag(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
