/*
 * Drives the app's chat features against the local server as a user would, with a second client in
 * the test acting as the other user. Each test begins from AppHost.reset, and most open a chat
 * through chatOpenedFromTheNotificationOf. That helper registers both users, makes them contacts
 * and opens the chat from the notification of the other user's message. Helpers find rows and
 * buttons by their shown text, follow started screens with next and return their results with
 * back. waitUntil pumps the main looper and the started services in 300 ms steps, and the chats
 * opened through open are ended after each test.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.impl.MSharpClient;
import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.CustomerMainActivity;
import rs.tp.snapi.R;

/** The chat jobs from the program's start, driven as a user would against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * One password for every account the tests create, so the login and registration screens and
     * the other user's checks can reuse it.
     */
    private static final String PASSWORD = "secret-1";
    /** The intent each started screen was asked for with (its result goes back under it). */
    private final Map<Activity, Intent> requests = new HashMap<>();

    /** Chat screens the test opened; they are left when it ends, so they hear nothing of the next test. */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        // Each test gets the static state of a new process, so nothing from the test before
        // carries over.
        AppHost.reset();
    }

    @After
    public void leaveTheChats() {
        // Each opened chat is taken through pause, stop and destroy in the order Android ends an
        // activity.
        for (ActivityController<ChatActivity> chat : chats) chat.pause().stop().destroy();
        // peer is set only by startTheAppWithAnotherUser, so tests that never bring in the other
        // user skip this.
        if (peer != null) peer.disconnect();
    }

    @Test
    public void logsInWithNumberAndPasswordAfterPickingTheCountry() throws Exception {
        // an account made on another phone
        String userName = MSharpClientTest.newUserName();
        // The test's own client registers the account and then disconnects, so the account exists
        // on the server but nothing about it is stored on the device.
        MSharpClientTest.registeredClient(userName).disconnect();
        // With an empty database, the chain of launched screens ends on the login screen, taken as
        // the last one reached.
        List<Activity> screens = AppHost.launch(5);
        Activity login = screens.get(screens.size() - 1);
        assertEquals(LoginActivity.class, login.getClass());

        login.findViewById(R.id.country_login).performClick();
        // next builds the country list screen from the recorded intent and keeps the request so
        // that back can answer under it.
        Activity countries = next(login);
        ListView list = countries.findViewById(R.id.countryCodeList);
        // Serbia's index in the session's country list is taken as its row in the list view.
        int serbia = 0;
        while (!"Serbia".equals(SessionData.getCountryPhoneCodeList().get(serbia).name)) serbia++;
        list.performItemClick(list.getAdapter().getView(serbia, null, list), serbia, serbia);
        // The country screen has finished with its pick; back hands its result code and intent to
        // the login screen.
        back(login, countries);
        assertEquals("+381", ((TextView) login.findViewById(R.id.country_login)).getText().toString());

        // the local number with its trunk zero, as people type it
        type(login, R.id.username_login, "0" + userName.substring(4, userName.length() - 5));
        // The name typed above drops its last five characters (the "_snbd" suffix the registration
        // test strips) and its first four, which the trunk zero replaces.
        type(login, R.id.password_login, PASSWORD);
        tap(login, R.string.chat_login);
        // Login finishes its screen once it succeeds, so the test waits for that rather than for a
        // fixed time.
        waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = DatabaseManager.getInstance(login).getActiveUser();
        assertEquals(userName, user.getUserName());
        // The stored active user and the session's client must both carry the full name rebuilt
        // from the local number and the picked country.
        assertEquals(userName, SessionData.getClient().getUserName());
    }

    @Test
    public void registersANewAccountThroughThePhoneSignIn() throws Exception {
        List<Activity> screens = AppHost.launch(5);
        Activity login = screens.get(screens.size() - 1);
        // A name no account has yet, without its "_snbd" suffix; the login field gets zero plus
        // everything after its first four characters.
        String number = MSharpClientTest.newUserName().replace("_snbd", "");
        type(login, R.id.username_login, "0" + number.substring(4));
        type(login, R.id.password_login, PASSWORD);
        // Register on the login screen starts the registration screen, which in turn starts the
        // phone sign-in screen, so next is followed twice.
        tap(login, R.string.chat_register);

        Activity registration = next(login);
        Activity signIn = next(registration);
        // The first EditText under the sign-in screen's window gets the full number.
        first(signIn.getWindow().getDecorView(), EditText.class).setText(number);
        // android.R.string.ok is the framework's own OK label, so tap finds the button by that
        // shown text.
        tap(signIn, android.R.string.ok);
        back(registration, signIn);
        // the password typed on the login screen is there already
        assertEquals(PASSWORD, ((TextView) registration.findViewById(R.id.confirm_password_registration)).getText().toString());
        // Registration runs only after the sign-in result has come back through back.
        tap(registration, R.string.chat_register);
        waitUntil(registration::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        User user = DatabaseManager.getInstance(registration).getActiveUser();
        // The account name is the number with the suffix put back, and the country code is "+381"
        // even though no country was picked.
        assertEquals(number + "_snbd", user.getUserName());
        assertEquals("+381", user.getPhoneCountryCode());
        // the account exists on the server
        assertNull(MSharpClientTest.connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), number + "_snbd", PASSWORD, false));
    }

    @Test
    public void keepsTheSessionFromBootThroughBackgroundAndBack() throws Exception {
        String userName = AppHost.storeRegisteredUser(PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        // Only the boot broadcast is sent and no activity is started, so the connection must come
        // from the app's own handling of boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> SessionData.getClient() != null && SessionData.getClient().isConnected());
        assertEquals(userName, SessionData.getClient().getUserName());
        // the keep-alive alarm comes back every 12.5 minutes
        assertEquals(750000, alarm(AlarmIntentReceiver.class).interval);

        // nothing is on screen after the boot: two minutes later the client disconnects
        alarms().fireAlarm(alarm(DisconnectClientIntentReceiver.class));
        // The fired alarm's receiver must take the session's client offline.
        waitUntil(() -> !SessionData.getClient().isConnected());

        // the user opens the app: it connects again and the disconnect is off
        ActivityController<CustomerMainActivity> home = Robolectric.buildActivity(CustomerMainActivity.class).setup();
        // Setting up the payments home must reconnect the client and cancel the disconnect alarm;
        // alarm returns null once no scheduled alarm targets that receiver.
        waitUntil(() -> SessionData.getClient().isConnected());
        assertNull(alarm(DisconnectClientIntentReceiver.class));
        // and leaves it: the disconnect is set again
        home.pause().stop();
        // Pausing and stopping the home schedules the disconnect alarm again.
        assertNotNull(alarm(DisconnectClientIntentReceiver.class));
    }

    @Test
    public void receivesAMessageThatIsStoredNotifiedAndOpensTheChat() throws Exception {
        // get gives the live chat activity from the controller that the helper has already set up.
        Activity chat = chatOpenedFromTheNotificationOf("hello from the other side").get();

        assertEquals(ChatActivity.class, chat.getClass());
        assertTrue(shows(chat, "hello from the other side"));
        // Contacts are stored under the full address (name, "@", ServerInfo.SERVICE) and scoped by
        // the id of getUser_2.
        Contact contact = DatabaseManager.getInstance(chat).getContactByUserName(peerName + "@" + ServerInfo.SERVICE, SessionData.getUser_2().getId());
        // The newest message of that conversation (limit 1) must be the one just received.
        assertEquals("hello from the other side", DatabaseManager.getInstance(chat)
                .getLastMessagesInConversationByContactId(contact.getId(), SessionData.getUser_2().getId(), 1).get(0).getMessage());
    }

    @Test
    public void sendsATextAndAPickedFileInTheChat() throws Exception {
        Activity chat = chatOpenedFromTheNotificationOf("send me the list").get();
        type(chat, R.id.msg_chat, "here it comes");
        chat.findViewById(R.id.send_msg_button).performClick();
        // peerHas skips the other user's own messages, so it finds only what came from the app's
        // user.
        waitUntil(() -> peerHas("here it comes") != null);
        assertTrue(shows(chat, "here it comes"));

        // Storage permission is granted before the file button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.choose_file_button).performClick();
        // The picker never runs; the recorded open-document intent is answered with a result
        // carrying the Documents URI.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Documents.add("list.txt", "milk, bread")));
        waitUntil(() -> peerHas("list.txt") != null);
        // The other user's file listener stored the file in its temp folder, and reading it back
        // proves the bytes arrived, not just the name.
        assertEquals("milk, bread", new String(Files.readAllBytes(Paths.get(((IMSharpFileMessage) peerHas("list.txt")).getFilePath()))));
        assertTrue(shows(chat, "list.txt"));
    }

    @Test
    public void opensAReceivedFileInAnotherApp() throws Exception {
        Activity chat = chatOpenedFromTheNotificationOf("a file follows").get();
        File file = File.createTempFile("plan", ".txt");
        Files.write(file.toPath(), "step one".getBytes());
        // The other user sends a real temp file and also passes its content as URL-safe Base64.
        peer.getContact(userName + "@" + ServerInfo.SERVICE).getConversation().sendMessage(MSharpUtilsFactory.createSimpleFileMessage(null,
                "plan.txt", file.length(), file.getPath(), null, Base64.encodeToString("step one".getBytes(), Base64.URL_SAFE)));
        waitUntil(() -> shows(chat, "plan.txt"));

        // Tapping a received file row should ask another app to view it.
        tapRow(chat, "plan.txt");
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // the other app is given the received file
        try (Cursor shared = chat.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // Only the name's start is checked, so any ending on the stored copy still matches.
            assertTrue(shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)).startsWith("plan"));
            assertEquals("step one".length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void readingTheChatTellsTheOtherUserTheMessageWasSeen() throws Exception {
        Activity chat = chatOpenedFromTheNotificationOf("are you reading?").get();

        // Opening the chat marks the message as read: the other user sees SEEN, while the app's
        // database, looked up by server id, holds READ.
        waitUntil(() -> peerMessage.getMessageStatus() == MSharpMessageStatus.SEEN);
        assertEquals(MSharpMessageStatus.READ, DatabaseManager.getInstance(chat).getMessageByOriginalId(peerMessage.getServerId()).getMessageStatus());
    }

    @Test
    public void pullingTheChatDownLoadsOlderMessages() throws Exception {
        Activity first = chatOpenedFromTheNotificationOf("the oldest one").get();
        // fifty more messages were written since
        DatabaseManager database = DatabaseManager.getInstance(first);
        Conversation conversation = database.getConversations(SessionData.getUser_2().getId()).get(0);
        // Fifty newer messages are inserted straight into the database as SEEN, so 51 are stored
        // and the first one is the oldest.
        for (int i = 1; i <= 50; i++) {
            IMSharpMessage message = MSharpUtilsFactory.createSimpleTextMessage("line " + i);
            message.setMessageStatus(MSharpMessageStatus.SEEN);
            database.insertNewMessage(conversation.getId(), 0, message, true);
        }
        // back in the chat: the newest 50 show
        Activity chat = open(Robolectric.buildActivity(ChatActivity.class, first.getIntent())).get();
        assertTrue(shows(chat, "line 50"));
        // With 51 stored and the newest 50 shown, exactly the oldest one is left out of the first
        // page.
        assertFalse(shows(chat, "the oldest one"));

        // the user pulls the list down
        SwipeRefreshLayout swipe = chat.findViewById(R.id.content_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The listener is read from SwipeRefreshLayout's private mListener field and called the
        // way a pull would call it; 300 ms lets the older page load.
        AppHost.runFor(Duration.ofMillis(300));
        assertTrue(shows(chat, "the oldest one"));
        // Both ends must show, so the older messages are added to the list rather than swapped in
        // for the newer ones.
        assertTrue(shows(chat, "line 50"));
    }

    @Test
    public void copiesRepliesToForwardsAndDeletesAMessage() throws Exception {
        Activity chat = chatOpenedFromTheNotificationOf("meet at noon").get();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);

        choose(chat, "meet at noon", R.string.edit_copy_message);
        assertEquals("meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(chat, "meet at noon", R.string.edit_reply_message);
        // Reply puts the message after an "@" and ends it with a line break in the input field.
        assertEquals("@meet at noon\n", ((EditText) chat.findViewById(R.id.msg_chat)).getText().toString());

        choose(chat, "meet at noon", R.string.edit_forward_message);
        Activity forward = next(chat);
        ListView contacts = forward.findViewById(R.id.forward_message_list);
        // Ticks the check box in a newly built view of the first contact's row.
        first(contacts.getAdapter().getView(0, null, contacts), CheckBox.class).performClick();
        forward.findViewById(R.id.done_select_button).performClick();
        // the chat it was forwarded to opens and sends it
        Activity forwarded = open(Robolectric.buildActivity(ChatActivity.class, shadowOf(forward).getNextStartedActivity())).get();
        waitUntil(() -> peerHas("meet at noon") != null);
        // Two rows carry the text: the received message and the forwarded copy the app sent.
        waitUntil(() -> rows(forwarded, "meet at noon") == 2);

        // the received one is deleted, the forwarded copy stays
        choose(forwarded, "meet at noon", R.string.edit_delete_message);
        assertEquals(1, rows(forwarded, "meet at noon"));
        // The deleted message can no longer be found in the database by the other user's server
        // id.
        assertNull(DatabaseManager.getInstance(chat).getMessageByOriginalId(peerMessage.getServerId()));
    }

    @Test
    public void shakingThePhoneSendsAQuickAnswer() throws Exception {
        ActivityController<ChatActivity> controller = chatOpenedFromTheNotificationOf("coming tonight?");
        // the user turns quick answers on in the settings, then comes back to the chat
        Activity settings = AppHost.start(new Intent(controller.get(), AppSettingsActivity.class));
        settings.findViewById(R.id.checkbox_quick_answer).performClick();
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the sensor manager before the chat is built again, so the
        // rebuilt chat can listen to it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<ChatActivity> chat = open(Robolectric.buildActivity(ChatActivity.class, controller.get().getIntent()));
        AppHost.runFor(Duration.ofMillis(2500));

        // a shake towards the user
        for (int i = 0; i < 3; i++) {
            // Three events of 20 on the z axis, stamped with the current time, make up the shake.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 20f})
                    .setTimestamp(System.nanoTime()).build());
        }
        // The text a shake should send is the app's positive_answer string.
        String yes = chat.get().getString(R.string.positive_answer);
        waitUntil(() -> peerHas(yes) != null);
        assertTrue(shows(chat.get(), yes));
    }

    @Test
    public void resendsWhatWasWrittenOfflineOnceConnectedAgain() throws Exception {
        ActivityController<ChatActivity> chat = chatOpenedFromTheNotificationOf("still there?");
        // the server drops the app's connection (another login of the account replaces it)
        MSharpClient other = new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE);
        // A second login of the same account makes the server drop the app's connection; the test
        // waits for that before disconnecting the second client.
        assertNull(MSharpClientTest.connect(other, userName, PASSWORD, false));
        waitUntil(() -> !SessionData.getClient().isConnected());
        other.disconnect();

        type(chat.get(), R.id.msg_chat, "yes, written offline");
        chat.get().findViewById(R.id.send_msg_button).performClick();
        // the app says it is not connected
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(peerHas("yes, written offline"));

        // the user comes back to the chat: the app connects again and sends it
        chat.pause().resume();
        // Pausing and resuming the chat reconnects, and the text written offline is sent then.
        waitUntil(() -> peerHas("yes, written offline") != null);
    }

    // ---------------------------------------------------------------- the other user

    private String userName;
    /**
     * The other user's generated name; its address is that name, "@" and ServerInfo.SERVICE.
     */
    private String peerName;
    /**
     * The other user's client, connected by the test outside the app and disconnected after each
     * test.
     */
    private IMSharpClient peer;
    /** The last message the other user sent. */
    private IMSharpMessage peerMessage;

    /** The app started and logged in, and another user who has the app's user among contacts. */
    private void startTheAppWithAnotherUser() throws Exception {
        // The user is stored as active before the launch, so two screens are enough to reach the
        // logged-in home.
        userName = AppHost.storeRegisteredUser(PASSWORD);
        // the device's contacts (none), as the system's provider gives them
        ContactsJobsTest.PhoneBook.rows.clear();
        // ContactsJobsTest's PhoneBook rows are emptied just before, so the app finds no phone
        // contacts.
        Robolectric.setupContentProvider(ContactsJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
        AppHost.launch(2);
        waitUntil(() -> SessionData.getClient() != null && SessionData.getClient().isConnected());
        peerName = MSharpClientTest.newUserName();
        peer = MSharpClientTest.registeredClient(peerName);
        // Files the other user receives are written by name into a new temp folder; getFilePath is
        // where each one lands.
        File received = Files.createTempDirectory("peer").toFile();
        peer.addFileReceivedListener(new IMSharpFileReceivedListener() {
            @Override public void onFileReceived(SimpleMSharpFileMessage message) { }
            @Override public String getFilePath(String name) { return new File(received, name).getPath(); }
        });
        MSharpClientTest.addContact(peer, userName);
        // Each side must list the other before messages are exchanged, so the wait checks both the
        // other user's contact and the app's.
        waitUntil(() -> peer.getContact(userName + "@" + ServerInfo.SERVICE) != null
                && SessionData.getClient().getContact(peerName + "@" + ServerInfo.SERVICE) != null);
    }

    /** The other user writes; the user taps the notification that the message brings. */
    private ActivityController<ChatActivity> chatOpenedFromTheNotificationOf(String text) throws Exception {
        startTheAppWithAnotherUser();
        peerMessage = MSharpUtilsFactory.createSimpleTextMessage(text);
        peer.getContact(userName + "@" + ServerInfo.SERVICE).getConversation().sendMessage(peerMessage);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message notification is posted under MainActivity.NOTIFICATION_MESSAGES_ID, and its
        // content text must be the message.
        waitUntil(() -> shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_MESSAGES_ID) != null);
        Notification notification = shadowOf(notifications).getNotification(MainActivity.NOTIFICATION_MESSAGES_ID);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // The notification's PendingIntent is not fired; its saved intent starts MainActivity,
        // which must then start ChatActivity.
        Activity main = AppHost.start(shadowOf(notification.contentIntent).getSavedIntent());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return open(Robolectric.buildActivity(ChatActivity.class, chat));
    }

    // ---------------------------------------------------------------- helpers

    /** The text or file message (by name) the other user has from the app's user, or null. */
    private IMSharpMessage peerHas(String text) {
        // Walks the other user's conversation with the app's user: text messages match on their
        // text, file messages on their file name, and the first match is returned.
        for (IMSharpMessage message : peer.getContact(userName + "@" + ServerInfo.SERVICE).getConversation().getAllMessages()) {
            if (message.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE) continue;
            if (message instanceof IMSharpTextMessage && text.equals(((IMSharpTextMessage) message).getMessage())) return message;
            if (message instanceof IMSharpFileMessage && text.equals(((IMSharpFileMessage) message).getFileName())) return message;
        }
        return null;
    }

    /** A document another app offers through the system's file picker (its content comes as a stream). */
    public static class Documents extends ContentProvider {
        /**
         * The authority the document URIs are built under; add sets the provider up for it.
         */
        static final String AUTHORITY = "com.android.providers.downloads.documents";

        static Uri add(String name, String text) {
            // The provider answers the name query, while the content stream is registered
            // separately on the shadow resolver.
            Robolectric.setupContentProvider(Documents.class, AUTHORITY);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + name);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with only the display name, taken from the URI's last segment; for example,
            // .../document/list.txt gives list.txt.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Each document is reported as plain text, and the write methods change nothing.
         */
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Long-presses the chat row that shows the text and picks the option from the menu that opens. */
    static void choose(Activity chat, String text, int option) {
        // Each row is built fresh from the adapter and searched for a visible TextView with
        // exactly this text.
        ListView list = chat.findViewById(R.id.chatMessageList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, text) != null) {
                // The long-click listener is called directly with that row, and the latest dialog
                // is taken to be the option menu.
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
                AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView options = menu.getListView();
                for (int o = 0; o < options.getAdapter().getCount(); o++) {
                    // The option is matched by comparing its resource string with the label of
                    // each menu item.
                    if (chat.getString(option).equals(options.getAdapter().getItem(o).toString())) {
                        options.performItemClick(options.getAdapter().getView(o, null, options), o, o);
                        // 300 ms lets the chosen action take effect before the caller checks.
                        AppHost.runFor(Duration.ofMillis(300));
                        return;
                    }
                }
            }
        }
        // Reached when no row matches, or when every matching row's menu lacks the option.
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the chat row that shows the text. */
    static void tapRow(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.chatMessageList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, text) != null) {
                // The click goes to the newly built row with the adapter's item id.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** True when a row of the chat shows the text. */
    static boolean shows(Activity chat, String text) {
        // True when at least one row shows the text.
        return rows(chat, text) > 0;
    }

    /** How many rows of the chat show the text. */
    static int rows(Activity chat, String text) {
        ListView list = chat.findViewById(R.id.chatMessageList);
        int rows = 0;
        // A list with no adapter yet counts zero rows, so waitUntil can poll before the chat has
        // loaded.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (withText(list.getAdapter().getView(i, null, list), text) != null) rows++;
        }
        return rows;
    }

    static ShadowAlarmManager alarms() {
        // The shadow of the application's AlarmManager, where the tests read and fire alarms.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for the given receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the component class of each scheduled PendingIntent's saved intent and
            // returns the first match.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    private ActivityController<ChatActivity> open(ActivityController<ChatActivity> chat) {
        // setup creates, starts and resumes the chat, and the controller is kept so that
        // leaveTheChats can end it.
        chats.add(chat.setup());
        AppHost.runFor(Duration.ofMillis(300));
        return chat;
    }

    /** Starts the screen the given one started last, as Android does. */
    Activity next(Activity from) {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertNotNull(request);
        Intent intent = new Intent(request);
        if (intent.getComponent() == null) {
            // An implicit request gets its component from the package manager, because
            // AppHost.start loads the activity by class name.
            intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        }
        Activity started = AppHost.start(intent);
        // The original request is stored as the key, so back answers under the intent the screen
        // was asked for with.
        requests.put(started, request);
        AppHost.runFor(Duration.ofMillis(300));
        return started;
    }

    /** Hands the result of a screen that finished to the screen that started it for a result. */
    void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // Falls back to the finished screen's own intent when that screen was not started through
        // next.
        shadowOf(to).receiveResult(requests.getOrDefault(finished, finished.getIntent()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.runFor(Duration.ofMillis(300));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the shown button with the given text. */
    static void tap(Activity activity, int text) {
        // The label is searched among the visible TextViews under the window; on failure the
        // assertion message is the label.
        View button = withText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), button);
        button.performClick();
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children, and returns the first view of
        // the type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View view, String text) {
        // Views that are not VISIBLE are skipped along with everything under them, and the text
        // must match exactly, not just be contained.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the app until the condition holds (at most 30 s). */
    static void waitUntil(BooleanSupplier condition) {
        // At most 100 rounds of 300 ms each, about 30 s, ending early once the condition holds;
        // the final assert fails the test if it never does.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) AppHost.runFor(Duration.ofMillis(300));
        assertTrue(condition.getAsBoolean());
    }
}
