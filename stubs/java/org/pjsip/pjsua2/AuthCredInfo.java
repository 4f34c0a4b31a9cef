package org.pjsip.pjsua2;

// Stand-in for pjsua2's AuthCredInfo (pjsip's native SIP/media library; no Java artifact is served).
public class AuthCredInfo {
    private final String scheme, realm, username, data;
    private final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
