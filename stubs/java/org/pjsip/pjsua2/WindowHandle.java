package org.pjsip.pjsua2;

// Stand-in for pjsua2's WindowHandle (pjsip's native SIP/media library; no Java artifact is served): the Android Surface video is drawn on.
public class WindowHandle {
    private Object window;

    public void setWindow(Object window) {
        this.window = window;
    }

    public Object getWindow() {
        return window;
    }
}
