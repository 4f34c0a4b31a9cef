/*
 * Setters only store their values; unlike pjsua2's TlsConfig, it has no getters to read them back.
 */
package org.pjsip.pjsua2;

// Stand-in for pjsua2's TlsConfig (pjsip's native SIP/media library; no Java artifact is served).
public class TlsConfig {
    private String certFile, caListFile;
    private pjsip_ssl_method method;
    private IntVector ciphers;
    private boolean verifyServer;

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }

    public void setCaListFile(String caListFile) {
        this.caListFile = caListFile;
    }

    public void setMethod(pjsip_ssl_method method) {
        this.method = method;
    }

    public void setCiphers(IntVector ciphers) {
        this.ciphers = ciphers;
    }

    public void setVerifyServer(boolean verifyServer) {
        this.verifyServer = verifyServer;
    }
}
