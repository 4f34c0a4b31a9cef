/*
 * Runs the chat library end to end against a running server. Each test registers fresh, randomly
 * named users and checks registration and login, adding contacts, a one-to-one text with its
 * delivery status, and a group message. The static helpers turn the library's listener callbacks
 * into blocking waits: connect and addContact wait on a CompletableFuture, conversationsOf feeds a
 * queue that waitForText drains, and waitFor and waitForGroup poll every 100 ms. Listeners are
 * registered before the action they observe. Every wait is bounded at 30 or 60 seconds, so a
 * silent server fails a test instead of hanging it.
 */
package com.tp.msharp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;
import com.tp.msharp.client.impl.MSharpClient;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.utils.IMSharpConnectionListener;
import com.tp.msharp.client.utils.IMSharpContactAddedListener;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rs.tp.msharpchat.helper.ServerInfo;

/** The library's jobs through IMSharpClient against the local XMPP server (stubs/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class MSharpClientTest {

    private static final String PASSWORD = "secret-1";

    public static String newUserName() {
        // Math.abs keeps the digits non-negative: a remainder of -123456789 gives
        // +381123456789_snbd, and there are at most nine digits after +381.
        return "+381" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L) + "_snbd";
    }

    /** Registers (or logs in) a fresh client and waits for the outcome; null when the server refused. */
    public static Exception connect(IMSharpClient client, String userName, String password, boolean register) throws Exception {
        // The first login callback to fire decides the outcome, because CompletableFuture ignores
        // later completions; connected and reconnectionSuccessful leave it untouched.
        CompletableFuture<Exception> outcome = new CompletableFuture<>();
        IMSharpConnectionListener listener = new IMSharpConnectionListener() {
            @Override public void connected() { }
            @Override public void reconnectionSuccessful() { }
            @Override public void onLoginSuccess() { outcome.complete(null); }
            @Override public void onLoginFailed(Exception e) { outcome.complete(e); }
        };
        // The same listener and server settings serve both paths, so registering and logging in
        // report their outcome the same way.
        if (register) {
            client.registerUser(MSharpUtilsFactory.createRegistartionDetails(userName, password), connectionDetails(), listener);
        } else {
            client.loginUser(MSharpUtilsFactory.createLoginDetails(userName, password), connectionDetails(), listener, true);
        }
        // If no login callback fires within 60 seconds, get throws a TimeoutException and the
        // calling test fails.
        return outcome.get(60, TimeUnit.SECONDS);
    }

    public static com.tp.msharp.client.utils.IMSharpConnectionDetails connectionDetails() {
        // All clients in these tests share the server settings from ServerInfo.
        return MSharpUtilsFactory.createConnectionDetails(ServerInfo.HOST, ServerInfo.SERVICE, ServerInfo.PORT, null, ServerInfo.certificatePassword);
    }

    public static IMSharpClient registeredClient(String userName) throws Exception {
        IMSharpClient client = new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE);
        // Registration must succeed here, and a refused name fails the calling test at once.
        assertEquals(null, connect(client, userName, PASSWORD, true));
        client.startReceivingMessages();
        return client;
    }

    public static String addContact(IMSharpClient client, String userName) throws Exception {
        // The listener's outcome becomes one string: the added JID on success, or "duplicate " or
        // "failed " followed by the name. Tests compare against these strings directly.
        CompletableFuture<String> added = new CompletableFuture<>();
        client.addContact(Collections.singletonList(userName), new IMSharpContactAddedListener() {
            @Override public void onContactDuplicated(String name) { added.complete("duplicate " + name); }
            @Override public void onAddSucceed(String jid) { added.complete(jid); }
            @Override public void onAddFailed(String name, Exception e) { added.complete("failed " + name); }
        });
        // Waits up to 30 seconds, and only the first callback's value is kept.
        return added.get(30, TimeUnit.SECONDS);
    }

    public static BlockingQueue<IMSharpConversation> conversationsOf(IMSharpClient client) {
        // The queue is unbounded, so adding to it from the listener never blocks.
        BlockingQueue<IMSharpConversation> changed = new LinkedBlockingQueue<>();
        client.addConversationsChangedListener(new IMSharpConversationsChangedListener() {
            // Null conversations are dropped, so every queued entry can be scanned for messages.
            @Override public void conversationsChanged(IMSharpConversationsList list, IMSharpConversation conversation) { if (conversation != null) changed.add(conversation); }
            @Override public void conversationDeleted(IMSharpConversationsList list, IMSharpConversation conversation) { }
        });
        return changed;
    }

    public static IMSharpMessage waitForText(BlockingQueue<IMSharpConversation> changed, String text) throws Exception {
        // The deadline is 30 seconds, and each poll waits at most one second, so the deadline is
        // checked about once a second.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            IMSharpConversation conversation = changed.poll(1, TimeUnit.SECONDS);
            if (conversation == null) continue;
            // The whole message list of each changed conversation is scanned, so a text still
            // counts if it came with an earlier change; matching is exact equality on the text.
            for (IMSharpMessage message : conversation.getAllMessages()) {
                if (message instanceof IMSharpTextMessage && text.equals(((IMSharpTextMessage) message).getMessage())) return message;
            }
        }
        // Null tells the caller the text never showed up, which its assertNotNull turns into a
        // failure.
        return null;
    }

    static IMSharpConversation waitForGroup(IMSharpClient client) throws InterruptedException {
        // Up to 300 checks 100 ms apart, about 30 seconds, and the first conversation that is not
        // one-to-one counts as the group.
        for (int i = 0; i < 300; i++) {
            for (IMSharpConversation conversation : client.getConversations()) {
                if (!conversation.isSingleConversation()) return conversation;
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        // The condition is checked once more after the loop, so a condition met on the last try
        // still passes and a timeout fails this assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registersThenLogsInAndRefusesAWrongPassword() throws Exception {
        // A fresh name, so registration cannot collide with an account from an earlier run.
        String userName = newUserName();
        IMSharpClient client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
        assertEquals(null, connect(client, userName, PASSWORD, true));
        assertEquals(userName, client.getUserName());
        // Each later connection uses a new client against the same account.
        client.disconnect();

        // The right password logs in; the wrong one gets an exception back instead of null.
        assertEquals(null, connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, PASSWORD, false));
        assertNotNull(connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, "wrong", false));
        // the name is taken: the server refuses the registration, even with the same password
        assertNotNull(connect(new MSharpClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, PASSWORD, true));
    }

    @Test
    public void addsAnExistingContactToTheRosterAndRefusesAnUnknownOne() throws Exception {
        String other = newUserName();
        // The other account has to exist on the server before it can be added, so its client is
        // dropped right after registering.
        registeredClient(other).disconnect();
        IMSharpClient client = registeredClient(newUserName());

        // A successful add reports the full JID, name@service.
        assertEquals(other + "@" + ServerInfo.SERVICE, addContact(client, other));
        // The roster entry may appear after the callback, so the test polls for it.
        waitFor(() -> client.getContacts().containsKey(other + "@" + ServerInfo.SERVICE));
        String unknown = newUserName();
        // A name that was never registered must be refused through onAddFailed.
        assertEquals("failed " + unknown, addContact(client, unknown));
    }

    @Test
    public void sendsATextThatTheContactReceivesAndAcknowledges() throws Exception {
        String receiverName = newUserName();
        IMSharpClient receiver = registeredClient(receiverName);
        // The receiver's listener is in place before the sender exists, so the incoming text
        // cannot be missed.
        BlockingQueue<IMSharpConversation> received = conversationsOf(receiver);
        IMSharpClient sender = registeredClient(newUserName());
        addContact(sender, receiverName);
        // Sending needs the contact object, which shows up on the sender's side after the add.
        waitFor(() -> sender.getContact(receiverName + "@" + ServerInfo.SERVICE) != null);

        IMSharpMessage message = MSharpUtilsFactory.createSimpleTextMessage("hello there");
        sender.getContact(receiverName + "@" + ServerInfo.SERVICE).getConversation().sendMessage(message);

        assertNotNull(waitForText(received, "hello there"));
        // The status changes on the sender's own message object, so the test polls that object
        // rather than the receiver.
        waitFor(() -> message.getMessageStatus() == MSharpMessageStatus.DELIVERED_TO_CONTACT);
    }

    @Test
    public void createsAGroupAndExchangesAGroupMessage() throws Exception {
        String memberName = newUserName();
        IMSharpClient member = registeredClient(memberName);
        BlockingQueue<IMSharpConversation> memberConversations = conversationsOf(member);
        String ownerName = newUserName();
        IMSharpClient owner = registeredClient(ownerName);
        addContact(owner, memberName);
        waitFor(() -> owner.getContact(memberName + "@" + ServerInfo.SERVICE) != null);
        // invitations are taken from contacts only
        waitFor(() -> member.getContact(ownerName + "@" + ServerInfo.SERVICE) != null);

        // An eight-character slice of a random UUID keeps group names unique across runs.
        String group = "group" + UUID.randomUUID().toString().substring(0, 8);
        ArrayList<IMSharpContact> contacts = new ArrayList<>();
        // The contact object comes from the owner's own roster, and the member is the only one
        // invited.
        contacts.add(owner.getContact(memberName + "@" + ServerInfo.SERVICE));
        owner.createGroup(group, contacts);
        // createGroup returns no conversation, so the test polls the owner's conversations for the
        // new group.
        IMSharpConversation groupConversation = waitForGroup(owner);
        assertNotNull(groupConversation);
        // the member joins on the invitation
        assertNotNull(waitForGroup(member));
        // Sent only after both sides see the group, so the member has joined before the message
        // goes out.
        groupConversation.sendMessage(MSharpUtilsFactory.createSimpleTextMessage("hello group"));

        // The member's queue was registered at the start, so the change to the group conversation
        // is caught there.
        assertNotNull(waitForText(memberConversations, "hello group"));
    }
}
