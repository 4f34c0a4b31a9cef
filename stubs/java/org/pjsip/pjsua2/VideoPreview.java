package org.pjsip.pjsua2;

// Stand-in for pjsua2's VideoPreview (pjsip's native SIP/media library; no Java artifact is served): no camera, it only keeps the window the preview is shown on.
public class VideoPreview {
    private final int devId;
    private VideoWindowHandle window;

    public VideoPreview(int devId) {
        this.devId = devId;
    }

    public void start(VideoPreviewOpParam param) {
        window = param.getWindow();
    }

    public void stop() {
        window = null;
    }
}
