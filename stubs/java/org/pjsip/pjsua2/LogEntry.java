package org.pjsip.pjsua2;

// Stand-in for pjsua2's LogEntry (pjsip's native SIP/media library; no Java artifact is served).
public class LogEntry {
    private final String threadName;
    private final String msg;

    LogEntry(String threadName, String msg) {
        this.threadName = threadName;
        this.msg = msg;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getMsg() {
        return msg;
    }
}
