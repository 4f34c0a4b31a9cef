package android.net.sip;

// Stand-in for android.net.sip (Android's SIP API, absent from the Robolectric SDK-35 runtime jar): SipRegistrationListener.
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
