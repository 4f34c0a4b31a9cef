package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountVideoConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountVideoConfig {
    private boolean autoTransmitOutgoing, autoShowIncoming;

    public void setAutoTransmitOutgoing(boolean autoTransmitOutgoing) {
        this.autoTransmitOutgoing = autoTransmitOutgoing;
    }

    public void setAutoShowIncoming(boolean autoShowIncoming) {
        this.autoShowIncoming = autoShowIncoming;
    }

    /** The default capture device: pjmedia's PJMEDIA_VID_DEFAULT_CAPTURE_DEV. */
    public int getDefaultCaptureDevice() {
        return -1;
    }
}
