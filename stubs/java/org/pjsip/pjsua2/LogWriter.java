package org.pjsip.pjsua2;

// Stand-in for pjsua2's LogWriter (pjsip's native SIP/media library; no Java artifact is served): receives the endpoint's log lines.
public class LogWriter {
    public void write(LogEntry entry) {
    }
}
