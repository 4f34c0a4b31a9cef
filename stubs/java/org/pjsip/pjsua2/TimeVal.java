package org.pjsip.pjsua2;

// Stand-in for pjsua2's TimeVal (pjsip's native SIP/media library; no Java artifact is served).
public class TimeVal {
    private final int sec;

    TimeVal(int sec) {
        this.sec = sec;
    }

    public int getSec() {
        return sec;
    }
}
