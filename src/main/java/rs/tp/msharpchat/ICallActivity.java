/*
 * Callback notified when a VoIP registration request is received or fails.
 */
package rs.tp.msharpchat;

public interface ICallActivity {
    void voipRegistrationRequestReceived();
    void voipRegistrationRequestFailed();
}
