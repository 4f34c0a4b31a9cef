/*
 * Exercises group chats in the app against the local server under Robolectric, using
 * ContactsJobsTest's fake phone book provider and its screen helpers for starting the home,
 * following started screens, finding text, tapping and waiting. Other members are separate client
 * sessions from MSharpClientTest; their conversation queues are drained by groupOf to learn of a
 * group and are read to see its messages. Before the app starts, each test fills PhoneBook rows
 * with numbers of registered users, so the app can match them to contacts in its pickers and chat
 * rows. Opened screens are closed after each test so that nothing carries over.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static rs.tp.msharpchat.ContactsJobsTest.PhoneBook;
import static rs.tp.msharpchat.ContactsJobsTest.findText;
import static rs.tp.msharpchat.ContactsJobsTest.next;
import static rs.tp.msharpchat.ContactsJobsTest.number;
import static rs.tp.msharpchat.ContactsJobsTest.startMain;
import static rs.tp.msharpchat.ContactsJobsTest.tap;
import static rs.tp.msharpchat.ContactsJobsTest.tapItem;
import static rs.tp.msharpchat.ContactsJobsTest.waitUntil;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.impl.MSharpClient;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Message;
import rs.tp.snapi.R;

/** The group jobs: create a group from the chat home, its settings, adding members, leaving, group messages. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Before
    public void newProcess() throws Exception {
        // Resets app state, clears the fake phone book, and registers it under
        // ContactsContract.AUTHORITY, so the app's contact queries read PhoneBook.rows.
        AppHost.reset();
        PhoneBook.rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void leaveTheApp() {
        // Closes the screens this test opened, so they do not react to the next test's events.
        ContactsJobsTest.leaveOpenedScreens();
    }

    /** The first EditText in a view tree. */
    static EditText editText(View root) {
        // Searches depth-first in child order and returns the first match, or null if the tree
        // holds no EditText.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the next group conversation the client is told of. */
    static IMSharpConversation groupOf(BlockingQueue<IMSharpConversation> conversations) {
        // A one-element array lets the lambda store its result. Polling removes every single
        // conversation it passes, and it stops at the first group, so later entries stay queued.
        IMSharpConversation[] group = new IMSharpConversation[1];
        waitUntil(() -> {
            for (IMSharpConversation c; group[0] == null && (c = conversations.poll()) != null; ) {
                if (!c.isSingleConversation()) group[0] = c;
            }
            return group[0] != null;
        });
        return group[0];
    }

    @Test
    public void createsAGroupFromTheMenuAndExchangesGroupMessages() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        BlockingQueue<IMSharpConversation> bobConversations = MSharpClientTest.conversationsOf(bob);
        String carolName = MSharpClientTest.newUserName();
        IMSharpClient carol = MSharpClientTest.registeredClient(carolName);
        BlockingQueue<IMSharpConversation> carolConversations = MSharpClientTest.conversationsOf(carol);
        // Each row is an id, a display name and a number. The app shows "Bobby", not Bob's user
        // name.
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        PhoneBook.rows.add(new String[] {"8", "Carol", number(carolName)});
        String userName = AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        // Waits until both members have the user as a contact and the phone book has been matched
        // to both of their accounts. Only then are they offered in the picker.
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null && carol.getContact(userName + "@" + ServerInfo.SERVICE) != null
                && SessionData.getPhoneBookContactList().stream().filter(c -> c.getMSharpContact() != null).map(Contact::getDisplayName)
                .collect(Collectors.toList()).containsAll(Arrays.asList("Bobby", "Carol")));

        shadowOf(main).clickMenuItem(R.id.menu_create_group);
        Activity pick = next(main);
        waitUntil(() -> findText(pick.getWindow().getDecorView(), "Bobby") != null && findText(pick.getWindow().getDecorView(), "Carol") != null);
        tapItem(findText(pick.getWindow().getDecorView(), "Bobby"));
        tapItem(findText(pick.getWindow().getDecorView(), "Carol"));
        pick.findViewById(R.id.done_button).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A random six-character suffix keeps group names unique on the shared server.
        String group = "team" + UUID.randomUUID().toString().substring(0, 6);
        editText(nameDialog.getWindow().getDecorView()).setText(group);
        // Confirming the name creates the group and opens its chat from the picker.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity chat = next(pick);
        assertEquals(group, ((TextView) chat.findViewById(R.id.chat_menu_contact)).getText().toString());
        // Waits for Bob's session to learn of the group. Its conversation is used later to send
        // into the group.
        IMSharpConversation bobGroup = groupOf(bobConversations);

        ((EditText) chat.findViewById(R.id.msg_chat)).setText("hello team");
        chat.findViewById(R.id.send_msg_button).performClick();
        // The user's message must reach Bob through his conversation queue.
        assertNotNull(MSharpClientTest.waitForText(bobConversations, "hello team"));

        bobGroup.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("hi all"));
        waitUntil(() -> findText(chat.getWindow().getDecorView(), "hi all") != null);
        // Carol's group conversation is taken from her own queue in the same way.
        groupOf(carolConversations).sendMessage(MSharpUtilsFactory.createSimpleTextMessage("carol here"));
        waitUntil(() -> findText(chat.getWindow().getDecorView(), "carol here") != null);
        // each member's message carries that member's name
        assertEquals("Bobby", senderOf(findText(chat.getWindow().getDecorView(), "hi all")));
        assertEquals("Carol", senderOf(findText(chat.getWindow().getDecorView(), "carol here")));
    }

    /** The group chat screen of a group that Bob made with the app's user, opened from the conversations page. */
    static Activity bobsGroupOpened(IMSharpClient bob, String bobName, String group) throws Exception {
        // The queue is taken before the group is created, so the group event is not missed.
        BlockingQueue<IMSharpConversation> bobConversations = MSharpClientTest.conversationsOf(bob);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        String userName = AppHost.storeRegisteredUser("secret-1");
        MainActivity main = startMain();
        // Waits for both directions: Bob has the user as a contact, and the app's client has Bob.
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null
                && SessionData.getClient().getContact(bobName + "@" + ServerInfo.SERVICE) != null);
        ArrayList<IMSharpContact> members = new ArrayList<>();
        // The member list holds Bob's contact entry for the app's user.
        members.add(bob.getContact(userName + "@" + ServerInfo.SERVICE));
        bob.createGroup(group, members);
        IMSharpConversation bobGroup = groupOf(bobConversations);
        // Gives the app a second to take in the new group before Bob's first message.
        AppHost.runFor(Duration.ofSeconds(1));
        bobGroup.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("welcome"));

        View conversations = ContactsJobsTest.conversationsPage(main);
        waitUntil(() -> findText(conversations, group) != null);
        tap(findText(conversations, group));
        // Returns the screen that tapping the group's row started.
        return next(main);
    }

    @Test
    public void groupSettingsShowTheMembersAndAddOne() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        String carolName = MSharpClientTest.newUserName();
        IMSharpClient carol = MSharpClientTest.registeredClient(carolName);
        BlockingQueue<IMSharpConversation> carolConversations = MSharpClientTest.conversationsOf(carol);
        // Carol is in the phone book, so she can be offered in the add-member picker.
        PhoneBook.rows.add(new String[] {"8", "Carol", number(carolName)});
        String group = "team" + UUID.randomUUID().toString().substring(0, 6);
        Activity chat = bobsGroupOpened(bob, bobName, group);

        chat.findViewById(R.id.chat_settings_button).performClick();
        Activity settings = next(chat);
        assertEquals(group, ((TextView) settings.findViewById(R.id.settings_menu_group_name)).getText().toString());
        // Bob made the group, so he is shown as its admin.
        assertEquals("Bobby", ((TextView) settings.findViewById(R.id.chat_admin)).getText().toString());

        settings.findViewById(R.id.add_member_button).performClick();
        Activity pick = next(settings);
        waitUntil(() -> findText(pick.getWindow().getDecorView(), "Carol") != null);
        tapItem(findText(pick.getWindow().getDecorView(), "Carol"));
        // the contact list changes meanwhile: the member stays out of the list, and Carol stays checked
        String daveName = MSharpClientTest.newUserName();
        // A new user adds the app's user while the picker is open, which changes the app's contact
        // list.
        MSharpClientTest.addContact(MSharpClientTest.registeredClient(daveName), SessionData.getClient().getUserName());
        waitUntil(() -> SessionData.getClient().getContact(daveName + "@" + ServerInfo.SERVICE) != null);
        AppHost.runFor(Duration.ofSeconds(1));
        // Bob is already a member and must not be offered, even after the list is rebuilt.
        assertNull(findText(pick.getWindow().getDecorView(), "Bobby"));
        pick.findViewById(R.id.done_button).performClick();
        // Waits for a dialog that says the members were added.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                pick.getString(R.string.new_group_members_are_added)) != null);
        // Carol's session must then learn of the group.
        groupOf(carolConversations);
    }

    /** The sender name shown on the group chat row that holds this view. */
    static String senderOf(View message) {
        View row = message;
        while (row.findViewById(R.id.sender_name_group_chat) == null) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.sender_name_group_chat)).getText().toString();
    }

    @Test
    public void leavesAGroupFromItsSettings() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        String group = "team" + UUID.randomUUID().toString().substring(0, 6);
        Activity chat = bobsGroupOpened(bob, bobName, group);
        // The id is read while the group is still the selected conversation, before leaving.
        int conversationId = SessionData.getSelectedConversation().getId();

        chat.findViewById(R.id.chat_settings_button).performClick();
        Activity settings = next(chat);
        settings.findViewById(R.id.leave_group_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the dialog that confirms the user left the group.
        waitUntil(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.left_group_message)) != null);
        assertEquals(View.GONE, settings.findViewById(R.id.leave_group_button).getVisibility());
        // After leaving, the stored conversation is marked inactive.
        assertFalse(SessionData.getDatabaseManager().getConversationWithoutMessagesByConversationId(conversationId).getActive());
    }

    @Test
    public void storedGroupsAreJoinedAgainAtStart() throws Exception {
        String bobName = MSharpClientTest.newUserName();
        IMSharpClient bob = MSharpClientTest.registeredClient(bobName);
        PhoneBook.rows.add(new String[] {"7", "Bobby", number(bobName)});
        String userName = AppHost.storeRegisteredUser("secret-1");
        // an earlier run of the app: the user was invited to Bob's group and the app stored it
        IMSharpClient earlier = new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE);
        // Logs in with the same stored user name and password that the app will use later.
        MSharpClientTest.connect(earlier, userName, "secret-1", false);
        // Starts receiving so the group invitation reaches this session.
        earlier.startReceivingMessages();
        BlockingQueue<IMSharpConversation> earlierConversations = MSharpClientTest.conversationsOf(earlier);
        MSharpClientTest.addContact(earlier, bobName);
        waitUntil(() -> bob.getContact(userName + "@" + ServerInfo.SERVICE) != null && earlier.getContact(bobName + "@" + ServerInfo.SERVICE) != null);
        ArrayList<IMSharpContact> members = new ArrayList<>();
        members.add(bob.getContact(userName + "@" + ServerInfo.SERVICE));
        String group = "team" + UUID.randomUUID().toString().substring(0, 6);
        BlockingQueue<IMSharpConversation> bobConversations = MSharpClientTest.conversationsOf(bob);
        bob.createGroup(group, members);
        IMSharpConversation bobGroup = groupOf(bobConversations);
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Stores the group as the app would for the active user, keeping its id to read messages
        // from later.
        int conversationId = database.insertNewConversationWithMessages(groupOf(earlierConversations), database.getActiveUser().getId()).getId();
        // Disconnects, so the app's own login is the only session of this user.
        earlier.disconnect();

        startMain();
        // Waits until the app's client holds a group conversation, which means it joined the
        // stored group again.
        waitUntil(() -> {
            for (IMSharpConversation c : SessionData.getClient().getConversations()) if (!c.isSingleConversation()) return true;
            return false;
        });
        bobGroup.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("are you there"));

        waitUntil(() -> {
            // The message must be stored under the same conversation id. Only the latest five
            // messages are checked.
            for (Message m : database.getLatestMessagesByConversationId(conversationId, 5)) if ("are you there".equals(m.getMessage())) return true;
            return false;
        });
    }
}
