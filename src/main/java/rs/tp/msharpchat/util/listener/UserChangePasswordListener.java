/*
 * Forwards the outcome of a password change to the screen that asked for it.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.utils.IMSharpChangePasswordListener;

import rs.tp.msharpchat.ChangeUserDataActivity;

public class UserChangePasswordListener implements IMSharpChangePasswordListener {

    ChangeUserDataActivity activity;

    public UserChangePasswordListener(ChangeUserDataActivity inActivity) {
        this.activity = inActivity;
    }

    @Override
    public void onPasswordChangeSucceed() {
        activity.changePasswordSuccess();
    }

    @Override
    public void onPasswordChangeFailed(Exception inE) {
        // The exception is not passed on; the activity learns only that the change failed.
        activity.changePasswordFail();
    }
}
