package org.pjsip.pjsua2;

// Stand-in for pjsua2's CodecInfo (pjsip's native SIP/media library; no Java artifact is served).
public class CodecInfo {
    private final String codecId;

    CodecInfo(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return codecId;
    }
}
