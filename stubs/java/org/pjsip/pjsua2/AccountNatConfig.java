package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountNatConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountNatConfig {
    private pjsua_stun_use sipStunUse;
    private int contactRewriteUse, contactRewriteMethod;

    public void setSipStunUse(pjsua_stun_use sipStunUse) {
        this.sipStunUse = sipStunUse;
    }

    public void setContactRewriteUse(int contactRewriteUse) {
        this.contactRewriteUse = contactRewriteUse;
    }

    public void setContactRewriteMethod(int contactRewriteMethod) {
        this.contactRewriteMethod = contactRewriteMethod;
    }
}
