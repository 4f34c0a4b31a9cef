/*
 * Shows the outcome of a card payment on one screen, which is either a sale or one of three
 * pre-authorization kinds, with a title, an icon and rows for the order, contact, transaction and
 * merchant. When started with a "trantype" extra, onCreate takes the reply from the "Transaction
 * result" extra and draws it at once. Without that extra, the screen shows a spinner and waits for
 * a local broadcast; the broadcast's action picks the reply class and the matching
 * showTransactionResults overload. Pre-auth replies that arrive by broadcast are also written as
 * JSON to the "sharedPrefs" preferences together with a "received" flag, so a recreated waiting
 * screen can redraw the last one. Finishing the screen, by either button or the back key, clears
 * that flag.
 */
package rs.tp.msharpchat.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.Serializable;
import java.util.Objects;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.util.message.payment.PreAuthResult;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage3;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage3;
import rs.tp.msharpchat.util.message.payment.SnaPiSendPaymentStatusRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage;
import rs.tp.snapi.R;

/**
 * Views are looked up once in initializeControls, which onCreate runs right after setContentView
 * and before any result is drawn. Every showTransactionResults overload writes straight into those
 * view fields, so none of them may run earlier.
 */
public class TransactionResultActivity extends AppCompatActivity {
    /**
     * Tag for this class's lifecycle, receiver and error logs; the two button handlers log under
     * their own tag instead.
     */
    private static final String TAG = "TSNRESACT";

    /**
     * Container of all result rows. It and progressBar are switched so that one of them shows:
     * showSpinner shows the bar, and every showTransactionResults overload shows the container.
     */
    private RelativeLayout relativeLayoutTransactionResult;
    private ProgressBar progressBar;
    private TextView textViewTransactionResultTitle;
    private ImageView imageViewTransactionResultSign;
    private TextView textViewTransactionResultItemName, textViewTransactionResultItemPrice;
    private TextView textViewTransactionResultOrderId, textViewTransactionResultOrderDate;
    private TextView textViewTransactionResultContactTitle;
    private TextView textViewTransactionResultContactEmail, textViewTransactionResultContactAddress;
    private TextView textViewTransactionResultTransactionNumber;
    private TextView textViewTransactionResultTransactionAuthCode;
    private TextView textViewTransactionResultTransactionStatus;

    private TextView textViewTransactionResultTransactionStatusCode;
    private TextView textViewTransactionResultMerchantTitle;
    private TextView textViewTransactionResultMerchantName, textViewTransactionResultMerchantAddress, textViewTransactionResultMerchantPib;
    /**
     * Both buttons leave for another screen and finish this one, which makes onDestroy clear the
     * saved result flag.
     */
    private Button buttonScanQr;
    private Button buttonShowTransactions;

    /**
     * Set once in initializeInstances, together with the user that the database reports as active.
     */
    private DatabaseManager db;
    private User user;
    /**
     * Keeps registerReceiver from adding the same receiver twice on this instance. onPause sets it
     * back to false.
     */
    private boolean mBroadcastReceiverIsRegistered = false;
    /**
     * Holds the pre-auth reply taken from the launching intent by onCreate. Broadcast replies are
     * drawn without being stored in these fields.
     */
    private SnaPiPreAuthResponseMessage snaPiPreAuthResponseMessage = null;
    private SnaPiPreAuthResponseMessage2 snaPiPreAuthResponseMessage2 = null;
    private SnaPiPreAuthResponseMessage3 snaPiPreAuthResponseMessage3 = null;
    /**
     * Set only when the intent's sale result is a SnaPiSaleResponseMessage; Sale2 and Sale3
     * results from the intent are drawn without being kept.
     */
    private SnaPiSaleResponseMessage snaPiSaleResponseMessage = null;
    /**
     * Order contact data from the "update_order" extra, or null when the extra is absent.
     * Broadcast replies are drawn and saved with this value, while the reload path uses the value
     * parsed from the preferences instead.
     */
    private SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder = null;

