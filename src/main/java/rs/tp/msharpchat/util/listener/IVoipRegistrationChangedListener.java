/*
 * Callback contract reporting a change of VoIP registration state as a boolean.
 */
package rs.tp.msharpchat.util.listener;

public interface IVoipRegistrationChangedListener {
    void voipRegistrationChanged(boolean inState);
}
