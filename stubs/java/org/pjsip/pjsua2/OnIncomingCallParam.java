package org.pjsip.pjsua2;

// Stand-in for pjsua2's OnIncomingCallParam (pjsip's native SIP/media library; no Java artifact is served).
public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, SipRxData rdata) {
        this.callId = callId;
        this.rdata = rdata;
    }

    public int getCallId() {
        return callId;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
