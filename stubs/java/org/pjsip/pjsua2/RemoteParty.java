package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Not part of pjsua2: the control point of the pjsua2 stand-in. It is the in-process "SIP server"
 * (registered accounts by SIP user; INVITEs waiting for the callee's Call) and plays the other
 * party of calls with users that have no Account here: the echo test, a conference number, a peer
 * on another device. Such a user, when dialled, rings and answers at once unless setReply says
 * otherwise.
 */
public final class RemoteParty {
    static final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>());
    static final Map<Integer, Call> invites = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Call> calls = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Integer> replies = Collections.synchronizedMap(new HashMap<>());
    private static final AtomicInteger lastCallId = new AtomicInteger();
    private static volatile int defaultReply = 200;
    private static volatile Executor executor = Runnable::run;

    private RemoteParty() {
    }

    /**
     * How user answers when dialled: 200 rings and answers (the default), 180 only rings, 100 does
     * nothing yet (see ring/answer/hangup), 300-699 rejects with that code. A null user sets the
     * reply of every user without one of its own.
     */
    public static void setReply(String user, int statusCode) {
        if (user == null) {
            defaultReply = statusCode;
        } else {
            replies.put(user, statusCode);
        }
    }

    /** The user sends 180 Ringing on the call it was dialled in. */
    public static boolean ring(String user) {
        return respond(user, 180);
    }

    /** The user answers (200, with video if it was offered) the call it was dialled in. */
    public static boolean answer(String user) {
        return respond(user, 200);
    }

    /** The user hangs up its call: CANCEL, BYE, or 603 Decline while it is still ringing. */
    public static boolean hangup(String user) {
        Call call = calls.get(user);
        if (call == null) {
            return false;
        }
        call.hangup(new CallOpParam());
        return true;
    }

    /**
     * The user dials toUser, whose registered Account gets onIncomingCall. Returns the call id, or
     * pjsua2.INVALID_ID when toUser is not registered.
     */
    public static int call(String user, String toUser, boolean video) {
        Account callee = accounts.get(toUser);
        if (callee == null) {
            return pjsua2.INVALID_ID;
        }
        String uri = callee.idUri;
        Call call = new Call(uri.substring(0, uri.indexOf(':') + 1) + user + uri.substring(uri.indexOf('@')));
        calls.put(user, call);
        CallOpParam prm = new CallOpParam();
        prm.getOpt().setVideoCount(video ? 1 : 0);
        call.makeCall(uri, prm);
        return call.id;
    }

    /**
     * Callbacks run on the thread that caused them, unless an executor is set (it must keep their
     * order), e.g. one posting to the main Looper.
     */
    public static void setExecutor(Executor callbackExecutor) {
        executor = callbackExecutor;
    }

    /** Forgets registrations, calls, replies and the executor. */
    public static void reset() {
        accounts.clear();
        invites.clear();
        calls.clear();
        replies.clear();
        defaultReply = 200;
        executor = Runnable::run;
    }

    private static boolean respond(String user, int statusCode) {
        Call call = calls.get(user);
        if (call == null || call.role != pjsip_role_e.PJSIP_ROLE_UAS) {
            return false;
        }
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.swigToEnum(statusCode));
        prm.getOpt().setVideoCount(1);
        call.answer(prm);
        return true;
    }

    static void post(Runnable callback) {
        executor.execute(callback);
    }

    static int nextCallId() {
        return lastCallId.getAndIncrement();
    }

    /** "sips:user@host" or "<sip:user@host>" gives "user". */
    static String userOf(String uri) {
        int start = uri.indexOf(':') + 1;
        int at = uri.indexOf('@', start);
        return uri.substring(start, at < 0 ? uri.length() : at);
    }

    /** Delivers caller's INVITE to the user of dstUri: an Account here, or a remote party. */
    static void invite(Call caller, String dstUri) {
        String user = userOf(dstUri);
        Account callee = accounts.get(user);
        if (callee != null) {
            invites.put(caller.id, caller);
            OnIncomingCallParam prm = new OnIncomingCallParam(caller.id, new SipRxData(inviteText(caller, dstUri)));
            post(() -> {
                if (!callee.deleted) {
                    callee.onIncomingCall(prm);
                }
            });
            return;
        }
        Call party = new Call(dstUri);
        party.answering(caller, caller.id);
        calls.put(user, party);
        int reply = replies.getOrDefault(user, defaultReply);
        if (reply == 180 || reply == 200) {
            respond(user, 180);
        }
        if (reply >= 200) {
            respond(user, reply);
        }
    }

    private static String inviteText(Call caller, String dstUri) {
        return "INVITE " + dstUri + " SIP/2.0\r\nFrom: <" + caller.localUri + ">\r\nTo: <" + dstUri + ">\r\n"
                + "Content-Type: application/sdp\r\n\r\nv=0\r\nm=audio 4000 RTP/AVP 3\r\na=rtpmap:3 GSM/8000\r\n"
                + (caller.video ? "m=video 4002 RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\na=fmtp:99 profile-level-id=42e01f\r\n" : "");
    }
}
