/*
 * Runs end-to-end tests of the app's server side through the app's own client classes against
 * servers on the local host. Each test registers fresh accounts with unique names, sends requests
 * and waits for the typed replies. Replies from every client built with client() go into one
 * queue, and next() scans it for the first message of the wanted class. ask() pairs a send with
 * that wait, so the tests read as a strict request/reply sequence. Some tests skip system messages
 * and use contact, conversation, push-queue HTTP, payment API, FTP or TLS paths, each with its own
 * waiting or polling step.
 */
package rs.tp.msharpchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.impl.MSharpClient;
import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;
import com.tp.msharp.client.utils.IMSharpChangePasswordListener;
import com.tp.msharp.client.utils.IMSharpConnectionListener;
import com.tp.msharp.client.utils.IMSharpContactAddedListener;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.HashUtility;
import rs.tp.msharpchat.helper.HttpHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.ApiUtility;
import rs.tp.msharpchat.payment.model.ApiOrderResult;
import rs.tp.msharpchat.payment.model.Merchant;
import rs.tp.msharpchat.payment.model.Token;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.message.CMSNotificationMessage;
import rs.tp.msharpchat.util.message.GetCMSContentMessage;
import rs.tp.msharpchat.util.message.GetCMSImageMessage;
import rs.tp.msharpchat.util.message.GetCMSPageCommentsMessage;
import rs.tp.msharpchat.util.message.GetCMSPageMessage;
import rs.tp.msharpchat.util.message.GetCMSPreviewMessage;
import rs.tp.msharpchat.util.message.GetCMSProvidersMessage;
import rs.tp.msharpchat.util.message.SetCMSNewPostMessage;
import rs.tp.msharpchat.util.message.SetCMSPageCommentMessage;
import rs.tp.msharpchat.util.message.firebase.SetFirebaseTokenMessage;
import rs.tp.msharpchat.util.message.payment.GetPaymentEncKeyRequestMessage;
import rs.tp.msharpchat.util.message.payment.GetPaymentEncKeyResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCAddCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.PPCAddCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCDeleteCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.PPCDeleteCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCGetCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.PPCGetCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCUpdateCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.PPCUpdateCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSendPaymentStatusRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiSendPaymentStatusResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage2;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationRequestMessage;

