package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountInfo (pjsip's native SIP/media library; no Java artifact is served).
public class AccountInfo {
    private final boolean regIsActive;

    AccountInfo(boolean regIsActive) {
        this.regIsActive = regIsActive;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }
}
