/*
 * Callback for each change in VoIP registration; the flag is true when registered.
 */
package rs.tp.msharpchat.voip.helper;

public interface IMSharpVoipRegistrationListener {
    void onRegistrationChange(boolean isRegistered);
}
