/*
 * A pjsua2 SIP account that holds at most one call at a time: it places outgoing calls, rings or
 * rejects incoming ones, and tracks in-progress, mute and hold flags. Every read or change of the
 * current call and those flags goes through callLock, because library callbacks and the public
 * methods both touch them. Each call gets an internal listener that clears the account's call
 * state on end, busy or error and then forwards the event to the app's call listener. Registration
 * and incoming-call events go to the account listener. Both listeners are invoked without null
 * checks.
 */
package rs.tp.msharpchat.pjsip;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnIncomingSubscribeParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

public class PjsipAccount extends Account {

    public enum CallType {
        UNKNOWN(0), AUDIO(1), VIDEO(2);

        private int typeCode;

        CallType(int inTypeCode) {
            typeCode = inTypeCode;
        }

        public int getTypeCode() {
            return typeCode;
        }
    }

    private static final String TAG = "PjsipAccount";

    private String username;
    private String server;
    private int port;
    /**
     * Prepended to the contact id when building the dialled URI.
     */
    private String sipPrefix;
    /**
     * The single current call, or null when idle; guarded by callLock.
     */
    private PjsipCall call;

    private IPjsipAccountListener accountListener;
    private IPjsipCallListener callListener;
    private Context context;

    /**
     * Passed to every PjsipCall this account creates, so the account's state is updated before the
     * app's listener sees the event. The lock is released before forwarding, so the app's handler
     * does not run while holding it.
     */
    private IPjsipCallListener accountsCallListener = new IPjsipCallListener() {
        @Override
        public void onCallEstablished() {
            try {
                callLock.lock();
                if (call != null) {
                    // Marks the call in progress only if it has not already been cleared by an
                    // end, busy or error event.
                    callInProgress = true;
                }
            } finally {
                callLock.unlock();
            }
            callListener.onCallEstablished();
        }

        @Override
        public void onCallHold() {
            callListener.onCallHold();
        }

        @Override
        public void onCallUnhold() {
            callListener.onCallUnhold();
        }

        @Override
        public void onCallEnded(boolean inOutgoingCall, boolean inCallIsEstablished, String inCallerInfo, String inWhoIsCalledUsername) {
            try {
                callLock.lock();
                call = null;
                callInProgress = false;
                hold = false;
                mute = false;
            } finally {
                callLock.unlock();
                callListener.onCallEnded(inOutgoingCall, inCallIsEstablished, inCallerInfo, inWhoIsCalledUsername);
            }
        }

        @Override
        public void onCallBusy() {
            try {
                callLock.lock();
                // Busy clears only the call reference, leaving the in-progress, hold and mute
                // flags unchanged.
                call = null;
            } finally {
                callLock.unlock();
                callListener.onCallBusy();
            }
        }

        @Override
        public void onRingBack() {
            callListener.onRingBack();
        }

        @Override
        public void onError() {
            try {
                callLock.lock();
                call = null;
                callInProgress = false;
                hold = false;
                mute = false;
            } finally {
                callLock.unlock();
                callListener.onError();
            }
        }
    };

    /**
     * Mute, in-progress and hold are reset together whenever the call ends, fails or is ended
     * locally.
     */
    private boolean mute = false;
    private boolean callInProgress;
    /**
     * Speaker state is only stored and returned; this class changes no audio route.
     */
    private boolean speaker;
    private boolean hold = false;

    /**
     * Reentrant, so onIncomingCall can call getContactId, which locks again, while already holding
     * the lock.
     */
    private Lock callLock = new ReentrantLock();

    public PjsipAccount(String inUsername, String inServer, int inPort, String inSipPrefix, IPjsipAccountListener inAccountListener, IPjsipCallListener inCallListener, Context inContext) {
        super();
        username = inUsername;
        server = inServer;
        port = inPort;
        sipPrefix = inSipPrefix;
        accountListener = inAccountListener;
        callListener = inCallListener;
        context = inContext;
    }

