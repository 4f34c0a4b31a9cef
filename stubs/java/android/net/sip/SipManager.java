package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

// Stand-in for android.net.sip (Android's SIP API, absent from the Robolectric SDK-35 runtime jar): SipManager. This runtime has no SIP
// service, so the API reports itself unsupported and newInstance gives null, as on such devices.
public class SipManager {

    private SipManager() {
    }

    public static boolean isApiSupported(Context context) {
        return false;
    }

    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        throw new SipException("SIP is not supported");
    }

    public void close(String localProfileUri) throws SipException {
        throw new SipException("SIP is not supported");
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        throw new SipException("SIP is not supported");
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        throw new SipException("SIP is not supported");
    }
}
