/*
 * Forwards login and reconnect results from the connection to the main service, one service call
 * per event. The connected callback does nothing.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.utils.IMSharpConnectionListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.model.User;

public class MainIntentServiceConnectionListener implements IMSharpConnectionListener {

    private MainIntentService mainIntentService;
    /**
     * The user passed in is stored but not read by any method here.
     */
    private User user;

    public MainIntentServiceConnectionListener(MainIntentService inMainIntentService, User inUser) {
        this.mainIntentService = inMainIntentService;
        this.user = inUser;
    }

    @Override
    public void onLoginSuccess() {
        mainIntentService.userIsLogged();
    }

    @Override
    public void onLoginFailed(Exception inE) {
        mainIntentService.loginFailed();
    }

    @Override
    public void reconnectionSuccessful() {
        this.mainIntentService.onSuccessfulReconnect();
    }

    @Override
    public void connected() {

    }

}
