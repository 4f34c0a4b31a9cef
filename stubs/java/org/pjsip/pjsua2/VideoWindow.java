package org.pjsip.pjsua2;

// Stand-in for pjsua2's VideoWindow (pjsip's native SIP/media library; no Java artifact is served): no video engine, it only keeps the handle it is given.
public class VideoWindow {
    private final int id;
    private VideoWindowHandle window;

    public VideoWindow(int id) {
        this.id = id;
    }

    public void setWindow(VideoWindowHandle window) {
        this.window = window;
    }
}
