package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountConfig {
    String idUri;
    /**
     * Only idUri, registration and IP-change settings are used; NAT, video, media and SIP settings
     * do nothing, unlike pjsua2.
     */
    private final AccountNatConfig natConfig = new AccountNatConfig();
    final AccountIpChangeConfig ipChangeConfig = new AccountIpChangeConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();
    final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountIpChangeConfig getIpChangeConfig() {
        return ipChangeConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }
}
