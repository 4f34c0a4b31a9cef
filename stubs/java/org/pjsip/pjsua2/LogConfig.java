package org.pjsip.pjsua2;

// Stand-in for pjsua2's LogConfig (pjsip's native SIP/media library; no Java artifact is served).
public class LogConfig {
    LogWriter writer;

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }
}
