/*
 * Drives a single SIP audio call through android.net.sip. startVoip builds and opens a profile,
 * and it must succeed before any call method can work. makeCall and takeIncomingCall store the new
 * call in currentCall under currentCallLock, answerCall and endCall act on it, and endCall closes
 * and clears it. Listener objects of this package receive this client and write its
 * package-private fields. Each call-starting method replaces callStatusListener, and stopVoip ends
 * any call before closing the profile.
 */
package rs.tp.msharpchat.voip.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rs.tp.msharpchat.voip.IMSharpVoipClient;
import rs.tp.msharpchat.voip.helper.IMSharpCallStatusListener;
import rs.tp.msharpchat.voip.helper.IMSharpIncomingCallReceivedListener;
import rs.tp.msharpchat.voip.helper.IMSharpVoipRegistrationListener;
import rs.tp.msharpchat.voip.helper.MSharpIncomingCallReceiver;
import rs.tp.msharpchat.voip.model.MSharpVoipUser;

/**
 * VoIP client on Android's own SIP stack (android.net.sip): one SIP profile and at most one audio
 * call. Incoming calls reach MSharpIncomingCallReceiver.
 */
public class MSharpVoipClientAndroidSip implements IMSharpVoipClient {

	private static final String TAG = "--- M# VoIP ---";
	private static final int CALL_TIMEOUT_SECONDS = 30;

	// Written by the call and registration listeners of this package.
	boolean callInProgress;
	boolean sipProfileRegistered;
	SipAudioCall currentCall;
	/**
	 * Held while currentCall is created, answered or ended, so those steps on the one shared call
	 * don't overlap.
	 */
	final Lock currentCallLock = new ReentrantLock();
	IMSharpCallStatusListener callStatusListener;

	private SipManager sipManager;
	private SipProfile sipProfile;
	private String domain;
	/**
	 * Set before a call is made or taken, so it keeps that value even when creating the call
	 * fails.
	 */
	private boolean incomingCall;
	private boolean speakerphoneOn;

	public MSharpVoipClientAndroidSip() {
	}

	@Override
	public boolean startVoip(MSharpVoipUser user, String domain, int port, Context context, IMSharpIncomingCallReceivedListener callReceiver,
			IMSharpVoipRegistrationListener isRegisteredListneter) {
		sipManager = SipManager.newInstance(context);
		// SipManager.newInstance gives null on devices without SIP support, and then no profile is
		// opened.
		if (sipManager == null) {
			Log.e(TAG, "startVoip: SIP is not supported on this device");
			return false;
		}

		try {
			this.domain = domain;
			SipProfile.Builder builder = new SipProfile.Builder(user.getUserName(), domain);
			builder.setPassword(user.getPassword());
			builder.setPort(port);
			sipProfile = builder.build();

			Intent intent = new Intent(context, MSharpIncomingCallReceiver.class);
			// Incoming calls arrive as a broadcast to MSharpIncomingCallReceiver through this
			// pending intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
			// A true result only means that open was accepted; whether registration succeeded
			// reaches isRegisteredListneter through the registration listener.
			sipManager.open(sipProfile, pendingIntent, new MSharpVoipClientAndroidSipRegistrationListener(this, isRegisteredListneter));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "startVoip: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public void stopVoip() {
		// The call is ended before the profile is closed, and sipProfileRegistered is cleared even
		// if closing fails.
		endCall();
		try {
			if (sipManager != null && sipProfile != null) {
				sipManager.close(sipProfile.getUriString());
			}
		} catch (Exception e) {
			Log.e(TAG, "stopVoip: " + e.getMessage(), e);
		}
		sipProfileRegistered = false;
	}

	@Override
	public void makeCall(MSharpVoipUser usernameToCall, IMSharpCallStatusListener callStatusListener) {
		this.callStatusListener = callStatusListener;
		try {
			currentCallLock.lock();
			incomingCall = false;
			// The peer URI comes from the user name and the domain given to startVoip, so user 100
			// on domain d gives sip:100@d; the call gives up after CALL_TIMEOUT_SECONDS.
			currentCall = sipManager.makeAudioCall(sipProfile.getUriString(), "sip:" + usernameToCall.getUserName() + "@" + domain,
					new MSharpVoipClientAndroidSipCallListener(this), CALL_TIMEOUT_SECONDS);
		} catch (Exception e) {
			Log.e(TAG, "makeCall: " + e.getMessage(), e);
			// Any failure is logged and reported as a call error, including a null sipManager when
			// startVoip did not succeed.
			callStatusListener.onCallError();
		} finally {
			currentCallLock.unlock();
		}
	}

	@Override
	public void answerCall(IMSharpCallStatusListener callStatusListener) {
		this.callStatusListener = callStatusListener;
		try {
			currentCallLock.lock();
			if (currentCall != null) {
				// With no current call, nothing is answered and no error is reported.
				currentCall.answerCall(CALL_TIMEOUT_SECONDS);
			}
		} catch (Exception e) {
			Log.e(TAG, "answerCall: " + e.getMessage(), e);
			callStatusListener.onCallError();
		} finally {
			currentCallLock.unlock();
		}
	}

	@Override
	public void rejectCall() {
		// Rejecting an incoming call and hanging up take the same path.
		endCall();
	}

	@Override
	public void endCall() {
		try {
			currentCallLock.lock();
			if (currentCall != null) {
				try {
					// A failing endCall is only logged, so the call is still closed and cleared
					// below.
					currentCall.endCall();
				} catch (Exception e) {
					Log.e(TAG, "endCall: " + e.getMessage(), e);
				}
				currentCall.close();
				currentCall = null;
			}
			// Cleared whether or not a call existed.
			callInProgress = false;
		} catch (Exception e) {
			Log.e(TAG, "endCall: " + e.getMessage(), e);
		} finally {
			currentCallLock.unlock();
		}
	}

	@Override
	public boolean getSpeakerphoneOn() {
		return speakerphoneOn;
	}

	@Override
	public void setSpeakerphoneOn(boolean turnOn) {
		// The setting is kept even without a call, and it is applied only to the call active at
		// this moment.
		speakerphoneOn = turnOn;
		if (currentCall != null) {
			currentCall.setSpeakerMode(turnOn);
		}
	}

	@Override
	public void setCallStatusListener(IMSharpCallStatusListener callStatusListener) {
		this.callStatusListener = callStatusListener;
	}

	@Override
	public void takeIncomingCall(Context context, Intent intent, IMSharpCallStatusListener callStatusListener) {
		this.callStatusListener = callStatusListener;
		try {
			currentCallLock.lock();
			incomingCall = true;
			// The call is rebuilt from the incoming-call intent passed in.
			currentCall = sipManager.takeAudioCall(intent, new MSharpVoipClientAndroidSipCallListener(this));
		} catch (Exception e) {
			Log.e(TAG, "takeIncomingCall: " + e.getMessage(), e);
			callStatusListener.onCallError();
		} finally {
			currentCallLock.unlock();
		}
	}

	@Override
	public boolean isCallInProgress() {
		return callInProgress;
	}

	@Override
	public boolean isIncomingCall() {
		return incomingCall;
	}

	@Override
	public boolean isMuted() {
		return currentCall != null && currentCall.isMuted();
	}

	@Override
	public void muteCall() {
		if (currentCall != null) {
			// This toggles, so calling it twice restores the earlier mute state.
			currentCall.toggleMute();
		}
	}

	@Override
	public String getContactId() {
		// The peer's SIP user name, or null when there is no current call.
		return currentCall != null ? currentCall.getPeerProfile().getUserName() : null;
	}
}
