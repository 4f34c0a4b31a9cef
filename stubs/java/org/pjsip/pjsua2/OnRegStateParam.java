package org.pjsip.pjsua2;

// Stand-in for pjsua2's OnRegStateParam (pjsip's native SIP/media library; no Java artifact is served).
public class OnRegStateParam {
    private final pjsip_status_code code;
    private final String reason;

    OnRegStateParam(pjsip_status_code code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
