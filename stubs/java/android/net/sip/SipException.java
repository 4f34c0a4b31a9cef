package android.net.sip;

// Stand-in for android.net.sip (Android's SIP API, absent from the Robolectric SDK-35 runtime jar): SipException.
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
