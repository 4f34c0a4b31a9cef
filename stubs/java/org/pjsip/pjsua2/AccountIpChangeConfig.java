package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountIpChangeConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountIpChangeConfig {
    private boolean shutdownTp;
    boolean hangupCalls;
    private long reinviteFlags;

    public void setShutdownTp(boolean shutdownTp) {
        this.shutdownTp = shutdownTp;
    }

    public void setHangupCalls(boolean hangupCalls) {
        this.hangupCalls = hangupCalls;
    }

    public void setReinviteFlags(long reinviteFlags) {
        this.reinviteFlags = reinviteFlags;
    }
}
