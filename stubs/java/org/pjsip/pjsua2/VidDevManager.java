package org.pjsip.pjsua2;

// Stand-in for pjsua2's VidDevManager (pjsip's native SIP/media library; no Java artifact is served).
public class VidDevManager {
    private pjmedia_orient captureOrient = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;

    public void setCaptureOrient(int devId, pjmedia_orient orient, boolean keep) {
        captureOrient = orient;
    }
}
