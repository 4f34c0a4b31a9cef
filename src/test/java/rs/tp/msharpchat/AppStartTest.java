/*
 * Checks where a launch lands in a fresh app process. With no stored user, the chain of started
 * screens ends at the login screen. With a registered user stored as active, it passes the
 * payments home, ends on adding a card, and connects the shared client as that user. The payments
 * home's chat menu item then opens the chat home with three pages.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.AddPaymentCardActivity;
import rs.tp.msharpchat.payment.CustomerMainActivity;
import rs.tp.snapi.R;

/** The program's start from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so each one starts with the static state a new process has and
        // with the push service started.
        AppHost.reset();
    }

    @Test
    public void reachesTheLoginScreenWithAnEmptyDatabase() throws Exception {
        List<Activity> screens = AppHost.launch(5);
        // The last screen is checked, not the first, because launch follows each started activity
        // for up to five screens.
        assertEquals(LoginActivity.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void reachesThePaymentsHomeLoggedInWithAStoredActiveUser() throws Exception {
        String userName = AppHost.storeRegisteredUser("secret-1");

        List<Activity> screens = AppHost.launch(5);

        // Index 1 is the screen the launcher activity started; the launcher itself is index 0.
        assertEquals(CustomerMainActivity.class, screens.get(1).getClass());
        // on the first run a logged-in user is taken on to add a payment card
        assertEquals(AddPaymentCardActivity.class, screens.get(screens.size() - 1).getClass());
        // The client connects in the background, so the app runs a second at a time, up to 30
        // times, until the client exists and is connected.
        for (int i = 0; i < 30 && (SessionData.getClient() == null || !SessionData.getClient().isConnected()); i++) {
            AppHost.runFor(Duration.ofSeconds(1));
        }
        assertTrue(SessionData.getClient().isConnected());
        assertEquals(userName, SessionData.getClient().getUserName());

        // the payments home's menu opens the chat home with its three pages
        Activity home = screens.get(1);
        assertEquals("Chat", ((Toolbar) home.findViewById(R.id.payment_toolbar)).getMenu().findItem(R.id.app_chat).getTitle().toString());
        shadowOf(home).clickMenuItem(R.id.app_chat);
        // clickMenuItem only records the start request; AppHost.start builds that recorded intent
        // into a live activity.
        Activity chatHome = AppHost.start(shadowOf(home).getNextStartedActivity());
        assertEquals(MainActivity.class, chatHome.getClass());
        assertEquals(3, ((ViewPager) chatHome.findViewById(R.id.main_view_pager)).getAdapter().getCount());
    }
}
