/*
 * Callbacks from an account about incoming calls and whether registration succeeded.
 */
package rs.tp.msharpchat.pjsip;

public interface IPjsipAccountListener {
	public void onIncomingCall(String contactId);
	public void onRegistrationChange(boolean success);
}
