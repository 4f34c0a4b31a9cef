package rs.tp.msharpchat.voip;

import android.content.Context;
import android.content.Intent;

import rs.tp.msharpchat.voip.helper.IMSharpCallStatusListener;
import rs.tp.msharpchat.voip.helper.IMSharpIncomingCallReceivedListener;
import rs.tp.msharpchat.voip.helper.IMSharpVoipRegistrationListener;
import rs.tp.msharpchat.voip.model.MSharpVoipUser;

/**
 * Interface declaration for enable VoIP (VoIP client for IMSharp)
 */

public interface IMSharpVoipClient {
	
	/**
	 * Starts voip call support.
	 * 
	 * @param user
	 * @param domain
	 * @param port
	 * @param context
	 * @param callReceiver
	 * @param isRegisteredListneter 
	 */
	public boolean startVoip(MSharpVoipUser user, String domain, int port, Context context, IMSharpIncomingCallReceivedListener callReceiver,
			IMSharpVoipRegistrationListener isRegisteredListneter);

	/**
	 * Stops voip call support.
	 */
	public void stopVoip();

	/**
	 * Initiates a outgoing call
	 */
	public void makeCall(MSharpVoipUser usernameToCall, IMSharpCallStatusListener callStatusListener);

	/**
	 * Answer to incoming call
	 */
	public void answerCall(IMSharpCallStatusListener callStatusListener);

	/**
	 * Reject to incoming call
	 */
	public void rejectCall();

	/**
	 * Ends current call in progress.
	 */
	public void endCall();

	/**
	 * Returns true if speakerphone is turned on.
	 */
	public boolean getSpeakerphoneOn();

	/**
	 * Use speaker if true, otherwise use earpiece.
	 * 
	 * @param turnOn
	 */
	public void setSpeakerphoneOn(boolean turnOn);

	/**
	 * Lets a caller swap the listener without going through makeCall, answerCall or
	 * takeIncomingCall, each of which also takes one.
	 */
	public void setCallStatusListener(IMSharpCallStatusListener callStatusListener);
	
	public void takeIncomingCall(Context context, Intent intent, IMSharpCallStatusListener callStatusListener);

	public boolean isCallInProgress();

	public boolean isIncomingCall();

	public boolean isMuted();

	/**
	 * The name gives no direction, so call isMuted afterwards to learn the resulting state.
	 */
	public void muteCall();
	
	String getContactId();
}
