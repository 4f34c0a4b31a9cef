/*
 * Drives the chat home's menu screens under Robolectric, borrowing ContactsJobsTest's helpers to
 * start MainActivity, take the next started screen, find views by their text and wait for
 * conditions. Each test starts with AppHost.reset() and a stored registered user, opens a screen
 * by clicking a menu item and acts on its views. It then checks the result where it lands: stored
 * session data, shared preferences, a fresh server login, the started system intent or the shown
 * text. After each test, the screens left open are closed through ContactsJobsTest.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rs.tp.msharpchat.ContactsJobsTest.findText;
import static rs.tp.msharpchat.ContactsJobsTest.next;
import static rs.tp.msharpchat.ContactsJobsTest.startMain;
import static rs.tp.msharpchat.ContactsJobsTest.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.impl.MSharpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.snapi.R;

/** The chat home's menu screens: change password, app settings, permissions overview, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
    }

    @After
    public void leaveTheApp() {
        ContactsJobsTest.leaveOpenedScreens();
    }

    @Test
    public void changesThePassword() throws Exception {
        // The returned user name is needed at the end to log in to the server with the new
        // password.
        String userName = AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        // The password change is checked against the server below, so the session must be
        // connected before the screen is used.
        waitUntil(() -> SessionData.getClient().isConnected());

        shadowOf(main).clickMenuItem(R.id.menu_change_user_data);
        Activity change = next(main);
        ((EditText) change.findViewById(R.id.new_password_change_data)).setText("secret-2");
        ((EditText) change.findViewById(R.id.confirm_password_change_data)).setText("secret-2");
        // The button is found by its label rather than an id, so it is the shown button that gets
        // clicked.
        findText(change.getWindow().getDecorView(), change.getString(R.string.chat_change_password)).performClick();

        TextView message = change.findViewById(R.id.msg_change_data);
        // The change finishes asynchronously, and the success text is the signal that it is done.
        waitUntil(() -> change.getString(R.string.change_data_success).equals(message.getText().toString()));
        assertEquals("secret-2", SessionData.getDatabaseManager().getActiveUser().getPassword());
        // A fresh client logging in with the new password shows that the server took the change
        // too; connect returning null is what the assertion treats as success.
        assertNull(MSharpClientTest.connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, "secret-2", false));
    }

    @Test
    public void appSettingsAreKept() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();

        shadowOf(main).clickMenuItem(R.id.menu_app_settings);
        Activity settings = next(main);
        // Each click toggles a box; the defaults passed to getBoolean below are the opposite of
        // the expected values, so a missing key also fails.
        settings.findViewById(R.id.checkbox_quick_answer).performClick();
        settings.findViewById(R.id.checkbox_cms_notifications).performClick();
        ((Spinner) settings.findViewById(R.id.automatic_resend_interval_picker)).setSelection(1);
        // Gives the screen time to write the preferences before they are read.
        AppHost.runFor(Duration.ofMillis(500));

        SharedPreferences stored = settings.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("quickAnswersEnabled", false));
        assertFalse(stored.getBoolean("cmsNotificationsEnabled", true));
        // Spinner position 1 is expected to be stored as the string "7"; the empty default means a
        // missing key fails.
        assertEquals("7", stored.getString("autoResendInterval", ""));
        // the screen shows what is kept when it is opened again
        settings.finish();
        // Reopening after finish shows that the screen reads the kept values back rather than
        // keeping them in memory.
        shadowOf(main).clickMenuItem(R.id.menu_app_settings);
        Activity again = next(main);
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_quick_answer)).isChecked());
        assertEquals("7", ((Spinner) again.findViewById(R.id.automatic_resend_interval_picker)).getSelectedItem());
    }

    @Test
    public void permissionsOverviewShowsWhatIsGrantedAndLeadsToTheSystemSettings() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        // Grants are set after MainActivity starts, so the permissions screen must read them when
        // it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        shadowOf(main).clickMenuItem(R.id.menu_app_permissions);
        Activity permissions = next(main);
        // Lets the permission list fill before its rows are searched.
        AppHost.runFor(Duration.ofMillis(300));
        TextView camera = (TextView) findText(permissions.getWindow().getDecorView(), permissions.getString(R.string.app_permissions_camera));
        TextView microphone = (TextView) findText(permissions.getWindow().getDecorView(), permissions.getString(R.string.app_permissions_record_audio));
        // Each switch is found in the parent of its label's view, so it belongs to that
        // permission's row.
        assertTrue(((Switch) ((android.view.View) camera.getParent()).findViewById(R.id.permission_switch)).isChecked());
        Switch microphoneSwitch = ((android.view.View) microphone.getParent()).findViewById(R.id.permission_switch);
        assertFalse(microphoneSwitch.isChecked());

        ((android.view.View) microphoneSwitch.getParent()).performClick();
        Intent systemSettings = shadowOf(permissions).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", systemSettings.getAction());
        // The data URI names this app's package, so the settings page opens on this app.
        assertEquals("package:" + permissions.getPackageName(), systemSettings.getData().toString());
    }

    @Test
    public void aboutShowsTheInstalledVersion() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Activity about = next(main);
        assertEquals(about.getString(R.string.version_name) + ": 0.765-demo", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
        assertEquals(about.getString(R.string.version_code) + ": 800346", ((TextView) about.findViewById(R.id.codeVersion)).getText().toString());
    }
}
