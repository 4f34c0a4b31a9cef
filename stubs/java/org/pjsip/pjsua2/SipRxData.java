package org.pjsip.pjsua2;

// Stand-in for pjsua2's SipRxData (pjsip's native SIP/media library; no Java artifact is served).
public class SipRxData {
    private final String wholeMsg;

    SipRxData(String wholeMsg) {
        this.wholeMsg = wholeMsg;
    }

    public String getWholeMsg() {
        return wholeMsg;
    }
}
