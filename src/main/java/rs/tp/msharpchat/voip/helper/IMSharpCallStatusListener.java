/*
 * Callbacks that report the progress and outcome of one call.
 */
package rs.tp.msharpchat.voip.helper;

public interface IMSharpCallStatusListener {
    void onCallBusy();

    void onCallEnded();

    void onCallError();

    void onCallEstablished();

    void onRingingBack();
}
