package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;
import org.pjsip.pjsua2.pjsua2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.firebase.PiFirebaseMessagingService;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.pjsip.PjsipManager;
import rs.tp.msharpchat.util.constants.IChatConstants;
import rs.tp.msharpchat.util.message.firebase.SetFirebaseTokenMessage;
import rs.tp.msharpchat.util.message.pjsip.VoIPInactiveCallEndRequestMessage;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationAnswerMessage;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationRequestMessage;
import rs.tp.snapi.R;

/**
 * The VoIP jobs from the program's start, through VoIPService, PjsipManager and CallActivity on the pjsua2 stand-in
 * (RemoteParty plays the SIP side of the other party), the push stand-in and the local server (a second client plays
 * the other party's chat side; its pushes are read from the server's push queue).
 */
@RunWith(RobolectricTestRunner.class)
public class VoipJobsTest {

    /** The device's address book, as the system contacts provider gives it to apps. */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.Profile.CONTENT_URI.toString())) {
                return new MatrixCursor(new String[] {ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI});
            }
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI});
            for (String[] row : rows) phones.addRow(new Object[] {row[0], row[1], row[2], null});
            return phones;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** The open screens, the one shown last. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private String me;
    private String other;
    private IMSharpClient otherClient;
    private String otherToken;
    private BlockingQueue<IMSharpConversation> otherConversations;
    private final List<IMSharpMessage.MSharpCallMessageType> bobsCallMessages = new ArrayList<>();
    private final List<String> pushesSeenByOther = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        CallActivity.isActive = false;
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // pjsua reports on its own threads; here its callbacks come in order through the main looper
        RemoteParty.reset();
        RemoteParty.setExecutor(new Handler(Looper.getMainLooper())::post);
        // the phone takes its time from the network, and can play the ringing sound
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** The other party hangs up a call still going: the app's call timer would outlive the test. */
    @After
    public void endTheCall() {
        RemoteParty.hangup(ServerInfo.ECHO_TEST_NUMBER);
        if (other != null) {
            RemoteParty.hangup(other);
            otherClient.disconnect();
        }
        AppHost.runFor(Duration.ofMillis(1500));
    }

    /**
     * The app started by a user who has the other party ("Bob") in the phone book; the other party's phone has its
     * push token on the server. Returns once the app is logged in and its VoIP engine is up.
     */
    private MainActivity startApp() throws Exception {
        other = MSharpClientTest.newUserName();
        otherClient = MSharpClientTest.registeredClient(other);
        otherConversations = MSharpClientTest.conversationsOf(otherClient);
        otherToken = UUID.randomUUID().toString();
        SetFirebaseTokenMessage token = new SetFirebaseTokenMessage();
        token.setUserId(other);
        token.setFirebaseToken(otherToken);
        otherClient.sendSystemMessage(token);
        me = AppHost.storeRegisteredUser("secret-1");
        PhoneBook.rows.add(new String[] {"7", "Bob", other.substring(0, other.length() - "_snbd".length())});
        // the push service that the host created for the process hands the app its push token
        runUntil(() -> !pushToken().isEmpty());
        MainActivity home = open(new Intent(app, MainActivity.class));
        runUntil(() -> SessionData.getPjsipManager() != null);
        return home;
    }

    private String pushToken() {
        return app.getSharedPreferences(IChatConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(IChatConstants.FIREBASE_TOKEN, "");
    }

    /** Runs the app until the condition holds; as Android does, finished screens close and show the one below. */
    private void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.runFor(Duration.ofMillis(200));
            for (ActivityController<?> screen : new ArrayList<>(screens)) {
                if (!screen.get().isFinishing()) continue;
                boolean top = screen == screens.get(screens.size() - 1);
                if (top) screen.pause().stop();
                screen.destroy();
                screens.remove(screen);
                if (top && !screens.isEmpty()) screens.get(screens.size() - 1).start().resume();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Shows the screen on top of the others, as Android does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
        ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The shown view with this text, or null. */
    private static View findText(View root, String text) {
        return findText(root, text, true);
    }

    private static View findText(View root, String text, boolean shown) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && (root.isShown() || !shown)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text, shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the grid or list item showing this text on the A-Z page. */
    private void tapOnAToZPage(MainActivity home, String text) {
        ((ViewPager) home.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        runUntil(() -> findText(home.getWindow().getDecorView(), text) != null);
        tapListItem(findText(home.getWindow().getDecorView(), text));
    }

    /** Taps the grid or list item this view is in. */
    private static void tapListItem(View child) {
        while (!(child.getParent() instanceof AdapterView)) child = (View) child.getParent();
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    /** The next screen the app opened, of the given type, as Android shows it. */
    private <T extends Activity> T nextScreen(Class<T> type) throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        runUntil(() -> {
            for (Intent intent; next[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) next[0] = intent;
            }
            return next[0] != null;
        });
        return open(next[0]);
    }

    private static String status(CallActivity call) {
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString();
    }

    /** Waits until the call screen counts the call's time. */
    private void runUntilConnected(CallActivity call) {
        runUntil(() -> status(call).matches("\\d\\d:\\d\\d"));
    }

    /** The pushes the server sent to the other party's phone ("body from sender"). */
    private List<String> pushesToOther() {
        return pushesTo(otherToken, pushesSeenByOther);
    }

    /** Adds the data pushes the server queued for the token ("body from sender") to seen, taking them off the queue. */
    private static List<String> pushesTo(String token, List<String> seen) {
        try (InputStream in = new URL("http://" + ServerInfo.HOST + ":5280/push/" + token).openStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONArray pushes = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject data = pushes.getJSONObject(i).getJSONObject("data");
                seen.add(data.getString("body") + " from " + data.getString("sender"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return seen;
    }

    private CallActivity startEchoTest(MainActivity home) throws Exception {
        tapOnAToZPage(home, "Echo test");
        CallActivity call = nextScreen(CallActivity.class);
        runUntilConnected(call);
        return call;
    }

    /** Opens the chat with Bob from the A-Z page once Bob is a contact. */
    private ChatActivity openChatWithBob(MainActivity home) throws Exception {
        tapOnAToZPage(home, "Bob");
        return nextScreen(ChatActivity.class);
    }

    /** Bob taps call: his phone asks the server to push the call request to the app, which rings and says it is ready. */
    private void bobCallsAndTheAppRings() throws Exception {
        VoIPRegistrationRequestMessage invite = new VoIPRegistrationRequestMessage();
        invite.setContactId(me);
        otherClient.sendSystemMessage(invite);
        runUntil(() -> pushesToOther().contains("voip_registration_ack_true from " + me));
    }

    /** The user taps the call notification. */
    private CallActivity tapCallNotification() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(VoIPService.VOIP_NOTIFICATION_ID) != null);
        shadowOf(notifications).getNotification(VoIPService.VOIP_NOTIFICATION_ID).contentIntent.send();
        return nextScreen(CallActivity.class);
    }

    /** The call kinds of the messages in the stored chat with Bob. */
    private List<IMSharpMessage.MSharpCallMessageType> storedCallMessages() {
        List<IMSharpMessage.MSharpCallMessageType> kinds = new ArrayList<>();
        DatabaseManager database = DatabaseManager.getInstance(app);
        Contact bob = database.getContactByShortUserName(other, SessionData.getUser_2().getId());
        if (bob == null) return kinds;
        for (Message message : database.getLastMessagesInConversationByContactId(bob.getId(), SessionData.getUser_2().getId(), 10)) {
            if (message.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) kinds.add(message.getCallMessageType());
        }
        return kinds;
    }

    /** Whether Bob's phone got a call message of this kind in the chat with the app's user. */
    private boolean bobGotCallMessage(IMSharpMessage.MSharpCallMessageType kind) {
        for (IMSharpConversation conversation; (conversation = otherConversations.poll()) != null; ) {
            for (IMSharpMessage message : conversation.getAllMessages()) {
                if (message.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) bobsCallMessages.add(message.getCallMessageType());
            }
        }
        return bobsCallMessages.contains(kind);
    }

    @Test
    public void startsTheEngineAfterLoginAndAgainAfterEachCall() throws Exception {
        MainActivity home = startApp();
        PjsipManager first = SessionData.getPjsipManager();

        CallActivity call = startEchoTest(home);
        // the echo service ends the call
        assertTrue(RemoteParty.hangup(ServerInfo.ECHO_TEST_NUMBER));
        runUntil(() -> SessionData.getPjsipManager() != first && SessionData.getPjsipManager() != null);
        runUntil(call::isDestroyed);

        // the restarted engine places the next call
        assertNotSame(first, SessionData.getPjsipManager());
        startEchoTest(home);
    }

    @Test
    public void pushTokenReachesTheServerSoItsPushesReachTheApp() throws Exception {
        // the token the app got at its start is sent at login, so Bob's call request reaches the app as a push,
        // and the app answers that it is ready
        startApp();
        bobCallsAndTheAppRings();

        // a new token while the user is logged in: the app sends it, and the server pushes to it
        String renewed = UUID.randomUUID().toString();
        AppHost.service(PiFirebaseMessagingService.class).onNewToken(renewed);
        AppHost.runFor(Duration.ofSeconds(1));
        VoIPRegistrationRequestMessage invite = new VoIPRegistrationRequestMessage();
        invite.setContactId(me);
        otherClient.sendSystemMessage(invite);
        List<String> seen = new ArrayList<>();
        runUntil(() -> pushesTo(renewed, seen).contains("voip_registration_audio_call_request from " + other));
    }

    @Test
    public void aNotificationPushBecomesASystemNotification() throws Exception {
        startApp();
        HttpURLConnection send = (HttpURLConnection) new URL("http://" + ServerInfo.HOST + ":5280/push/" + pushToken()).openConnection();
        send.setDoOutput(true);
        send.getOutputStream().write("{\"title\":\"Snow day\",\"body\":\"Offices are closed\"}".getBytes("UTF-8"));
        assertEquals(204, send.getResponseCode());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(PiFirebaseMessagingService.FCM_NOTIFICATION_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(PiFirebaseMessagingService.FCM_NOTIFICATION_ID);
        assertEquals("Snow day", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Offices are closed", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void placesAnAudioCallThatTheCalleeAnswersByDialingBack() throws Exception {
        ChatActivity chat = openChatWithBob(startApp());

        chat.findViewById(R.id.call_button).performClick();
        CallActivity call = nextScreen(CallActivity.class);
        assertEquals("Bob", ((TextView) call.findViewById(R.id.contact_name)).getText().toString());
        // the server asks Bob's phone to get ready for the call
        runUntil(() -> pushesToOther().contains("voip_registration_audio_call_request from " + me));
        // Bob's phone is ready: the caller hears it ring
        VoIPRegistrationAnswerMessage ready = new VoIPRegistrationAnswerMessage();
        ready.setContactId(me);
        ready.setRegistered(true);
        otherClient.sendSystemMessage(ready);
        runUntil(() -> status(call).equals(app.getString(R.string.ringing)));
        // Bob accepts: his phone dials the caller, whose phone answers
        assertTrue(RemoteParty.call(other, me, false) != pjsua2.INVALID_ID);
        runUntilConnected(call);
        RemoteParty.hangup(other);
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }

    @Test
    public void placesAVideoCallAndShowsThePreview() throws Exception {
        ChatActivity chat = openChatWithBob(startApp());

        chat.findViewById(R.id.video_button).performClick();
        CallActivity call = nextScreen(CallActivity.class);
        runUntil(() -> pushesToOther().contains("voip_registration_video_call_request from " + me));
        RemoteParty.call(other, me, true);
        runUntilConnected(call);

        assertEquals(View.GONE, call.findViewById(R.id.call_contact_info).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.surface_incoming_video).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.surface_preview_capture).getVisibility());
        RemoteParty.hangup(other);
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }

    @Test
    public void acceptsACallFromAPushByDialingTheCaller() throws Exception {
        startApp();
        RemoteParty.setReply(other, 180);

        bobCallsAndTheAppRings();
        // the ringing notification says an incoming call
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(VoIPService.VOIP_NOTIFICATION_ID) != null);
        assertEquals(app.getString(R.string.voip_incoming_call_content_text),
                shadowOf(notifications).getNotification(VoIPService.VOIP_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
        CallActivity call = tapCallNotification();
        assertEquals("Bob", ((TextView) call.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(app.getString(R.string.incoming_call), status(call));
        call.findViewById(R.id.answer_call_button_wrapper).performClick();
        // answered, the app is calling
        assertEquals(app.getString(R.string.calling), status(call));

        // the app dials Bob, whose phone answers
        runUntil(() -> RemoteParty.answer(other));
        runUntilConnected(call);
        RemoteParty.hangup(other);
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }

    @Test
    public void declinesACallFromAPushWithARejectedCallMessage() throws Exception {
        startApp();

        bobCallsAndTheAppRings();
        CallActivity call = tapCallNotification();
        call.findViewById(R.id.reject_call_button).performClick();

        assertEquals(app.getString(R.string.call_ended), status(call));
        // Bob's phone stops calling, and Bob sees that the call was rejected
        runUntil(() -> pushesToOther().contains("voip_inactive_call_end_request from " + me));
        runUntil(() -> bobGotCallMessage(IMSharpMessage.MSharpCallMessageType.REJECTED_CALL));
        assertEquals(Collections.singletonList(IMSharpMessage.MSharpCallMessageType.CANCELED_CALL), storedCallMessages());
        runUntil(call::isDestroyed);
    }

    @Test
    public void hangsUpAnEstablishedCall() throws Exception {
        CallActivity call = startEchoTest(startApp());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        call.findViewById(R.id.reject_call_button).performClick();

        assertEquals(app.getString(R.string.call_ended), status(call));
        runUntil(call::isDestroyed);
        assertNull(shadowOf(notifications).getNotification(VoIPService.VOIP_NOTIFICATION_ID));
    }

    @Test
    public void cancelsACallBeforeTheCalleeAnswers() throws Exception {
        ChatActivity chat = openChatWithBob(startApp());
        chat.findViewById(R.id.call_button).performClick();
        CallActivity call = nextScreen(CallActivity.class);
        runUntil(() -> pushesToOther().contains("voip_registration_audio_call_request from " + me));

        call.findViewById(R.id.reject_call_button).performClick();

        // Bob's phone stops ringing, and Bob sees a missed call
        runUntil(() -> pushesToOther().contains("voip_inactive_call_end_request from " + me));
        runUntil(() -> bobGotCallMessage(IMSharpMessage.MSharpCallMessageType.MISSED_CALL));
        assertEquals(Collections.singletonList(IMSharpMessage.MSharpCallMessageType.CANCELED_CALL), storedCallMessages());
        runUntil(call::isDestroyed);
    }

    @Test
    public void callerEndingAnUnansweredCallClosesTheRingingScreen() throws Exception {
        startApp();
        bobCallsAndTheAppRings();
        CallActivity call = tapCallNotification();

        // Bob gives up before the call is answered
        VoIPInactiveCallEndRequestMessage end = new VoIPInactiveCallEndRequestMessage();
        end.setContactId(me);
        otherClient.sendSystemMessage(end);

        runUntil(() -> status(call).equals(app.getString(R.string.inactive_call_ended)));
        runUntil(call::isDestroyed);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VoIPService.VOIP_NOTIFICATION_ID));
    }

    @Test
    public void echoTestCallsTheEchoServiceNamedByItsStringResource() throws Exception {
        MainActivity home = startApp();

        CallActivity call = startEchoTest(home);

        assertEquals("Echo test", ((TextView) call.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(ServerInfo.ECHO_TEST_NUMBER, SessionData.getPjsipManager().getContactId());
        RemoteParty.hangup(ServerInfo.ECHO_TEST_NUMBER);
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }

    @Test
    public void joinsAConferenceFromALinkInTheChat() throws Exception {
        ChatActivity chat = openChatWithBob(startApp());
        // Bob starts a conference: its link comes as a chat message
        String link = "joinConference://3814711";
        runUntil(() -> otherClient.getContact(me + "@" + ServerInfo.SERVICE) != null);
        otherClient.getContact(me + "@" + ServerInfo.SERVICE).getConversation().sendMessage(MSharpUtilsFactory.createSimpleTextMessage(link));
        // the link shows as a conference icon in Bob's message
        runUntil(() -> findText(chat.getWindow().getDecorView(), link, false) != null);

        tapListItem(findText(chat.getWindow().getDecorView(), link, false));

        CallActivity call = nextScreen(CallActivity.class);
        runUntilConnected(call);
        assertEquals("Conference call: 3814711", ((TextView) call.findViewById(R.id.contact_name)).getText().toString());
        assertTrue(RemoteParty.hangup("3814711"));
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }

    @Test
    public void mutesAndUnmutesTheMicrophone() throws Exception {
        CallActivity call = startEchoTest(startApp());
        View mute = call.findViewById(R.id.mute_call_button);

        mute.performClick();
        runUntil(() -> SessionData.getPjsipManager().isMuted());
        assertTrue(mute.isSelected());
        mute.performClick();
        runUntil(() -> !SessionData.getPjsipManager().isMuted());
        assertFalse(mute.isSelected());
    }

    @Test
    public void speakerStaysOnWhenTheCallScreenIsOpenedAgain() throws Exception {
        CallActivity call = startEchoTest(startApp());

        call.findViewById(R.id.speakerphone_button).performClick();
        AudioManager audio = app.getSystemService(AudioManager.class);
        runUntil(audio::isSpeakerphoneOn);

        CallActivity again = tapCallNotification();
        assertTrue(again.findViewById(R.id.speakerphone_button).isSelected());
    }

    @Test
    public void holdsAndResumesTheCall() throws Exception {
        CallActivity call = startEchoTest(startApp());
        View hold = call.findViewById(R.id.hold_call_button);

        hold.performClick();
        runUntil(() -> status(call).equals(app.getString(R.string.hold)));
        assertTrue(hold.isSelected());
        hold.performClick();
        runUntil(() -> !hold.isSelected());
        runUntilConnected(call);
    }

    @Test
    public void holdsTheCallWhileAPhoneCallIsOn() throws Exception {
        CallActivity call = startEchoTest(startApp());
        View hold = call.findViewById(R.id.hold_call_button);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        runUntil(hold::isSelected);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        runUntil(() -> !hold.isSelected());
    }

    @Test
    public void callMessageShowsInTheChatHistory() throws Exception {
        ChatActivity chat = openChatWithBob(startApp());
        chat.findViewById(R.id.call_button).performClick();
        CallActivity call = nextScreen(CallActivity.class);
        runUntil(() -> pushesToOther().contains("voip_registration_audio_call_request from " + me));
        RemoteParty.call(other, me, false);
        runUntilConnected(call);

        RemoteParty.hangup(other);

        runUntil(() -> storedCallMessages().contains(IMSharpMessage.MSharpCallMessageType.OUTGOING_CALL));
        runUntil(() -> findText(chat.getWindow().getDecorView(), app.getString(R.string.outgoing_call_message_conversation_text)) != null);
    }

    @Test
    public void keepsTheCallWhenTheNetworkAddressChanges() throws Exception {
        // Android keeps the last connectivity change as a sticky broadcast
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        CallActivity call = startEchoTest(startApp());
        // the call started on another network
        Field address = VoIPService.class.getDeclaredField("lastKnownIpAddress");
        address.setAccessible(true);
        address.set(AppHost.service(VoIPService.class), "198.51.100.7");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.runFor(Duration.ofSeconds(2));

        assertTrue(SessionData.getPjsipManager().isCallInProgress());
        assertTrue(status(call).matches("\\d\\d:\\d\\d"));
        RemoteParty.hangup(ServerInfo.ECHO_TEST_NUMBER);
        runUntil(() -> status(call).equals(app.getString(R.string.call_ended)));
    }
}
