package org.pjsip.pjsua2;

// Stand-in for pjsua2's pjmedia_type (pjsip's native SIP/media library; no Java artifact is served).
public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