    /**
     * Assigned in onCreate's waiting branch and in discardTransactionResults.
     * reloadTransactionResults reads through this field, so it relies on onCreate having set it
     * first.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Name of the preferences file that holds the saved reply, its order data and the "received"
     * flag. It is public, so the name is visible to other classes.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    /**
     * Reassigned by every save and discard call. Each of those calls applies its own edits before
     * returning, so no edit is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Mirrors the "received" preference for this instance: saveTransactionResults sets it and
     * discardTransactionResults clears it.
     */
    boolean received = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_result);

        Intent intent = getIntent();
        // The trantype extra decides the mode. A non-empty value means the reply is already in the
        // intent; null or empty means this screen waits for a broadcast.
        String transType = intent.getStringExtra("trantype");

        // Read before the views exist, because every branch below passes it to a drawing method. A
        // cast of null gives null, so a launch without this extra draws no contact rows.
        updateOrder = (SnaPiUpdateOrderEmailAndAddressResponseMessage) intent.getSerializableExtra("update_order");

        // initializeControls has to run before any drawing below, since every view field stays
        // null until it does.
        initializeInstances();
        initializeControls();

        // Null and empty both take the waiting branch. Any other value must match one of four
        // constants or the screen shows a toast and closes.
        if (transType != null && !transType.equals("")) {
            // Lower-casing both sides makes the match ignore letter case, so a trantype that
            // differs from the constant only in case still selects this branch.
            if (transType.toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_SALE.toLowerCase())) {
                // The Sale2 and Sale3 notifications send this trantype too, each with its own message class.
                Serializable saleResult = intent.getSerializableExtra("Transaction result");
                // An instanceof test is false for null. A missing extra therefore draws nothing
                // and leaves both the spinner and the container as the layout inflated them.
                if (saleResult instanceof SnaPiSaleResponseMessage2) showTransactionResults((SnaPiSaleResponseMessage2) saleResult, updateOrder);
                if (saleResult instanceof SnaPiSaleResponseMessage3) showTransactionResults((SnaPiSaleResponseMessage3) saleResult, updateOrder);
                // Falls back to null when the extra is absent or of another class, so the check
                // below skips drawing instead of failing a cast.
                SnaPiSaleResponseMessage transactionResult = saleResult instanceof SnaPiSaleResponseMessage ? (SnaPiSaleResponseMessage) saleResult : null;
                if (transactionResult != null) {
                    Log.d(TAG, "TRANSACTION_TYPE_SALE");
                    snaPiSaleResponseMessage = transactionResult;
                    showTransactionResults(snaPiSaleResponseMessage, updateOrder);
                }
            } else if (transType.toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH.toLowerCase())) {
                Log.d(TAG, "TRANSACTION_TYPE_PREAUTH");
                // The extra must be a SnaPiPreAuthResponseMessage or null. An extra of any other
                // Serializable class makes this cast throw ClassCastException, and nothing in
                // onCreate catches it.
                SnaPiPreAuthResponseMessage preAuthResponse = (SnaPiPreAuthResponseMessage)intent.getSerializableExtra("Transaction result");
                if (preAuthResponse != null) {
                    snaPiPreAuthResponseMessage = preAuthResponse;
                    showTransactionResults(snaPiPreAuthResponseMessage, updateOrder);
                }
            } else if (transType.toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH2.toLowerCase())) {
                Log.d(TAG, "TRANSACTION_TYPE_PREAUTH2");
                SnaPiPreAuthResponseMessage2 preAuthResponse = (SnaPiPreAuthResponseMessage2)intent.getSerializableExtra("Transaction result");
                if (preAuthResponse != null) {
                    snaPiPreAuthResponseMessage2 = preAuthResponse;
                    showTransactionResults(snaPiPreAuthResponseMessage2, updateOrder);
                }
            } else if (transType.toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH3.toLowerCase())) {
                Log.d(TAG, "TRANSACTION_TYPE_PREAUTH3");
                // This kind goes to its own overload, which expects a non-null transaction date.
                SnaPiPreAuthResponseMessage3 preAuthResponse = (SnaPiPreAuthResponseMessage3)intent.getSerializableExtra("Transaction result");
                if (preAuthResponse != null) {
                    snaPiPreAuthResponseMessage3 = preAuthResponse;
                    showTransactionResults(snaPiPreAuthResponseMessage3, updateOrder);
                }
            } else {
                // Clearing the flag before finishing keeps a later waiting screen from redrawing
                // an older saved result.
                Toast.makeText(this, R.string.wrong_transaction_type, Toast.LENGTH_SHORT).show();
                discardTransactionResults();
                finish();
            }
        } else {
            // Registered before the preference check, so a reply broadcast from here on is caught.
            // onResume then finds the registration flag already set and does not register a second
            // time.
            registerReceiver();
            //Check if there is some saved transaction data and reload it
            sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            // True only between a save and the next discardTransactionResults, which onDestroy
            // calls when this screen finishes.
            if (sharedPreferences.getBoolean("received", false))
                reloadTransactionResults();
            else
                showSpinner();
        }
    }

    /**
     * Runs after onCreate and again after every return from a pause, so a waiting screen registers
     * both at creation and on re-entry. The guard in registerReceiver turns the call that follows
     * onCreate into a no-op.
     */
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // A screen still waiting for its result (no trantype) listens again after a pause.
        if (TextUtils.isEmpty(getIntent().getStringExtra("trantype"))) registerReceiver();
    }

    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Unregistering is attempted in both onPause and onDestroy.
        try {
            // While the screen is paused, reply broadcasts are not delivered to it. Only pre-auth
            // replies, which are saved, can be redrawn later, and only by an onCreate that finds
            // the flag set.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            // Cleared so that the next onResume registers the receiver again.
            mBroadcastReceiverIsRegistered = false;
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        // Runs when this screen finishes, as after the buttons and the back key, and not when it is
        // recreated, as on a rotation. Only the flag is reset; the stored JSON strings stay in the file.
        if (isFinishing()) discardTransactionResults();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It opens the QR payment screen and finishes
        // this one, so the isFinishing check in onDestroy clears the saved flag.
        Intent intent = new Intent(this, QRCodePaymentMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handles the six reply actions. The action picks both the message class and the extra key:
     * pre-auth actions carry "preauth_response" and sale actions carry "sale_response".
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {
                // A broadcast with no action throws here and ends in the catch below, so nothing
                // is drawn.
                switch (Objects.requireNonNull(action)) {
                    case "MainIntentService.SNAPI_PREAUTH_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI_PREAUTH_RESPONSE");
                        SnaPiPreAuthResponseMessage responseMessage = (SnaPiPreAuthResponseMessage)intent.getSerializableExtra("preauth_response");
                        if (responseMessage != null) {
                            // Drawing runs before saving. A reply that throws while being drawn,
                            // such as one with a null response string, therefore skips the save as
                            // control jumps to the catch.
                            showTransactionResults(responseMessage, updateOrder);
                            saveTransactionResults(responseMessage, updateOrder);
                        }
                        break;
                    }
                    case "MainIntentService.SNAPI2_PREAUTH_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI2_PREAUTH_RESPONSE");
                        SnaPiPreAuthResponseMessage2 responseMessage = (SnaPiPreAuthResponseMessage2)intent.getSerializableExtra("preauth_response");
                        if (responseMessage != null) {
                            showTransactionResults(responseMessage, updateOrder);
                            saveTransactionResults(responseMessage, updateOrder);
                        }
                        break;
                    }
                    case "MainIntentService.SNAPI3_PREAUTH_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI3_PREAUTH_RESPONSE");
                        SnaPiPreAuthResponseMessage3 responseMessage = (SnaPiPreAuthResponseMessage3)intent.getSerializableExtra("preauth_response");
                        if (responseMessage != null) {
                            showTransactionResults(responseMessage, updateOrder);
                            saveTransactionResults(responseMessage, updateOrder);
                        }
                        break;
                    }
                    case "MainIntentService.SNAPI_SALE_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI_SALE_RESPONSE");
                        // Sale replies are drawn but never written to the preferences. There is no
                        // null check before the call, so a missing extra throws inside drawing and
                        // lands in the catch.
                        SnaPiSaleResponseMessage responseMessage = (SnaPiSaleResponseMessage)intent.getSerializableExtra("sale_response");
                        showTransactionResults(responseMessage, updateOrder);
                        break;
                    }
                    case "MainIntentService.SNAPI2_SALE_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI2_SALE_RESPONSE");
                        SnaPiSaleResponseMessage2 responseMessage = (SnaPiSaleResponseMessage2)intent.getSerializableExtra("sale_response");
                        showTransactionResults(responseMessage, updateOrder);
                        break;
                    }
                    case "MainIntentService.SNAPI3_SALE_RESPONSE":
                    {
                        Log.d(TAG, "SNAPI3_SALE_RESPONSE");
                        // This class goes to the overload that reads merchant data through the
                        // getCompany* getters.
                        SnaPiSaleResponseMessage3 responseMessage = (SnaPiSaleResponseMessage3)intent.getSerializableExtra("sale_response");
                        showTransactionResults(responseMessage, updateOrder);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    };

    /**
     * Synchronized on the activity. Together with the flag, this keeps one registration per
     * instance while onCreate and onResume both call it in turn.
     */
    private synchronized void registerReceiver() {
        if (!mBroadcastReceiverIsRegistered) {
            // The filter holds six actions, one for each case in mBroadcastReceiver; an action
            // added here without a matching case would be received and ignored.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("MainIntentService.SNAPI_PREAUTH_RESPONSE");
            intentFilter.addAction("MainIntentService.SNAPI2_PREAUTH_RESPONSE");
            intentFilter.addAction("MainIntentService.SNAPI_SALE_RESPONSE");
            intentFilter.addAction("MainIntentService.SNAPI2_SALE_RESPONSE");
            intentFilter.addAction("MainIntentService.SNAPI3_PREAUTH_RESPONSE");
            intentFilter.addAction("MainIntentService.SNAPI3_SALE_RESPONSE");
            // LocalBroadcastManager delivers only broadcasts sent within this app process.
            LocalBroadcastManager.getInstance(this).registerReceiver((mBroadcastReceiver), intentFilter);
            mBroadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Serializes the pre-auth reply with Gson under the key "snaPiSaleResponseMessage" and the
     * order data under "updateOrder", then sets "received". All three go through one editor, so
     * apply commits them together.
     */
    private void saveTransactionResults(SnaPiPreAuthResponseMessage snaPiPreAuthResponseMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        Log.d(TAG, "saveTransactionResults");

        editor = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit();

        Gson gson = new Gson();
        String snaPiSaleResponseMessageJson = gson.toJson(snaPiPreAuthResponseMessage);
        editor.putString("snaPiSaleResponseMessage", snaPiSaleResponseMessageJson);

        // A null updateOrder is written as the JSON text null. Reload parses that back to null,
        // which hides the contact rows.
        String updateOrderJson = gson.toJson(updateOrder);
        editor.putString("updateOrder", updateOrderJson);

        editor.putBoolean("received", true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read through getSharedPreferences right afterwards already sees the new values.
        editor.apply();

        received = true;
    }

    /**
     * Same as the overload above.
     */
    private void saveTransactionResults(SnaPiPreAuthResponseMessage2 snaPiPreAuthResponseMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        Log.d(TAG, "saveTransactionResults");

        editor = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit();

        Gson gson = new Gson();
        String snaPiSaleResponseMessageJson = gson.toJson(snaPiPreAuthResponseMessage);
        editor.putString("snaPiSaleResponseMessage", snaPiSaleResponseMessageJson);

        String updateOrderJson = gson.toJson(updateOrder);
        editor.putString("updateOrder", updateOrderJson);

        editor.putBoolean("received", true);
        editor.apply();

        received = true;
    }

    /**
     * Same as the overloads above, under the same key. Whichever runs last wins.
     */
    private void saveTransactionResults(SnaPiPreAuthResponseMessage3 snaPiPreAuthResponseMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        Log.d(TAG, "saveTransactionResults");

        editor = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit();

        Gson gson = new Gson();
        String snaPiSaleResponseMessageJson = gson.toJson(snaPiPreAuthResponseMessage);
        editor.putString("snaPiSaleResponseMessage", snaPiSaleResponseMessageJson);

        String updateOrderJson = gson.toJson(updateOrder);
        editor.putString("updateOrder", updateOrderJson);

        editor.putBoolean("received", true);
        editor.apply();

        received = true;
    }

    /**
     * Rebuilds the last saved reply from the preferences and draws it as a
     * SnaPiSaleResponseMessage, whatever kind was saved. Gson fills only the fields whose JSON
     * names match that class, and the rest get no value from the JSON.
     */
    private void reloadTransactionResults() {
        Log.d(TAG, "reloadTransactionResults");

        Gson gson = new Gson();
        // Reads the key written by every saveTransactionResults overload. An absent key gives null
        // from getString, and Gson returns null for that.
        String snaPiSaleResponseMessageJson = sharedPreferences.getString("snaPiSaleResponseMessage", null);
        SnaPiSaleResponseMessage snaPiSaleResponseMessage = gson.fromJson(snaPiSaleResponseMessageJson, SnaPiSaleResponseMessage.class);

        String updateOrderJson = sharedPreferences.getString("updateOrder", null);
        SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder = gson.fromJson(updateOrderJson, SnaPiUpdateOrderEmailAndAddressResponseMessage.class);

        // Passes the order data parsed from the preferences, not the updateOrder field, so the
        // contact rows show what was saved with the reply.
        showTransactionResults(snaPiSaleResponseMessage, updateOrder);
    }

    /**
     * Also reassigns the sharedPreferences field, so the field is set even on paths where onCreate
     * did not set it. The flag is cleared both in memory and in the file.
     */
    private void discardTransactionResults() {
        Log.d(TAG, "discardTransactionResults");

        received = false;

        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        editor.putBoolean("received", false);

        editor.apply();
    }

    /**
     * Reports a pre-auth order as paid or failed through a system message. It reuses the session's
     * client when there is one; otherwise it creates a client through MSharpClientFactory and
     * stores it in SessionData for later calls.
     */
    private void sendPaymentStatusSystemMessage(SnaPiPreAuthResponseMessage preAuthResponseData, boolean paymentStatus) {
        try {
            SnaPiSendPaymentStatusRequestMessage snaPiSendPaymentStatusRequestMessage;
            IMSharpClient client;
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
                SessionData.setMSharpClient(client);
            }

            if (client != null) {
                String to = "rs.tp.snapi.demo";
                // The sender joins the client's user name, "@", ServerInfo.SERVICE and a resource
                // part; for a user named u it reads u@ followed by the service value and
                // /rs.tp.snapi.demo.
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";

                // true maps to SUCCESSFUL_PAYMENT and false maps to FAILED_PAYMENT.
                String status = paymentStatus ? "SUCCESSFUL_PAYMENT" : "FAILED_PAYMENT";

                // Only the order id is taken from the reply. A null reply throws here and the
                // catch logs it, so nothing is sent.
                snaPiSendPaymentStatusRequestMessage = new SnaPiSendPaymentStatusRequestMessage(to, from, preAuthResponseData.getOrderId(), status, null);
                client.sendSystemMessage(snaPiSendPaymentStatusRequestMessage);
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    private void initializeInstances() {
        // The database is queried for the active user on the main thread while onCreate runs.
        this.db = DatabaseManager.getInstance(this);
        this.user = db.getActiveUser();
    }

    private void initializeControls() {
        // Each lookup needs the layout set by setContentView. An id missing from that layout gives
        // null, which then throws when a drawing method uses the view.
        progressBar = (ProgressBar)findViewById(R.id.pb_transaction_result);

        relativeLayoutTransactionResult = (RelativeLayout) findViewById(R.id.rl_transaction_result_container);
        textViewTransactionResultTitle = (TextView) findViewById(R.id.tv_transaction_result_title);
        imageViewTransactionResultSign = (ImageView) findViewById(R.id.iv_transaction_result_sign);
        textViewTransactionResultItemName = (TextView) findViewById(R.id.tv_transaction_result_item_name);
        textViewTransactionResultItemPrice = (TextView) findViewById(R.id.tv_transaction_result_item_price);
        textViewTransactionResultOrderId = (TextView) findViewById(R.id.tv_transaction_result_order_id);
        textViewTransactionResultOrderDate = (TextView) findViewById(R.id.tv_transaction_result_order_date);
        textViewTransactionResultContactTitle = (TextView) findViewById(R.id.tv_transaction_result_contact_title);
        textViewTransactionResultContactEmail = (TextView) findViewById(R.id.tv_transaction_result_contact_email);
        textViewTransactionResultContactAddress = (TextView) findViewById(R.id.tv_transaction_result_contact_address);

        textViewTransactionResultTransactionNumber = (TextView) findViewById(R.id.tv_transaction_result_transaction_number);
        textViewTransactionResultTransactionAuthCode = (TextView) findViewById(R.id.tv_transaction_result_transaction_auth_code);
        textViewTransactionResultTransactionStatus = (TextView) findViewById(R.id.tv_transaction_result_transaction_status);
        textViewTransactionResultTransactionStatusCode = (TextView) findViewById(R.id.tv_transaction_result_transaction_status_code);

        textViewTransactionResultMerchantTitle = (TextView) findViewById(R.id.tv_transaction_result_merchant_title);
        textViewTransactionResultMerchantName = (TextView) findViewById(R.id.tv_transaction_result_merchant_name);
        textViewTransactionResultMerchantAddress = (TextView) findViewById(R.id.tv_transaction_result_merchant_address);
        textViewTransactionResultMerchantPib = (TextView) findViewById(R.id.tv_transaction_result_merchant_pib);

        buttonScanQr = (Button) findViewById(R.id.btn_scan_qr);
        buttonShowTransactions = (Button) findViewById(R.id.btn_show_transactions);

        // Goes to the same screen as the back key and finishes this one, so onDestroy clears the
        // saved flag.
        buttonScanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent payActivityIntent = new Intent(TransactionResultActivity.this, QRCodePaymentMainActivity.class);
                    startActivity(payActivityIntent);
                    finish();
                } catch (Exception e) {
                    Log.e("ACCF.openQRCodePA", e.toString(), e);
                }
            }
        });

        // Opens the history screen and finishes this one, so leaving history does not come back to
        // this result.
        buttonShowTransactions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent historyActivityIntent = new Intent(TransactionResultActivity.this, HistoryActivity.class);
                    startActivity(historyActivityIntent);
                    finish();
                } catch (Exception e) {
                    Log.e("ACCF.openQRCodePA", e.toString(), e);
                }
            }
        });
    }

    /**
     * Called only from onCreate's waiting branch, when nothing is saved. The first reply that gets
     * drawn hides the bar again.
     */
    private void showSpinner() {
        relativeLayoutTransactionResult.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a SnaPiSaleResponseMessage3 using the same layout steps as the other overloads.
     * Merchant rows come from getCompanyName, getCompanyAddress and getCompanyPib, and the date is
     * parsed without a null check.
     */
    private void showTransactionResults(SnaPiSaleResponseMessage3 transactionMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        // Turning the spinner off and the container on first means any drawn reply replaces the
        // waiting view.
        progressBar.setVisibility(View.GONE);
        relativeLayoutTransactionResult.setVisibility(View.VISIBLE);
        String success = getResources().getString(R.string.transaction_successful);
        String fail = getResources().getString(R.string.transaction_failed);
        // A switch on a String calls hashCode on it, so a null response throws
        // NullPointerException before the title is set.
        switch (transactionMessage.getTransactionResponse()) {
            // Matching is exact and case-sensitive. Both "declined" and "declined." count as
            // failures, while "Declined" would reach the default branch and show the raw text with
            // the info icon.
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                textViewTransactionResultTitle.setText(fail);
                textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                break;
            // An approved response still shows as failed when isSuccess is false.
            case "approved":
                if (transactionMessage.isSuccess()) {
                    textViewTransactionResultTitle.setText(success);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkBlue));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_check_circle_32);
                } else {
                    textViewTransactionResultTitle.setText(fail);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                }
                break;
            // Shows the server text itself as the title, with the timelapse icon and a toast. No
            // color is set, so the title keeps its current color.
            case "There is an ongoing transaction related to the order.":
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_timelapse_32);
                Toast.makeText(this, transactionMessage.getTransactionResponse(), Toast.LENGTH_SHORT).show();
                break;
            // Any other text is shown as it is with the info icon. The color is left unchanged
            // here too, so after an earlier red or blue result on this screen the title keeps that
            // color.
            default:
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_info_32);
        }
        textViewTransactionResultItemName.setText(transactionMessage.getProduct());
        // The total is joined as it is with the " RSD" suffix and gets no number formatting; a
        // total whose string form is 1500 shows as 1500 RSD.
        textViewTransactionResultItemPrice.setText(transactionMessage.getTotal() + " RSD");
        textViewTransactionResultOrderId.setText(getResources().getString(R.string.transaction_result_order_id) + ": " + transactionMessage.getOrderId());
        // The date is read by fixed positions: characters 0 to 3 are the year, 4 and 5 the month,
        // 6 and 7 the day, index 8 is skipped as a separator, and the time runs from 9 onward. A
        // value shaped YYYYMMDD?hh:mm therefore shows as DD.MM.YYYY. hh:mm, and a shorter string
        // throws StringIndexOutOfBoundsException.
        String transactionYear = transactionMessage.getTransactionDate().substring(0,4);
        String transactionMonth = transactionMessage.getTransactionDate().substring(4,6);
        String transactionDay = transactionMessage.getTransactionDate().substring(6,8);
        String transactionTime = transactionMessage.getTransactionDate().substring(9);
        String orderDateText = getResources().getString(R.string.transaction_result_order_date) + ": " + transactionDay + "." + transactionMonth + "." + transactionYear + ". " + transactionTime;
        textViewTransactionResultOrderDate.setText(orderDateText);

        // The contact block shows when either field is non-null. Empty strings count as present
        // here, unlike the transaction rows below, which also test isEmpty.
        if (updateOrder != null && (updateOrder.getEmail() != null || updateOrder.getAddress() != null))
        {
            textViewTransactionResultContactTitle.setVisibility(View.VISIBLE);

            if (updateOrder.getEmail() != null) {
                // This branch sets text but not visibility, so a row that an earlier call on this
                // screen set to GONE stays hidden.
                textViewTransactionResultContactEmail.setText(getResources().getString(R.string.transaction_result_contact_email) + " " + updateOrder.getEmail());
            }
            else {
                textViewTransactionResultContactEmail.setVisibility(View.GONE);
            }

            if (updateOrder.getAddress() != null) {
                // Each CR and each LF becomes ", ", so "A\r\nB" turns into "A, , B" and "A\nB"
                // turns into "A, B".
                String address = (updateOrder.getAddress().replaceAll("\r", ", ")).replaceAll("\n", ", ");
                textViewTransactionResultContactAddress.setText(address);
            }
            else
                textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }
        else
        {
            textViewTransactionResultContactTitle.setVisibility(View.GONE);
            textViewTransactionResultContactEmail.setVisibility(View.GONE);
            textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }

        // The merchant heading hides only when all three values are null. If any of them is an
        // empty string, the heading shows while that row is hidden below.
        if (transactionMessage.getCompanyName() == null && transactionMessage.getCompanyAddress() == null && transactionMessage.getCompanyPib() == null) {
            textViewTransactionResultMerchantTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultMerchantTitle.setVisibility(View.VISIBLE);
        }

        // The switch above has already required a non-null response, so reaching this point
        // normally leaves the title visible.
        if (transactionMessage.getTransactionId() == null && transactionMessage.getTransactionAuthCode() == null && transactionMessage.getTransactionResponse() == null && transactionMessage.getTransactionProcReturnCode() == null){
            textViewTransactionResultTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultTitle.setVisibility(View.VISIBLE);
        }

        // Each transaction row shows, with a label prefix, only when its value is non-null and
        // non-empty, and is hidden otherwise. These rows therefore switch both ways when a later
        // reply lacks a value.
        if(transactionMessage.getTransactionId() != null && !transactionMessage.getTransactionId().isEmpty()) {
            textViewTransactionResultTransactionNumber.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionNumber.setText(getResources().getString(R.string.transaction_result_number) + " " + transactionMessage.getTransactionId());
        } else {
            textViewTransactionResultTransactionNumber.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionAuthCode() != null && !transactionMessage.getTransactionAuthCode().isEmpty()) {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionAuthCode.setText(getResources().getString(R.string.transaction_result_auth_code) + " " + transactionMessage.getTransactionAuthCode());
        } else {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionResponse() != null && !transactionMessage.getTransactionResponse().isEmpty()) {
            textViewTransactionResultTransactionStatus.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatus.setText(getResources().getString(R.string.transaction_result_status) + " " + transactionMessage.getTransactionResponse());
        } else {
            textViewTransactionResultTransactionStatus.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionProcReturnCode() != null && !transactionMessage.getTransactionProcReturnCode().isEmpty()) {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatusCode.setText(getResources().getString(R.string.transaction_result_status_code) + " " + transactionMessage.getTransactionProcReturnCode());
        } else {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.GONE);
        }

        // Merchant rows show the raw value with no label prefix.
        if(transactionMessage.getCompanyName() != null && !transactionMessage.getCompanyName().isEmpty()) {
            textViewTransactionResultMerchantName.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantName.setText(transactionMessage.getCompanyName());
        } else {
            textViewTransactionResultMerchantName.setVisibility(View.GONE);
        }
        if (transactionMessage.getCompanyAddress() != null && !transactionMessage.getCompanyAddress().isEmpty()) {
            textViewTransactionResultMerchantAddress.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantAddress.setText(transactionMessage.getCompanyAddress());
        } else {
            textViewTransactionResultMerchantAddress.setVisibility(View.GONE);
        }
        if (transactionMessage.getCompanyPib() != null && !transactionMessage.getCompanyPib().isEmpty()) {
            textViewTransactionResultMerchantPib.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantPib.setText(transactionMessage.getCompanyPib());
        } else {
            textViewTransactionResultMerchantPib.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a SnaPiSaleResponseMessage. This type is used for sale results from the intent and
     * from broadcasts, and for results reloaded from the preferences. Merchant data comes from the
     * getMerchant* getters. It has the same preconditions as the SnaPiSaleResponseMessage3
     * overload: a non-null response string and, when there is a date, one of at least 9 characters.
     */
    private void showTransactionResults(SnaPiSaleResponseMessage transactionMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        progressBar.setVisibility(View.GONE);
        relativeLayoutTransactionResult.setVisibility(View.VISIBLE);
        String success = getResources().getString(R.string.transaction_successful);
        String fail = getResources().getString(R.string.transaction_failed);
        switch (transactionMessage.getTransactionResponse()) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                textViewTransactionResultTitle.setText(fail);
                textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                break;
            case "approved":
                if (transactionMessage.isSuccess()) {
                    textViewTransactionResultTitle.setText(success);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkBlue));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_check_circle_32);
                } else {
                    textViewTransactionResultTitle.setText(fail);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                }
                break;
            case "There is an ongoing transaction related to the order.":
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_timelapse_32);
                Toast.makeText(this, transactionMessage.getTransactionResponse(), Toast.LENGTH_SHORT).show();
                break;
            default:
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_info_32);
        }
        textViewTransactionResultItemName.setText(transactionMessage.getProduct());
        textViewTransactionResultItemPrice.setText(transactionMessage.getTotal() + " RSD");
        textViewTransactionResultOrderId.setText(getResources().getString(R.string.transaction_result_order_id) + ": " + transactionMessage.getOrderId());
        // A pre-authorization reloaded from the preferences may have no date, as its own overload allows.
        if (transactionMessage.getTransactionDate() != null) {
            String transactionYear = transactionMessage.getTransactionDate().substring(0,4);
            String transactionMonth = transactionMessage.getTransactionDate().substring(4,6);
            String transactionDay = transactionMessage.getTransactionDate().substring(6,8);
            String transactionTime = transactionMessage.getTransactionDate().substring(9);
            String orderDateText = getResources().getString(R.string.transaction_result_order_date) + ": " + transactionDay + "." + transactionMonth + "." + transactionYear + ". " + transactionTime;
            textViewTransactionResultOrderDate.setText(orderDateText);
        } else {
            textViewTransactionResultOrderDate.setVisibility(View.GONE);
        }

        if (updateOrder != null && (updateOrder.getEmail() != null || updateOrder.getAddress() != null))
        {
            textViewTransactionResultContactTitle.setVisibility(View.VISIBLE);

            if (updateOrder.getEmail() != null) {
                textViewTransactionResultContactEmail.setText(getResources().getString(R.string.transaction_result_contact_email) + " " + updateOrder.getEmail());
            }
            else {
                textViewTransactionResultContactEmail.setVisibility(View.GONE);
            }

            if (updateOrder.getAddress() != null) {
                String address = (updateOrder.getAddress().replaceAll("\r", ", ")).replaceAll("\n", ", ");
                textViewTransactionResultContactAddress.setText(address);
            }
            else
                textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }
        else
        {
            textViewTransactionResultContactTitle.setVisibility(View.GONE);
            textViewTransactionResultContactEmail.setVisibility(View.GONE);
            textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }

        if (transactionMessage.getMerchantName() == null && transactionMessage.getMerchantAddress() == null && transactionMessage.getMerchantPib() == null) {
            textViewTransactionResultMerchantTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultMerchantTitle.setVisibility(View.VISIBLE);
        }

        if (transactionMessage.getTransactionId() == null && transactionMessage.getTransactionAuthCode() == null && transactionMessage.getTransactionResponse() == null && transactionMessage.getTransactionProcReturnCode() == null){
           textViewTransactionResultTitle.setVisibility(View.GONE);
       }
       else {
           textViewTransactionResultTitle.setVisibility(View.VISIBLE);
       }

        if(transactionMessage.getTransactionId() != null && !transactionMessage.getTransactionId().isEmpty()) {
            textViewTransactionResultTransactionNumber.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionNumber.setText(getResources().getString(R.string.transaction_result_number) + " " + transactionMessage.getTransactionId());
        } else {
            textViewTransactionResultTransactionNumber.setVisibility(View.GONE);
        }

       if(transactionMessage.getTransactionAuthCode() != null && !transactionMessage.getTransactionAuthCode().isEmpty()) {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionAuthCode.setText(getResources().getString(R.string.transaction_result_auth_code) + " " + transactionMessage.getTransactionAuthCode());
        } else {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.GONE);
        }

       if(transactionMessage.getTransactionResponse() != null && !transactionMessage.getTransactionResponse().isEmpty()) {
            textViewTransactionResultTransactionStatus.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatus.setText(getResources().getString(R.string.transaction_result_status) + " " + transactionMessage.getTransactionResponse());
        } else {
            textViewTransactionResultTransactionStatus.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionProcReturnCode() != null && !transactionMessage.getTransactionProcReturnCode().isEmpty()) {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatusCode.setText(getResources().getString(R.string.transaction_result_status_code) + " " + transactionMessage.getTransactionProcReturnCode());
        } else {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getMerchantName() != null && !transactionMessage.getMerchantName().isEmpty()) {
            textViewTransactionResultMerchantName.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantName.setText(transactionMessage.getMerchantName());
        } else {
            textViewTransactionResultMerchantName.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantAddress() != null && !transactionMessage.getMerchantAddress().isEmpty()) {
            textViewTransactionResultMerchantAddress.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantAddress.setText(transactionMessage.getMerchantAddress());
        } else {
            textViewTransactionResultMerchantAddress.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantPib() != null && !transactionMessage.getMerchantPib().isEmpty()) {
            textViewTransactionResultMerchantPib.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantPib.setText(transactionMessage.getMerchantPib());
        } else {
            textViewTransactionResultMerchantPib.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a SnaPiSaleResponseMessage2, which comes from the Sale2 broadcast or from an intent
     * whose sale result has this class. Merchant rows use the getMerchant* getters, and the date
     * has no null check, so a missing date throws at the first substring call.
     */
    private void showTransactionResults(SnaPiSaleResponseMessage2 transactionMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        progressBar.setVisibility(View.GONE);
        relativeLayoutTransactionResult.setVisibility(View.VISIBLE);
        String success = getResources().getString(R.string.transaction_successful);
        String fail = getResources().getString(R.string.transaction_failed);
        switch (transactionMessage.getTransactionResponse()) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                textViewTransactionResultTitle.setText(fail);
                textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                break;
            case "approved":
                if (transactionMessage.isSuccess()) {
                    textViewTransactionResultTitle.setText(success);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkBlue));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_check_circle_32);
                } else {
                    textViewTransactionResultTitle.setText(fail);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                }
                break;
            case "There is an ongoing transaction related to the order.":
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_timelapse_32);
                Toast.makeText(this, transactionMessage.getTransactionResponse(), Toast.LENGTH_SHORT).show();
                break;
            default:
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_info_32);
        }
        textViewTransactionResultItemName.setText(transactionMessage.getProduct());
        textViewTransactionResultItemPrice.setText(transactionMessage.getTotal() + " RSD");
        textViewTransactionResultOrderId.setText(getResources().getString(R.string.transaction_result_order_id) + ": " + transactionMessage.getOrderId());
        String transactionYear = transactionMessage.getTransactionDate().substring(0,4);
        String transactionMonth = transactionMessage.getTransactionDate().substring(4,6);
        String transactionDay = transactionMessage.getTransactionDate().substring(6,8);
        String transactionTime = transactionMessage.getTransactionDate().substring(9);
        String orderDateText = getResources().getString(R.string.transaction_result_order_date) + ": " + transactionDay + "." + transactionMonth + "." + transactionYear + ". " + transactionTime;
        textViewTransactionResultOrderDate.setText(orderDateText);

        if (updateOrder != null && (updateOrder.getEmail() != null || updateOrder.getAddress() != null))
        {
            textViewTransactionResultContactTitle.setVisibility(View.VISIBLE);

            if (updateOrder.getEmail() != null) {
                textViewTransactionResultContactEmail.setText(getResources().getString(R.string.transaction_result_contact_email) + " " + updateOrder.getEmail());
            }
            else {
                textViewTransactionResultContactEmail.setVisibility(View.GONE);
            }

            if (updateOrder.getAddress() != null) {
                String address = (updateOrder.getAddress().replaceAll("\r", ", ")).replaceAll("\n", ", ");
                textViewTransactionResultContactAddress.setText(address);
            }
            else
                textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }
        else
        {
            textViewTransactionResultContactTitle.setVisibility(View.GONE);
            textViewTransactionResultContactEmail.setVisibility(View.GONE);
            textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }

        // Same heading rule as in the other overloads, applied here to the getMerchant* values.
        if (transactionMessage.getMerchantName() == null && transactionMessage.getMerchantAddress() == null && transactionMessage.getMerchantPib() == null) {
            textViewTransactionResultMerchantTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultMerchantTitle.setVisibility(View.VISIBLE);
        }

        if (transactionMessage.getTransactionId() == null && transactionMessage.getTransactionAuthCode() == null && transactionMessage.getTransactionResponse() == null && transactionMessage.getTransactionProcReturnCode() == null){
        textViewTransactionResultTitle.setVisibility(View.GONE);
    }
        else {
        textViewTransactionResultTitle.setVisibility(View.VISIBLE);
    }

        if(transactionMessage.getTransactionId() != null && !transactionMessage.getTransactionId().isEmpty()) {
            textViewTransactionResultTransactionNumber.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionNumber.setText(getResources().getString(R.string.transaction_result_number) + " " + transactionMessage.getTransactionId());
        } else {
            textViewTransactionResultTransactionNumber.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionAuthCode() != null && !transactionMessage.getTransactionAuthCode().isEmpty()) {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionAuthCode.setText(getResources().getString(R.string.transaction_result_auth_code) + " " + transactionMessage.getTransactionAuthCode());
        } else {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionResponse() != null && !transactionMessage.getTransactionResponse().isEmpty()) {
            textViewTransactionResultTransactionStatus.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatus.setText(getResources().getString(R.string.transaction_result_status) + " " + transactionMessage.getTransactionResponse());
        } else {
            textViewTransactionResultTransactionStatus.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionProcReturnCode() != null && !transactionMessage.getTransactionProcReturnCode().isEmpty()) {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatusCode.setText(getResources().getString(R.string.transaction_result_status_code) + " " + transactionMessage.getTransactionProcReturnCode());
        } else {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getMerchantName() != null && !transactionMessage.getMerchantName().isEmpty()) {
            textViewTransactionResultMerchantName.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantName.setText(transactionMessage.getMerchantName());
        } else {
            textViewTransactionResultMerchantName.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantAddress() != null && !transactionMessage.getMerchantAddress().isEmpty()) {
            textViewTransactionResultMerchantAddress.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantAddress.setText(transactionMessage.getMerchantAddress());
        } else {
            textViewTransactionResultMerchantAddress.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantPib() != null && !transactionMessage.getMerchantPib().isEmpty()) {
            textViewTransactionResultMerchantPib.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantPib.setText(transactionMessage.getMerchantPib());
        } else {
            textViewTransactionResultMerchantPib.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a SnaPiPreAuthResponseMessage or a SnaPiPreAuthResponseMessage2. They are the only
     * replies that may come with a null transaction date; the date row is hidden instead. Nothing here makes that row visible again when a later
     * result carries a date.
     */
    private void showTransactionResults(PreAuthResult transactionMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        progressBar.setVisibility(View.GONE);
        relativeLayoutTransactionResult.setVisibility(View.VISIBLE);
        String success = getResources().getString(R.string.transaction_successful);
        String fail = getResources().getString(R.string.transaction_failed);
        // Pre-auth replies are classified by the same response strings as sales, so a
        // pre-authorization gets the same success and failure titles.
        switch (transactionMessage.getTransactionResponse()) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                textViewTransactionResultTitle.setText(fail);
                textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                break;
            case "approved":
                if (transactionMessage.isSuccess()) {
                    textViewTransactionResultTitle.setText(success);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkBlue));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_check_circle_32);
                } else {
                    textViewTransactionResultTitle.setText(fail);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                }
                break;
            case "There is an ongoing transaction related to the order.":
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_timelapse_32);
                Toast.makeText(this, transactionMessage.getTransactionResponse(), Toast.LENGTH_SHORT).show();
                break;
            default:
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_info_32);
        }

        textViewTransactionResultItemName.setText(transactionMessage.getProduct());
        textViewTransactionResultItemPrice.setText(transactionMessage.getTotal() + " RSD");
        textViewTransactionResultOrderId.setText(getResources().getString(R.string.transaction_result_order_id) + ": " + transactionMessage.getOrderId());

        if (transactionMessage.getTransactionDate() != null) {
            String transactionYear = transactionMessage.getTransactionDate().substring(0, 4);
            String transactionMonth = transactionMessage.getTransactionDate().substring(4, 6);
            String transactionDay = transactionMessage.getTransactionDate().substring(6, 8);
            // substring(9) returns an empty string for a date of exactly 9 characters, so in that
            // case the time part is blank.
            String transactionTime = transactionMessage.getTransactionDate().substring(9);
            String orderDateText = getResources().getString(R.string.transaction_result_order_date) + ": " + transactionDay + "." + transactionMonth + "." + transactionYear + ". " + transactionTime;
            textViewTransactionResultOrderDate.setText(orderDateText);
        } else {
            textViewTransactionResultOrderDate.setVisibility(View.GONE);
        }

        // When updateOrder is null or holds neither field, all three contact views are hidden
        // together.
        if (updateOrder != null && (updateOrder.getEmail() != null || updateOrder.getAddress() != null))
        {
            textViewTransactionResultContactTitle.setVisibility(View.VISIBLE);

            if (updateOrder.getEmail() != null) {
                textViewTransactionResultContactEmail.setText(getResources().getString(R.string.transaction_result_contact_email) + " " + updateOrder.getEmail());
            }
            else {
                textViewTransactionResultContactEmail.setVisibility(View.GONE);
            }

            if (updateOrder.getAddress() != null) {
                String address = (updateOrder.getAddress().replaceAll("\r", ", ")).replaceAll("\n", ", ");
                textViewTransactionResultContactAddress.setText(address);
            }
            else
                textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }
        else
        {
            textViewTransactionResultContactTitle.setVisibility(View.GONE);
            textViewTransactionResultContactEmail.setVisibility(View.GONE);
            textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }

        if (transactionMessage.getMerchantName() == null && transactionMessage.getMerchantAddress() == null && transactionMessage.getMerchantPib() == null) {
            textViewTransactionResultMerchantTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultMerchantTitle.setVisibility(View.VISIBLE);
        }

        if (transactionMessage.getTransactionId() == null && transactionMessage.getTransactionAuthCode() == null && transactionMessage.getTransactionResponse() == null && transactionMessage.getTransactionProcReturnCode() == null){
            textViewTransactionResultTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultTitle.setVisibility(View.VISIBLE);
        }

        if(transactionMessage.getTransactionId() != null && !transactionMessage.getTransactionId().isEmpty()) {
            textViewTransactionResultTransactionNumber.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionNumber.setText(getResources().getString(R.string.transaction_result_number) + " " + transactionMessage.getTransactionId());
        } else {
            textViewTransactionResultTransactionNumber.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionAuthCode() != null && !transactionMessage.getTransactionAuthCode().isEmpty()) {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionAuthCode.setText(getResources().getString(R.string.transaction_result_auth_code) + " " + transactionMessage.getTransactionAuthCode());
        } else {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionResponse() != null && !transactionMessage.getTransactionResponse().isEmpty()) {
            textViewTransactionResultTransactionStatus.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatus.setText(getResources().getString(R.string.transaction_result_status) + " " + transactionMessage.getTransactionResponse());
        } else {
            textViewTransactionResultTransactionStatus.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionProcReturnCode() != null && !transactionMessage.getTransactionProcReturnCode().isEmpty()) {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatusCode.setText(getResources().getString(R.string.transaction_result_status_code) + " " + transactionMessage.getTransactionProcReturnCode());
        } else {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getMerchantName() != null && !transactionMessage.getMerchantName().isEmpty()) {
            textViewTransactionResultMerchantName.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantName.setText(transactionMessage.getMerchantName());
        } else {
            textViewTransactionResultMerchantName.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantAddress() != null && !transactionMessage.getMerchantAddress().isEmpty()) {
            textViewTransactionResultMerchantAddress.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantAddress.setText(transactionMessage.getMerchantAddress());
        } else {
            textViewTransactionResultMerchantAddress.setVisibility(View.GONE);
        }
        if (transactionMessage.getMerchantPib() != null && !transactionMessage.getMerchantPib().isEmpty()) {
            textViewTransactionResultMerchantPib.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantPib.setText(transactionMessage.getMerchantPib());
        } else {
            textViewTransactionResultMerchantPib.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a SnaPiPreAuthResponseMessage3, which comes from the intent in onCreate or from the
     * SNAPI3 pre-auth broadcast. Like the Sale3 overload, it reads merchant rows through the
     * getCompany* getters and expects a non-null date.
     */
    private void showTransactionResults(SnaPiPreAuthResponseMessage3 transactionMessage, SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder) {
        progressBar.setVisibility(View.GONE);
        relativeLayoutTransactionResult.setVisibility(View.VISIBLE);
        String success = getResources().getString(R.string.transaction_successful);
        String fail = getResources().getString(R.string.transaction_failed);
        switch (transactionMessage.getTransactionResponse()) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                textViewTransactionResultTitle.setText(fail);
                textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                break;
            case "approved":
                if (transactionMessage.isSuccess()) {
                    textViewTransactionResultTitle.setText(success);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkBlue));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_check_circle_32);
                } else {
                    textViewTransactionResultTitle.setText(fail);
                    textViewTransactionResultTitle.setTextColor(getResources().getColor(R.color.snapi_darkRed));
                    imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_fail_32);
                }
                break;
            case "There is an ongoing transaction related to the order.":
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_timelapse_32);
                Toast.makeText(this, transactionMessage.getTransactionResponse(), Toast.LENGTH_SHORT).show();
                break;
            default:
                textViewTransactionResultTitle.setText(transactionMessage.getTransactionResponse());
                imageViewTransactionResultSign.setImageResource(R.drawable.ic_baseline_info_32);
        }
        textViewTransactionResultItemName.setText(transactionMessage.getProduct());
        textViewTransactionResultItemPrice.setText(transactionMessage.getTotal() + " RSD");
        textViewTransactionResultOrderId.setText(getResources().getString(R.string.transaction_result_order_id) + ": " + transactionMessage.getOrderId());
        // A null date throws here. On the broadcast path the exception is logged and the reply is
        // not saved; in onCreate it is not caught.
        String transactionYear = transactionMessage.getTransactionDate().substring(0,4);
        String transactionMonth = transactionMessage.getTransactionDate().substring(4,6);
        String transactionDay = transactionMessage.getTransactionDate().substring(6,8);
        String transactionTime = transactionMessage.getTransactionDate().substring(9);
        String orderDateText = getResources().getString(R.string.transaction_result_order_date) + ": " + transactionDay + "." + transactionMonth + "." + transactionYear + ". " + transactionTime;
        textViewTransactionResultOrderDate.setText(orderDateText);

        if (updateOrder != null && (updateOrder.getEmail() != null || updateOrder.getAddress() != null))
        {
            textViewTransactionResultContactTitle.setVisibility(View.VISIBLE);

            if (updateOrder.getEmail() != null) {
                textViewTransactionResultContactEmail.setText(getResources().getString(R.string.transaction_result_contact_email) + " " + updateOrder.getEmail());
            }
            else {
                textViewTransactionResultContactEmail.setVisibility(View.GONE);
            }

            if (updateOrder.getAddress() != null) {
                String address = (updateOrder.getAddress().replaceAll("\r", ", ")).replaceAll("\n", ", ");
                textViewTransactionResultContactAddress.setText(address);
            }
            else
                textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }
        else
        {
            textViewTransactionResultContactTitle.setVisibility(View.GONE);
            textViewTransactionResultContactEmail.setVisibility(View.GONE);
            textViewTransactionResultContactAddress.setVisibility(View.GONE);
        }

        if (transactionMessage.getCompanyName() == null && transactionMessage.getCompanyAddress() == null && transactionMessage.getCompanyPib() == null) {
            textViewTransactionResultMerchantTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultMerchantTitle.setVisibility(View.VISIBLE);
        }

        if (transactionMessage.getTransactionId() == null && transactionMessage.getTransactionAuthCode() == null && transactionMessage.getTransactionResponse() == null && transactionMessage.getTransactionProcReturnCode() == null){
            textViewTransactionResultTitle.setVisibility(View.GONE);
        }
        else {
            textViewTransactionResultTitle.setVisibility(View.VISIBLE);
        }

        if(transactionMessage.getTransactionId() != null && !transactionMessage.getTransactionId().isEmpty()) {
            textViewTransactionResultTransactionNumber.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionNumber.setText(getResources().getString(R.string.transaction_result_number) + " " + transactionMessage.getTransactionId());
        } else {
            textViewTransactionResultTransactionNumber.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionAuthCode() != null && !transactionMessage.getTransactionAuthCode().isEmpty()) {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionAuthCode.setText(getResources().getString(R.string.transaction_result_auth_code) + " " + transactionMessage.getTransactionAuthCode());
        } else {
            textViewTransactionResultTransactionAuthCode.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionResponse() != null && !transactionMessage.getTransactionResponse().isEmpty()) {
            textViewTransactionResultTransactionStatus.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatus.setText(getResources().getString(R.string.transaction_result_status) + " " + transactionMessage.getTransactionResponse());
        } else {
            textViewTransactionResultTransactionStatus.setVisibility(View.GONE);
        }

        if(transactionMessage.getTransactionProcReturnCode() != null && !transactionMessage.getTransactionProcReturnCode().isEmpty()) {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.VISIBLE);
            textViewTransactionResultTransactionStatusCode.setText(getResources().getString(R.string.transaction_result_status_code) + " " + transactionMessage.getTransactionProcReturnCode());
        } else {
            textViewTransactionResultTransactionStatusCode.setVisibility(View.GONE);
        }

        // The three merchant rows are filled from the company getters, and a value that is null or
        // empty hides its row.
        if(transactionMessage.getCompanyName() != null && !transactionMessage.getCompanyName().isEmpty()) {
            textViewTransactionResultMerchantName.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantName.setText(transactionMessage.getCompanyName());
        } else {
            textViewTransactionResultMerchantName.setVisibility(View.GONE);
        }
        if (transactionMessage.getCompanyAddress() != null && !transactionMessage.getCompanyAddress().isEmpty()) {
            textViewTransactionResultMerchantAddress.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantAddress.setText(transactionMessage.getCompanyAddress());
        } else {
            textViewTransactionResultMerchantAddress.setVisibility(View.GONE);
        }
        if (transactionMessage.getCompanyPib() != null && !transactionMessage.getCompanyPib().isEmpty()) {
            textViewTransactionResultMerchantPib.setVisibility(View.VISIBLE);
            textViewTransactionResultMerchantPib.setText(transactionMessage.getCompanyPib());
        } else {
            textViewTransactionResultMerchantPib.setVisibility(View.GONE);
        }
    }

}
