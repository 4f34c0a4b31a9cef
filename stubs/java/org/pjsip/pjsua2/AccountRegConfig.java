package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountRegConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountRegConfig {
    private String registrarUri;
    private long timeoutSec, proxyUse;
    boolean registerOnAdd = true;

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public void setTimeoutSec(long timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setRegisterOnAdd(boolean registerOnAdd) {
        this.registerOnAdd = registerOnAdd;
    }

    public void setProxyUse(long proxyUse) {
        this.proxyUse = proxyUse;
    }
}
