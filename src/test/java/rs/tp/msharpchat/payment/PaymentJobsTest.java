/*
 * Drives the payment app end to end under Robolectric, with the test acting as the user. Each test
 * signs a stored user in, moves through screens by clicking views and feeding intents, and then
 * checks what the screens, database, toasts and notifications show. The helpers also play
 * Android's part: start and next build activities from the intents the app fires, closeFinishing
 * destroys finished ones, scan pushes decoded QR text into the scanner view's handler, and
 * cardForm with submit posts the WebView's card form to the bank's gate. Time advances only
 * through AppHost.runFor, so server answers arrive while waitFor polls. The static opened list is
 * shared by every helper and emptied before each test.
 */
package rs.tp.msharpchat.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientTest;
import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import rs.tp.msharpchat.AppHost;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage3;
import rs.tp.snapi.R;

/**
 * Payment jobs from the program's start: payments home, QR scan, product availability and variants, payment
 * (3-D Secure, MOTO with PIN, sale) and its result, against the payment stand-in (mod_msharp_payment, payment.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Test card number typed into the forms; the 3-D Secure test expects it back unchanged as the
     * posted pan field.
     */
    private static final String VISA = "4111111111111111";
    /**
     * Connector id put into every product link; the scanner tests compare the parsed transfer
     * object against it, so changing it changes what they expect.
     */
    private static final String CONNECTOR = "+shopbridge@service.example/shop";

    /**
     * Robolectric's application context, used for preferences, the notification manager, string
     * resources and explicit intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the helpers and tests that sign a user in; userId and the history checks read
     * it, so a test must set it before calling them.
     */
    private DatabaseManager db;
    /** The activities this test started, to destroy them once finished, as Android does. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * Runs before every test, so controllers kept from the previous test never reach
     * closeFinishing or the recreate step.
     */
    @Before
    public void newProcess() throws Exception {
        // Resets the host first, so each test starts from the state the reset gives rather than
        // from what the previous test left behind.
        AppHost.reset();
        opened.clear();
        // the device plays the scan sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // ------------------------------------------------------------------ how a user gets around

    private static void waitFor(BooleanSupplier condition, int seconds) {
        // Polls five times for each second of budget and advances 200 ms of host time per round,
        // so a budget of 20 seconds allows at most 100 rounds. The loop ends early once the
        // condition holds, and the condition is checked once more for the assertion.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) AppHost.runFor(Duration.ofMillis(200));
        assertTrue("timed out", condition.getAsBoolean());
    }

    private int userId() {
        // Fails with a NullPointerException when no user is active, so it is valid only after
        // sign-in and only once db is set.
        return db.getActiveUser().getId();
    }

    /** Waits until the app is signed in to the server and holds the card key. */
    private void waitConnected() {
        // All three must hold within 30 seconds: a client exists, it is connected, and the
        // encryption key for card data has arrived. The card steps that follow need the key.
        waitFor(() -> SessionData.getClient() != null && SessionData.getClient().isConnected() && SessionData.getPiEncKey() != null, 30);
    }

    /** Starts an activity as Android does for the intent; activities that finished meanwhile are destroyed first. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Finished activities are destroyed before the new one is built, which is Android's order,
        // so their pause and stop callbacks run before the next screen's create.
        closeFinishing();
        // The class comes from the intent's explicit component, so an implicit intent fails here.
        // setup() runs create, start and resume before the activity is returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Recorded so that closeFinishing and the recreate step can reach this controller later.
        opened.add(controller);
        return controller.get();
    }

    /** Closes the screens that finished, as Android does before it shows the next one. */
    private static void closeFinishing() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Only screens that are finishing and not yet destroyed are closed, so a screen that
            // is already destroyed is not taken through its lifecycle a second time.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Opens the next activity started of the given type, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> type) throws ClassNotFoundException {
        // Drains the application's queue of started intents in order. Intents for other classes,
        // or with no component (such as a share chooser), are consumed and dropped, so a later
        // call will not see them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return (T) start(intent);
            }
        }
        // Reached once the queue is empty and no intent named the requested class.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** A returning user (first run done) opens the payments home, which shows the QR scanner by default. */
    private QRCodePaymentMainActivity openScanner() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        // Both first-run flags are written as false with a synchronous commit before launch, so
        // the app skips its first-run screens when it reads them.
        app.getSharedPreferences("app_first_run", Context.MODE_PRIVATE).edit().putBoolean("app_first_run", false).putBoolean("snapi_first_run", false).commit();
        db = DatabaseManager.getInstance(app);
        // Takes the third of the three launched screens as the scanner; the cast fails if the app
        // opened a different screen there.
        QRCodePaymentMainActivity scanner = (QRCodePaymentMainActivity) AppHost.launch(3).get(2);
        // Returns only after sign-in, so a scan made right away reaches the server.
        waitConnected();
        return scanner;
    }

    /** First run from the launcher: the user adds a Visa card, then comes back to the payments home (the scanner). */
    private QRCodePaymentMainActivity addCardAndOpenScanner(String cardName) throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        // The first-run flags are left unset here, and the assertion below requires the third
        // launched screen to be the add-card form.
        List<Activity> screens = AppHost.launch(3);
        Activity addCard = screens.get(2);
        assertEquals(AddPaymentCardActivity.class, addCard.getClass());
        db = DatabaseManager.getInstance(app);
        // The connection and card key must be ready before the form is filled, because saving a
        // card depends on them.
        waitConnected();
        ((EditText) addCard.findViewById(R.id.card_name)).setText(cardName);
        ((EditText) addCard.findViewById(R.id.card_number)).setText(VISA);
        ((EditText) addCard.findViewById(R.id.card_exp_month)).setText("12");
        ((EditText) addCard.findViewById(R.id.card_exp_year)).setText("2035");
        // Saving completes later; the card counts as stored once the database returns card names
        // for the active user.
        addCard.findViewById(R.id.btn_add_card).performClick();
        waitFor(() -> db.getPaymentCardNames(userId()) != null, 20);
        // Opens the customer home explicitly and then takes the scanner that it starts.
        start(new Intent(app, CustomerMainActivity.class));
        return next(QRCodePaymentMainActivity.class);
    }

    /** The text of a product's QR code: a dynamic link carrying the shop's deep link. */
    private static String productQrCode(String productId) {
        // The product id also forms the saga id, so P1 carries saga-P1 and each product gets its
        // own saga.
        String deepLink = "https://shop.example/pay?connectorId=" + CONNECTOR + "&merchantId=1001&productId=" + productId
                + "&shopUrl=https://shop.example&shopName=Demo Shop&sagaId=saga-" + productId;
        // The deep link is URI-encoded as the link parameter, so its own & and = do not split the
        // outer query. The host name matters: the scanner rejects the same link under another
        // domain.
        return "https://snapidemo.page.link/?link=" + Uri.encode(deepLink) + "&apn=rs.tp.snapi.demo";
    }

    /** The camera decodes a QR code and hands it to the handler the screen set on its scanner view. */
    private static void scan(Activity scanner, String text) throws Exception {
        // There is no camera under Robolectric, so reflection reads the scanner view's private
        // result handler, which the screen registered, and calls it directly.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(scanner.findViewById(R.id.scanner))).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Gives the app 300 ms of host time to run the work the handler posted, such as starting
        // the payment screen.
        AppHost.runFor(Duration.ofMillis(300));
    }

    /** Scans a product's code and waits until its payment screen shows the product. */
    private static CustomerPaymentActivityStaticQr scanProduct(Activity scanner, String productId) throws Exception {
        scan(scanner, productQrCode(productId));
        // Waits up to 20 seconds for the progress bar to go, which the test takes as the sign that
        // the availability answer arrived and the product is shown.
        CustomerPaymentActivityStaticQr pay = next(CustomerPaymentActivityStaticQr.class);
        waitFor(() -> pay.findViewById(R.id.progressBar1).getVisibility() == View.GONE, 20);
        return pay;
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, otherwise the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(View root, String text) {
        // Searches depth first and returns the first button whose label matches exactly. It
        // returns null when none matches, and the caller's performClick then fails.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<Chip> chips(View root) {
        List<Chip> chips = new ArrayList<>();
        // Collects chips depth first, so the list follows layout order; the order-sensitive list
        // assertions in the tests rely on this.
        if (root instanceof Chip) chips.add((Chip) root);
        else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) chips.addAll(chips(((ViewGroup) root).getChildAt(i)));
        }
        return chips;
    }

    private static Chip chip(View root, String text) {
        // Returns the first chip whose text matches exactly, whether or not it is visible.
        for (Chip chip : chips(root)) if (chip.getText().toString().equals(text)) return chip;
        throw new AssertionError("no chip " + text);
    }

    private static List<String> shownChips(View root) {
        List<String> shown = new ArrayList<>();
        // Keeps only chips that are VISIBLE; GONE and INVISIBLE chips are how the screen shows
        // variants that are filtered out or out of stock.
        for (Chip chip : chips(root)) if (chip.getVisibility() == View.VISIBLE) shown.add(chip.getText().toString());
        return shown;
    }

    /** Types a PIN into the PIN dialog that shows and presses OK. */
    private static void enterPin(String pin) {
        // Assumes the most recent dialog is the PIN dialog; any other kind of dialog fails the
        // cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        // Idling the main looper runs the work posted by the click before finished screens are
        // closed and host time moves on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the click is handled, and a screen that it finished is paused at once, as Android does
        shadowOf(Looper.getMainLooper()).idle();
        closeFinishing();
        AppHost.runFor(Duration.ofMillis(300));
    }

    /** Fills in the e-mail, accepts the terms and presses Pay. */
    private static void confirmPayment(CustomerPaymentActivityStaticQr pay, String email, boolean acceptTerms) {
        ((EditText) pay.findViewById(R.id.et_another_email)).setText(email);
        ((CheckBox) pay.findViewById(R.id.payment_confirmation)).setChecked(acceptTerms);
        // The Pay button is found by its label from the string resource, searched from the
        // window's root view.
        button(pay.getWindow().getDecorView(), pay.getString(R.string.payment_pay)).performClick();
        AppHost.runFor(Duration.ofMillis(300));
    }

    /** The saved card is chosen in the card spinner and its server part has arrived: the CVV field shows. */
    private static void waitForSavedCard(CustomerPaymentActivityStaticQr pay, String cardName) {
        // The spinner's selected item is compared with the card's name as a String, so its items
        // must be the names themselves.
        assertEquals(cardName, ((Spinner) pay.findViewById(R.id.spinner_card_name)).getSelectedItem());
        // Waits for both the CVV field to show and the server's part of the card number to be held
        // in the session; only then can the saved card pay.
        waitFor(() -> pay.findViewById(R.id.et_cvc2_cvv2_code).getVisibility() == View.VISIBLE && SessionData.getPaymentCardNoBackendPart() != null, 20);
    }

    /** The card form the app loaded into its WebView: the form's action and fields. */
    private static Map<String, String> cardForm(CustomerPaymentActivityStaticQr pay) {
        WebView browser = pay.findViewById(R.id.browser);
        // Fails when the app loaded nothing into the WebView, which is how the tests tell that no
        // card form was shown.
        assertNotNull("no card form", shadowOf(browser).getLastLoadData());
        String page = shadowOf(browser).getLastLoadData().data;
        Map<String, String> form = new LinkedHashMap<>();
        // The action must be single-quoted and follow "<form action=" directly; any other markup
        // fails the find assertion below.
        Matcher action = Pattern.compile("<form action='([^']*)'").matcher(page);
        assertTrue(action.find());
        form.put("action", action.group(1));
        // Matches only hidden inputs whose name and value attributes are single-quoted, in that
        // order. The LinkedHashMap keeps page order, and submit posts the fields in that order.
        Matcher input = Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>").matcher(page);
        while (input.find()) {
            // &amp; is decoded last, so each entity is decoded once: "&amp;lt;" does not match the
            // &lt; step and only then becomes "&lt;", instead of turning into "<".
            form.put(input.group(1), input.group(2).replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return form;
    }

    /** The page submits its form, as the WebView does on load: posts the fields to the bank's gate. Returns the answer page. */
    private static String submit(Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // The action entry is the target URL, not a form field, so it is not posted.
            if (field.getKey().equals("action")) continue;
            // Puts a separator before every field except the first and URL-encodes both name and
            // value as UTF-8, so a value "a b&c" is sent as "a+b%26c".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // A real HTTP POST to the form's action, made outside the WebView.
        HttpURLConnection connection = (HttpURLConnection) new URL(form.get("action")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The notification of a payment's result (it opens the result screen) for the given order, once it is posted. */
    private Notification paymentNotification(String orderIdText) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 20 seconds for a posted notification whose text ends with the given order
        // text, then returns the first one that matches.
        waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT, "").endsWith(orderIdText)), 20);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.extras.getString(Notification.EXTRA_TEXT, "").endsWith(orderIdText)) return notification;
        }
        return null;
    }

    /** Pays a product with the saved card through the bank's 3-D Secure card form; returns the result screen. */
    private TransactionResultActivity payWith3dSecure(Activity scanner, String cardName) throws Exception {
        // Always pays product P1.
        CustomerPaymentActivityStaticQr pay = scanProduct(scanner, "P1");
        waitForSavedCard(pay, cardName);
        ((EditText) pay.findViewById(R.id.et_cvc2_cvv2_code)).setText("123");
        confirmPayment(pay, "buyer@example.com", true);
        Map<String, String> form = cardForm(pay);
        // The bank's answer page must contain "Approved" for the payment to count.
        assertTrue(submit(form).contains("Approved"));
        // The payment screen finishing is the test's sign that the app received the bank's result.
        waitFor(pay::isFinishing, 20);
        return next(TransactionResultActivity.class);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void paymentsHomeShowsTheSavedCardsInACarouselAndScansWithTheChosenOne() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        db = DatabaseManager.getInstance(app);
        String created = Calendar.getInstance().getTime().toString();
        // Two confirmed cards of different types are stored directly in the database for the
        // signed-in user.
        db.addPaymentCard(userId(), "Daily", "local-part", created, true, db.getPaymentCardTypeId("visa"));
        db.addPaymentCard(userId(), "Travel", "local-part", created, true, db.getPaymentCardTypeId("master card"));
        // a card added under a confirmed card's name does not replace it
        assertEquals(-1, db.addPaymentCard(userId(), "Daily", "local-part", created, false, db.getPaymentCardTypeId("visa")));
        // a returning user whose settings open the card selection first
        app.getSharedPreferences("app_first_run", Context.MODE_PRIVATE).edit().putBoolean("app_first_run", false).putBoolean("snapi_first_run", false).commit();
        // The start_screen setting makes the app open the card selection instead of the scanner.
        app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit().putString("start_screen", "card_selection").commit();

        List<Activity> screens = AppHost.launch(3);
        // The home is the last of the launched screens.
        CustomerMainActivity home = (CustomerMainActivity) screens.get(screens.size() - 1);
        waitConnected();

        RecyclerView carousel = home.findViewById(R.id.card_recyclerView);
        // The carousel shows both stored cards; the rejected duplicate adds no item.
        assertEquals(2, carousel.getAdapter().getItemCount());
        // With no earlier choice, the first card is the one shown as selected.
        assertEquals("with \"Daily\"", text(home, R.id.tv_card_selected));
        // Clicking the item at position 1 selects the second card.
        carousel.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("with \"Travel\"", text(home, R.id.tv_card_selected));

        home.findViewById(R.id.b_scan_qr).performClick();
        next(QRCodePaymentMainActivity.class);
        // The chosen card carries over into the session and is also saved in preferences as the
        // last one used.
        assertEquals("Travel", SessionData.getSelectedPaymentCardName());
        assertEquals("Travel", app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getString("last_used_selection", null));
    }

    @Test
    public void menuSharesTheApp() throws Exception {
        QRCodePaymentMainActivity home = openScanner();
        shadowOf(home).clickMenuItem(R.id.share_app);
        // The share intent is read from the activity's own queue; it is an ACTION_SEND, not an
        // explicit screen.
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=rs.tp.snapi.demo"));
    }

    @Test
    public void menuOpensTheProfileOfTheUser() throws Exception {
        QRCodePaymentMainActivity home = openScanner();
        shadowOf(home).clickMenuItem(R.id.profile);
        ProfileActivity profile = next(ProfileActivity.class);
        // The profile shows the active user's clean user name.
        assertEquals(db.getActiveUser().getCleanUserName(), text(profile, R.id.tv_profile_user_name));
    }

    @Test
    public void logoutSignsTheUserOutAndClosesTheApp() throws Exception {
        QRCodePaymentMainActivity home = openScanner();
        shadowOf(home).clickMenuItem(R.id.app_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second of host time for the sign-out, which deletes the active user, finishes the
        // screen and disconnects.
        AppHost.runFor(Duration.ofSeconds(1));
        assertNull(db.getActiveUser());
        assertTrue(home.isFinishing());
        assertFalse(SessionData.getClient().isConnected());
    }

    @Test
    public void scanningAProductCodeOpensItsPaymentScreen() throws Exception {
        QRCodePaymentMainActivity scanner = openScanner();
        scan(scanner, productQrCode("P1"));
        // The intent is only read, never started, so the payment screen does not run in this test.
        Intent payment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomerPaymentActivityStaticQr.class.getName(), payment.getComponent().getClassName());
        // The parsed link arrives as a serializable transfer object under the QR code extra.
        StaticQrCodeTransferObject product = (StaticQrCodeTransferObject) payment.getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);
        assertEquals("1001", product.getMerchantId());
        assertEquals("P1", product.getProductId());
        assertEquals(CONNECTOR, product.getConnectorId());
        assertEquals("Demo Shop", product.getShopName());
        // The scanner finishes after handing the product off.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void showsTheProductsVariantsInStockAndFiltersThemByAttribute() throws Exception {
        // Product P2 has colour and size variants.
        CustomerPaymentActivityStaticQr pay = scanProduct(openScanner(), "P2");

        assertEquals("T-shirt", text(pay, R.id.tv_item));
        // The price shown is that of the preselected Red, M variant.
        assertEquals("1800.00 RSD", text(pay, R.id.tv_price));
        View filters = pay.findViewById(R.id.ll_product_new_item);
        View items = pay.findViewById(R.id.ll_variant_new_item);
        // Filter chips follow layout order: colours first, then sizes.
        assertEquals(List.of("Red", "Blue", "M", "L"), shownChips(filters));
        // the variant the shop offers first (Red, M) is preselected by its value
        assertTrue(chip(filters, "M").isChecked());
        // Red/L is out of stock and has no chip; the size filter M hides Blue/L
        assertEquals(List.of("1800.00 RSD, Red, M", "1860.00 RSD, Blue, M"), shownChips(items));

        // After Blue is clicked, both Blue variants show, including Blue L, which the M filter hid
        // before.
        chip(filters, "Blue").performClick();
        assertEquals(List.of("1860.00 RSD, Blue, M", "1860.00 RSD, Blue, L"), shownChips(items));
        // the order is in the history
        assertEquals("T-shirt", db.getHistoryItems(userId()).get(0).getItemName());
    }

    @Test
    public void paysWithASavedCardThroughThe3dSecureCardForm() throws Exception {
        QRCodePaymentMainActivity scanner = addCardAndOpenScanner("Daily");
        // The card added on first run is the one the spinner is expected to select.
        CustomerPaymentActivityStaticQr pay = scanProduct(scanner, "P1");
        waitForSavedCard(pay, "Daily");
        ((EditText) pay.findViewById(R.id.et_cvc2_cvv2_code)).setText("123");

        // the terms must be accepted first
        confirmPayment(pay, "buyer@example.com", false);
        // With the terms unchecked, Pay loads nothing into the WebView.
        assertNull(shadowOf((WebView) pay.findViewById(R.id.browser)).getLastLoadData());

        confirmPayment(pay, "buyer@example.com", true);
        // Accepting the terms shows the WebView container that holds the bank's form.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_webview_container).getVisibility());
        Map<String, String> form = cardForm(pay);
        // The form posts to the test endpoint and carries the card number, the CVV and the card's
        // name as its title.
        assertEquals(PaymentConstants.PAYMENT_TEST_ENDPOINT_URL, form.get("action"));
        assertEquals(VISA, form.get("pan"));
        assertEquals("123", form.get("cv2"));
        assertEquals("Daily", form.get("cardtitle"));
        assertTrue(submit(form).contains("Approved"));

        // the bank's answer reaches the app, which shows the pre-authorization's result
        waitFor(pay::isFinishing, 20);
        TransactionResultActivity result = next(TransactionResultActivity.class);
        assertEquals(app.getString(R.string.transaction_successful), text(result, R.id.tv_transaction_result_title));
        // The order id on the result screen is the oid the form posted.
        assertTrue(text(result, R.id.tv_transaction_result_order_id).endsWith(": " + form.get("oid")));
        assertEquals("Coffee mug", text(result, R.id.tv_transaction_result_item_name));
        // The date must look like two-digit day, month, a four-digit year starting with 20, then
        // hours, minutes and seconds.
        assertTrue(text(result, R.id.tv_transaction_result_order_date).matches(".*: \\d\\d\\.\\d\\d\\.20\\d\\d\\. \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void paysMotoWithASavedCardAfterThePin() throws Exception {
        // the card's first payment goes through 3-D Secure, which the bank remembers for the card
        payWith3dSecure(addCardAndOpenScanner("Daily"), "Daily").findViewById(R.id.btn_scan_qr).performClick();
        // The result screen's scan button opens the scanner again.
        QRCodePaymentMainActivity scanner = next(QRCodePaymentMainActivity.class);
        // the user turns the PIN on in the settings
        shadowOf(scanner).clickMenuItem(R.id.settings);
        // Enabling the PIN opens the PIN dialog, and enterPin sets the PIN to 2468.
        next(SnapiSettingsActivity.class).findViewById(R.id.enablePinBtn).performClick();
        enterPin("2468");

        CustomerPaymentActivityStaticQr pay = scanProduct(scanner, "P1");
        waitForSavedCard(pay, "Daily");
        // The session records that the saved card passed 3-D Secure, which the test expects to
        // send this payment down the PIN path.
        assertTrue(SessionData.isIsPaymentCard3dAuthenticated());
        ((EditText) pay.findViewById(R.id.et_cvc2_cvv2_code)).setText("123");
        confirmPayment(pay, "buyer@example.com", true);
        enterPin("1111");
        // A wrong PIN shows a toast and leaves the payment screen open.
        assertEquals(app.getString(R.string.customer_payment_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        // Pay is pressed again, since the failed attempt did not complete the payment.
        confirmPayment(pay, "buyer@example.com", true);
        enterPin("2468");

        // no card form: the pre-authorization goes straight to the payment server, and the result screen shows its answer
        assertNull(shadowOf((WebView) pay.findViewById(R.id.browser)).getLastLoadData());
        assertTrue(pay.isFinishing());
        // a host that follows the app's screens takes a moment before it creates the started one
        AppHost.runFor(Duration.ofMillis(500));
        TransactionResultActivity result = next(TransactionResultActivity.class);
        // The result screen first waits for the server's answer; its progress bar disappearing
        // marks the answer's arrival.
        waitFor(() -> result.findViewById(R.id.pb_transaction_result).getVisibility() == View.GONE, 20);
        assertEquals(app.getString(R.string.transaction_successful), text(result, R.id.tv_transaction_result_title));
        // The order text is passed with its label, so the notification's text must end with
        // exactly what the screen shows.
        Notification notification = paymentNotification(text(result, R.id.tv_transaction_result_order_id));
        assertEquals(app.getString(R.string.transaction_successful), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The shop's stock of each T-shirt variant, as another shopper's availability answer lists it. */
    private static Map<String, String> tShirtStock() throws Exception {
        // A second user, registered through the client library's test helpers, asks for the stock
        // over its own connection, separate from the app's client.
        String shopperName = MSharpClientTest.newUserName();
        IMSharpClient shopper = MSharpClientTest.registeredClient(shopperName);
        // The listener fills the queue from the library's side, and the test blocks on poll below.
        BlockingQueue<IMSharpSystemMessage> replies = new LinkedBlockingQueue<>();
        // The response class is registered before the request is sent, so the reply arrives
        // already parsed as an availability response.
        shopper.registerSystemMessage(SnaPiProductAvailabilityResponseMessage2.class, "appproductavailabilityresponse2", "rs.tp.snapi2.appproductavailabilityresponse2");
        shopper.addSystemMessageReceivedListener(new IMSharpSystemMessageListener() {
            @Override public void systemMessageReceived(IMSharpSystemMessage message) { replies.add(message); }
            @Override public void onSendMessageFailed(IMSharpSystemMessage message) { }
        }, null);
        shopper.sendSystemMessage(new SnaPiProductAvailabilityRequestMessage2("rs.tp.snapi.demo", shopperName + "@" + ServerInfo.SERVICE,
                "1001", "P2", "https://shop.example", "Demo Shop", shopperName, "", "", "saga-stock", CONNECTOR, ""));
        // Blocks for up to 30 seconds waiting for the reply.
        SnaPiProductAvailabilityResponseMessage2 answer = (SnaPiProductAvailabilityResponseMessage2) replies.poll(30, TimeUnit.SECONDS);
        shopper.disconnect();
        Map<String, String> stock = new LinkedHashMap<>();
        // Stock is kept as the shop's string, keyed by variant ID in the order the answer lists
        // them.
        for (Variant variant : answer.getVariants().getVariant()) stock.put(variant.getID(), variant.getStock());
        return stock;
    }

    @Test
    public void saleOfAChosenVariantWithAnotherCardShowsItsResultFromTheNotification() throws Exception {
        // Stock is read before the purchase so the change can be checked afterwards.
        Map<String, String> stockBefore = tShirtStock();
        CustomerPaymentActivityStaticQr pay = scanProduct(openScanner(), "P2");
        View items = pay.findViewById(R.id.ll_variant_new_item);
        // Chooses the Blue, M variant instead of the preselected Red, M.
        chip(items, "1860.00 RSD, Blue, M").performClick();
        // no card is saved: the user types one in
        assertEquals(View.VISIBLE, pay.findViewById(R.id.et_card_number_inco).getVisibility());
        ((EditText) pay.findViewById(R.id.et_card_number_inco)).setText(VISA);
        ((EditText) pay.findViewById(R.id.card_exp_month_qr)).setText("11");
        ((EditText) pay.findViewById(R.id.card_exp_year_qr)).setText("2034");
        ((EditText) pay.findViewById(R.id.et_cvc2_cvv2_code)).setText("321");
        confirmPayment(pay, "buyer@example.com", true);

        Map<String, String> form = cardForm(pay);
        // The form asks the bank for an authorization of the chosen variant, P2-BM.
        assertEquals("Auth", form.get("trantype"));
        assertEquals("P2-BM", form.get("variantid"));
        assertTrue(submit(form).contains("Approved"));
        // the chosen variant is booked, not the one the order was made for
        Map<String, String> stockAfter = tShirtStock();
        // Only the chosen variant loses one unit (a stock of 5 becomes 4), while the preselected
        // Red, M variant keeps its stock.
        assertEquals(Integer.parseInt(stockBefore.get("P2-BM")) - 1, Integer.parseInt(stockAfter.get("P2-BM")));
        assertEquals(stockBefore.get("P2-RM"), stockAfter.get("P2-RM"));

        // The ": " prefix ties the match to the whole order id, so a notification ending in ":
        // 12001" does not match order 2001.
        Notification notification = paymentNotification(": " + form.get("oid"));
        assertEquals(app.getString(R.string.transaction_successful), notification.extras.getString(Notification.EXTRA_TITLE));
        // Starts the intent wrapped by the notification's PendingIntent, which is what tapping the
        // notification does.
        TransactionResultActivity result = (TransactionResultActivity) start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.transaction_successful), text(result, R.id.tv_transaction_result_title));
        assertEquals("T-shirt", text(result, R.id.tv_transaction_result_item_name));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void scannerRefusesPaymentLinksOfOtherDomainsAndProductsOutOfStock() throws Exception {
        QRCodePaymentMainActivity scanner = openScanner();
        // The same link under another host name.
        scan(scanner, productQrCode("P1").replace("snapidemo.page.link", "other.page.link"));
        assertEquals("QR not supported", ShadowToast.getTextOfLatestToast());
        // A rejected code starts no screen, and the scanner stays open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        // P3 is out of stock: the payment screen opens, then finishes itself and shows a toast.
        scan(scanner, productQrCode("P3"));
        CustomerPaymentActivityStaticQr pay = next(CustomerPaymentActivityStaticQr.class);
        waitFor(pay::isFinishing, 20);
        assertEquals(app.getString(R.string.product_out_of_stock_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenedFromAnotherReaderOpenThePaymentScreen() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        // Three link shapes: the dynamic link with an encoded deep link, a direct path with an
        // extra shop name, and a direct path with its parameters reordered.
        String[] links = {productQrCode("P1"),
                "https://snapidemo.page.link/pay?connectorId=" + CONNECTOR + "&merchantId=1001&productId=P2&shopName=Demo",
                "https://snapidemo.page.link/pay?merchantId=1001&productId=P2&connectorId=" + CONNECTOR};
        for (String link : links) {
            // The scanner is opened with a VIEW intent carrying the link, as another reader would
            // open it, instead of through a scan.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, QRCodePaymentMainActivity.class));
            StaticQrCodeTransferObject product = (StaticQrCodeTransferObject) shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);
            assertEquals("1001", product.getMerchantId());
            assertEquals(CONNECTOR, product.getConnectorId());
            // The reference comparison holds because the loop variable is the array element
            // itself, so only the first link expects P1.
            assertEquals(link == links[0] ? "P1" : "P2", product.getProductId());
        }
    }

    @Test
    public void aCardTheBankDeclinesShowsTheFailedResult() throws Exception {
        CustomerPaymentActivityStaticQr pay = scanProduct(openScanner(), "P1");
        ((EditText) pay.findViewById(R.id.et_card_number_inco)).setText(VISA);
        ((EditText) pay.findViewById(R.id.card_exp_month_qr)).setText("11");
        ((EditText) pay.findViewById(R.id.card_exp_year_qr)).setText("2034");
        // the bank wants a three or four digit security code
        ((EditText) pay.findViewById(R.id.et_cvc2_cvv2_code)).setText("12");
        confirmPayment(pay, "buyer@example.com", true);
        Map<String, String> form = cardForm(pay);
        assertTrue(submit(form).contains("Declined"));

        waitFor(pay::isFinishing, 20);
        TransactionResultActivity result = next(TransactionResultActivity.class);
        assertEquals(app.getString(R.string.transaction_failed), text(result, R.id.tv_transaction_result_title));
        assertEquals(app.getString(R.string.transaction_failed), paymentNotification(": " + form.get("oid")).extras.getString(Notification.EXTRA_TITLE));
    }

    /** A payment answer as the client library builds it from the server's IQ. */
    private static <T extends SystemMessage> T answer(T message, String... tagsAndValues) {
        // The root element is named after the message, with one child element for each tag and
        // value pair.
        IQChildElement root = new IQChildElement(message.getMessageName());
        // Arguments are read in pairs, so an odd count throws on the last tag.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            IQChildElement tag = new IQChildElement(tagsAndValues[i]);
            tag.setValue(tagsAndValues[i + 1]);
            root.addChildren(tag);
        }
        // The message reads its fields from the built element, as it would from a server IQ.
        message.initMessage(List.of(root));
        return message;
    }

    @Test
    public void waitingResultScreenShowsEachAnswerVersionAndTheSavedOneAfterARestart() throws Exception {
        AppHost.storeRegisteredUser("secret-1");
        // An intent with no extras, so the screen opens in its waiting state.
        Intent waiting = new Intent(app, TransactionResultActivity.class);
        TransactionResultActivity result = (TransactionResultActivity) start(waiting);
        // While no answer has come, the progress bar shows.
        assertEquals(View.VISIBLE, result.findViewById(R.id.pb_transaction_result).getVisibility());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A version-3 sale answer uses camelCase tags; the screen shows it as successful.
        broadcasts.sendBroadcast(new Intent("MainIntentService.SNAPI3_SALE_RESPONSE").putExtra("sale_response", answer(new SnaPiSaleResponseMessage3(),
                "transactionResponse", "approved", "success", "true", "orderId", "2001", "product", "Coffee mug", "total", "960.00", "transactionDate", "20260101 10:00:00")));
        AppHost.runFor(Duration.ofMillis(300));
        assertEquals(app.getString(R.string.transaction_successful), text(result, R.id.tv_transaction_result_title));
        assertTrue(text(result, R.id.tv_transaction_result_order_id).endsWith(": 2001"));

        // A version-2 pre-authorization answer uses snake_case tags, and the screen switches to
        // the newest answer.
        broadcasts.sendBroadcast(new Intent("MainIntentService.SNAPI2_PREAUTH_RESPONSE").putExtra("preauth_response", answer(new SnaPiPreAuthResponseMessage2(),
                "transaction_response", "declined", "success", "false", "order_id", "2002", "product", "T-shirt", "total", "1800.00", "transaction_date", "20260101 10:05:00")));
        AppHost.runFor(Duration.ofMillis(300));
        assertTrue(text(result, R.id.tv_transaction_result_order_id).endsWith(": 2002"));

        // the device turns: the screen is recreated and still shows the saved result
        opened.get(opened.size() - 1).recreate();
        // recreate() puts a new activity instance in the controller, so the test must fetch it
        // again before reading views.
        result = (TransactionResultActivity) opened.get(opened.size() - 1).get();
        assertTrue(text(result, R.id.tv_transaction_result_order_id).endsWith(": 2002"));
        // a pre-authorization answer may come without a date
        broadcasts.sendBroadcast(new Intent("MainIntentService.SNAPI2_PREAUTH_RESPONSE").putExtra("preauth_response", answer(new SnaPiPreAuthResponseMessage2(),
                "transaction_response", "declined", "success", "false", "order_id", "2003", "product", "T-shirt", "total", "1800.00")));
        // The answer without a date still updates the order id shown.
        AppHost.runFor(Duration.ofMillis(300));
        assertTrue(text(result, R.id.tv_transaction_result_order_id).endsWith(": 2003"));

        // the app's process ends while the result shows; Android brings the screen back
        TransactionResultActivity restored = (TransactionResultActivity) start(waiting);
        // The title shows failed because the last answer saved was a declined one.
        assertEquals(app.getString(R.string.transaction_failed), text(restored, R.id.tv_transaction_result_title));
        assertTrue(text(restored, R.id.tv_transaction_result_order_id).endsWith(": 2003"));
        assertEquals("T-shirt", text(restored, R.id.tv_transaction_result_item_name));
    }
}
