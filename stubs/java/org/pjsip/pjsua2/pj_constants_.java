package org.pjsip.pjsua2;

// Stand-in for pjsua2's pj_constants_ (pjsip's native SIP/media library; no Java artifact is served).
public enum pj_constants_ {
    PJ_TRUE(1);

    private final int value;

    pj_constants_(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
