package android.net.sip;

import android.content.Context;

// Stand-in for android.net.sip (Android's SIP API, absent from the Robolectric SDK-35 runtime jar): SipAudioCall. No SipManager is
// available here (SipManager.newInstance gives null), so no call is ever made or taken.
public class SipAudioCall {
    private SipProfile peerProfile;
    private boolean muted;

    public SipAudioCall(Context context, SipProfile localProfile) {
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void answerCall(int timeout) throws SipException {
        throw new SipException("SIP is not supported");
    }

    public void endCall() throws SipException {
    }

    public void startAudio() {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public void close() {
    }

    public static class Listener {
        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }
}
