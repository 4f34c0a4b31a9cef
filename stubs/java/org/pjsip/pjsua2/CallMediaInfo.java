package org.pjsip.pjsua2;

// Stand-in for pjsua2's CallMediaInfo (pjsip's native SIP/media library; no Java artifact is served).
public class CallMediaInfo {
    private final pjmedia_type type;
    private final pjsua_call_media_status status;
    private final int videoIncomingWindowId;

    CallMediaInfo(pjmedia_type type, pjsua_call_media_status status, int videoIncomingWindowId) {
        this.type = type;
        this.status = status;
        this.videoIncomingWindowId = videoIncomingWindowId;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    public int getVideoIncomingWindowId() {
        return videoIncomingWindowId;
    }

    public VideoWindow getVideoWindow() {
        return new VideoWindow(videoIncomingWindowId);
    }

    /** The capture device: pjmedia's PJMEDIA_VID_DEFAULT_CAPTURE_DEV. */
    public int getVideoCapDev() {
        return -1;
    }
}
