/*
 * Connects login results and the phone book build to the registration screen. On success, the
 * activity is told and then closed with RESULT_OK on the UI thread. On failure, the busy indicator
 * is removed and the failure is reported. A finished phone book build removes the busy indicator
 * on the UI thread.
 */
package rs.tp.msharpchat.util.listener;

import android.app.Activity;

import com.tp.msharp.client.utils.IMSharpConnectionListener;

import rs.tp.msharpchat.RegistrationActivity;
import rs.tp.msharpchat.util.IPhoneBookBuildListener;

public class RegistrationConnectionListener implements IMSharpConnectionListener, IPhoneBookBuildListener {
    private RegistrationActivity activity;

    public RegistrationConnectionListener(RegistrationActivity inActivity) {
        this.activity = inActivity;
    }

    @Override
    public void onLoginSuccess() {
        // Runs on the calling thread, before the screen closes.
        this.activity.loginRegistrationSuccess();
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.goBack(Activity.RESULT_OK);
            }
        });
    }

    @Override
    public void onLoginFailed(Exception inE) {
        this.activity.dismissBusyIndicator();
        this.activity.loginRegistrationFailed();
    }

    @Override
    public void reconnectionSuccessful() {
        // If the activity reference is null, a reconnect is ignored.
        if (this.activity != null) {
            this.activity.onSuccessfulReconnect();
        }
    }

    @Override
    public void connected() {

    }

    @Override
    public void onPhoneBookBuildFinished() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissBusyIndicator();
            }
        });
    }
}
