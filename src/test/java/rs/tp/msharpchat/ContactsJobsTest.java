/*
 * Exercises the chat home's contact features end to end under Robolectric. A ContentProvider
 * registered under the contacts authority serves phone book rows from a static list, and peer
 * accounts registered through MSharpClientTest act as the other side on the server. Each test
 * seeds the phone book and a stored user, starts MainActivity, then polls with waitUntil until the
 * app's views, its database or the peer's client show the expected result. Helpers find and tap
 * views by walking view trees, and they open each started screen through open. Those screens are
 * torn down newest first after every test, and AppHost and the rows are reset before each test.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.snapi.R;

/** The contact jobs of the chat home, driven as a user would against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** The device's contacts, as the system contacts provider gives them to apps. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is {contact id, display name, number}; query and update lock on the list
         * while reading or renaming it.
         */
        static final List<String[]> rows = new ArrayList<>();

        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI under the profile URI gets one owner row with no photo; every other query is
            // answered with all phone rows.
            if (uri.toString().startsWith(ContactsContract.Profile.CONTENT_URI.toString())) {
                MatrixCursor profile = new MatrixCursor(new String[] {ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI});
                profile.addRow(new Object[] {"Me Myself", null});
                return profile;
            }
            // The columns are fixed, so the projection, selection and sort order passed in are
            // ignored.
            MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI});
            synchronized (rows) {
                // The photo column is always null, so no phone book contact has a picture.
                for (String[] row : rows) phones.addRow(new Object[] {row[0], row[1], row[2], null});
            }
            return phones;
        }

        /** Renames the contact with the given id; the provider tells its observers, as Android's does. */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Counts every row whose id matches, so duplicate ids are all renamed and counted.
            int changed = 0;
            synchronized (rows) {
                for (String[] row : rows) {
                    // Only the first selection argument is compared with each row's id, so args
                    // must hold at least one value.
                    if (row[0].equals(args[0])) { row[1] = values.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME); changed++; }
                }
            }
            // The change is announced at the authority's root URI after every update, even when no
            // row matched.
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
            return changed;
        }

        /**
         * Type lookup, insert and delete are not used by these tests: they answer null, null and 0
         * and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Runs before each test: AppHost and the rows are reset before the provider is registered, so
     * each test starts with an empty phone book.
     */
    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Tears down the screens the test opened, so none keeps receiving events during the next test.
     */
    @After
    public void leaveTheApp() {
        leaveOpenedScreens();
    }

    /** The number as the user keeps it in the phone book: the account name without the app's suffix. */
    static String number(String userName) {
        // Drops the last five characters, whatever they are, so a name of fewer than five
        // characters throws; for example "alice42_snbd" becomes "alice42".
        return userName.substring(0, userName.length() - "_snbd".length());
    }

    /**
     * Polls up to 150 times, running AppHost for 200 ms between checks, which gives at most 30 s
     * of app time; the final assert checks once more and fails the test if the condition is still
     * false.
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) AppHost.runFor(Duration.ofMillis(200));
        assertTrue(condition.getAsBoolean());
    }

    /** The shown view with this text, or null. */
    static View findText(View root, String text) {
        // Matches only the exact full text of a TextView that is shown, meaning it and all its
        // ancestors are visible; the search is depth first and returns the first match in child
        // order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the grid or list item that holds this view. */
    static void tapItem(View item) {
        // Climbs from the given view until its parent is an AdapterView, so the view must lie
        // inside one.
        View child = item;
        while (!(child.getParent() instanceof AdapterView)) child = (View) child.getParent();
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        // The click goes to the AdapterView's item-click listener with the row's position and
        // adapter id, as a real tap would.
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    /** Taps this view, or the nearest view around it that takes taps. */
    static void tap(View view) {
        // Climbs until a view with a click listener is found; the view must have such an ancestor,
        // or itself be one.
        View target = view;
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    /** The row of a RecyclerView that holds this view. */
    static View row(View item) {
        // Climbs until the parent is the RecyclerView; the view must lie inside one.
        View child = item;
        while (!(child.getParent() instanceof RecyclerView)) child = (View) child.getParent();
        return child;
    }

    /** Long-clicks the row that holds this view and confirms the delete of the home's menu. */
    static void deleteRow(MainActivity main, View item) {
        // The long click selects the row, so the delete menu item acts on it.
        row(item).performLongClick();
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        // Gives the confirmation dialog time to appear; the latest dialog must be an AppCompat
        // AlertDialog, whose positive button confirms the delete.
        AppHost.runFor(Duration.ofMillis(500));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Turns the chat home to its conversations page; returns that page's view. */
    static View conversationsPage(MainActivity main) {
        // Page 2 of the home's pager holds the conversations list.
        return page(main, 2, ConversationsFragment.class);
    }

    /** Turns the chat home to this page; returns the view of its fragment, or null. */
    static View page(MainActivity main, int item, Class<? extends Fragment> type) {
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(item);
        // Scans every attached fragment after switching the page; the first instance of the type
        // wins, and null means none is attached.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) return page.getView();
        }
        return null;
    }

    /** The screens the test opened, which the user leaves at its end (so none listens on into the next test). */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * The cast holds only if the intent names an Activity class; the intent must be explicit,
     * since the class comes from its component.
     */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws ClassNotFoundException {
        // setup drives the screen through create, start and resume, so it is visible and
        // interactive when returned.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(screen);
        return screen.get();
    }

    static void leaveOpenedScreens() {
        // Newest first, so a screen is destroyed before the screen that started it; clearing the
        // static list starts the next test empty.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        opened.clear();
    }

    static MainActivity startMain() throws ClassNotFoundException {
        return (MainActivity) open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The next screen the app started from this one (or through the application context). */
    static Activity next(Activity from) throws ClassNotFoundException {
        // Peeking leaves both queues untouched while waiting; the screen's own queue is then
        // consumed first, and the application's only if the screen's is empty.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * A phone book entry whose number belongs to a registered account shows under its phone book
     * name, asks that account to be a contact, and opens a chat and its details.
     */
    @Test
    public void phoneBookContactsShowOnTheAToZPageOpenAChatAndShowTheirDetails() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        String userName = AppHost.storeRegisteredUser("secret-1");
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        String bobLeeName = MSharpClientTest.newUserName();
        MSharpClientTest.registeredClient(bobLeeName);
        // The double and trailing spaces check that the initials "BL" are taken from the words,
        // not from raw characters.
        PhoneBook.rows.add(new String[] {"8", "Bob  Lee ", number(bobLeeName)});

        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the A-Z list.
        waitUntil(() -> findText(main.getWindow().getDecorView(), "Bobby") != null);
        // a contact without a picture shows initials, also where the name has extra spaces
        waitUntil(() -> findText(main.getWindow().getDecorView(), "BL") != null);
        // the phone book's contact was asked to be a contact
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null);

        // Tapping the grid item opens ChatActivity, whose title carries the phone book name rather
        // than the account name.
        tapItem(findText(main.getWindow().getDecorView(), "Bobby"));
        Activity chatScreen = next(main);
        assertEquals(ChatActivity.class, chatScreen.getClass());
        assertEquals("Bobby", ((TextView) chatScreen.findViewById(R.id.chat_menu_contact)).getText().toString());

        // the contact's details, from the chat's title
        chatScreen.findViewById(R.id.chat_menu_contact).performClick();
        Activity details = next(chatScreen);
        // The details show Bob's full address, his account name joined to the service with "@",
        // and his presence as his connected client reports it.
        assertEquals(bobName + "@" + ServerInfo.SERVICE, ((TextView) details.findViewById(R.id.contact_username)).getText().toString());
        assertEquals("available", ((TextView) details.findViewById(R.id.contact_presence)).getText().toString());
    }

    /**
     * Set by bobsChatWithTheUser and read by the tests that call it.
     */
    private String bobName;
    private MainActivity main;

    /** Bob ("Bobby" in the phone book) and the stored user are contacts, the chat home open; returns Bob's chat with the user. */
    private IMSharpConversation bobsChatWithTheUser() throws Exception {
        bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        String userName = AppHost.storeRegisteredUser("secret-1");
        main = startMain();
        // Bob gains the user as a contact only once the home has read the phone book and asked for
        // him, so the conversation below exists only after this wait.
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null);
        return bob.getContact(userName + "@" + ServerInfo.SERVICE).getConversation();
    }

    /** A home screen that shows badges, as a Samsung launcher does: it resolves HOME and takes BADGE_COUNT_UPDATE. */
    static void installBadgeLauncher() {
        // Registers a default HOME activity and a receiver for the badge action in the same
        // package, so the app finds a launcher that takes badge counts.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.sec.android.app.launcher";
        home.activityInfo.name = "com.sec.android.app.launcher.activities.LauncherActivity";
        home.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo badges = new ResolveInfo();
        badges.activityInfo = new ActivityInfo();
        badges.activityInfo.packageName = "com.sec.android.app.launcher";
        badges.activityInfo.name = "com.sec.android.app.launcher.BadgeReceiver";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), badges);
    }

    /** The badge count the launcher was last told, or -1. */
    static int badge() {
        // Broadcasts are scanned in send order, so the last badge update wins; -1 means none was
        // sent or its extra was missing.
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) count = sent.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /**
     * An incoming message shows as a "name: text" preview and raises the badge to 1; opening the
     * chat marks it read and the badge drops to 0.
     */
    @Test
    public void contactsPageShowsTheLastMessagesAndTheBadgeCountsUnread() throws Exception {
        installBadgeLauncher();
        IMSharpConversation bobsChat = bobsChatWithTheUser();

        bobsChat.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("hi there"));

        waitUntil(() -> findText(main.getWindow().getDecorView(), "Bobby: hi there") != null);
        waitUntil(() -> badge() == 1);
        // the chat read, nothing is unread
        tap(findText(main.getWindow().getDecorView(), "Bobby: hi there"));
        assertEquals(ChatActivity.class, next(main).getClass());
        waitUntil(() -> badge() == 0);
    }

    @Test
    public void addsAContactByNumber() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        String userName = AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        // Adding a contact needs a live session, so the test waits for the client to connect
        // before using the menu.
        waitUntil(() -> SessionData.getClient().isConnected());

        shadowOf(main).clickMenuItem(R.id.menu_add_contact);
        Activity addContact = next(main);
        ((EditText) addContact.findViewById(R.id.username_add_contact)).setText(number(bobName));
        // The add button is found by its label text rather than an id.
        findText(addContact.getWindow().getDecorView(), addContact.getString(R.string.chat_add_contact)).performClick();

        TextView message = addContact.findViewById(R.id.msg_add_contact);
        waitUntil(() -> addContact.getString(R.string.add_contact_success).equals(message.getText().toString()));
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null);
        // The success text alone is not enough: Bob must receive the request and the app must
        // store the contact too.
        waitUntil(() -> SessionData.getDatabaseManager().getContactByShortUserName(bobName, SessionData.getUser_2().getId()) != null);

        // not in the phone book: a long click on it in the A-Z page adds its number there
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        // Scans the visible rows' grids for Bob's Contact and calls its long-click listener
        // directly; the lambda returns the listener's result, so waitUntil retries until the item
        // is laid out and handled.
        waitUntil(() -> {
            ListView rows = main.findViewById(R.id.contact_list);
            for (int r = 0; r < rows.getChildCount(); r++) {
                GridView grid = rows.getChildAt(r).findViewById(R.id.contact_grid);
                for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
                    Object item = grid.getAdapter().getItem(i);
                    if (item instanceof Contact && bobName.equals(((Contact) item).getShortUserName())) {
                        return grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
                    }
                }
            }
            return false;
        });
        // The long click on a contact missing from the phone book starts the system insert screen,
        // prefilled with the contact's number.
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(number(bobName), insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /**
     * Deleting a conversation clears its stored messages; later messages from either side are
     * stored again and listed on both pages.
     */
    @Test
    public void aMessageAfterTheConversationWasDeletedIsStoredAndListed() throws Exception {
        IMSharpConversation bobsChat = bobsChatWithTheUser();
        bobsChat.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("hi there"));
        View page = conversationsPage(main);
        waitUntil(() -> findText(page, "Bobby: hi there") != null);

        // Removing the only row proves the delete took effect in the view.
        deleteRow(main, findText(page, "Bobby: hi there"));
        waitUntil(() -> findText(page, "Bobby: hi there") == null);
        // Bobby stays on the Frequent page, with no preview of the deleted message
        View frequent = page(main, 0, ContactsFragment.class);
        waitUntil(() -> findText(frequent, "Bobby") != null);
        assertNull(findText(frequent, "Bobby: hi there"));

        // before Bob writes again, the user opens the chat from the A-Z page and writes twice
        View aToZ = page(main, 1, AlphabeticalContactContentFragment.class);
        // The chat is reopened from the A-Z page because the conversations page no longer lists
        // Bob.
        waitUntil(() -> findText(aToZ, "Bobby") != null);
        tapItem(findText(aToZ, "Bobby"));
        Activity chat = next(main);
        // The reopened chat must not show the deleted message.
        assertNull(findText(chat.getWindow().getDecorView(), "hi there"));
        for (String text : new String[] {"first after delete", "second after delete"}) {
            ((EditText) chat.findViewById(R.id.msg_chat)).setText(text);
            chat.findViewById(R.id.send_msg_button).performClick();
            // Waiting until Bob's conversation holds each text before sending the next keeps the
            // two messages in order.
            waitUntil(() -> bobsChat.getAllMessages().stream().anyMatch(m -> m instanceof IMSharpTextMessage && text.equals(((IMSharpTextMessage) m).getMessage())));
        }
        // back on the conversations page
        View listed = conversationsPage(main);
        // The user's own messages are previewed with the app's label for the user instead of a
        // name.
        waitUntil(() -> findText(listed, main.getString(R.string.app_user_string_representation) + ": second after delete") != null);

        bobsChat.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("bob after delete"));
        waitUntil(() -> findText(listed, "Bobby: bob after delete") != null);
        // and Bobby's Frequent row previews the new messages
        View frequentAgain = page(main, 0, ContactsFragment.class);
        waitUntil(() -> findText(frequentAgain, "Bobby: bob after delete") != null);
        // The Frequent row now previews both the new incoming message and the user's latest one.
        assertNotNull(findText(frequentAgain, main.getString(R.string.app_user_string_representation) + ": second after delete"));
        Contact contact = SessionData.getDatabaseManager().getContactByUserName(bobName + "@" + ServerInfo.SERVICE, SessionData.getUser_2().getId());
        List<String> stored = new ArrayList<>();
        // Four are asked for so a surviving "hi there" would show; each message goes to the front,
        // so a newest-first result becomes oldest first, and the exact three-item list proves only
        // the messages sent after the delete are stored.
        for (Message message : SessionData.getDatabaseManager().getLastMessagesInConversationByContactId(contact.getId(), SessionData.getUser_2().getId(), 4)) {
            stored.add(0, message.getMessage());
        }
        assertEquals(Arrays.asList("first after delete", "second after delete", "bob after delete"), stored);
    }

    /**
     * A rotation while the delete dialog is open cancels the delete; the confirmed delete then
     * removes the contact and reports success.
     */
    @Test
    public void removesAContactFromTheContactsPage() throws Exception {
        bobsChatWithTheUser().sendMessage(MSharpUtilsFactory.createSimpleTextMessage("hi there"));
        waitUntil(() -> findText(main.getWindow().getDecorView(), "Bobby: hi there") != null);
        // the device turns while the delete dialog shows: the dialog closes and nothing is deleted
        row(findText(main.getWindow().getDecorView(), "Bobby: hi there")).performLongClick();
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        AppHost.runFor(Duration.ofMillis(500));
        // The last opened controller is the home, so recreate runs a configuration change on it
        // and the new instance replaces main.
        opened.get(opened.size() - 1).recreate();
        main = (MainActivity) opened.get(opened.size() - 1).get();
        AppHost.runFor(Duration.ofMillis(500));
        // The contact must still be in the client's list after the recreate.
        assertTrue(SessionData.getClient().getContacts().containsKey(bobName + "@" + ServerInfo.SERVICE));
        waitUntil(() -> findText(main.getWindow().getDecorView(), "Bobby: hi there") != null);

        deleteRow(main, findText(main.getWindow().getDecorView(), "Bobby: hi there"));

        // The contact leaves the client's own list, and the latest dialog then carries the success
        // text.
        waitUntil(() -> !SessionData.getClient().getContacts().containsKey(bobName + "@" + ServerInfo.SERVICE));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.delete_contact_success)) != null);
    }

    /**
     * A display-name change in the phone book reaches the contact the app stored for that number.
     */
    @Test
    public void aRenameInThePhoneBookReachesTheStoredContact() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        MSharpClientTest.registeredClient(bobName);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        waitUntil(() -> SessionData.getDatabaseManager().getContactByShortUserName(bobName, SessionData.getUser_2().getId()) != null);

        ContentValues rename = new ContentValues();
        rename.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Robert");
        // The update reaches PhoneBook.update with id "7", which renames the row and announces the
        // change the app observes.
        main.getContentResolver().update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rename,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {"7"});

        waitUntil(() -> "Robert".equals(SessionData.getDatabaseManager().getContactByShortUserName(bobName, SessionData.getUser_2().getId()).getDisplayName()));
    }

    /**
     * With an unchanged phone book read an hour ago, the app neither rebuilds nor asks its
     * contacts again.
     */
    @Test
    public void anUnchangedPhoneBookIsNotAskedForAgainWithinADay() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        String userName = AppHost.storeRegisteredUser("secret-1");
        // an hour ago this phone book was read and its contacts asked for
        List<Contact> phoneBook = new ArrayList<>();
        // The hash stored is that of a one-contact list built from the seeded row, which the app
        // compares with the phone book it reads now.
        phoneBook.add(new Contact(-1, null, bobName, "Bobby", null, null, 0, 0, "7"));
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // 3600 * 1000 ms is one hour before now, well within a day.
        long lastBuild = System.currentTimeMillis() - 3600 * 1000;
        database.updateUserPhonebookData(database.getActiveUser().getId(), lastBuild, phoneBook.hashCode());

        startMain();
        waitUntil(() -> SessionData.getClient().isConnected() && PhoneBookManager.getInstance().isPhoneBookBuildIsDone());
        // Running three more seconds after the build gives any request time to reach the server
        // before the asserts.
        AppHost.runFor(Duration.ofSeconds(3));

        // The stored build time is still the seeded one, and Bob never got the user as a contact.
        assertEquals(lastBuild, database.getLastPhonebookBuildTime(database.getActiveUser().getId()));
        assertNull(bob.getContact(userName + "@" + ServerInfo.SERVICE));
    }

    @Test
    public void sharesTextFromAnotherAppIntoAChat() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        // Collects the conversations Bob's client receives, so the shared text can be awaited from
        // his side.
        BlockingQueue<IMSharpConversation> received = MSharpClientTest.conversationsOf(bob);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        AppHost.storeRegisteredUser("secret-1");

        // another app shares a text and the user picks this app; the app is not running yet
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClassName(RuntimeEnvironment.getApplication(), ShareContentActivity.class.getName());
        // as Android delivers a shared text: also as the intent's clip
        share.setClipData(new ClipData(null, new String[] {"text/plain"}, new ClipData.Item("look at this")));
        // The share screen starts the home first, which then starts the contact picker; each hop
        // is taken with next.
        Activity main = next(open(share));
        Activity shareScreen = next(main);
        waitUntil(() -> findText(shareScreen.getWindow().getDecorView(), "Bobby") != null);
        tapItem(findText(shareScreen.getWindow().getDecorView(), "Bobby"));
        // Picking Bobby takes two more screen starts to reach the chat.
        Activity chat = next(next(shareScreen));

        assertEquals(ChatActivity.class, chat.getClass());
        // Gives the chat time to send the shared text before Bob's side is checked.
        AppHost.runFor(Duration.ofSeconds(1));
        assertNotNull(MSharpClientTest.waitForText(received, "look at this"));
    }
}
