package org.pjsip.pjsua2;

// Stand-in for pjsua2's EpConfig (pjsip's native SIP/media library; no Java artifact is served).
public class EpConfig {
    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();
    private final MediaConfig medConfig = new MediaConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }
}
