/*
 * Receives SipAudioCall events for a MSharpVoipClientAndroidSip client, updates that client's
 * shared call state and passes each outcome to the client's callStatusListener. End, busy and
 * error follow one pattern under currentCallLock: forget the call if it is the tracked current
 * call, close it, then report. On establishment it sets callInProgress, starts audio and unmutes.
 * Ringing-back is only passed on, and incoming ringing is only logged.
 */
package rs.tp.msharpchat.voip.impl;

import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;
import android.util.Log;

class MSharpVoipClientAndroidSipCallListener extends SipAudioCall.Listener {
    /**
     * Client whose callInProgress, currentCall, lock and status listener this listener reads and
     * writes.
     */
    final MSharpVoipClientAndroidSip client;

    MSharpVoipClientAndroidSipCallListener(final MSharpVoipClientAndroidSip client) {
        this.client = client;
    }

    @Override
    public void onCallEstablished(SipAudioCall call) {
        Log.i("--- M# VoIP ---", "OUTGOING CALL: established");
        client.callInProgress = true;
        // This will start the sending and reception of audio
        call.startAudio();
        if (call.isMuted()) { // verify that audio is really on
            call.toggleMute();
        }

        // The status listener is told only after audio has started and any mute has been toggled
        // off.
        client.callStatusListener.onCallEstablished();
    }

    @Override
    public void onCallEnded(SipAudioCall call) {
        try {
            client.currentCallLock.lock();

            // Compares by identity, so an older call ending leaves a newer currentCall in place.
            if (call == client.currentCall) {
                client.currentCall = null;
            }

            // The call is closed while the lock is still held, before the listener is notified.
            call.close();

            client.callStatusListener.onCallEnded();

        } finally {
            client.currentCallLock.unlock();
        }
    }

    @Override
    public void onCallBusy(SipAudioCall call) {
        try {
            client.currentCallLock.lock();

            if (call == client.currentCall) {
                client.currentCall = null;
            }

            call.close();

            client.callStatusListener.onCallBusy();
        } finally {
            client.currentCallLock.unlock();
        }
    }

    @Override
    public void onRingingBack(SipAudioCall call) {
        try {
            client.currentCallLock.lock();

            client.callStatusListener.onRingingBack();
        } finally {
            client.currentCallLock.unlock();
        }
    }

    @Override
    public void onError(SipAudioCall call, int errorCode, String errorMessage) {

        // Like end and busy, this path clears currentCall under the lock and closes the call.
        Log.i("--- M# VoIP ---", "onError outgoing call: code = " + errorCode + " : message = " + errorMessage);

        try {
            client.currentCallLock.lock();

            if (call == client.currentCall) {
                client.currentCall = null;
            }

            call.close();

            client.callStatusListener.onCallError();
        } finally {
            client.currentCallLock.unlock();
        }
    }

    @Override
    public void onRinging(SipAudioCall call, SipProfile caller) {
        Log.i("--- M# VoIP ---", "Incoming call ringing");
    }
}
