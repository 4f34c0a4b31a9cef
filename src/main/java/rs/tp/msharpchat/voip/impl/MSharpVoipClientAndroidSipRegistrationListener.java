/*
 * Turns SIP registration events into IMSharpVoipRegistrationListener updates and also keeps the
 * registered flag on the shared client. The start of registration reports false without changing
 * the flag. Success sets the flag true and failure sets it false, and each passes the new value
 * on, so the listener and the client agree after either result.
 */
package rs.tp.msharpchat.voip.impl;

import android.net.sip.SipRegistrationListener;
import android.util.Log;

import rs.tp.msharpchat.voip.helper.IMSharpVoipRegistrationListener;

class MSharpVoipClientAndroidSipRegistrationListener implements SipRegistrationListener {

    final MSharpVoipClientAndroidSip client;
    final IMSharpVoipRegistrationListener registrationListener;

    MSharpVoipClientAndroidSipRegistrationListener(final MSharpVoipClientAndroidSip client, final IMSharpVoipRegistrationListener registrationListener) {
        this.client = client;
        this.registrationListener = registrationListener;
    }

    public void onRegistering(String localProfileUri) {
        Log.i("--- M# VoIP ---", "registering to Asterisk: " + localProfileUri);
        Log.i("--- M# VoIP ---", "thread: " + Thread.currentThread().getName());
        // During registration the listener sees false, while sipProfileRegistered keeps its
        // earlier value.
        registrationListener.onRegistrationChange(false);
    }

    public void onRegistrationDone(String localProfileUri, long expiryTime) {
        Log.i("--- M# VoIP ---", "registered to asterisk");
        Log.i("--- M# VoIP ---", "thread: " + Thread.currentThread().getName());
        // Set before notifying, so the value the listener gets matches the client flag.
        client.sipProfileRegistered = true;
        registrationListener.onRegistrationChange(client.sipProfileRegistered);
    }

    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        Log.i("--- M# VoIP ---", "Failed to register to Asterisk: error mesage : " + errorMessage + " error code : " + errorCode + " sip URI : " + localProfileUri);
        Log.i("--- M# VoIP ---", "thread: " + Thread.currentThread().getName());
        // Resets sipProfileRegistered before notifying, so an earlier successful registration
        // is not kept.
        client.sipProfileRegistered = false;
        registrationListener.onRegistrationChange(client.sipProfileRegistered);
    }
}
