package org.pjsip.pjsua2;

// Stand-in for pjsua2's CallInfo (pjsip's native SIP/media library; no Java artifact is served):
// a snapshot of one call leg.
public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final String remoteUri;
    private final pjsip_role_e role;
    private final CallMediaInfoVector media = new CallMediaInfoVector();
    private final TimeVal connectDuration;

    CallInfo(Call call) {
        state = call.state;
        lastStatusCode = call.lastStatusCode;
        remoteUri = call.remoteUri;
        role = call.role;
        media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, call.mediaStatus, pjsua2.INVALID_ID));
        if (call.video) {
            boolean shown = call.mediaStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO, call.mediaStatus, shown ? 0 : pjsua2.INVALID_ID));
        }
        // The duration is truncated to whole seconds since the answer (2.7 s gives 2), and is 0 if
        // the call was never answered; pjsua2 also fills milliseconds.
        connectDuration = new TimeVal(call.connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - call.connectedAt) / 1000));
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }
}
