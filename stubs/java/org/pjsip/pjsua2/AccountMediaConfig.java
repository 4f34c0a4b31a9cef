package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountMediaConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountMediaConfig {
    private int srtpSecureSignaling;
    private pjmedia_srtp_use srtpUse;

    public void setSrtpSecureSignaling(int srtpSecureSignaling) {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }

    public void setSrtpUse(pjmedia_srtp_use srtpUse) {
        this.srtpUse = srtpUse;
    }
}
