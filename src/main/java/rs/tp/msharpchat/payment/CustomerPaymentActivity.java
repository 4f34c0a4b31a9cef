/*
 * Runs the checkout screen for a payment described by a QR-code transfer object that arrives as an
 * intent extra: it shows the item, amount and the user's email, and once the terms box is ticked
 * and the email passes a regex it may ask for a stored PIN. It then swaps the form for an embedded
 * WebView that auto-submits a hidden HTML form to the payment endpoint. Settings and an encrypted
 * PIN are read and written through DatabaseManager, keyed by the active user's id, and encrypted
 * with an AES key held in SessionData. When the saved settings ask to remember card info, a
 * JavaScript bridge is exposed and, after the endpoint page loads, card data decrypted from
 * session and database parts is pushed into the page by injected script. onResume makes sure a
 * client is cached in SessionData and asks the background service to reconnect when needed.
 */
package rs.tp.msharpchat.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.model.CardNo;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.JsPaymentInterface;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentCardInfo;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;
import rs.tp.snapi.R;

/**
 * Payment component
 */
public class CustomerPaymentActivity extends AppCompatActivity {

    /**
     * Mirror of the "pinChecked" preference, loaded in onCreate; when true, paymentConfirmed asks
     * for the PIN before starting payment. Being static, it is shared by every instance of this
     * activity.
     */
    public static boolean pinIsChecked;

    private EditText total;
    private EditText item;
    private EditText customerEmail;
    private EditText paymentConditions;
    private EditText pin;

    private CheckBox paymentConfirmation;
    private CheckBox adRememberConfirmation;

    private Spinner currencyType;
    private ArrayAdapter<CharSequence> currencyTypeAdapter;

    /**
     * Both dialog views are re-inflated each time a dialog is shown, so these always point at the
     * most recent dialog.
     */
    private View alertDialogChecBoxView;
    private View alertDialogEditTextView;

    /**
     * Set only when the launching intent carries the extra; without it, onCreate skips all view
     * and database setup.
     */
    private QrCodeTransferObject qrCodeTransferObject = null;
    private DatabaseManager db;
    private User user;

    /**
     * Name of the private preference file from which loadPin reads the "pinChecked" flag.
     */
    public static final String SHARED_PREFS = "sharedPrefs";

    private WebView browser;

    private LinearLayout controlsContainer;
    private RelativeLayout browserContainer;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private ImageView verifiedByVisaImage;
    private ImageView masterCardSecurityCodeImage;
    private ImageView intesaImage;

    private static final String TAG = "CustomerPaymentActivity";
    /**
     * Charset passed to URLEncoder in the form-encoded POST variant.
     */
    private static final String ENCODER_ENCODING = "utf-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initializeControls runs, because findViewById looks views
        // up in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_payment);

        // Preferences must be opened here, before loadPin reads them.
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        loadPin();