/**
 * The app's server side through the app's own client code against the stand-ins on this machine
 * (stubs/servers.sh): search, acks, the custom IQs with the message classes registered as the app registers
 * them, pushes, the HTTP payment API, FTP file messages and the STARTTLS connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInsTest {

    /**
     * Application name sent as the resource and app field of the payment requests; the from
     * address in those tests is the user's jid followed by a slash and this value.
     */
    private static final String APP = "rs.tp.snapi.demo";
    /**
     * Base URL of the push queue on port 5280; pushesFor appends the URL-encoded token to read the
     * pushes queued for it.
     */
    private static final String PUSH_QUEUE = "http://" + ServerInfo.HOST + ":5280/push/";
    /** A card number that passes the Luhn check, and one that does not. */
    private static final String CARD = "4111111111111111", BAD_CARD = "4111111111111112";

    /**
     * Shared by every client made with client() in one test; JUnit 4 creates a new test instance
     * per test method, so this queue starts empty for each test.
     */
    private final BlockingQueue<IMSharpSystemMessage> replies = new LinkedBlockingQueue<>();

    @Before
    public void newProcess() throws Exception {
        AppHost.reset();
    }

    /** A registered, logged-in client whose system messages (every namespace) are collected. */
    private IMSharpClient client(String userName) throws Exception {
        // The account is registered and logged in before the listener is added, so any system
        // message that arrives before this line is not collected.
        IMSharpClient client = MSharpClientTest.registeredClient(userName);
        client.addSystemMessageReceivedListener(new IMSharpSystemMessageListener() {
            // Every system message is queued whatever its class; next() later picks the ones it
            // wants.
            @Override public void systemMessageReceived(IMSharpSystemMessage message) { replies.add(message); }
            @Override public void onSendMessageFailed(IMSharpSystemMessage message) { }
        }, null);
        return client;
    }

    /**
     * Waits up to about 30 seconds for a message of the given class and returns it cast. Messages
     * of any other class taken from the queue meanwhile are discarded, so a reply meant for a
     * later request can be lost if it arrives before an earlier one is awaited.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Polling for one second at a time lets the deadline be checked again; a poll that
            // times out returns null, and isInstance(null) is false, so the loop simply goes round
            // again.
            IMSharpSystemMessage message = replies.poll(1, TimeUnit.SECONDS);
            if (type.isInstance(message)) return type.cast(message);
        }
        // Reached only when the deadline passes with no message of the wanted type, which fails
        // the test and names the missing class.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Sends one request and waits for the first queued reply of the reply class. It does not match
     * the reply to the request, so callers keep one request outstanding per reply class at a time.
     */
    private <T> T ask(IMSharpClient client, IMSharpSystemMessage request, Class<T> type) throws InterruptedException {
        client.sendSystemMessage(request);
        return next(type);
    }

    private static String jid(String userName) {
        // Builds a bare jid on the configured service domain; the contact maps and the expected
        // search results are keyed by this form.
        return userName + "@" + ServerInfo.SERVICE;
    }

    private static String b64(String text) {
        // Standard Base64 of the UTF-8 bytes; the payment tests use it for card number, expiry and
        // CVV fields, and the post test converts its output to the URL-safe alphabet.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the names in one search (the phone-book sync path); returns "+jid" per found name, "-name" per missing one. */
    private static List<String> addContacts(IMSharpClient client, List<String> names) throws Exception {
        // Collects one outcome string per listener callback; callbacks may come on another thread,
        // hence the blocking queue.
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        client.addContact(names, new IMSharpContactAddedListener() {
            // A duplicate is recorded with an equals sign, so a name already in the contacts would
            // make the returned list differ from the expected plus and minus entries.
            @Override public void onContactDuplicated(String name) { outcomes.add("=" + name); }
            @Override public void onAddSucceed(String jid) { outcomes.add("+" + jid); }
            @Override public void onAddFailed(String name, Exception e) { outcomes.add("-" + name); }
        });
        List<String> result = new ArrayList<>();
        // Exactly one outcome is awaited per name, each for up to 30 seconds; assertNotNull fails
        // the test if any name gets no callback. Outcomes beyond names.size() are not read.
        for (int i = 0; i < names.size(); i++) {
            String outcome = outcomes.poll(30, TimeUnit.SECONDS);
            assertNotNull(outcome);
            result.add(outcome);
        }
        return result;
    }

    @Test
    public void searchAnswersEachOfSeveralNamesFromTheRegisteredAccounts() throws Exception {
        // Three fresh names; the third is never registered, so the server can't find it.
        String first = MSharpClientTest.newUserName(), second = MSharpClientTest.newUserName(), unknown = MSharpClientTest.newUserName();
        // Accounts are only created, then disconnected, so the search has to find them among
        // registered accounts rather than online users.
        MSharpClientTest.registeredClient(first).disconnect();
        MSharpClientTest.registeredClient(second).disconnect();
        IMSharpClient client = MSharpClientTest.registeredClient(MSharpClientTest.newUserName());

        // The unknown name is placed between the two known ones, so a search that stopped at the
        // first miss would not produce both found jids.
        List<String> outcomes = addContacts(client, Arrays.asList(first, unknown, second));

        assertEquals(3, outcomes.size());
        // containsAll ignores order, since the callbacks for the three names need not arrive in
        // the order given.
        assertTrue(outcomes.containsAll(Arrays.asList("+" + jid(first), "-" + unknown, "+" + jid(second))));
        // The listener outcome alone does not prove the roster was updated, so this waits until
        // both jids appear in the client's contacts.
        MSharpClientTest.waitFor(() -> client.getContacts().containsKey(jid(first)) && client.getContacts().containsKey(jid(second)));
    }

    @Test
    public void theServerAcknowledgesAChatMessageToAnAccountThatIsOffline() throws Exception {
        String receiver = MSharpClientTest.newUserName();
        // The receiver is disconnected right after registration, so the message can only be
        // acknowledged by the server, not delivered.
        MSharpClientTest.registeredClient(receiver).disconnect();
        IMSharpClient sender = MSharpClientTest.registeredClient(MSharpClientTest.newUserName());
        MSharpClientTest.addContact(sender, receiver);
        // The conversation is looked up from the contact, so the contact must exist locally before
        // the next step.
        MSharpClientTest.waitFor(() -> sender.getContact(jid(receiver)) != null);

        IMSharpConversation conversation = sender.getContact(jid(receiver)).getConversation();
        // the app stores the server's time from the status update (ServiceMessageUpdateListener)
        BlockingQueue<IMSharpMessage> updates = new LinkedBlockingQueue<>();
        // The listener is added before sending so no status update is missed.
        conversation.addMessagesUpdatedListener((update, id) -> updates.add(update));
        IMSharpMessage message = MSharpUtilsFactory.createSimpleTextMessage("are you there?");
        // Taken just before sending, so the server's timestamp can be checked against it within a
        // margin.
        long sent = System.currentTimeMillis();
        conversation.sendMessage(message);

        IMSharpMessage ack;
        // Earlier status updates for the message are skipped until the server acknowledgement
        // arrives; each wait is up to 30 seconds, and a null poll fails the test.
        do {
            ack = updates.poll(30, TimeUnit.SECONDS);
            assertNotNull(ack);
        } while (ack.getMessageStatus() != MSharpMessageStatus.DELIVERED_TO_SERVER);
        // The update must carry the same server id as the sent message, tying the acknowledgement
        // to it.
        assertEquals(message.getServerId(), ack.getServerId());
        // Allows up to a minute of difference, so clock differences or slow runs between the test
        // and the server don't fail it.
        assertTrue(Math.abs(ack.getServerDate().getTime() - sent) < 60000);
        // Checks the original message object too, which shows the update was applied to it and not
        // only reported to the listener.
        assertEquals(MSharpMessageStatus.DELIVERED_TO_SERVER, message.getMessageStatus());
    }

    @Test
    public void contentIsServedFromTheStoreAndCommentsAreStored() throws Exception {
        IMSharpClient client = client(MSharpClientTest.newUserName());
        // Each reply class is registered under its element name and namespace before any request
        // of that kind is sent, so replies are parsed into these classes and next() can recognise
        // them.
        client.registerSystemMessage(GetCMSProvidersMessage.class, "listcmsproviders", "tp.rs.listcmsproviders");
        client.registerSystemMessage(GetCMSContentMessage.class, "getcmscontent", "tp.rs.getcmscontent");
        client.registerSystemMessage(GetCMSPageMessage.class, "getcmspage", "tp.rs.getcmspage");
        client.registerSystemMessage(GetCMSPageCommentsMessage.class, "getcmspagecomments", "tp.rs.getcmspagecomments");

        GetCMSProvidersMessage providers = ask(client, new GetCMSProvidersMessage(), GetCMSProvidersMessage.class);
        // Provider "1" must exist in the server's store; get() throws if it is absent, failing the
        // test.
        CMSProvider news = providers.getCMSProviders().stream().filter(p -> "1".equals(p.getId())).findFirst().get();
        assertEquals("City News", news.getName());
        // The first two categories must be 12 and 13 in that order.
        assertEquals(Arrays.asList("12", "13"), Arrays.asList(news.getCategories().get(0).getCategoryId(), news.getCategories().get(1).getCategoryId()));

        GetCMSContentMessage feed = new GetCMSContentMessage();
        feed.setProvider("1");
        feed.setCategory("12");
        // Asks for feed entries from index 0 to 9 of category 12.
        feed.setFeedIndices(0, 9);
        GetCMSContentMessage content = ask(client, feed, GetCMSContentMessage.class);
        assertFalse(content.isReadOnly());
        assertTrue(content.getImportantContent().stream().anyMatch(e -> "Main square reopens".equals(e.getTitle())));
        assertTrue(content.getContent().stream().anyMatch(e -> "103".equals(e.getId())));
        // Entry 103 must be in the category 12 feed and entry 102 must not, so the server filters
        // by category instead of returning all content.
        assertTrue(content.getContent().stream().noneMatch(e -> "102".equals(e.getId())));

        // A random comment text makes it identifiable among comments left by earlier runs on the
        // same page.
        String comment = "comment " + UUID.randomUUID();
        SetCMSPageCommentMessage setComment = new SetCMSPageCommentMessage();
        setComment.setProvider("1");
        setComment.setContentElement("101");
        setComment.setComment(comment);
        // Sent without waiting for a reply; the following request on the same client expects to
        // find the comment already stored, so the assertion depends on the server handling the two
        // in order.
        client.sendSystemMessage(setComment);
        GetCMSPageCommentsMessage getComments = new GetCMSPageCommentsMessage();
        getComments.setProvider("1");
        getComments.setContentElement("101");
        GetCMSPageCommentsMessage comments = ask(client, getComments, GetCMSPageCommentsMessage.class);
        // The new comment must be the last one in the returned list, i.e. comments are returned
        // oldest first.
        assertEquals(comment, comments.getComments().get(comments.getComments().size() - 1).getText());

        GetCMSPageMessage getPage = new GetCMSPageMessage();
        getPage.setProvider("1");
        getPage.setContentElement("101");
        GetCMSPageMessage page = ask(client, getPage, GetCMSPageMessage.class);
        assertEquals("Main square reopens", page.getPage().getTitle());
        // The page date is compared as epoch milliseconds exactly as stored.
        assertEquals(1765814400000L, page.getPage().getDate());
        assertTrue(page.getPage().getCommentsEnabled());
        // The count on the page must equal the full comment list just fetched, so it counts all
        // comments, not only the preview.
        assertEquals(comments.getComments().size(), page.getPage().getCommentsCount());
        assertEquals(3, page.getPage().getPreviewComments().size());
        // The preview holds three comments, and the newest one, just added, is the third.
        assertEquals(comment, page.getPage().getPreviewComments().get(2).getText());
    }

    @Test
    public void aNewPostIsAnnouncedToOthersAndServedWithItsImage() throws Exception {
        // The reader is connected and listening for the announcement before the author posts, so
        // it can receive the push.
        IMSharpClient reader = client(MSharpClientTest.newUserName());
        reader.registerSystemMessage(CMSNotificationMessage.class, CMSNotificationMessage.MESSAGE_NAME, CMSNotificationMessage.NAMESPACE);
        IMSharpClient author = client(MSharpClientTest.newUserName());
        author.registerSystemMessage(GetCMSContentMessage.class, "getcmscontent", "tp.rs.getcmscontent");
        author.registerSystemMessage(GetCMSPreviewMessage.class, GetCMSPreviewMessage.MESSAGE_NAME, GetCMSPreviewMessage.NAMESPACE);
        author.registerSystemMessage(GetCMSImageMessage.class, GetCMSImageMessage.MESSAGE_NAME, GetCMSImageMessage.NAMESPACE);

        // A random title identifies this post; the image string is the Base64 text with plus
        // turned into minus and slash into underscore, giving the URL-safe alphabet, and it is
        // later compared character for character with what the server serves.
        String title = "Post " + UUID.randomUUID(), image = b64("jpeg bytes " + title).replace('+', '-').replace('/', '_');
        SetCMSNewPostMessage post = new SetCMSNewPostMessage();
        post.setProvider("1");
        post.setCategory("13");
        post.setTitle(title);
        post.setText("Text of the post");
        post.setImportant(false);
        post.setFileName("photo.jpg");
        post.setEncodedFile(image);
        author.sendSystemMessage(post);

        // The announcement is taken from the shared reply queue; its provider id 1 is an int,
        // matching the string id "1" the post was sent to.
        CMSNotificationMessage notification = next(CMSNotificationMessage.class);
        assertEquals(1, notification.getCmsId());
        assertEquals(title, notification.getNewPages().get(0).getTitle());

        GetCMSContentMessage feed = new GetCMSContentMessage();
        feed.setProvider("1");
        feed.setCategory("13");
        feed.setFeedIndices(0, 9);
        // The post is looked up in category 13 by its unique title; get() fails the test if it is
        // missing.
        CMSContentElement element = ask(author, feed, GetCMSContentMessage.class).getContent().stream()
                .filter(e -> title.equals(e.getTitle())).findFirst().get();
        // The id in the announcement must equal the id of the stored post, so the push refers to
        // the same entry.
        assertEquals(notification.getNewPages().get(0).getId(), element.getId());

        // The preview request must also list the new post under provider "1".
        GetCMSPreviewMessage preview = ask(author, new GetCMSPreviewMessage(3), GetCMSPreviewMessage.class);
        CMSProvider news = preview.getCMSProviders().stream().filter(p -> "1".equals(p.getId())).findFirst().get();
        assertTrue(news.getContent().stream().anyMatch(e -> title.equals(e.getTitle())));

        // the app asks for an image by the md5 of its link (BitmapHelper)
        GetCMSImageMessage getImage = new GetCMSImageMessage();
        // The image is requested by the md5 of its link, computed with the same helper the app
        // uses, so the server must index images by that hash.
        getImage.setImageHash(BitmapHelper.md5(element.getImageLink()));
        GetCMSImageMessage served = ask(author, getImage, GetCMSImageMessage.class);
        assertEquals(BitmapHelper.md5(element.getImageLink()), served.getImageHash());
        // The served image must be exactly the string uploaded and its type taken from the file
        // name's extension.
        assertEquals(image, served.getEncodedImage());
        assertEquals("jpg", served.getImageType());
    }

    @Test
    public void paymentKeysAndSavedCardsAreKeptPerAppAndUser() throws Exception {
        // The from address is the full jid with the app name as resource; the card tests send it
        // as a field, and the cross-user checks reuse it unchanged.
        String userName = MSharpClientTest.newUserName(), from = jid(userName) + "/" + APP;
        IMSharpClient client = client(userName);
        client.registerSystemMessage(GetPaymentEncKeyResponseMessage.class, "pkmresponsemessage", "tp.rs.pkmresponsemessage");
        client.registerSystemMessage(PPCAddCardResponseMessage.class, "ppcmaddcardresponsemessage", "tp.rs.ppcmaddcardresponsemessage");
        client.registerSystemMessage(PPCGetCardResponseMessage.class, "ppcmgetcardresponsemessage", "tp.rs.ppcmgetcardresponsemessage");
        client.registerSystemMessage(PPCUpdateCardResponseMessage.class, "ppcmupdatecardresponsemessage", "tp.rs.ppcmupdatecardresponsemessage");
        client.registerSystemMessage(PPCDeleteCardResponseMessage.class, "ppcmdeletecardresponsemessage", "tp.rs.ppcmdeletecardresponsemessage");

        // Each response class is registered before the first request of that kind; then the key is
        // fetched and must be addressed back to the requester.
        GetPaymentEncKeyResponseMessage key = ask(client, new GetPaymentEncKeyRequestMessage(from, APP, "payment"), GetPaymentEncKeyResponseMessage.class);
        assertEquals(from, key.getMessageTo());
        // The key must decode from Base64 to exactly 16 bytes.
        assertEquals(16, Base64.getDecoder().decode(key.getPiKey()).length);
        // Asking again for the same app gives the same key, so keys are stored, not made per
        // request.
        assertEquals(key.getPiKey(), ask(client, new GetPaymentEncKeyRequestMessage(from, APP, "payment"), GetPaymentEncKeyResponseMessage.class).getPiKey());
        // A different app name gives a different key, so keys are kept per app.
        assertNotEquals(key.getPiKey(), ask(client, new GetPaymentEncKeyRequestMessage(from, "other.app", "payment"), GetPaymentEncKeyResponseMessage.class).getPiKey());

        // A card is saved under its name, "Visa" here, with the encrypted number and expiry stored
        // as given.
        assertEquals("ok", ask(client, new PPCAddCardRequestMessage(APP, "device-1", from, "Visa", "enc-no-1", "enc-exp-1", "visa"), PPCAddCardResponseMessage.class).getResultCode());
        PPCGetCardResponseMessage card = ask(client, new PPCGetCardRequestMessage(APP, "device-1", from, "Visa"), PPCGetCardResponseMessage.class);
        assertEquals(Arrays.asList("ok", "enc-no-1", "enc-exp-1", "visa"), Arrays.asList(card.getResultCode(), card.getCardNo(), card.getCardExpDate(), card.getCardType()));
        // A newly saved card is not marked as 3-D authenticated.
        assertFalse(card.isCard3dAuthenticated());
        // another user does not see this user's card
        IMSharpClient other = client(MSharpClientTest.newUserName());
        other.registerSystemMessage(PPCGetCardResponseMessage.class, "ppcmgetcardresponsemessage", "tp.rs.ppcmgetcardresponsemessage");
        // The other user sends the very same from field, yet gets no "ok"; the server must
        // therefore decide ownership by the sending connection's account, not by that field.
        assertNotEquals("ok", ask(other, new PPCGetCardRequestMessage(APP, "device-1", from, "Visa"), PPCGetCardResponseMessage.class).getResultCode());

        // The update replaces number and expiry, and the read back shows the new number.
        assertEquals("ok", ask(client, new PPCUpdateCardRequestMessage(APP, "device-1", from, "Visa", "enc-no-2", "enc-exp-2"), PPCUpdateCardResponseMessage.class).getResultCode());
        assertEquals("enc-no-2", ask(client, new PPCGetCardRequestMessage(APP, "device-1", from, "Visa"), PPCGetCardResponseMessage.class).getCardNo());
        assertEquals("ok", ask(client, new PPCDeleteCardRequestMessage(APP, "device-1", from, "Visa"), PPCDeleteCardResponseMessage.class).getResultCode());
        // After deletion the card can no longer be read.
        assertNotEquals("ok", ask(client, new PPCGetCardRequestMessage(APP, "device-1", from, "Visa"), PPCGetCardResponseMessage.class).getResultCode());
    }

    @Test
    public void aStaticQrOrderIsPreAuthorizedCapturedAndReported() throws Exception {
        String userName = MSharpClientTest.newUserName(), from = jid(userName) + "/" + APP;
        IMSharpClient client = client(userName);
        client.registerSystemMessage(SnaPiProductAvailabilityResponseMessage.class, "appproductavailabilityresponse", "rs.tp.snapi.appproductavailabilityresponse");
        client.registerSystemMessage(SnaPiPreAuthResponseMessage.class, "preauthresponsemessage", "rs.tp.snapi.preauthresponsemessage");
        client.registerSystemMessage(SnaPiPostAuthResponseMessage.class, "postauthresponsemessage", "rs.tp.snapi.postauthresponsemessage");
        client.registerSystemMessage(SnaPiSendPaymentStatusResponseMessage.class, "sendpaymentstatusresponsemessage", "rs.tp.snapi.sendpaymentstatusresponsemessage");
        client.registerSystemMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage.class, "updateorderemailandaddressresponsemessage", "rs.tp.snapi.updateorderemailandaddressresponsemessage");

        // Asks for product P1 of client 1001 with a saga id, which the reply must echo.
        SnaPiProductAvailabilityResponseMessage order = ask(client, new SnaPiProductAvailabilityRequestMessage(APP, from, "1001", "P1",
                "https://shop.example", "Demo Shop", userName, "buyer@mail.example", "Main St 1", "saga-1"), SnaPiProductAvailabilityResponseMessage.class);
        assertTrue(order.isResult());
        // The order for P1 is a pre-authorization with fixed amount and currency code as stored on
        // the server.
        assertEquals(Arrays.asList("960.00", "941", "PreAuth", "saga-1"), Arrays.asList(order.getAmount(), order.getCurrency(), order.getTransactionType(), order.getSagaId()));
        // the gate's hash over the order, as the app computes it (CustomerPaymentActivityStaticQr.setHashData)
        assertEquals(new HashUtility().getHash(Arrays.asList(order.getClientId(), order.getOrderId(), order.getAmount(), order.getOkUrl(),
                order.getFailUrl(), order.getTransactionType(), null, order.getRnd(), null, null, null, order.getCurrency(),
                HttpHelper.escapeValue("STORE_KEY_PLACEHOLDER"))), order.getHash());

        // The expiry is December two years after the current year, so the card is never expired
        // when the test runs.
        String expiry = "12/" + (java.time.Year.now().getValue() + 2);
        // Same request as the approval below except the card number, which fails the Luhn check.
        SnaPiPreAuthResponseMessage declined = ask(client, new SnaPiPreAuthRequestMessage(APP, "1001", from, "PreAuth", order.getOrderId(),
                order.getAmount(), order.getCurrency(), "Coffee mug", "Demo Shop", b64(BAD_CARD), b64(expiry), b64("123"), "buyer@mail.example"), SnaPiPreAuthResponseMessage.class);
        assertFalse(declined.isSuccess());
        // A declined pre-authorization returns code 14.
        assertEquals("14", declined.getTransactionProcReturnCode());
        SnaPiPreAuthResponseMessage approved = ask(client, new SnaPiPreAuthRequestMessage(APP, "1001", from, "PreAuth", order.getOrderId(),
                order.getAmount(), order.getCurrency(), "Coffee mug", "Demo Shop", b64(CARD), b64(expiry), b64("123"), "buyer@mail.example"), SnaPiPreAuthResponseMessage.class);
        assertTrue(approved.isSuccess());
        // An approval returns code 00 and the merchant name from the server's record, which
        // differs from the shop name sent.
        assertEquals(Arrays.asList("00", "Coffee mug", "Demo Shop Ltd"), Arrays.asList(approved.getTransactionProcReturnCode(), approved.getProduct(), approved.getMerchantName()));
        // The authorization code is exactly six digits.
        assertTrue(approved.getTransactionAuthCode().matches("\\d{6}"));

        SnaPiPostAuthRequestMessage capture = new SnaPiPostAuthRequestMessage(APP, order.getClientId(), from, "PostAuth", order.getOrderId());
        // The same capture request is sent twice: the first succeeds and the second must fail, so
        // an order can be captured only once.
        assertTrue(ask(client, capture, SnaPiPostAuthResponseMessage.class).isSuccess());
        assertFalse(ask(client, capture, SnaPiPostAuthResponseMessage.class).isSuccess());

        // The status report is accepted for the owner's order with the saga id echoed back.
        assertTrue(ask(client, new SnaPiSendPaymentStatusRequestMessage(APP, from, order.getOrderId(), "SUCCESSFUL_PAYMENT", "saga-1"),
                SnaPiSendPaymentStatusResponseMessage.class).isSuccess());
        SnaPiUpdateOrderEmailAndAddressResponseMessage updated = ask(client, new SnaPiUpdateOrderEmailAndAddressRequestMessage(APP, from,
                order.getOrderId(), "new@mail.example", "Side St 2", order.getClientId()), SnaPiUpdateOrderEmailAndAddressResponseMessage.class);
        assertTrue(updated.isSuccess());
        // The reply carries the new email and address, showing the order was changed.
        assertEquals(Arrays.asList("new@mail.example", "Side St 2"), Arrays.asList(updated.getEmail(), updated.getAddress()));
        // another user's order is not this user's to change
        IMSharpClient other = client(MSharpClientTest.newUserName());
        other.registerSystemMessage(SnaPiSendPaymentStatusResponseMessage.class, "sendpaymentstatusresponsemessage", "rs.tp.snapi.sendpaymentstatusresponsemessage");
        // Another account reporting on this order, even with the owner's from field, must be
        // refused.
        assertFalse(ask(other, new SnaPiSendPaymentStatusRequestMessage(APP, from, order.getOrderId(), "FAILED_PAYMENT", "saga-1"),
                SnaPiSendPaymentStatusResponseMessage.class).isSuccess());
    }

    @Test
    public void aVariantOfTheCatalogueIsSoldWithTheSecondVersionOfTheMessages() throws Exception {
        String userName = MSharpClientTest.newUserName(), from = jid(userName) + "/" + APP;
        IMSharpClient client = client(userName);
        client.registerSystemMessage(SnaPiProductAvailabilityResponseMessage2.class, "appproductavailabilityresponse2", "rs.tp.snapi2.appproductavailabilityresponse2");
        client.registerSystemMessage(SnaPiSaleResponseMessage2.class, "saleresponsemessage2", "rs.tp.snapi2.saleresponsemessage2");
        client.registerSystemMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage2.class, "updateorderemailandaddressresponse2", "rs.tp.snapi2.updateorderemailandaddressresponse2");

        SnaPiProductAvailabilityResponseMessage2 order = ask(client, new SnaPiProductAvailabilityRequestMessage2(APP, from, "1001", "P2",
                "https://shop.example", "Demo Shop", userName, "buyer@mail.example", "Main St 1", "saga-2", "connector-2", ""), SnaPiProductAvailabilityResponseMessage2.class);
        assertTrue(order.isResult());
        // Version 2 reports the product type, echoes the connector id and uses Auth as the
        // transaction type.
        assertEquals(Arrays.asList("multi_variant", "connector-2", "Auth"), Arrays.asList(order.getType(), order.getConnectorId(), order.getTransactionType()));
        // the order is for the variant the server selected, at that variant's price
        Collection<String> selected = order.getSelectedVariant().getOptions().values();
        // Finds the catalogue variant whose option values include every selected value; get()
        // fails the test if none matches.
        Variant variant = order.getVariants().getVariant().stream().filter(v -> v.getVariantOptions().getVariantOption().stream()
                .map(VariantOption::getValue).collect(Collectors.toList()).containsAll(selected)).findFirst().get();
        // Amount and stock count of the order must be that variant's gross price and stock.
        assertEquals(Arrays.asList(variant.getPriceGross(), variant.getStock()), Arrays.asList(order.getAmount(), order.getStockCount()));
        // The chosen variant must be in stock, i.e. the count parses to more than zero.
        assertTrue(Integer.parseInt(order.getStockCount()) > 0);

        String expiry = "12/" + (java.time.Year.now().getValue() + 2);
        // A one-step Auth sale; the product, saga id and connector id must come back unchanged.
        SnaPiSaleResponseMessage2 sale = ask(client, new SnaPiSaleRequestMessage2(APP, "1001", from, "Auth", order.getOrderId(), order.getAmount(),
                order.getCurrency(), "T-shirt", "Demo Shop", b64(CARD), b64(expiry), b64("123"), "buyer@mail.example", "saga-2", "connector-2", false),
                SnaPiSaleResponseMessage2.class);
        assertTrue(sale.isSuccess());
        assertEquals(Arrays.asList("T-shirt", "saga-2", "connector-2"), Arrays.asList(sale.getProduct(), sale.getSagaId(), sale.getConnectorId()));
        // a sold order can not be paid again
        assertFalse(ask(client, new SnaPiSaleRequestMessage2(APP, "1001", from, "Auth", order.getOrderId(), order.getAmount(), order.getCurrency(),
                "T-shirt", "Demo Shop", b64(CARD), b64(expiry), b64("123"), "buyer@mail.example", "saga-2", "connector-2", false),
                SnaPiSaleResponseMessage2.class).isSuccess());

        SnaPiUpdateOrderEmailAndAddressResponseMessage2 updated = ask(client, new SnaPiUpdateOrderEmailAndAddressRequestMessage2(APP, from,
                order.getOrderId(), "new@mail.example", "Side St 2", order.getClientId(), "saga-2", "connector-2"), SnaPiUpdateOrderEmailAndAddressResponseMessage2.class);
        // The version 2 update echoes the new email and the connector id.
        assertTrue(updated.isSuccess());
        assertEquals(Arrays.asList("new@mail.example", "connector-2"), Arrays.asList(updated.getEmail(), updated.getConnectorId()));
    }

    @Test
    public void aCallRequestBecomesAPushToTheCalleesStoredToken() throws Exception {
        String calleeName = MSharpClientTest.newUserName(), callerName = MSharpClientTest.newUserName();
        IMSharpClient callee = client(calleeName);
        IMSharpClient caller = client(callerName);
        // A random push token makes this test's queued pushes distinct from any others on the
        // server.
        String token = "token-" + UUID.randomUUID();
        SetFirebaseTokenMessage setToken = new SetFirebaseTokenMessage();
        setToken.setUserId(calleeName);
        setToken.setFirebaseToken(token);
        // The callee stores its token; no reply is awaited.
        callee.sendSystemMessage(setToken);

        // Sets the logged-in user the app code reads when building the invite; the caller's name
        // here must come back as the push sender.
        SessionData.setUser(new User(1, null, callerName, "secret-1", "+381", null, 0, 1));
        VoIPRegistrationRequestMessage invite = new VoIPRegistrationRequestMessage();
        invite.setContactId(calleeName);
        invite.setIsVideoCall(true);
        JSONArray pushes = new JSONArray();
        // the token and the invite travel on two connections: ask again until the token is stored
        for (int i = 0; i < 20 && pushes.length() == 0; i++) {
            caller.sendSystemMessage(invite);
            Thread.sleep(500);
            pushes = pushesFor(token);
        }

        // Only one push is expected: invites sent before the token was stored queue nothing, and
        // the loop stops at the first non-empty read.
        assertEquals(1, pushes.length());
        JSONObject push = pushes.getJSONObject(0);
        assertEquals(token, push.getString("to"));
        // A video call invite is sent with this request body.
        assertEquals("voip_registration_video_call_request", push.getJSONObject("data").getString("body"));
        assertEquals(callerName, push.getJSONObject("data").getString("sender"));
        // Reading the queue empties it, so a second read right away returns no pushes.
        assertEquals(0, pushesFor(token).length());
    }

    private static JSONArray pushesFor(String token) throws Exception {
        // GET of the token's queue; the token is URL-encoded so characters in it can't break the
        // path.
        HttpURLConnection connection = (HttpURLConnection) new URL(PUSH_QUEUE + URLEncoder.encode(token, "UTF-8")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read and parsed as one JSON array; HttpURLConnection throws on an
            // error status instead of returning a body here.
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Disconnect runs even when reading or parsing throws.
            connection.disconnect();
        }
    }

    @Test
    public void thePaymentApiChecksTheHashesAndGivesTokensAndOrderIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String userName = MSharpClientTest.newUserName();
        // The payment API calls use the client stored in the session, so one must be logged in
        // first.
        SessionData.setMSharpClient(MSharpClientTest.registeredClient(userName));
        // A client id of 9 followed by up to eight digits; for example, if the low bits modulo
        // 100000000 give -12345, the id is 912345. The remainder is below 100000000 in magnitude,
        // so Math.abs can't overflow.
        String clientId = "9" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000L);
        Merchant merchant = new Merchant(clientId, "Corner Shop", 100000002L, "Example Street 3", "store-key-" + clientId, "https://corner.example/terms");
        DatabaseManager database = DatabaseManager.getInstance(context);
        // The merchant is also stored locally, since the token request below uses the database's
        // first merchant.
        database.insertMerchant(merchant);
        ApiUtility api = new ApiUtility();

        assertTrue(api.apiSaveOrUpdateMerchant(context, merchant, true).isSuccess());
        // The token request must succeed; the failure message is the token's error text.
        Token token = api.apiGetToken(context);
        assertTrue(token.getError(), token.isSuccess());
        ApiOrderResult order = api.apiGetNewOrderId(context, clientId, jid(userName), token.getToken());
        assertTrue(order.isSuccess());
        // The same call with an invalid token must yield a lower order id than the valid call.
        assertTrue(order.getOrderId() > api.apiGetNewOrderId(context, clientId, jid(userName), "not-a-token").getOrderId());
        // Reports that the transaction started for the new order id.
        assertTrue(api.apiNotifyWebPartThatTransactionStarted("TRANSACTION_STARTED", String.valueOf(order.getOrderId())));

        // a token is only given for the merchant's own store key
        Merchant stored = database.getFirstMerchant();
        // Changing only the stored key makes the token request's hash invalid.
        stored.setKeyStore("wrong-key");
        database.updateMerchant(stored);
        Token refused = api.apiGetToken(context);
        assertFalse(refused.isSuccess());
        // The server's refusal carries this exact error text.
        assertEquals("Invalid hash", refused.getError());
    }

    @Test
    public void aFileMessageByUrlTravelsThroughTheFtpServer() throws Exception {
        // the app's background service hands the client the FTP server (ServerInfo.FTP_*)
        Robolectric.buildService(MainIntentService.class).create();
        String senderName = MSharpClientTest.newUserName(), receiverName = MSharpClientTest.newUserName();
        IMSharpClient receiver = MSharpClientTest.registeredClient(receiverName);
        // The receiver's conversations are queued as they arrive, so the test can scan them for
        // the file message.
        BlockingQueue<IMSharpConversation> received = MSharpClientTest.conversationsOf(receiver);
        File folder = Files.createTempDirectory("received").toFile();
        // Received files are saved in a fresh temporary folder under their own names.
        receiver.addFileReceivedListener(new IMSharpFileReceivedListener() {
            @Override public void onFileReceived(SimpleMSharpFileMessage message) { }
            @Override public String getFilePath(String fileName) { return new File(folder, fileName).getPath(); }
        });
        IMSharpClient sender = MSharpClientTest.registeredClient(senderName);
        MSharpClientTest.addContact(sender, receiverName);
        // Both sides must see each other as contacts before the file is sent.
        MSharpClientTest.waitFor(() -> sender.getContact(jid(receiverName)) != null && receiver.getContact(jid(senderName)) != null);

        byte[] bytes = ("notes " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        // The file message is built from the bytes with their length; the remote path starts with
        // the sender's unique name, so files from other runs can't overwrite it.
        IMSharpMessage message = MSharpUtilsFactory.createSimpleFileMessage(new ByteArrayInputStream(bytes), "notes.txt", bytes.length,
                null, "/" + senderName + "_notes.txt", null);
        sender.getContact(jid(receiverName)).getConversation().sendMessage(message);

        File file = new File(folder, "notes.txt");
        IMSharpFileMessage[] got = new IMSharpFileMessage[1];
        // Each check drains newly queued conversations and keeps the last file message seen; it
        // passes once that message reports RECEIVED.
        MSharpClientTest.waitFor(() -> {
            for (IMSharpConversation conversation; (conversation = received.poll()) != null; ) {
                for (IMSharpMessage each : conversation.getAllMessages()) {
                    if (each instanceof IMSharpFileMessage) got[0] = (IMSharpFileMessage) each;
                }
            }
            return got[0] != null && got[0].getMessageStatus() == MSharpMessageStatus.RECEIVED;
        });
        assertEquals("notes.txt", got[0].getFileName());
        // The saved file must hold exactly the bytes sent.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(file.toPath())));
    }

    /** Registers or logs in over STARTTLS with the truststore the app ships; null when the server accepted. */
    private static Exception connectOverTls(IMSharpClient client, String userName, String password, boolean register) throws Exception {
        // Completed once by the listener: with null on success or with the login error on failure.
        CompletableFuture<Exception> outcome = new CompletableFuture<>();
        IMSharpConnectionListener listener = new IMSharpConnectionListener() {
            @Override public void connected() { }
            @Override public void reconnectionSuccessful() { }
            @Override public void onLoginSuccess() { outcome.complete(null); }
            @Override public void onLoginFailed(Exception e) { outcome.complete(e); }
        };
        // The truststore comes from the app's assets and is opened with the app's configured
        // password.
        InputStream truststore = RuntimeEnvironment.getApplication().getAssets().open(ServerInfo.certificateFileName);
        com.tp.msharp.client.utils.IMSharpConnectionDetails details = MSharpUtilsFactory.createConnectionDetails(ServerInfo.HOST,
                ServerInfo.SERVICE, ServerInfo.PORT, truststore, ServerInfo.certificatePassword);
        if (register) {
            client.registerUser(MSharpUtilsFactory.createRegistartionDetails(userName, password), details, listener);
        } else {
            client.loginUser(MSharpUtilsFactory.createLoginDetails(userName, password), details, listener, true);
        }
        // Waits up to 60 seconds; a timeout throws TimeoutException instead of returning a result.
        return outcome.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void thePasswordIsChangedOverTheEncryptedConnection() throws Exception {
        String userName = MSharpClientTest.newUserName();
        // Each connection uses a new client built from the app's service and conference settings,
        // so no earlier session is reused.
        IMSharpClient client = new MSharpClient(APP, ServerInfo.SERVICE, ServerInfo.CONFERENCE);
        // Registers the new account over TLS; null means it was accepted.
        assertEquals(null, connectOverTls(client, userName, "secret-1", true));

        CompletableFuture<Exception> changed = new CompletableFuture<>();
        client.changePassword("secret-2", new IMSharpChangePasswordListener() {
            @Override public void onPasswordChangeSucceed() { changed.complete(null); }
            @Override public void onPasswordChangeFailed(Exception e) { changed.complete(e); }
        });
        // The change must succeed within 30 seconds before the connection is closed.
        assertEquals(null, changed.get(30, TimeUnit.SECONDS));
        client.disconnect();

        // A new login with the new password is accepted, and one with the old password fails with
        // an error.
        assertEquals(null, connectOverTls(new MSharpClient(APP, ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, "secret-2", false));
        assertNotNull(connectOverTls(new MSharpClient(APP, ServerInfo.SERVICE, ServerInfo.CONFERENCE), userName, "secret-1", false));
    }
}
