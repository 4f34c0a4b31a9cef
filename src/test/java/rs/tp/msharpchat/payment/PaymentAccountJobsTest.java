/*
 * Robolectric tests that drive the payment screens end to end, from a logged-in start through
 * cards, PIN and settings, e-mails, delivery addresses, merchant data, purchase history and a
 * scanned dynamic QR payment. Each test first calls startLoggedIn, which fills the shared fields
 * home and db; the tests then reach screens through menu clicks or queued intents, fill in views
 * and dialogs, and check the results in DatabaseManager and the "sharedPrefs" preferences. Time
 * moves only through AppHost.runFor, so the helpers poll or pause in small steps to let posted
 * work and server answers arrive.
 */
package rs.tp.msharpchat.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import rs.tp.msharpchat.AppHost;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.model.HistoryItem;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.snapi.R;

/** Payment account jobs: cards, addresses, e-mails, settings, history, merchant, dynamic QR. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen, so the lists below the forms get room
public class PaymentAccountJobsTest {

    /**
     * Sixteen-digit Visa number used by both card tests; addCard pairs it with spinner position 0.
     */
    private static final String VISA = "4111111111111111";

    /**
     * Set by startLoggedIn from the home activity and null before that, so every test calls
     * startLoggedIn before using it.
     */
    private DatabaseManager db;
    /**
     * Second activity of the launched list; it serves as the context for new intents and as the
     * target of menu clicks.
     */
    private Activity home;

    @Before
    public void newProcess() throws Exception {
        // The reset comes before the Picasso setup, and both run ahead of every test.
        AppHost.reset();
        picassoOffline();
    }

    /** Picasso as its provider sets it up at the app's start, without fetching images from the network. */
    private static void picassoOffline() {
        try {
            // Picasso's setSingletonInstance throws IllegalStateException once a singleton exists,
            // which the catch below absorbs; the custom downloader makes every image load fail
            // rather than go out to the network.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(new Downloader() {
                @Override
                public okhttp3.Response load(okhttp3.Request request) throws IOException {
                    // The failure message carries the requested URL, so a failed image load shows
                    // which address was asked for.
                    throw new IOException("offline: " + request.url());
                }

                // The downloader holds no resources, so shutdown has nothing to release.
                @Override
                public void shutdown() {
                }
            }).build());
        } catch (IllegalStateException setByAnEarlierTest) {
            // one instance per JVM, as Picasso allows
        }
    }

    /** A logged-in user reaches the payments home; returns the screen it ends on once connected with the card key. */
    private Activity startLoggedIn() throws Exception {
        // Registers a user with this secret, so the launch below starts from a logged-in state.
        AppHost.storeRegisteredUser("secret-1");
        // Index 1 of the returned list is kept as home; the last entry is returned, and in the
        // first-run test it is AddPaymentCardActivity.
        List<Activity> screens = AppHost.launch(5);
        home = screens.get(1);
        db = DatabaseManager.getInstance(home);
        // Polls for up to 30 seconds until the session client exists and is connected and the card
        // encryption key has arrived; otherwise waitFor fails the test.
        waitFor(() -> SessionData.getClient() != null && SessionData.getClient().isConnected() && SessionData.getPiEncKey() != null, 30);
        return screens.get(screens.size() - 1);
    }

    private static void waitFor(BooleanSupplier condition, int seconds) {
        // Checks the condition before each 200 ms step, for at most seconds × 5 steps; with
        // seconds = 20 that is 100 steps, or 20 seconds, and no time passes at all if the
        // condition already holds.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) AppHost.runFor(Duration.ofMillis(200));
        // The condition is checked one last time, so a condition that turns true on the final step
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the next activity started of the given type, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> type) {
        // Drains the queue of started intents: intents for other classes, and those with no
        // component, are consumed and dropped, so a later call cannot find them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Matches by fully qualified class name; the matching intent is passed to the built
            // activity, which setup then creates, starts and resumes.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        // Reached only when the queue runs empty before any intent of the requested type appears.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static AlertDialog latestDialog() {
        // Takes whichever dialog was shown most recently; the cast below fails with
        // ClassCastException if it is not an androidx AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        // The 100 ms that follow let work posted by the button's handler run before the test
        // checks the result.
        dialog.getButton(button).performClick();
        AppHost.runFor(Duration.ofMillis(100));
    }

    /** The view of a list row, once the list has been laid out. */
    private static View row(RecyclerView list, int position) {
        // The 300 ms pause gives the RecyclerView time to lay out; until then
        // findViewHolderForAdapterPosition returns null and the assertion names the missing
        // position.
        AppHost.runFor(Duration.ofMillis(300));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        // Casts to TextView, so it fits only ids that point at text views.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // The same preference file, read in private mode, from which the settings test reads
        // PINCHECKED, start_screen and primary_card.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    /** Opens the payment form of a demo shop's product, as the scanner does with its code, once the shop answered. */
    private CustomerPaymentActivityStaticQr openProduct(String productId) {
        // Merchant id "1001" and the product id come back in the history test, which checks both
        // on the repeated order.
        StaticQrCodeTransferObject code = new StaticQrCodeTransferObject("1001", productId, "https://shop.example", "Demo Shop", "", "",
                "saga-1", "connector-1", "");
        // The code travels as an intent extra under QRCODE_TRANSFER_OBJECT_EXTRA, and the activity
        // is built with that intent from home as context.
        CustomerPaymentActivityStaticQr product = Robolectric.buildActivity(CustomerPaymentActivityStaticQr.class,
                new Intent(home, CustomerPaymentActivityStaticQr.class).putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, code)).setup().get();
        // Waits up to 15 seconds for progressBar1 to stop being visible, which is taken as the
        // shop's answer having arrived.
        waitFor(() -> product.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE, 15);
        return product;
    }

    /** Opens the payments settings from the home screen's menu. */
    private SnapiSettingsActivity settings() {
        // The settings menu item starts an activity, which next then builds.
        shadowOf(home).clickMenuItem(R.id.settings);
        return next(SnapiSettingsActivity.class);
    }

    /** Fills the add-card form and sends it. */
    private static void addCard(Activity addCard, String name, String number) {
        ((EditText) addCard.findViewById(R.id.card_name)).setText(name);
        ((Spinner) addCard.findViewById(R.id.card_type)).setSelection(0); // Visa
        ((EditText) addCard.findViewById(R.id.card_number)).setText(number);
        ((EditText) addCard.findViewById(R.id.card_exp_month)).setText("12");
        ((EditText) addCard.findViewById(R.id.card_exp_year)).setText("2035");
        // Sending the form is what the tests wait on afterwards through getPaymentCardNames.
        addCard.findViewById(R.id.btn_add_card).performClick();
    }

    @Test
    public void addsAPaymentCardOnTheFirstRun() throws Exception {
        Activity addCard = startLoggedIn();
        // On a first run the launch ends on the add-card screen.
        assertEquals(AddPaymentCardActivity.class, addCard.getClass());

        addCard(addCard, "Mine", VISA);

        // The active user's id keys every card, e-mail, address and history lookup in these tests.
        int user = db.getActiveUser().getId();
        // the card counts as stored once the server confirmed it
        waitFor(() -> db.getPaymentCardNames(user) != null, 20);
        assertEquals("Mine", db.getPaymentCardNames(user).get(0));
        assertTrue(addCard.isFinishing());
        // Once the card is saved, the first-run flow goes on to the address screen.
        next(AddressActivityFirstRun.class);
    }

    @Test
    public void deletesAPaymentCard() throws Exception {
        addCard(startLoggedIn(), "Old", VISA);
        int user = db.getActiveUser().getId();
        waitFor(() -> db.getPaymentCardNames(user) != null, 20);

        shadowOf(home).clickMenuItem(R.id.app_payment_cards);
        PaymentCardsActivity cards = next(PaymentCardsActivity.class);
        // Removal asks for the card's name in a dialog, and "Old" matches the card just added.
        cards.findViewById(R.id.b_remove).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.newCardName)).setText("Old");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        // Null again means the user's last card was deleted.
        waitFor(() -> db.getPaymentCardNames(user) == null, 20);
        assertTrue(cards.isFinishing());
    }

    @Test
    public void setsThePinTheStartScreenAndThePrimaryCard() throws Exception {
        startLoggedIn();
        int user = db.getActiveUser().getId();
        SnapiSettingsActivity settings = settings();
        // with nothing chosen yet, the last used card is primary, as the payment screens take it
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_button_last_used_card)).isChecked());

        settings.findViewById(R.id.enablePinBtn).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText("1234");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The stored PIN must exist but must not contain the typed digits as plain text.
        String pin = db.getUserPin(user);
        assertNotNull(pin);
        assertTrue(!pin.contains("1234"));
        // Enabling the PIN also sets the PINCHECKED flag and shows the disable button.
        assertTrue(prefs().getBoolean(SnapiSettingsActivity.PINCHECKED, false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.disablePinBtn).getVisibility());

        // disabling needs the current PIN
        settings.findViewById(R.id.disablePinBtn).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText("4321");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(pin, db.getUserPin(user));
        settings.findViewById(R.id.disablePinBtn).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText("1234");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getUserPin(user));
        // The default here is true, so the assertion passes only if the flag was written as false.
        assertTrue(!prefs().getBoolean(SnapiSettingsActivity.PINCHECKED, true));

        settings.findViewById(R.id.radio_button_cards).performClick();
        settings.findViewById(R.id.radio_button_incognito_card).performClick();
        // The start-screen and primary-card radio buttons store plain strings under start_screen
        // and primary_card.
        assertEquals("card_selection", prefs().getString("start_screen", null));
        assertEquals("incognito", prefs().getString("primary_card", null));
    }

    @Test
    public void addsEditsAndDeletesEmails() throws Exception {
        startLoggedIn();
        int user = db.getActiveUser().getId();
        settings().findViewById(R.id.cv_email_settings).performClick();
        EmailActivity emails = next(EmailActivity.class);
        EditText field = emails.findViewById(R.id.et_email);
        // An entry without an e-mail shape is rejected and nothing is stored, so getEmails stays
        // null.
        field.setText("no-email");
        emails.findViewById(R.id.b_add_email).performClick();
        assertNull(db.getEmails(user));
        field.setText("Me@Example.com");
        emails.findViewById(R.id.b_add_email).performClick();
        assertEquals(List.of("me@example.com"), db.getEmails(user));

        RecyclerView list = emails.findViewById(R.id.email_recyclerView);
        assertEquals("me@example.com", text(row(list, 0), R.id.tv_email_item));
        row(list, 0).findViewById(R.id.ib_email_edit).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.newEmail)).setText("you@example.com");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Editing replaces the entry in place, so the list still holds one address.
        assertEquals(List.of("you@example.com"), db.getEmails(user));
        assertEquals("you@example.com", text(row(list, 0), R.id.tv_email_item));

        // Deleting the only entry makes getEmails return null rather than an empty list.
        row(list, 0).findViewById(R.id.ib_email_delete).performClick();
        assertNull(db.getEmails(user));
    }

    @Test
    public void addsEditsAndDeletesDeliveryAddresses() throws Exception {
        startLoggedIn();
        int user = db.getActiveUser().getId();
        settings().findViewById(R.id.cv_delivery_address_settings).performClick();
        AddressActivity addresses = next(AddressActivity.class);
        // Fields and values are parallel arrays matched by index; region and company are left
        // empty.
        int[] fields = {R.id.et_name, R.id.et_address, R.id.et_city, R.id.et_region, R.id.et_country, R.id.et_postcode, R.id.et_company};
        String[] values = {"Ana", "Main Street 1", "Novi Sad", "", "Serbia", "21000", ""};
        for (int i = 0; i < fields.length; i++) ((EditText) addresses.findViewById(fields[i])).setText(values[i]);
        addresses.findViewById(R.id.b_add_address).performClick();
        // getAddresses returns the street lines only.
        assertEquals(List.of("Main Street 1"), db.getAddresses(user));

        RecyclerView list = addresses.findViewById(R.id.address_recyclerView);
        assertEquals("Novi Sad", text(row(list, 0), R.id.tv_city_item));
        row(list, 0).findViewById(R.id.ib_address_edit).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.newAddress)).setText("Side Street 2");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Editing changes only the street, so the name entered before is kept.
        assertEquals("Side Street 2", db.getAddressesWithDetails(user).get(0).getAddress());
        assertEquals("Ana", db.getAddressesWithDetails(user).get(0).getName());
        assertEquals("Side Street 2", text(row(list, 0), R.id.tv_address_item));

        // a product's payment form offers the saved address and edits it in place
        CustomerPaymentActivityStaticQr product = openProduct("P1");
        Spinner spinner = product.findViewById(R.id.spinner_address);
        // Gives the address spinner time to fill its adapter before reading the selection.
        AppHost.runFor(Duration.ofMillis(300));
        assertEquals("Side Street 2", spinner.getSelectedItem());
        // The product form's edit button opens the same kind of address dialog, which also has a
        // postcode field.
        product.findViewById(R.id.ib_address_editqr).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.newAddress)).setText("Third Street 3");
        ((EditText) dialog.findViewById(R.id.newPostcode)).setText("11000");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Third Street 3", spinner.getSelectedItem());
        assertEquals("11000", db.getAddressesWithDetails(user).get(0).getPostcode());
        // Editing from the product form updates the existing record rather than adding a second
        // one.
        assertEquals(1, db.getAddresses(user).size());

        // The address list screen is still alive, and deleting its only row leaves getAddresses
        // null.
        row(list, 0).findViewById(R.id.ib_address_delete).performClick();
        assertNull(db.getAddresses(user));
    }

    @Test
    public void savesANewMerchantAndChangesIt() throws Exception {
        startLoggedIn();
        // the chat's merchant entry opens this screen when the demo merchant cannot be stored
        Intent intent = new Intent(home, MerchantActivity.class).putExtra(MerchantActivity.INSERT_NEW_MERCHANT, true);
        MerchantActivity screen = Robolectric.buildActivity(MerchantActivity.class, intent).setup().get();
        // Keeps at most eleven digits of the clock, so each run gets a new id; for example
        // 1234567890123 gives "M34567890123".
        String clientId = "M" + (System.currentTimeMillis() % 100000000000L);
        // Fields and values are parallel arrays filled by index.
        int[] fields = {R.id.merchant_client_id, R.id.merchant_name, R.id.merchant_pib, R.id.merchant_address, R.id.merchant_key_store,
                R.id.merchant_general_terms_of_purchase_url};
        String[] values = {clientId, "Corner Shop", "123456789", "Main Street 1", "Secret123", "https://shop.example/terms"};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        screen.findViewById(R.id.merchant_btn_save).performClick();
        String change = screen.getString(R.string.merchant_payment_change);
        // The save button's label switching to merchant_payment_change marks a finished save;
        // polled for up to 20 seconds.
        waitFor(() -> change.equals(((TextView) screen.findViewById(R.id.merchant_btn_save)).getText().toString()), 20);
        assertEquals(clientId, db.getFirstMerchant().getClientId());
        // Once saved, the client id field is disabled, so later saves change the same merchant.
        assertTrue(!screen.findViewById(R.id.merchant_client_id).isEnabled());

        ((EditText) screen.findViewById(R.id.merchant_name)).setText("Corner Shop Two");
        screen.findViewById(R.id.merchant_btn_save).performClick();
        // The second save updates the stored name of the first merchant.
        waitFor(() -> "Corner Shop Two".equals(db.getFirstMerchant().getName()), 20);
    }

    @Test
    public void listsTheHistoryAndBuysAgain() throws Exception {
        startLoggedIn();
        int user = db.getActiveUser().getId();
        // Opening the product records a first history entry, whose row the history list shows
        // below.
        openProduct("P1");

        shadowOf(home).clickMenuItem(R.id.app_history);
        HistoryActivity history = next(HistoryActivity.class);
        View row = row(history.findViewById(R.id.card_recyclerView), 0);
        assertEquals("Coffee mug", text(row, R.id.tv_card_name));
        // The row's shop button starts the product's payment form again.
        row.findViewById(R.id.ib_card_shop).performClick();
        CustomerPaymentActivityStaticQr again = next(CustomerPaymentActivityStaticQr.class);

        // the same product is offered again, under a new order
        waitFor(() -> db.getHistoryItems(user).size() == 2, 15);
        // Items are read in stored order; the second is the repeat purchase.
        HistoryItem first = db.getHistoryItems(user).get(0), second = db.getHistoryItems(user).get(1);
        assertEquals("P1", second.getProductId());
        assertEquals("1001", second.getMerchantId());
        // The repeat keeps the product and merchant ids but gets its own order number.
        assertTrue(!first.getOrderNo().equals(second.getOrderNo()));
        // The product name is read from the new form's whole view tree.
        assertEquals("Coffee mug", text(again.getWindow().getDecorView(), R.id.tv_item));
    }

    @Test
    public void paysADynamicQrCodeThroughTheCardForm() throws Exception {
        startLoggedIn();
        // a code with a whole payment request, in QrCodeDataManager's format
        String request = "clientid&100300001;storetype&3d_pay_hosting;hash&abc;trantype&PreAuth;amount&960.00;currency&941;oid&4711;"
                + "okUrl&http://127.0.0.1:3550/shop/ok;failUrl&http://127.0.0.1:3550/shop/fail;lang&en;rnd&R1;shopurl&https://shop.example;"
                + "encoding&utf-8;hashAlgorithm&ver2;payment_item&Coffee mug;xmpp_user&shop@service.example;"
                + "general_terms_of_purchase_url&https://shop.example/terms;source&a;";
        QRCodePaymentMainActivity scanner = Robolectric.buildActivity(QRCodePaymentMainActivity.class).setup().get();
        // The request is Base64-encoded without line breaks and handed over as a scanned QR result
        // with no raw bytes and no result points.
        scanner.handleResult(new Result(Base64.encodeToString(request.getBytes(), Base64.NO_WRAP), null, null, BarcodeFormat.QR_CODE));

        // A code with a full payment request opens CustomerPaymentActivity instead of the static
        // product form.
        CustomerPaymentActivity payment = next(CustomerPaymentActivity.class);
        assertEquals("Coffee mug", ((EditText) payment.findViewById(R.id.product)).getText().toString());
        // Product and amount come from the payment_item and amount fields of the request.
        assertEquals("960.00", ((EditText) payment.findViewById(R.id.total)).getText().toString());
        ((EditText) payment.findViewById(R.id.payment_client_email)).setText("me@example.com");
        // The pay button is found by its label, searching the whole view tree.
        Button pay = findButton(payment.getWindow().getDecorView(), payment.getString(R.string.payment_pay));
        pay.performClick();
        // the terms must be accepted first
        assertEquals(View.GONE, payment.findViewById(R.id.rl_webview_container).getVisibility());
        ((CheckBox) payment.findViewById(R.id.payment_confirmation)).setChecked(true);
        pay.performClick();

        // With the terms accepted, the payment form is loaded into the web view, which becomes
        // visible.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.rl_webview_container).getVisibility());
        // getLastLoadData gives the HTML that was loaded, which must post to PAYMENT_ENDPOINT_URL
        // with the order id and the e-mail typed in.
        String form = shadowOf((WebView) payment.findViewById(R.id.browser)).getLastLoadData().data;
        assertTrue(form, form.contains("action='" + PaymentConstants.PAYMENT_ENDPOINT_URL + "'"));
        assertTrue(form, form.contains("name='oid' value='4711'"));
        assertTrue(form, form.contains("name='customer_email' value='me@example.com'"));
        // The e-mail from the payment form is also saved on the active user.
        assertEquals("me@example.com", db.getActiveUser().getEmail());
    }

    /**
     * Searches depth first in child order and returns the first Button whose text equals the
     * label, or null when none matches.
     */
    private static Button findButton(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so a styled label with the
        // same text still matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