        // Views are bound before the active user is loaded, and both happen before
        // setPaymentConfirmationUI, which needs the fields and the user's email.
        QrCodeTransferObject inQrCodeTransferObejct = (QrCodeTransferObject) getIntent().getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);
        if (inQrCodeTransferObejct != null) {
            this.qrCodeTransferObject = inQrCodeTransferObejct;
            initializeControls();
            initializeInstances();
            setPaymentConfirmationUI();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from the browser or from an external link, so
        // the client and service checks repeat each time.
        super.onResume();
        checkService();
    }

    /**
     * Reuses the client cached in SessionData or creates one from the ServerInfo endpoints and
     * caches it. It starts the background service in either case and then broadcasts a reconnect
     * request only for a client that is neither connected nor already reconnecting.
     */
    private void checkService() {
        IMSharpClient mSharpClient = null;
        if(SessionData.getClient() != null) {
            mSharpClient = SessionData.getClient();
        } else {
            mSharpClient = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(mSharpClient);
        }

        startService();

        // Both flags are checked so that a reconnect already under way is not requested a second
        // time.
        if(mSharpClient != null && !mSharpClient.isConnected() && !mSharpClient.isReconnectingInProgress()) {
            // Start connection if it is not started
            sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
        }
    }


    /**
     * The message is used as the intent action; LocalBroadcastManager delivers it only to
     * receivers registered inside this app process.
     */
    private void sendBroadcastMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Any exception from starting the service is logged and swallowed, so resuming the screen does
     * not fail because of it.
     */
    private void startService() {
        try {
            BootIntentReceiver.startService(this);
        } catch (Exception ex) {
            Log.e("CA.startService()", ex.toString(), ex);
        }
    }

    /**
     * Loads the database singleton and the active user, whose id keys every settings, PIN and card
     * lookup below.
     */
    private void initializeInstances() {
        db = DatabaseManager.getInstance(this);
        this.user = db.getActiveUser();
    }

    private void initializeControls() {
        total = (EditText) findViewById(R.id.total);
        item = (EditText) findViewById(R.id.product);
        customerEmail = (EditText) findViewById(R.id.payment_client_email);
        paymentConditions = (EditText) findViewById(R.id.payment_conditions);

        paymentConfirmation = (CheckBox) findViewById(R.id.payment_confirmation);

        // The currency spinner only displays the currency list and cannot be changed; the currency
        // sent to the endpoint comes from the payment request, not from this control.
        currencyType = (Spinner) findViewById(R.id.currency_type);
        currencyType.setEnabled(false);
        currencyType.setClickable(false);

        currencyTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.payment_currency_array,
                android.R.layout.simple_spinner_item);

        currencyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencyType.setAdapter(currencyTypeAdapter);

        controlsContainer = (LinearLayout) findViewById(R.id.rl_controls_container);
        browserContainer = (RelativeLayout) findViewById(R.id.rl_webview_container);
        browser = (WebView) findViewById(R.id.browser);
        // JavaScript is needed because the loaded page submits its own form from an onload script,
        // and the card fill later runs through javascript: URLs.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setLoadsImagesAutomatically(true);

        // The conditions field acts as a link: tapping it opens the merchant's terms-of-purchase
        // URL in an external viewer.
        paymentConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(qrCodeTransferObject.getMerchantInfo().getGeneralTermsOfPurchaseUrl()));
                startActivity(i);
            }
        });

        // Each of the three logo images opens a fixed informational URL from PaymentConstants in
        // an external viewer.
        verifiedByVisaImage = (ImageView) findViewById(R.id.verified_by_visa);
        verifiedByVisaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.VERIFIED_BY_VISA_URL));
                startActivity(i);
            }
        });

        masterCardSecurityCodeImage = (ImageView) findViewById(R.id.master_card_secure_code);
        masterCardSecurityCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.MASTER_CARD_SECURE_CODE_URL));
                startActivity(i);
            }
        });

        intesaImage = (ImageView) findViewById(R.id.intesa_logo);
        intesaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.INTESA_BANK_URL));
                startActivity(i);
            }
        });
    }

    /**
     * When back button is pressed
     *
     * @param v
     */
    public void goBack(View v) {
        finish();
    }

    /**
     * Method for hiding soft
     * keyboard
     */
    public void hideKeyboard() {
        // The focused view's window token identifies which window's keyboard to close; when
        // nothing has focus, the method does nothing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setPaymentConfirmationUI() {
        // Item and amount are shown exactly as the strings in the payment info item; the amount
        // field is display only, since the form later reads the amount from the transfer object.
        item.setText(this.qrCodeTransferObject.getPaymentInfoItem().getItem());
        total.setText(this.qrCodeTransferObject.getPaymentInfoItem().getAmount());

        fillUserEmailFieild();
    }

    private void fillUserEmailFieild() {
        // The email is prefilled only when an active user exists and has one; otherwise the field
        // keeps its layout default.
        if (this.user != null) {
            if (this.user.getEmail() != null) {
                customerEmail.setText(this.user.getEmail());
            }
        }
    }

    /**
     * Yes stores settings with the first flag true and the checkbox state as the second, then
     * opens PIN setup, which saves and starts payment. No stores the first flag false with the
     * same checkbox state and starts payment at once, without a PIN.
     */
    private void showCardInfoAlertDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        alertDialogChecBoxView = View.inflate(this, R.layout.alertdialog_checkbox, null);
        adRememberConfirmation = alertDialogChecBoxView.findViewById(R.id.checkbox);

        adb.setTitle(R.string.customer_payment_remember_card_info)
                .setView(alertDialogChecBoxView)
                .setCancelable(true)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientPaymentSettings settings = new ClientPaymentSettings(user.getId(), true, adRememberConfirmation.isChecked());
                        savePinAlertDialog(settings);
                    }
                })
                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientPaymentSettings settings = new ClientPaymentSettings(user.getId(), false, adRememberConfirmation.isChecked());
                        db.addClientPaymentSettings(settings);
                        startPaymentProcess();
                    }
                })
                .show();
    }

    /**
     * The typed PIN is encrypted with the session key, and the resulting string is compared with
     * the one stored for the user, so a match relies on getEncryptedPin producing the same text
     * for the same PIN and key. On a mismatch a toast is shown and the user must confirm the
     * payment again; Cancel does nothing.
     */
    private void showPinAlertDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = alertDialogEditTextView.findViewById(R.id.pin);

        adb.setView(alertDialogEditTextView);
        adb.setTitle("Enter your PIN");

        adb.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String pinDB = db.getUserPin(user.getId());
                String pinText = getEncryptedPin(pin.getText().toString());

                if (pinDB.equals(pinText))
                    startPaymentProcess();
                else {
                    Toast.makeText(CustomerPaymentActivity.this, R.string.customer_payment_wrong_pin, Toast.LENGTH_LONG).show();
                }
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * OK saves the passed settings first, then the encrypted PIN for the user, then starts
     * payment; Cancel only dismisses, so nothing is saved.
     */
    private void savePinAlertDialog(final ClientPaymentSettings clientPaymentSettings) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = alertDialogEditTextView.findViewById(R.id.pin);

        adb.setView(alertDialogEditTextView);
        adb.setTitle(R.string.customer_payment_pin);

        adb.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.addClientPaymentSettings(clientPaymentSettings);
                db.addClientPaymentPin(user.getId(), getEncryptedPin(pin.getText().toString()));
                startPaymentProcess();
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Decodes the Base64 session key into an AES key, encrypts the PIN and returns the ciphertext
     * as Base64 text. It returns null when the key is absent or empty, or when any step throws.
     */
    private String getEncryptedPin(String pin) {
        try {
            String piEncKey = SessionData.getPiEncKey();

            if (piEncKey == null || piEncKey.isEmpty()) {
                return null;
            }

            String encodedPin = EncryptionHelper.getBase64StringFromByteArray(
                    EncryptionHelper.encrypt(pin, new SecretKeySpec(
                            EncryptionHelper.getByteArrayFromBase64String(piEncKey), "AES")));

            return encodedPin;
        } catch (Exception ex) {
            Log.e(TAG, "getEncryptedPin" + ex.getMessage());
        }

        return null;
    }

    /**
     * If the QR code came from the web, a background notice is sent first. The keyboard is then
     * hidden, the browser container shown and the email saved before the form page is built and
     * loaded.
     */
    private void startPaymentProcess() {
        if (isQrCodeGenerateFromWeb()) {
            // The AsyncTask keeps the network notice off the UI thread; its result is not awaited,
            // so the payment page loads whether or not the notice succeeds.
            new sendNotificationToWebPartTask().execute();
        }
        hideKeyboard();
        showBrowserControl();
        saveUserEmailToDb();
        openSecurePaymentWebPageVariant2();
    }

    /**
     * True only when the merchant's generation source is "w" in either case: "W" gives true, while
     * null, "" or "web" give false. Any exception is logged and treated as false.
     */
    private boolean isQrCodeGenerateFromWeb() {
        try {
            if(this.qrCodeTransferObject != null && this.qrCodeTransferObject.getMerchantInfo() != null && this.qrCodeTransferObject.getMerchantInfo().getQrCodeGenerationSource() != null
                    && !this.qrCodeTransferObject.getMerchantInfo().getQrCodeGenerationSource().isEmpty() && this.qrCodeTransferObject.getMerchantInfo().getQrCodeGenerationSource().toLowerCase().equals("w")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Locks the email once it has passed validation, so the value later posted is the one that was
     * checked.
     */
    private void disableEmailControl() {
        customerEmail.setEnabled(false);
    }

    public void loadPin() {
        // Defaults to false when the preference has never been written.
        pinIsChecked = sharedPreferences.getBoolean("pinChecked", false);
    }

    /**
     * When payment confirmation button is
     * pressed
     *
     * @param v
     */
    public void paymentConfirmed(View v) {
        // The terms checkbox is checked first, then the email. Only when both pass is a settings
        // record, with the first flag false and the second true, written for the user; this
        // happens before the PIN dialog or payment start, and it is what the page-load callbacks
        // read back.
        if (!paymentConfirmation.isChecked()) {
            Toast.makeText(this, this.getResources().getString(R.string.customer_payment_terms_of_purchase_error), Toast.LENGTH_SHORT).show();
        } else {
            if (isEmailValid()) {
                disableEmailControl();

                ClientPaymentSettings clientPaymentSettings;

                clientPaymentSettings = new ClientPaymentSettings(user.getId(), false, true);
                db.addClientPaymentSettings(clientPaymentSettings);

                if (pinIsChecked){
                    showPinAlertDialog();
                } else
                    startPaymentProcess();
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.customer_payment_invalid_email), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveUserEmailToDb() {
        String email = customerEmail.getText().toString();
        if (this.user.getEmail() != null) {
            if (!this.user.getEmail().equals(email)) {
                db.updateUserEmail(this.user.getId(), email);
            }
        } else {
            db.updateUserEmail(this.user.getId(), email);
        }
    }

    /**
     * When payment cancel button is
     * pressed
     *
     * @param v
     */
    public void paymentCanceled(View v) {
        finish();
    }

    /**
     * Hides the confirmation controls and shows the web view container; the only other exits in
     * this class are goBack and paymentCanceled, which finish the activity.
     */
    private void showBrowserControl() {
        controlsContainer.setVisibility(View.GONE);
        browserContainer.setVisibility(View.VISIBLE);
    }

    private boolean isEmailValid() {
        boolean valid = true;

        try {
            String emailText = this.customerEmail.getText().toString();
            if (emailText.isEmpty()) {
                return false;
            }

            final String EMAIL_PATTERN = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(emailText);

            return matcher.matches();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return valid;
    }

    /**
     * Builds a form-encoded body in which only the hash, the two URLs and the transfer object's
     * user value go through URLEncoder, with each pair followed by
     * PaymentConstants.getAndCharacter(), and posts it straight to the endpoint. Unlike the HTML
     * variant, the amount comes from the payment request and the source is the package name.
     */
    private void openSecurePaymentWebPage() {
        try {

            StringBuilder postData = new StringBuilder();
            postData.append("clientid=" + this.qrCodeTransferObject.getPaymentRequest().getClientCode() + PaymentConstants.getAndCharacter());
            postData.append("storetype=" + this.qrCodeTransferObject.getPaymentRequest().getStoreType() + PaymentConstants.getAndCharacter());
            postData.append("hash=" + URLEncoder.encode(this.qrCodeTransferObject.getPaymentRequestHash(), ENCODER_ENCODING) + PaymentConstants.getAndCharacter());
            postData.append("trantype=" + this.qrCodeTransferObject.getPaymentRequest().getTransactionType() + PaymentConstants.getAndCharacter());
            postData.append("amount=" + this.qrCodeTransferObject.getPaymentRequest().getAmount() + PaymentConstants.getAndCharacter());
            postData.append("currency=" + String.valueOf(this.qrCodeTransferObject.getPaymentRequest().getCurrency()) + PaymentConstants.getAndCharacter());
            postData.append("oid=" + String.valueOf(this.qrCodeTransferObject.getPaymentRequest().getOid()) + PaymentConstants.getAndCharacter());
            postData.append("okUrl=" + URLEncoder.encode(this.qrCodeTransferObject.getPaymentRequest().getSuccessUrl(), ENCODER_ENCODING) + PaymentConstants.getAndCharacter());
            postData.append("failUrl=" + URLEncoder.encode(this.qrCodeTransferObject.getPaymentRequest().getFailureUrl(), ENCODER_ENCODING) + PaymentConstants.getAndCharacter());
            postData.append("lang=" + this.qrCodeTransferObject.getPaymentRequest().getLang() + PaymentConstants.getAndCharacter());
            postData.append("rnd=" + this.qrCodeTransferObject.getPaymentRequest().getRnd() + PaymentConstants.getAndCharacter());
            postData.append("shopurl=" + this.qrCodeTransferObject.getPaymentRequest().getShopUrl() + PaymentConstants.getAndCharacter());
            postData.append("encoding=" + this.qrCodeTransferObject.getPaymentRequest().getEncoding() + PaymentConstants.getAndCharacter());
            postData.append("hashAlgorithm=" + this.qrCodeTransferObject.getPaymentRequest().getHashAlgorithmVersion() + PaymentConstants.getAndCharacter());
            postData.append("payment_item=" + this.qrCodeTransferObject.getPaymentInfoItem().getItem() + PaymentConstants.getAndCharacter());
            postData.append("customer_email=" + this.customerEmail.getText().toString() + PaymentConstants.getAndCharacter());
            postData.append("xmpp_user=" + URLEncoder.encode(this.qrCodeTransferObject.getXmppUser(), ENCODER_ENCODING) + PaymentConstants.getAndCharacter());
            postData.append("customer_app_package=" + getApplicationContext().getPackageName() + PaymentConstants.getAndCharacter());
            postData.append("source=" + getApplicationContext().getPackageName() + PaymentConstants.getAndCharacter());

            browser.postUrl(PaymentConstants.PAYMENT_ENDPOINT_URL, postData.toString().getBytes());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

    }

    /**
     * Builds a small HTML page whose hidden form posts itself to the endpoint on load, and loads
     * it with loadData, so the navigation that follows lands on the endpoint URL inside this
     * WebView. Every value goes through htmlAttr before being placed in a single-quoted attribute.
     * The amount comes from the payment info item and the source from the merchant info.
     */
    private void openSecurePaymentWebPageVariant2() {
        StringBuilder postData = new StringBuilder();

        try {
            postData.append("<!DOCTYPE html>");
            postData.append("<html>");
            // The onload handler submits the form by the name "paymentform", which must match the
            // name attribute below.
            postData.append("<head><script> window.onload=function(){document.forms['paymentform'].submit();}</script></head>");
            postData.append("<body>");
            postData.append("<form action='" + PaymentConstants.PAYMENT_ENDPOINT_URL + "' method='post' id='paymentform' name='paymentform'>");

            postData.append("<input type='hidden' name='clientid' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getClientCode()) + "'><br>");
            postData.append("<input type='hidden' name='storetype' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getStoreType()) + "'><br>");
            postData.append("<input type='hidden' name='hash' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequestHash()) + "'><br>");
            postData.append("<input type='hidden' name='trantype' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getTransactionType()) + "'><br>");
            postData.append("<input type='hidden' name='amount' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentInfoItem().getAmount()) + "'><br>");
            postData.append("<input type='hidden' name='currency' value='" + htmlAttr(String.valueOf(this.qrCodeTransferObject.getPaymentRequest().getCurrency())) + "'><br>");
            postData.append("<input type='hidden' name='oid' value='" + htmlAttr(String.valueOf(this.qrCodeTransferObject.getPaymentRequest().getOid())) + "'><br>");
            postData.append("<input type='hidden' name='okUrl' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getSuccessUrl()) + "'><br>");
            postData.append("<input type='hidden' name='failUrl' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getFailureUrl()) + "'><br>");
            postData.append("<input type='hidden' name='lang' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getLang()) + "'><br>");
            postData.append("<input type='hidden' name='rnd' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getRnd()) + "'><br>");
            postData.append("<input type='hidden' name='shopurl' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getShopUrl()) + "'><br>");
            postData.append("<input type='hidden' name='encoding' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getEncoding()) + "'><br>");
            postData.append("<input type='hidden' name='hashAlgorithm' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentRequest().getHashAlgorithmVersion()) + "'><br>");
            postData.append("<input type='hidden' name='payment_item' value='" + htmlAttr(this.qrCodeTransferObject.getPaymentInfoItem().getItem()) + "'><br>");
            postData.append("<input type='hidden' name='customer_email' value='" + htmlAttr(this.customerEmail.getText().toString()) + "'><br>");
            postData.append("<input type='hidden' name='xmpp_user' value='" + htmlAttr(this.qrCodeTransferObject.getXmppUser()) + "'><br>");
            postData.append("<input type='hidden' name='customer_app_package' value='" + htmlAttr(getApplicationContext().getPackageName()) + "'><br>");
            postData.append("<input type='hidden' name='source' value='" + htmlAttr(this.qrCodeTransferObject.getMerchantInfo().getQrCodeGenerationSource()) + "'><br>");

            postData.append("</form>");
            postData.append("</body>");
            postData.append("</html>");

            Log.i(TAG, "request is "  + postData.toString());

            browser.loadData(postData.toString(), "text/html", "UTF-8");

            // The bridge is registered under the name "Android" only when the stored settings ask
            // to remember card info.
            ClientPaymentSettings clientPaymentSettings = db.getClientPaymentSettings(this.user.getId());

            if (clientPaymentSettings.getRememberCardInfo()) {
                browser.addJavascriptInterface(new JsPaymentInterface(this), "Android");
            }

            browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (url == null || (!url.equals(PaymentConstants.PAYMENT_ENDPOINT_URL) && !url.startsWith("data:"))) {
                        view.removeJavascriptInterface("Android");
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Stops without filling anything when the selected card name equals, ignoring
                    // case, the "No card are defined" text.
                    if(SessionData.getSelectedPaymentCardName().toLowerCase().equals("No card are defined".toLowerCase())) {
                        return;
                    }

                    ClientPaymentSettings clientPaymentSettings;

                    clientPaymentSettings = db.getClientPaymentSettings(CustomerPaymentActivity.this.user.getId());

                    // Fills only on the exact endpoint URL with remembering enabled. The asset
                    // script is injected before the fill call, which invokes setPaymentCardData in
                    // the page.
                    if (clientPaymentSettings.getRememberCardInfo() && url.equals(PaymentConstants.PAYMENT_ENDPOINT_URL)) {
                        PaymentCardInfo paymentCardInfo = getPaymentCardInfo();
                        injectLocalJavaScriptFile(view, "script.js");
                        fillPaymentFormWithCardData(view, paymentCardInfo);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * String.valueOf turns null into "null"; htmlEncode then escapes the characters &, <, >, " and
     * ', so "O'Neil & Co" becomes "O&#39;Neil &amp; Co" and cannot close the quoted attribute.
     */
    private static String htmlAttr(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * The card number exists in two encrypted parts, one held in SessionData and one stored
     * locally under the selected card name. Both are decrypted with the session key and joined by
     * CardHelper. The decrypted expiry string is split after two characters, so "0927" gives month
     * "09" and year "27". The security code is left empty, and any exception gives null.
     */
    private PaymentCardInfo getPaymentCardInfo() {
        PaymentCardInfo paymentCardInfo = null;
        CardHelper cardHelper;
        String mergeCardNo;
        PaymentCard paymentCard;

        try {
            String paymentCardNameSelected = SessionData.getSelectedPaymentCardName();
            String paymentCardNoL1 = SessionData.getPaymentCardNoBackendPart();
            String paymentCardInfoL1 = SessionData.getPaymentCardExpDateBackendPart();
            String paymentCardNoPageL1 = "";

            // Fetches the database if it has not been set yet, because this runs from a page
            // callback rather than from the onCreate path.
            if(this.db == null) {
                this.db = DatabaseManager.getInstance(this);
            }

            paymentCard = db.getPaymentCard(paymentCardNameSelected, this.user.getId());
            if(paymentCard != null) {
                // With no stored card for that name, the local part stays "" and is still passed
                // to decrypt.
                paymentCardNoPageL1 = paymentCard.getCardNo();
            }

            String cardNoL1Decrypted = this.decrypt(paymentCardNoL1, SessionData.getPiEncKey());
            String cardNoPageL1Decrypted = this.decrypt(paymentCardNoPageL1, SessionData.getPiEncKey());
            String cardInfoDecrypted = this.decrypt(paymentCardInfoL1, SessionData.getPiEncKey());
            String month = cardInfoDecrypted.substring(0, 2);
            String year = cardInfoDecrypted.substring(2);

            cardHelper = new CardHelper();
            mergeCardNo = cardHelper.mergeCardNo(new CardNo(cardNoPageL1Decrypted, cardNoL1Decrypted));
            paymentCardInfo = new PaymentCardInfo(this.user.getUserName(), mergeCardNo, month, year, "");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return paymentCardInfo;
    }


    /**
     * Same AES-and-Base64 steps as getEncryptedPin, with the key passed in and no empty-key check;
     * it returns null on any failure.
     */
    private String encrypt(String string, String piKey) {
        String encodedString = null;
        try {
            encodedString = EncryptionHelper.getBase64StringFromByteArray(EncryptionHelper.encrypt(string, new SecretKeySpec(
                    EncryptionHelper.getByteArrayFromBase64String(piKey), "AES")));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            encodedString = null;
        }

        return encodedString;
    }

    /**
     * Both the key and the input are Base64 text; the input is decoded to ciphertext and decrypted
     * with the AES key. It returns null on any failure, including bad Base64.
     */
    private String decrypt(String string, String piKey) {
        String decodedString = null;
        try {
            SecretKeySpec aesKey = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(piKey), "AES");
            decodedString = EncryptionHelper.decrypt(EncryptionHelper.getByteArrayFromBase64String(string), aesKey);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            decodedString = null;
        }

        return decodedString;
    }

    /**
     * Parses "owner;pan;month;year;code" and accepts exactly five fields. Because split drops
     * trailing empty strings, "a;b;c;d;" yields four parts and returns null, as does "a;b;c;d".
     */
    private PaymentCardInfo getPaymentCardInfo(String inPaymentCardInfo) {
        PaymentCardInfo paymentCardInfo = null;

        try {
            String[] parts = inPaymentCardInfo.split(";");
            if (parts.length == 5) {
                paymentCardInfo = new PaymentCardInfo(parts[0], parts[1], parts[2], parts[3], parts[4]);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return paymentCardInfo;
    }

    /**
     * The card data is passed to the page only when its owner equals the session user's user name
     * or clean user name. A missing card or a different owner sends four empty strings to
     * setPaymentCardData instead.
     */
    private void fillPaymentFormWithCardData(WebView webView, PaymentCardInfo paymentCardInfo) {
        User user = SessionData.getUser_2();

        if (paymentCardInfo != null) {
            if (user.getUserName().equals(paymentCardInfo.getOwner()) || user.getCleanUserName().equals(paymentCardInfo.getOwner())) {
                webView.loadUrl("javascript:setTimeout(setPaymentCardData('" + paymentCardInfo.getPan() + "','" + paymentCardInfo.getSecurityCode()
                        + "','" + paymentCardInfo.getExpirationMonth() + "','" + paymentCardInfo.getExpirationYear() + "'), 500)");
            } else { // wrong username
                webView.loadUrl("javascript:setTimeout(setPaymentCardData('','','',''), 500)");
            }
        } else {
            webView.loadUrl("javascript:setTimeout(setPaymentCardData('','','',''), 500)");
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and Base64-encodes it without line
     * breaks, so it fits in one JavaScript string literal. The javascript: URL decodes it with
     * atob and appends it as a script element to the page head. An IOException is logged and
     * nothing is injected.
     */
    private void injectLocalJavaScriptFile(WebView webView, String filename) {
        try {
            InputStream inputStream = getAssets().open(filename);
            byte[] bytesBuffer = new byte[inputStream.available()];
            inputStream.read(bytesBuffer);
            inputStream.close();
            String encoded = Base64.encodeToString(bytesBuffer, Base64.NO_WRAP);

            webView.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()");
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * A non-static inner task, so it reads this activity's transfer object directly. It reports
     * "TRANSACTION_STARTED" with the order id as text, only when a payment request is present; any
     * failure is logged and never reaches the UI.
     */
    private class sendNotificationToWebPartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            ApiUtility apiUtility = new ApiUtility();
            try {
                if(qrCodeTransferObject != null && qrCodeTransferObject.getPaymentRequest() != null) {
                    apiUtility.apiNotifyWebPartThatTransactionStarted("TRANSACTION_STARTED", String.valueOf(qrCodeTransferObject.getPaymentRequest().getOid()));
                }
            } catch (Exception ex) {
                Log.i("CustomerPaymentActivity", ex.getMessage());
            }
            return null;
        }
    }

}
