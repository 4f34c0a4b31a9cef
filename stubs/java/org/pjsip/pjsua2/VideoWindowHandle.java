package org.pjsip.pjsua2;

// Stand-in for pjsua2's VideoWindowHandle (pjsip's native SIP/media library; no Java artifact is served).
public class VideoWindowHandle {
    private final WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() {
        return handle;
    }
}
