package org.pjsip.pjsua2;

// Stand-in for pjsua2's TransportConfig (pjsip's native SIP/media library; no Java artifact is served).
public class TransportConfig {
    private TlsConfig tlsConfig = new TlsConfig();

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }
}
