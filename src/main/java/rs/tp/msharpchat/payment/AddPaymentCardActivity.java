/*
 * Lets the user enter a payment card, checks it, stores one part of the number locally and sends
 * the rest to the server, then reacts to the server's reply. onCreate inflates the layout, wires
 * up views, creates the validator, database and card helper, and registers a local broadcast
 * receiver before any card can be sent. addUserAndCardData validates the input, splits the number,
 * and encrypts both parts and the expiry date with the session's base64 AES key. It then inserts
 * the local part and only after that sends the system message. The "blabla" preference flag
 * decides whether leaving the screen leads on to AddressActivityFirstRun.
 */
package rs.tp.msharpchat.payment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;

import java.util.Calendar;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.model.CardNo;
import rs.tp.msharpchat.payment.model.ValidationResult;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.message.payment.PPCAddCardRequestMessage;
import rs.tp.snapi.R;

public class AddPaymentCardActivity extends AppCompatActivity {

    /**
     * Keeps registerReceiver from registering the same receiver twice; the method is synchronized
     * so the check and the set happen together.
     */
    private boolean broadcastReceiverIsRegistered = false;

    private CardValidator cardValidator = null;
    private DatabaseManager db = null;
    private CardHelper cardHelper = null;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    AlertDialog.Builder alertDialogBuilder = null;
    public static final String SHARED_PREFS = "sharedPrefs";
    public static String USERNAME = "username";
    public static String PASSWORD = "password";
    public static String EMAIL = "email";
    /**
     * Static, so the value read in onCreate is shared by every instance of this activity.
     */
    public static boolean firstRun;

    private static String TAG = AddPaymentCardActivity.class.getSimpleName();

    private EditText cardName;
    private Spinner cardTypeSpinner;
    private ArrayAdapter<CharSequence> cardTypeAdapter;
    private EditText cardNumber;
    private EditText cardExpMonth;
    private EditText cardExpYear;

