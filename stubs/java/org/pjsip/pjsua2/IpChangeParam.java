package org.pjsip.pjsua2;

// Stand-in for pjsua2's IpChangeParam (pjsip's native SIP/media library; no Java artifact is served).
public class IpChangeParam {
    private boolean restartListener;
    private long restartLisDelay;

    public void setRestartListener(boolean restartListener) {
        this.restartListener = restartListener;
    }

    public void setRestartLisDelay(long restartLisDelay) {
        this.restartLisDelay = restartLisDelay;
    }
}
