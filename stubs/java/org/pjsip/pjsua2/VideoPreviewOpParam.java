package org.pjsip.pjsua2;

// Stand-in for pjsua2's VideoPreviewOpParam (pjsip's native SIP/media library; no Java artifact is served).
public class VideoPreviewOpParam {
    private VideoWindowHandle window = new VideoWindowHandle();

    public void setWindow(VideoWindowHandle window) {
        this.window = window;
    }

    public VideoWindowHandle getWindow() {
        return window;
    }
}
