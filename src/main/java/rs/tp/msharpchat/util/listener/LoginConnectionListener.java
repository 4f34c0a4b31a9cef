/*
 * Connects login results and the phone book build to the login screen. On success, the credentials
 * are stored as the active user and the screen is closed on the UI thread. On failure, the busy
 * indicator is removed and the kind of exception decides which error message is shown. A finished
 * phone book build also removes the busy indicator, on the UI thread.
 */
package rs.tp.msharpchat.util.listener;

import android.util.Log;

import com.tp.msharp.client.utils.IMSharpConnectionListener;

import org.jivesoftware.smack.SmackException;

import rs.tp.msharpchat.LoginActivity;
import rs.tp.msharpchat.util.IPhoneBookBuildListener;

public class LoginConnectionListener implements IMSharpConnectionListener, IPhoneBookBuildListener {
    /**
     * The credentials are kept only so they can be passed to setUserActive after a successful
     * login.
     */
    private LoginActivity activity;
    private String userName;
    private String password;

    public LoginConnectionListener(LoginActivity inActivity, String inUserName, String inPassword) {
        this.activity = inActivity;
        this.userName = inUserName;
        this.password = inPassword;
    }

    @Override
    public void onLoginSuccess() {
        this.activity.setUserActive(this.userName, this.password);
        // Closing the screen is posted with runOnUiThread, so it runs on the main thread whatever
        // thread reported the login.
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.goBack(true, false);
            }
        });
    }

    @Override
    public void onLoginFailed(Exception e) {
        activity.dismissBusyIndicator();
        // A SmackException is reported as a connection problem. Any other exception is reported as
        // invalid credentials.
        if (e instanceof SmackException) {
            Log.e("LoginActivity.login", e.toString());
            activity.displayInvalidConnectionMessage();
        } else {
            Log.e("LoginActivity.login", e.toString());
            activity.displayInvalidCredentialsMessage();
        }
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