    /**
     * Success is reported whenever the library says registration is active, even if the status
     * code is not 200 OK. The callback result therefore depends only on getRegIsActive. If getInfo
     * throws, the error is logged and no callback is made.
     */
    @Override
    public void onRegState(OnRegStateParam prm) {
        Log.d(TAG, "Registration state changed for account: " + username +
                ". Code: " + prm.getCode() +
                ". Reason: " + prm.getReason());

        try {
            AccountInfo accountInfo = getInfo();

            if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK && accountInfo.getRegIsActive()) {
                accountListener.onRegistrationChange(true);
            } else {
                if (accountInfo.getRegIsActive()) {
                    accountListener.onRegistrationChange(true);
                } else {
                    accountListener.onRegistrationChange(false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onRegState - " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the new call first. Under the lock it then does one of two things. With no current
     * call, it stores the new call, detects audio or video from the INVITE, replies 180 Ringing
     * and passes the caller's id to the account listener. Otherwise it replies 486 Busy Here
     * through the temporary wrapper and leaves the current call untouched. The real answer comes
     * later from answerCall.
     */
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        try {
            PjsipCall tempCall = new PjsipCall(this, prm.getCallId(), accountsCallListener, context);
            callLock.lock();

            if (call == null) {
                call = tempCall;

                // getContactId reads the remote URI of the call just stored, so it must come after
                // the assignment above.
                String contactId = getContactId();
                CallType callType = checkIncomingCallType(prm.getRdata().getWholeMsg());
                call.setType(callType);

                CallOpParam callOpParam = new CallOpParam();
                callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                call.answer(callOpParam);

                accountListener.onIncomingCall(contactId);
            } else {
                // already in a call: reject the new one as busy
                CallOpParam callOpParam = new CallOpParam();
                callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                tempCall.answer(callOpParam);
            }
        } catch (Exception e) {
            Log.e(TAG, "onIncomingCall - " + e.getMessage(), e);
        } finally {
            callLock.unlock();
        }
    }

    @Override
    public void onIncomingSubscribe(OnIncomingSubscribeParam prm) {
        super.onIncomingSubscribe(prm);
    }

    @Override
    public void onMwiInfo(OnMwiInfoParam prm) {
        super.onMwiInfo(prm);
    }

    // an H.264 fmtp line in the SDP marks a video call
    private CallType checkIncomingCallType(String incomingCall) {
        // A plain substring test on the whole message; payload type 99 is matched literally, so an
        // offer that uses another payload number is treated as audio.
        if(incomingCall.contains("a=fmtp:99 profile-level-id")) {
            return CallType.VIDEO;
        }
        return CallType.AUDIO;
    }

    /**
     * Hangs up any active call before the library account is destroyed.
     */
    @Override
    public void delete() {
        endCall();
        super.delete();
    }

    /**
     * Starts an outgoing call only when none exists; otherwise nothing is dialled, yet true is
     * still returned. The URI is sipPrefix + contact + "@" + server + ":" + port, so prefix
     * "sip:", contact "100", server "host" and port 5060 give "sip:100@host:5060". Video calls
     * offer one audio and one video stream, while audio calls offer audio only. On any exception
     * the call is dropped and false is returned.
     */
    public boolean makeCall(String inContactId, boolean videoCall) {
        try {
            callLock.lock();

            if (call == null) {
                call = new PjsipCall(this, accountsCallListener, inContactId, context);

                CallOpParam param = new CallOpParam();

                if(videoCall) {
                    call.setType(CallType.VIDEO);
                    param.getOpt().setVideoCount(1);
                    param.getOpt().setAudioCount(1);
                } else {
                    call.setType(CallType.AUDIO);
                    param.getOpt().setAudioCount(1);
                    param.getOpt().setVideoCount(0);
                }
                param.getOpt().setFlag(0);

                call.makeCall(sipPrefix + inContactId + "@" + server + ":" + port, param);
            }
        } catch (Exception e) {
            Log.e(TAG, "makeCall - " + e.getMessage(), e);
            call = null;
            return false;
        } finally {
            callLock.unlock();
        }

        return true;
    }

    /**
     * Hangs up with 603 Decline whether the call is ringing or connected. It then clears the call
     * and every flag even when there was no call, so it is harmless when idle. If hangup throws,
     * the state is left as it was and false is returned.
     */
    public boolean endCall() {
        try {
            callLock.lock();

            if (call != null) {
                CallOpParam callOpParam = new CallOpParam();
                callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

                call.hangup(callOpParam);
            }

            call = null;
            callInProgress = false;
            hold = false;
            mute = false;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "endCall - " + e.getMessage(), e);
            return false;
        } finally {
            callLock.unlock();
        }
    }

    /**
     * Answers the pending call with 200 OK, offering video only if the call was typed as video
     * when it arrived. With no call it does nothing and still returns true.
     */
    public boolean answerCall() {
        try {
            callLock.lock();

            if (call != null) {
                CallOpParam callOpParam = new CallOpParam();
                callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                callOpParam.getOpt().setAudioCount(1);

                int videoCount = 0;
                if (call.getType().equals(CallType.VIDEO)) {
                    videoCount = 1;
                }

                callOpParam.getOpt().setVideoCount(videoCount);
                callOpParam.getOpt().setFlag(0);

                call.answer(callOpParam);
                callInProgress = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "answerCall - " + e.getMessage(), e);
            return false;
        } finally {
            callLock.unlock();
        }

        return true;
    }

    /**
     * True when the current call was received rather than placed, that is in the UAS role; any
     * error reading call info yields false.
     */
    public boolean isIncomingCall() {
        boolean result = false;

        try {
            callLock.lock();

            if (call != null && call.getInfo().getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            callLock.unlock();
        }

        return result;
    }

    /**
     * Seconds since the call connected, or 0 when idle or on error.
     */
    public int getCallDuration() {
        int duration = 0;

        try {
            callLock.lock();

            if (call != null) {
                duration = call.getInfo().getConnectDuration().getSec();
            }
        } catch (Exception e) {
        } finally {
            callLock.unlock();
        }

        return duration;
    }

    public boolean isCallInProgress() {
        try {
            callLock.lock();

            return callInProgress;
        } finally {
            callLock.unlock();
        }
    }

    /**
     * Extracts the user part of the remote URI: the text between the "sips:" or "sip:" scheme and
     * the first "@", so "<sip:100@host>" gives "100". Returns null with no call, or when the URI
     * has no "@", since substring then throws and the error is only logged.
     */
    public String getContactId() {
        String contactId = null;

        try {
            callLock.lock();

            if (call != null) {
                String remoteUri = call.getInfo().getRemoteUri();
                Log.d(TAG, "Received call from: " + remoteUri);

                int sipIndex = remoteUri.indexOf("sips:"); // sips prefix - secure SIP
                int prefixLength = "sips:".length();
                if (sipIndex < 0) {
                    sipIndex = remoteUri.indexOf("sip:");
                    prefixLength = "sip:".length();
                }
                int startIndex = sipIndex + prefixLength;
                int endIndex = remoteUri.indexOf("@");
                contactId = remoteUri.substring(startIndex, endIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactId - " + e.getMessage(), e);
        } finally {
            callLock.unlock();
        }

        return contactId;
    }

    public boolean isMuted() {
        return mute;
    }

    /**
     * The flag flips even with no call; in that case false is returned and the flipped flag stays
     * until the call state is next reset. Otherwise the result is the outcome of the PjsipCall
     * mute or unmute.
     */
    public boolean toggleMuteCall() {
        try {
            callLock.lock();

            mute = !mute;

            if (call == null) {
                return false;
            }

            return mute ? call.mute() : call.unmute();
        } finally {
            callLock.unlock();
        }
    }

    public boolean getSpeakerphoneOn() {
        return speaker;
    }

    public boolean setSpeakerphoneOn(boolean on) {
        speaker = on;
        return true;
    }

    /**
     * Asks the library to send the registration again; the outcome arrives later through
     * onRegState.
     */
    public boolean updateRegistration() {
        try {
            setRegistration(true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "updateRegistration - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the current call without taking callLock, so the value can change right after it is
     * read.
     */
    public PjsipCall getCall() {
        return call;
    }

    /**
     * Sends hold with the contact-update flag. hold is marked true even when there is no call.
     */
    private boolean holdCall() {
        try {
            callLock.lock();

            if (call != null) {
                CallOpParam callOpParam = new CallOpParam();
                callOpParam.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue());

                call.setHold(callOpParam);
            }

            hold = true;
        } catch (Exception e) {
            Log.e(TAG, "holdCall - " + e.getMessage(), e);
            return false;
        } finally {
            callLock.unlock();
        }

        return true;
    }

    /**
     * Re-invites with the unhold flag, restoring audio and, for video calls, video. hold is
     * cleared only when a call exists.
     */
    private boolean unholdCall() {
        try {
            callLock.lock();

            if (call != null) {
                CallOpParam callOpParam = new CallOpParam();

                CallSetting callSetting = callOpParam.getOpt();
                int videoCount = 0;
                if(call.getType() == CallType.VIDEO) {
                    videoCount = 1;
                }
                callSetting.setAudioCount(1);
                callSetting.setVideoCount(videoCount);
                callSetting.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());

                call.reinvite(callOpParam);
                hold = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "unholdCall - " + e.getMessage(), e);
            return false;
        } finally {
            callLock.unlock();
        }

        return true;
    }

    public boolean isCallOnHold() {
        try {
            callLock.lock();

            return hold;
        } finally {
            callLock.unlock();
        }
    }

    /**
     * Reads hold without the lock before the chosen method takes it, and the boolean results of
     * both methods are discarded.
     */
    public void toggleHoldCall() {
        if (hold) {
            unholdCall();
        } else {
            holdCall();
        }
    }
}
