package org.pjsip.pjsua2;

// Stand-in for pjsua2's UaConfig (pjsip's native SIP/media library; no Java artifact is served).
public class UaConfig {
    private int natTypeInSdp;
    private boolean stunIgnoreFailure;
    private boolean mwiUnsolicitedEnabled;

    public void setNatTypeInSdp(int natTypeInSdp) {
        this.natTypeInSdp = natTypeInSdp;
    }

    public void setStunIgnoreFailure(boolean stunIgnoreFailure) {
        this.stunIgnoreFailure = stunIgnoreFailure;
    }

    public void setMwiUnsolicitedEnabled(boolean mwiUnsolicitedEnabled) {
        this.mwiUnsolicitedEnabled = mwiUnsolicitedEnabled;
    }
}
