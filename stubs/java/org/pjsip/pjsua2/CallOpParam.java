package org.pjsip.pjsua2;

// Stand-in for pjsua2's CallOpParam (pjsip's native SIP/media library; no Java artifact is served).
public class CallOpParam {
    pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }
}
