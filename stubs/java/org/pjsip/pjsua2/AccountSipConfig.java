package org.pjsip.pjsua2;

// Stand-in for pjsua2's AccountSipConfig (pjsip's native SIP/media library; no Java artifact is served).
public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
