package org.pjsip.pjsua2;

// Stand-in for pjsua2's Call (pjsip's native SIP/media library; no Java artifact is served): one
// leg of an in-process call. The other leg belongs to an Account in this process or to a
// RemoteParty; both legs get onCallState/onCallMediaState in the order pjsua reports them.
public class Call {
    final Account account;
    int id = pjsua2.INVALID_ID;
    Call peer;
    String localUri;
    String remoteUri;
    pjsip_role_e role;
    boolean video;
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    volatile pjsip_status_code lastStatusCode;
    volatile pjsua_call_media_status mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    volatile long connectedAt;
    volatile boolean deleted;
    private final AudioMedia audioMedia = new AudioMedia();

    public Call(Account account) {
        this(account, pjsua2.INVALID_ID);
    }

    /** Given the id from Account.onIncomingCall, this becomes the answering leg of that call. */
    public Call(Account account, int callId) {
        this.account = account;
        localUri = account.idUri;
        account.calls.add(this);
        Call caller = RemoteParty.invites.remove(callId);
        if (caller != null) {
            answering(caller, callId);
        }
    }

    /** A leg of a RemoteParty user. */
    Call(String localUri) {
        account = null;
        this.localUri = localUri;
    }

    void answering(Call caller, int callId) {
        id = callId;
        role = pjsip_role_e.PJSIP_ROLE_UAS;
        peer = caller;
        caller.peer = this;
        remoteUri = "<" + caller.localUri + ">";
        video = caller.video;
        state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        id = RemoteParty.nextCallId();
        role = pjsip_role_e.PJSIP_ROLE_UAC;
        remoteUri = dstUri;
        video = prm.getOpt().videoCount > 0;
        report(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING, null);
        RemoteParty.invite(this, dstUri);
    }

    /** 1xx rings, 2xx connects (with video if both sides want it), 3xx-6xx rejects. */
    public void answer(CallOpParam prm) {
        if (peer == null || (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            return;
        }
        int code = prm.statusCode.swigValue();
        if (code < 200) {
            report(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.statusCode, null);
            peer.report(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.statusCode, null);
        } else if (code < 300) {
            video = peer.video = video && prm.getOpt().videoCount > 0;
            connectedAt = peer.connectedAt = System.currentTimeMillis();
            // Answerer: CONNECTING and media; caller: CONNECTING, media, ACK sent (CONFIRMED);
            // answerer gets the ACK (CONFIRMED).
            report(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK, null);
            report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            peer.report(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK, null);
            peer.report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            peer.report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, null);
            report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, null);
        } else {
            end(prm.statusCode);
        }
    }

    /** CANCEL before an answer (487), BYE after it (200), or a reject of a call not yet answered here. */
    public void hangup(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            end(pjsip_status_code.PJSIP_SC_OK);
        } else if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
            end(prm.statusCode != null ? prm.statusCode : pjsip_status_code.PJSIP_SC_DECLINE);
        } else {
            end(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
        }
    }

    void end(pjsip_status_code code) {
        report(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, null);
        if (peer != null) {
            peer.report(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, null);
        } else {
            RemoteParty.invites.remove(id);
        }
    }

    public void setHold(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
            peer.report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD);
        }
    }

    /** Only the unhold re-INVITE changes anything here: media becomes active on both legs. */
    public void reinvite(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                && (prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0) {
            report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            peer.report(null, null, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
        }
    }

    /** After an IP change pjsua hangs the call up, or re-INVITEs it from the new address, which renews its media. */
    void ipChanged(boolean hangup) {
        if (hangup) {
            hangup(new CallOpParam());
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            report(null, null, mediaStatus);
            peer.report(null, null, peer.mediaStatus);
        }
    }

    public CallInfo getInfo() {
        return new CallInfo(this);
    }

    public Media getMedia(long medIdx) {
        return medIdx == 0 ? audioMedia : new Media();
    }

    /** Like pjsua2, deleting a call that is still going hangs it up (without callbacks to this leg). */
    public void delete() {
        if (!deleted) {
            deleted = true;
            hangup(new CallOpParam());
        }
    }

    protected void finalize() {
        delete();
    }

    /**
     * Applies one step to this leg and reports it, in order, through RemoteParty's executor. A
     * disconnected leg takes no further steps; a deleted one gets no callbacks.
     */
    void report(pjsip_inv_state newState, pjsip_status_code code, pjsua_call_media_status media) {
        RemoteParty.post(() -> {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED && account != null) {
                account.calls.remove(this);
            }
            if (newState != null) {
                state = newState;
                lastStatusCode = code;
            }
            if (media != null) {
                mediaStatus = media;
            }
            if (deleted) {
                return;
            }
            if (media != null) {
                onCallMediaState(new OnCallMediaStateParam());
            } else {
                onCallState(new OnCallStateParam());
            }
        });
    }
}
