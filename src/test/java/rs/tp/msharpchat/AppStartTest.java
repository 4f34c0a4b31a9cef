package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.AddPaymentCardActivity;
import rs.tp.msharpchat.payment.CustomerMainActivity;

/** The program's start from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
    }

    @Test
    public void reachesTheLoginScreenWithAnEmptyDatabase() throws Exception {
        List<Activity> screens = AppHost.launch(5);
        assertEquals(LoginActivity.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void reachesThePaymentsHomeLoggedInWithAStoredActiveUser() throws Exception {
        String userName = AppHost.storeRegisteredUser("secret-1");

        List<Activity> screens = AppHost.launch(5);

        assertEquals(CustomerMainActivity.class, screens.get(1).getClass());
        // on the first run a logged-in user is taken on to add a payment card
        assertEquals(AddPaymentCardActivity.class, screens.get(screens.size() - 1).getClass());
        for (int i = 0; i < 30 && (SessionData.getClient() == null || !SessionData.getClient().isConnected()); i++) {
            AppHost.runFor(Duration.ofSeconds(1));
        }
        assertTrue(SessionData.getClient().isConnected());
        assertEquals(userName, SessionData.getClient().getUserName());
    }
}