    private Button btnSkip;
    private Button btnAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_card);

        // The editor is created here because the button handlers and the receiver write through it
        // later.
        sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Must follow setContentView, since findViewById searches the inflated layout and would
        // return null before it.
        initializeControls();
        initializeInstances();
        // Registered before any send, so a reply that comes back quickly is not missed.
        registerReceiver();
        // The flag defaults to true, so first-run behaviour lasts until one of the leaving paths
        // or a successful add writes false.
        firstRun = sharedPreferences.getBoolean("blabla", true);
        if (firstRun) {
            showStartDialog();

        }

    }

    private void initializeInstances() {
        cardValidator = new CardValidator();
        db = DatabaseManager.getInstance(this);
        cardHelper = new CardHelper();
    }

    private void initializeControls() {
        cardName = (EditText) findViewById(R.id.card_name);

        cardTypeSpinner = (Spinner) findViewById(R.id.card_type);
        // Item texts come from card_type_array; once lowercased, they must equal one of the switch
        // cases in addUserAndCardData or the type is rejected.
        cardTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.card_type_array, android.R.layout.simple_spinner_item);
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardTypeSpinner.setAdapter(cardTypeAdapter);

        cardNumber = (EditText) findViewById(R.id.card_number);
        cardExpMonth = (EditText) findViewById(R.id.card_exp_month);
        cardExpYear = (EditText) findViewById(R.id.card_exp_year);
        btnSkip = findViewById(R.id.btn_skip_add_card);
        btnAdd = findViewById(R.id.btn_add_card);
        btnSkip.setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View view) {
                // On first run, skipping opens AddressActivityFirstRun and stores false, so later
                // visits just close the screen.
                if (firstRun) {
                    finish();
                    Intent intent = new Intent(AddPaymentCardActivity.this, AddressActivityFirstRun.class);
                    startActivity(intent);

                    editor.putBoolean("blabla", false);
                    editor.apply();
                } else {
                    finish();

                }
            }
        });
    }


    private void showStartDialog() {
        // Not cancelable, so the dialog only closes through Ok, whose handler does nothing else.
        new AlertDialog.Builder(AddPaymentCardActivity.this).setTitle("Card Information.").setCancelable(false)
                .setView(R.layout.dialog_first_card_add)

                .setPositiveButton("Ok", (dialog, id) -> {
                })
                .show();

    }

    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            // Only this action is received; the receiver below checks it again before reading the
            // extras.
            intentFilter.addAction("MainIntentService.PPC_ADD_CARD_RESPONSE");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Does the same as the skip button: on first run it opens AddressActivityFirstRun and clears
     * the flag, otherwise it just finishes.
     */
    public void goBack(View view) {
        if (firstRun) {
            finish();
            Intent intent = new Intent(AddPaymentCardActivity.this, AddressActivityFirstRun.class);
            startActivity(intent);

            editor.putBoolean("blabla", false);
            editor.apply();
        } else {
            finish();
        }
    }

    public void addUserAndCardData(View view) {
        IMSharpClient client = SessionData.getClient();

        String paymentCardName = cardName.getText().toString();
        // A name made only of spaces is not empty and passes this check.
        if (paymentCardName == null || paymentCardName.isEmpty()) {
            Toast.makeText(this, R.string.payment_card_name_must_not_be_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }

        String paymentCardNo = cardNumber.getText().toString();
        // Lowercasing lets an item such as "Master Card" match the "master card" case; any other
        // text ends the add with the invalid type message.
        String paymentCardType = cardTypeSpinner.getSelectedItem().toString().toLowerCase();
        String expMonth = cardExpMonth.getText().toString();
        String expYear = cardExpYear.getText().toString();

        CardValidator.CardType cardType;
        switch (paymentCardType) {
            case "visa":
                cardType = CardValidator.CardType.VISA;
                break;
            case "master card":
                cardType = CardValidator.CardType.MASTER;
                break;
            case "dina":
                cardType = CardValidator.CardType.DINA;
                break;
            case "maestro":
                cardType = CardValidator.CardType.MAESTRO;
                break;
            case "american express":
                cardType = CardValidator.CardType.AMERICAN_EXPRESS;
                break;
            default:
                Toast.makeText(this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                return;
        }

        // Number, type and the raw month and year text are checked together; a failure shows the
        // validator's own message.
        ValidationResult validationResult = cardValidator.isCardValid(paymentCardNo, cardType, expMonth, expYear);
        if (!validationResult.isSuccess()) {
            Toast.makeText(this, validationResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Without the session key nothing can be encrypted, so the add stops here before the
        // database is touched.
        if (SessionData.getPiEncKey() == null || SessionData.getPiEncKey().isEmpty()) {
            Toast.makeText(this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // The local part is stored encrypted in the database and the remote part is sent encrypted
        // to the server.
        CardNo cardNoParts = cardHelper.splitCardNo(paymentCardNo);

        String encApplicationId = db.getAppId();
        // Needs an active user; the id is the user name, "@", ServerInfo.SERVICE and a fixed
        // suffix that equals deviceId after a slash.
        String encUserId = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
        // encrypt returns null on any failure, and that null is passed on unchanged.
        String encLocalCardNo = this.encrypt(cardNoParts.getLocalCardPart(), SessionData.getPiEncKey());
        String encRemoteCardNo = this.encrypt(cardNoParts.getRemoteCardPart(), SessionData.getPiEncKey());
        // Expiry date as MMYY
        String cardExpDate = (expMonth.length() == 1 ? ("0" + expMonth) : expMonth) + (expYear.length() > 2 ? expYear.substring(2) : expYear);
        // Month "3" with year "2030" gives "0330", while a year of two digits or fewer is used as
        // typed, so "11" and "30" give "1130".
        String encCardExpDate = this.encrypt(cardExpDate, SessionData.getPiEncKey());
        String deviceId = "rs.tp.snapi.demo";

        // Order of checks: connection, duplicate card name, known card type id, then the local
        // insert; the system message goes out only if the insert does not return -1.
        if (client != null && client.isConnected()) {
            if (!db.isPaymentCardDefinedForUser(paymentCardName)) {
                int paymentCardTypeId = db.getPaymentCardTypeId(paymentCardType);
                if (paymentCardTypeId != -1) {
                    // The card row gets the active user's id, the name, the encrypted local part,
                    // the current time as Date.toString text, false, and the type id.
                    if (db.addPaymentCard(db.getActiveUser().getId(), paymentCardName, encLocalCardNo, Calendar.getInstance().getTime().toString(), false, paymentCardTypeId) != -1) {
                        sendAddCardDataSystemMessage(deviceId, encApplicationId, encUserId, paymentCardName, encRemoteCardNo, encCardExpDate, paymentCardType);
                    } else {
                        Toast.makeText(this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.payment_card_no_match_error_message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.payment_card_already_exist_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "success" extra counts as failure, and the screen finishes after either
            // outcome.
            if (intent.getAction().equals("MainIntentService.PPC_ADD_CARD_RESPONSE")) {
                try {
                    if (intent.getBooleanExtra("success", false)) {

                        // On success "primary_card" is set to "last_used" and "count" to 1; apply
                        // writes every pending edit, including this putString, without blocking.
                        editor.putString("primary_card", "last_used");
                        // On first run a successful add also opens AddressActivityFirstRun and
                        // stores false for the flag.
                        if (firstRun) {
                            Intent intent2 = new Intent(AddPaymentCardActivity.this, AddressActivityFirstRun.class);
                            startActivity(intent2);
                            editor.putBoolean("blabla", false);
                            editor.apply();


                        }
                        editor.putInt("count", 1);
                        editor.apply();
                        Toast.makeText(getApplicationContext(), "The payment card id added successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error while adding the payment card", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate so the broadcast manager no longer holds this
        // destroyed activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    public void cancelAddCardData(View view) {
        if (firstRun) {
            finish();
            Intent intent = new Intent(AddPaymentCardActivity.this, AddressActivityFirstRun.class);
            startActivity(intent);
            editor.putBoolean("blabla", false);
            editor.apply();
        } else {
            finish();
        }
    }

    /**
     * Checks the client again before sending the encrypted remote part and expiry date. On a lost
     * or missing connection it shows an error and closes, and the card row already inserted stays
     * in the database.
     */
    private void sendAddCardDataSystemMessage(String deviceId, String applicationId, String userId, String paymentCardName, String paymentCardNo, String paymentCardExpDate, String paymentCardType) {
        try {
            if (SessionData.getClient() != null) {
                IMSharpClient client = SessionData.getClient();
                if (client.isConnected()) {
                    PPCAddCardRequestMessage addCardRequestMessage = new PPCAddCardRequestMessage(deviceId, applicationId, userId, paymentCardName, paymentCardNo, paymentCardExpDate, paymentCardType);
                    client.sendSystemMessage(addCardRequestMessage);

                } else {
                    Toast.makeText(this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private String encrypt(String value, String pubKey) {
        try {
            // The pubKey argument is base64-decoded into AES key bytes, the value is encrypted
            // with it and the result is base64-encoded; any exception is logged and null is
            // returned.
            return EncryptionHelper.getBase64StringFromByteArray(EncryptionHelper.encrypt(value, new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(pubKey), "AES")));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    private String decrypt(String value, String pubKey) {
        try {
            // Reverses encrypt: the key and the value are both base64-decoded before decrypting,
            // and a failure logs and returns null.
            SecretKeySpec piKey = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(pubKey), "AES");
            return EncryptionHelper.decrypt(EncryptionHelper.getByteArrayFromBase64String(value), piKey);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }
}
