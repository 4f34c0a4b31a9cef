package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.impl.MSharpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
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
        String userName = MSharpClientTest.newUserName();
        assertEquals(null, MSharpClientTest.connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, "secret-1", true));
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        database.setUserActive(database.insertNewUser(null, userName, "secret-1", "+381", null));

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
