/*
 * Callbacks for a call's state changes; PjsipAccount updates its own call state and then relays
 * each one to the app.
 */
package rs.tp.msharpchat.pjsip;

public interface IPjsipCallListener {
	public void onCallEstablished();
	public void onCallHold();
	public void onCallUnhold();
	public void onCallEnded(boolean inOutgoingCall, boolean inCallIsEstablished, String inCallerInfo, String inWhoIsCalledUsername);
	public void onCallBusy();
	public void onRingBack();
	public void onError();
}
