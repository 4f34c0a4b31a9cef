/*
 * Drives the customer's payment home screen. On resume it makes sure the database, logged-in user,
 * settings and messaging client exist in both the fields and the shared SessionData, starts the
 * background service and asks it to reconnect. It then either sends a first-run user to add a card
 * or routes by the start_screen and primary_card preferences. Card selection shows stored cards in
 * a horizontal snapping carousel built from paymentCards, mirrored into paymentCardArrayList in
 * the same order, with selected_card indexing both; scrolling, tapping a card and the incognito
 * checkbox each update the scan button's background and its "with ..." label. The scan button
 * stores the chosen card name, or the "No card are defined" sentinel for incognito, in SessionData
 * and preferences before opening the QR payment screen.
 */
package rs.tp.msharpchat.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.LoginActivity;
import rs.tp.msharpchat.MainActivity;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.ApplicationSetting;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.adapters.CardSelectionRecyclerViewAdapter;
import rs.tp.msharpchat.payment.helper.CardBrandVisuals;
import rs.tp.msharpchat.payment.helper.CenterSmoothScroller;
import rs.tp.msharpchat.payment.helper.CenterZoomLayoutManager;
import rs.tp.msharpchat.payment.helper.MiddleItemFinder;
import rs.tp.msharpchat.payment.helper.OffsetItemDecoration;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentCardModel;
import rs.tp.msharpchat.util.message.payment.PPCGetCardRequestMessage;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

public class CustomerMainActivity extends AppCompatActivity implements Serializable, CardSelectionRecyclerViewAdapter.ListItemClickListener {

    private final static String TAG = "CMA";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    public static final String SHARED_PREFS = "sharedPrefs";
    /**
     * Key under which saveData writes the incognito checkbox state and loadData reads it back.
     */
    public static final String INCOGNITO = "incognitoChecked";
    /**
     * Static, so the last loaded value is shared by every instance of this activity; loadData sets
     * it and updateViews copies it onto the checkbox.
     */
    public static boolean incognitoChecked;
    /**
     * Limit on delayed reconnect attempts in sendGetCardInfoBackendRequestQr. With 2, the first
     * and second failing calls each schedule a retry, and the third failing call shows the
     * connection panel instead.
     */
    private static int MAX_RETRY_COUNT = 2;
    private CheckBox adRememberConfirmation;
    private View alertDialogChecBoxView;
    private CardView cc_credit_card_overlay;
    private ProgressBar progressBarConnection;
    private TextView textViewConnection;
    private Button buttonRefresh;
    private LinearLayout linearLayoutPaymentConnection, linearLayoutPaymentContent;

    private DatabaseManager db = null;
    private User user = null;
    private ApplicationSetting applicationSetting = null;

    private IMSharpClient client = null;

    private ScrollView scrollView;
    private CheckBox checkBox;
    private Toolbar toobar;
    private Spinner spCardType;
    private TextView selectedNameTextView;
    private RecyclerView recyclerView;
    private ImageButton imageButtonScanQR;
    private RecyclerView.Adapter rv_adapter;

    //Card
    private List<String> cardNames = null;
    /**
     * Cards loaded from the database. recyclerViewInitialisation moves the preferred card to index
     * 0 and builds paymentCardArrayList from this list in the same order, so one index addresses
     * both lists.
     */
    private List<PaymentCard> paymentCards = new ArrayList<>();
    /**
     * Display models fed to the carousel adapter. fillCardDetails clears this list before each
     * rebuild so cards are not appended twice.
     */
    private ArrayList<PaymentCardModel> paymentCardArrayList = new ArrayList<>();
    private static int ENCODE_FLAG = 1000;
    /**
     * Index of the centred card in both card lists. It is reset to 0 on every carousel rebuild and
     * updated when a scroll settles or a card is tapped.
     */
    int selected_card = 0;

    private boolean broadcastReceiverIsRegistered = false;
    /**
     * One snap helper reused across rebuilds. It is detached before each rebuild and attached
     * again after the new adapter is set.
     */
    private final SnapHelper snapHelper = new LinearSnapHelper();

    /**
     * Count of delayed reconnect attempts made so far by sendGetCardInfoBackendRequestQr, compared
     * against MAX_RETRY_COUNT.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        setContentView(R.layout.activity_customer_main);

        // Views are bound before the checkbox lookup and before loadData. Card content is not
        // filled here; onResume does that.
        initializeControls();
        initializeInstances();
        checkBox = findViewById(R.id.cb_another_card);
        loadData();
    }

    /**
     * Persists the checkbox state asynchronously through apply. checkBox must already be bound,
     * which onCreate ensures.
     */
    public void saveData() {
        editor.putBoolean(INCOGNITO, checkBox.isChecked());
        editor.apply();
    }

    public void loadData() {
        incognitoChecked = sharedPreferences.getBoolean(INCOGNITO, false);
    }

    /**
     * Copies the loaded static flag onto the checkbox. setChecked fires a listener installed by
     * checkBoxInitialisation only when the state actually changes.
     */
    public void updateViews() {
        if (incognitoChecked) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        // Order matters here. The service start and reconnect request go out first, then
        // recheckInstances refreshes user, which both checks below read. isFirstAppRun is
        // evaluated first, so it runs on every resume and clears the first-run flag once a user
        // exists. A first-run logged-in user goes to add a card, and any other logged-in user is
        // routed by preferences. With no user, recheckInstances has already opened login.
        super.onResume();
        checkService();
        recheckInstances();
        if (isFirstAppRun() && isUserLoggedIn()) {
            openNewCardPage();
        } else if (isUserLoggedIn()) {
            openQRCodeScannerOrMain();
        }
    }

    /**
     * Asks whether card info should be remembered. Yes opens the settings screen and no opens the
     * add-card screen.
     */
    private void showCardInfoAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialogChecBoxView = View.inflate(this, R.layout.alertdialog_checkbox, null);
        adRememberConfirmation = (CheckBox) alertDialogChecBoxView.findViewById(R.id.checkbox);

        alertDialog.setTitle(R.string.customer_payment_remember_card_info)
                .setView(alertDialogChecBoxView)
                .setCancelable(true)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPinXml();
                    }
                })
                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNewCardPage();
                    }
                })
                .show();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        // Returning from another screen finishes this instance and relaunches it from its original
        // intent with no transition animation. onCreate and onResume then rebuild all state
        // instead of reusing the stopped instance.
        super.onRestart();
        finish();
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            //Opening login page
            if (requestCode == 1) {
                if (resultCode != RESULT_OK) {
                    if (data != null) {
                        BootIntentReceiver.stopService(this);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MA.onActivityResult", e.toString(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void openQRCodeScannerOrMain() {
        // Does nothing without a user. A true scan_qr_back extra forces the card selection view.
        // Otherwise start_screen decides: qr_scanner (the default) hides the payment content and
        // opens the QR payment screen, card_selection shows the cards, and any other value does
        // nothing.
        if (user != null) {
            Intent intent = getIntent();
            Bundle data = intent.getExtras();
            boolean scan_qr_back;

            // Extras are only read when the extra exists, so getExtras is non-null on that path.
            if (intent.hasExtra("scan_qr_back")) {
                scan_qr_back = data.getBoolean("scan_qr_back");
            } else {
                scan_qr_back = false;
            }

            if (scan_qr_back) {
                // A primary_card of incognito shows only the incognito card. Any other value,
                // last_used by default, builds the card carousel.
                String primaryCard = sharedPreferences.getString("primary_card", "last_used");
                if (primaryCard.equals("incognito")) {
                    imageButtonScanQRInitialisationIncognito();
                    checkBoxInitialisationIncognito();
                    showIncognitoCard();
                } else {
                    fillCardDetails();
                }
            } else {
                String startPage = sharedPreferences.getString("start_screen", "qr_scanner");
                if (startPage.equals("qr_scanner")) {
                    linearLayoutPaymentContent.setVisibility(View.GONE);
                    String selectedCardName = getSelectedCardNameFromSharedPrefs();
                    cardNames = db.getPaymentCardNames(db.getActiveUser().getId());

                    // With no usable name or no stored cards, the "No card are defined" sentinel
                    // this class uses for incognito is stored first. Both branches open the QR
                    // payment screen; the other one only logs the name.
                    if (selectedCardName == null || selectedCardName.isEmpty() || selectedCardName.equals("No card are defined") || cardNames == null || cardNames.isEmpty()) {
                        SessionData.setSelectedPaymentCardName("No card are defined");
                        openQRCodePaymentActivity();
                    } else {
                        Log.d(TAG, "selectedCardName: " + selectedCardName);
                        openQRCodePaymentActivity();
                    }
                } else if (startPage.equals("card_selection")) {
                    String primaryCard = sharedPreferences.getString("primary_card", "last_used");
                    if (primaryCard.equals("incognito")) {
                        imageButtonScanQRInitialisationIncognito();
                        checkBoxInitialisationIncognito();
                        showIncognitoCard();
                    } else {
                        fillCardDetails();
                    }
                }
            }
        }
    }

    /**
     * Reads the first-run flag, defaulting to true, and clears it with a synchronous commit only
     * when a user is loaded. It returns the value read before clearing. Example: a resume with no
     * user returns true without clearing, the first resume with a user returns true and clears the
     * flag, and later calls return false.
     */
    private boolean isFirstAppRun() {
        SharedPreferences sharedPrefs = getSharedPreferences("app_first_run", MODE_PRIVATE);
        boolean ranBefore = sharedPrefs.getBoolean("snapi_first_run", true);
        if (user != null && ranBefore) {
            // The first time code has been run
            sharedPrefs.edit().putBoolean("snapi_first_run", false).commit();
        }
        return ranBefore;
    }

    private void openQRCodePaymentActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), QRCodePaymentMainActivity.class);
            // Started from the application context. Any exception is logged and swallowed, so
            // callers continue.
            startActivity(intent);
        } catch (Exception e) {
            Log.e("ACCF.openQRCodePA", e.toString(), e);
        }
    }

    private boolean isUserLoggedIn() {
        return user != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.payment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, unknown ones included, so the event is always reported as
        // consumed. The settings item opens the settings screen through openPinXml.
        switch (item.getItemId()) {
            case R.id.app_history:
                openHistoryPage();
                break;
            case R.id.app_payment_cards:
                openPaymentCardPage();
                break;
            case R.id.app_logout:
                appLogout();
                break;
            case R.id.settings:
                openPinXml();
                break;
            case R.id.profile:
                openProfilePage();
                break;
            case R.id.share_app:
                shareApp();
                break;
            case R.id.app_chat:
                startActivity(new Intent(this, MainActivity.class));
                break;

            default:
                break;
        }
        return true;
    }

    private void openHistoryPage() {
        Intent i = new Intent(this, HistoryActivity.class);
        startActivity(i);
    }

    public void shareApp() {
        try {
            // Plain-text ACTION_SEND intent started directly. A failure such as no app handling it
            // is only logged.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, createTextForSharing());
            sendIntent.setType("text/plain");

            startActivity(sendIntent);
        } catch (Exception e) {
            Log.e("MA.shareApp", e.toString(), e);
        }
    }

    private String createTextForSharing() {

        String shareText;
        // Fills the share_app_join_title string with the app name and a store listing address as
        // its two format arguments.
        shareText = getResources().getString(R.string.share_app_join_title, getResources().getString(R.string.app_name), "https://play.google.com/store/apps/details?id=rs.tp.snapi.demo");

        return shareText;
    }

    public void openPinXml() {
        Intent i = new Intent(this, SnapiSettingsActivity.class);
        startActivity(i);
    }

    /**
     * Builds a card request and sends it as a system message on the current client. The sender is
     * the active user's name, "@", the service name and a fixed slash-prefixed suffix; the request
     * also carries the stored app id and the card id. Any failure, including a null client, is
     * only logged.
     */
    private void sendGetCardInfoBackendRequest(String id) {

        try {
            String from = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
            String appId = db.getAppId();

            PPCGetCardRequestMessage message = new PPCGetCardRequestMessage("rs.tp.snapi.demo", appId, from, id);
            client.sendSystemMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "sendGetCardInfoBackendRequest " + e.getMessage());
        }
    }
    /**
     * QR-flow variant that takes the client from SessionData and reflects connection state in the
     * views. When connected it sends the request, hides the spinner and shows the connection
     * panel. When not connected and retries remain, it shows the spinner, runs checkService and
     * schedules a refresh. Once retries are used up, only the connection panel stays visible.
     * Nothing happens if SessionData has no client.
     */
    private void sendGetCardInfoBackendRequestQr(String id) {

        try {
            String from = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
            String appId = db.getAppId();

            PPCGetCardRequestMessage message = new PPCGetCardRequestMessage("rs.tp.snapi.demo", appId, from, id);
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
                if (client != null && client.isConnected()) {
                    Log.d(TAG, "client connected, send system message");
                    client.sendSystemMessage(message);
                    progressBarConnection.setVisibility(View.GONE);
                    linearLayoutPaymentConnection.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "client not connected, refreshConnectionAndResendRequest");
                    if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++;
                        Log.d(TAG, "retryCount: " + retryCount);
                        progressBarConnection.setVisibility(View.VISIBLE);
                        checkService();
                        // Uses the main looper so the delayed refresh touches views on the UI
                        // thread. It runs 2000 ms later.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                refreshConnectionAndResendRequest();
                            }
                        }, 2000);
                    } else {
                        Log.d(TAG, "retryCount: " + retryCount);
                        progressBarConnection.setVisibility(View.GONE);
                        linearLayoutPaymentConnection.setVisibility(View.VISIBLE);
                        linearLayoutPaymentContent.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure also ends with the connection panel shown and the payment content
            // hidden.
            Log.e(TAG, "sendGetCardInfoBackendRequestQr " + e.getMessage());
            progressBarConnection.setVisibility(View.GONE);
            linearLayoutPaymentConnection.setVisibility(View.VISIBLE);
            linearLayoutPaymentContent.setVisibility(View.GONE);
        }
    }

    /**
     * A public method taking a View, the signature a layout onClick attribute needs. It delegates
     * to the private variant.
     */
    public void openPaymentCardPage(View view) {
        openPaymentCardPage();
    }

    private void openPaymentCardPage() {
        Intent i = new Intent(this, PaymentCardsActivity.class);
        startActivity(i);
    }

    private void openProfilePage() {
        Intent i = new Intent(this, ProfileActivity.class);
        startActivity(i);
    }

    private void setSelectedCardTypeToSessionData() {
        // The incognito checkbox wins over the carousel. Checked stores the sentinel; unchecked
        // stores the name at selected_card, which must then be a valid index into
        // paymentCardArrayList.
        String cardName = checkBox.isChecked() ? "No card are defined" : paymentCardArrayList.get(selected_card).getName();
        SessionData.setSelectedPaymentCardName(cardName);
    }

    private void setSelectedCardNameToSharedPrefs() {
        // Stores the same choice as last_used_selection, the value
        // getSelectedCardNameFromSharedPrefs returns when primary_card is last_used.
        String cardName = checkBox.isChecked() ? "No card are defined" : paymentCardArrayList.get(selected_card).getName();
        editor.putString("last_used_selection", cardName);
        editor.apply();
    }

    private String getSelectedCardNameFromSessionData() {
        return SessionData.getSelectedPaymentCardName();
    }

    /**
     * Resolves the preferred card name from primary_card. last_used and favourite read their
     * stored selections, incognito returns the sentinel, and any other value returns the default.
     * The default is the first loaded card's name, or the sentinel when no cards are loaded.
     * Example: primary_card favourite, no favourite_selection saved and a first card named Travel
     * gives Travel.
     */
    private String getSelectedCardNameFromSharedPrefs() {
        String primaryCard = sharedPreferences.getString("primary_card", "last_used");
        String defaultSelection;

        if (paymentCards != null && !paymentCards.isEmpty()) {
            defaultSelection = paymentCards.get(0).getCardName();
        } else {
            defaultSelection = "No card are defined";
        }
        switch (primaryCard) {
            case "last_used":
                return sharedPreferences.getString("last_used_selection", defaultSelection);

            case "favourite":
                return sharedPreferences.getString("favourite_selection", defaultSelection);

            case "incognito":
                return "No card are defined";

            default:
                return defaultSelection;
        }
    }


    private void appLogout() {
        // The dialog cannot be dismissed by back or outside taps. Only OK logs out; Cancel just
        // closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.logout);
        alertDialog.setMessage(R.string.logout_question);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        disconnectAndCloseApplication();
                    }
                });

        alertDialog.setNegativeButton(R.string.cancel_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * The finally block performs the logout even if stopping the service throws. It logs the user
     * out in the database, clears the session user, disconnects the client and finishes the
     * activity.
     */
    private void disconnectAndCloseApplication() {
        try {

            stopService();

        } catch (Exception ex) {
            Log.e("MA.disconnectAndClsApp", ex.toString());
        } finally {
            Log.i("MSC.disconnectAndCloseApplication", "Logout!");
            db.logoutUser();
            SessionData.setUser(null);
            client.disconnect();
            finish();
        }
    }

    /**
     * A failure to start the background service is logged so onResume carries on.
     */
    private void startService() {
        try {
            BootIntentReceiver.startService(this);
        } catch (Exception e) {
            Log.e("CA.startService()", e.toString(), e);
        }
    }

    private void stopService() {
        try {

            BootIntentReceiver.stopService(this);

        } catch (Exception e) {
            Log.e("MA.stopService()", e.toString(), e);
        }
    }

    private void startMerchantActivity() {
        // Opens the merchant screen with insert_new_merchant set to false.
        Intent intent = new Intent(this, MerchantActivity.class);
        intent.putExtra("insert_new_merchant", false);
        this.startActivity(intent);
    }

    /**
     * Binds views and sets the starting state: connection panel and spinner hidden, payment
     * content visible. Must run after setContentView. The refresh button retries the connection on
     * demand.
     */
    private void initializeControls() {
        toobar = (Toolbar) findViewById(R.id.payment_toolbar);
        setSupportActionBar(toobar);
        scrollView = (ScrollView) findViewById(R.id.payment_scrollView);
        selectedNameTextView = (TextView) findViewById(R.id.tv_card_selected);
        cc_credit_card_overlay = (CardView) findViewById(R.id.cc_credit_card_overlay);

        linearLayoutPaymentConnection = findViewById(R.id.ll_payment_connection);
        linearLayoutPaymentContent = findViewById(R.id.ll_payment_content);
        progressBarConnection = findViewById(R.id.pb_connection);
        textViewConnection = findViewById(R.id.tv_connection);
        buttonRefresh = findViewById(R.id.b_refresh);

        linearLayoutPaymentConnection.setVisibility(View.GONE);
        linearLayoutPaymentContent.setVisibility(View.VISIBLE);
        progressBarConnection.setVisibility(View.GONE);

        buttonRefresh.setOnClickListener(v -> {
            refreshConnectionAndResendRequest();
        });
    }

    /**
     * With network, asks the service to reconnect only when the client is neither connected nor
     * already reconnecting, then re-reads the preferred card name. Without network, it shows a
     * toast and a fixed message in the connection panel, hides the refresh button and hides the
     * payment content.
     */
    private void refreshConnectionAndResendRequest() {

        if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
            Log.d(TAG, "refreshConnectionAndResendRequest, network available");
            if (client != null && !client.isConnected() && !client.isReconnectingInProgress()) {
                Log.d(TAG, "refreshConnectionAndResendRequest, reconnect if need");
                sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
            }
            getSelectedCardNameFromSharedPrefs();

        } else {
            Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
            progressBarConnection.setVisibility(View.GONE);
            linearLayoutPaymentConnection.setVisibility(View.VISIBLE);
            textViewConnection.setText("You are not connected to the internet. Please connect and reload the app.");
            buttonRefresh.setVisibility(View.GONE);
            linearLayoutPaymentContent.setVisibility(View.GONE);
        }
    }

    /**
     * First-time setup from onCreate. It stores the database manager, the settings and a factory
     * client in both fields and SessionData, and loads the active user into the field only. An
     * exception is logged and the remaining steps are skipped, leaving later fields null.
     */
    private void initializeInstances() {
        try {
            Log.i("Merchant.onCreate", "Get db manager.");
            db = DatabaseManager.getInstance(this);
            SessionData.setDatabaseManager(db);

            Log.i(TAG, "Get active user.");
            user = db.getActiveUser();

            //Get app settings
            Log.i(TAG, "Get app setting.");
            applicationSetting = db.getApplicationSetting();
            SessionData.setApplicationSetting(applicationSetting);

            Log.i(TAG, "Get client.");
            client = MSharpClientFactory.getClient(
                    "rs.tp.snapi.demo", ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);

            Log.i(TAG, "APPLICATION VERSION CODE: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            Log.i(TAG, "Device: " + Build.MANUFACTURER
                    + ", Model: " + Build.MODEL
                    + ", Android: " + Build.VERSION.RELEASE);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    /**
     * Restores only the SessionData entries that are missing. When SessionData has no user, the
     * active user is read from the database, and login opens with request code 1 if there is none.
     * Otherwise the session user replaces the field. db keeps its earlier value when SessionData
     * already holds a manager.
     */
    private void recheckInstances() {
        try {
            if (SessionData.getDatabaseManager() == null) {
                Log.i("Merchant.onResume", "Get db manager.");
                db = DatabaseManager.getInstance(this);
                SessionData.setDatabaseManager(db);
            }

            if (SessionData.getUser_2() == null) {
                Log.i(TAG, "Get active user.");
                user = db.getActiveUser();
                if (user != null) {
                    SessionData.setUser(user);
                    Log.i(TAG, "Get contacts.");
                } else {
                    //User is not logged in
                    openLogin();
                }
            } else {
                Log.i(TAG, "SessionData.getUser is not null.");
                user = SessionData.getUser_2();
                Log.i(TAG, "User: " + user.getUserName());
            }

            if (SessionData.getApplicationSetting() == null) {
                //Get app settings
                Log.i(TAG, "Get app setting.");
                applicationSetting = db.getApplicationSetting();
                SessionData.setApplicationSetting(applicationSetting);
            }

            if (SessionData.getClient() == null) {
                Log.i(TAG, "Get client.");
                client = MSharpClientFactory.getClient(
                        "rs.tp.snapi.demo", ServerInfo.SERVICE,
                        ServerInfo.CONFERENCE, ServerInfo.SEARCH);
                SessionData.setMSharpClient(client);
            }

            Log.i(TAG, "APPLICATION VERSION CODE: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            Log.i(TAG, "Device: " + Build.MANUFACTURER
                    + ", Model: " + Build.MODEL
                    + ", Android: " + Build.VERSION.RELEASE);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    private void openNewCardPage() {
        try {
            Intent i = new Intent(getApplicationContext(), AddPaymentCardActivity.class);
            startActivity(i);
        } catch (Exception ex) {
            Log.e("openNewCardPage", ex.toString());
        }
    }

    /**
     * Started for a result so onActivityResult can close this screen when login fails.
     */
    public void openLogin() {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("MA.openLogin()", e.toString());
        }
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Ensures a shared client exists, creating and storing one when SessionData has none, and
     * starts the background service. It broadcasts a reconnect request only when the client is
     * neither connected nor reconnecting, so repeated calls do not stack requests. The local
     * variable shadows the field, so the activity's client field is not changed here.
     */
    private void checkService() {
        IMSharpClient client;

        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo",
                    ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE,
                    ServerInfo.SEARCH);

            SessionData.setMSharpClient(client);
        }

        startService();

        if (client != null) {

            if (!client.isConnected() && !client.isReconnectingInProgress()) {

                sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that are registered
     * with it for this action string receive it.
     */
    private void sendBroadcastMessage(String type) {
        Intent intent = new Intent();
        intent.setAction(type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reloads the card names and cards for the active user on every call. With no stored cards it
     * falls back to the incognito card view. Otherwise the carousel is rebuilt before the scan
     * button and checkbox are set up, because both read paymentCards and selected_card as the
     * rebuild leaves them.
     */
    private void fillCardDetails() {
        try {
            // Cleared first so rebuilding on each resume does not duplicate entries.
            paymentCardArrayList.clear();
            cardNames = db.getPaymentCardNames(db.getActiveUser().getId());
            paymentCards = db.getPaymentCards(db.getActiveUser().getId());
            if (paymentCards == null || paymentCards.isEmpty()) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AddPaymentCardActivity.class);
                if (paymentCardArrayList.isEmpty()) {
                    imageButtonScanQRInitialisationIncognito();
                    checkBoxInitialisationIncognito();
                    showIncognitoCard();
                }
            } else {
                recyclerViewInitialisation();
                imageButtonScanQRInitialisation();
                checkBoxInitialisation();
            }
        } catch (Exception e) {

            Log.e(TAG, "fillCardDetails" + e.getMessage());
        }
    }

    /**
     * The starting button look and label come from paymentCards.get(0). After the carousel rebuild
     * this is the preferred card and matches selected_card 0.
     */
    private void imageButtonScanQRInitialisation() {
        imageButtonScanQR = (ImageButton) findViewById(R.id.b_scan_qr);
        int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable(paymentCards.get(0).getCardType());
        imageButtonScanQR.setBackgroundResource(backgroundDrawable);
        String selected = "with \"" + paymentCards.get(0).getCardName() + "\"";
        selectedNameTextView.setText(selected);

        imageButtonScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment needs both network and a connected client. Without a connection it shows
                // a toast and calls checkService to trigger a reconnect. Every connected path
                // stores the choice and opens the QR payment screen. paymentCardArrayList is read
                // before the checkbox test, so it must be non-empty, which holds because this
                // setup only runs when cards exist.
                if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                    if (client != null && client.isConnected()) {
                        String selectedCardName = paymentCardArrayList.get(selected_card).getName();
                        setSelectedCardTypeToSessionData();
                        setSelectedCardNameToSharedPrefs();
                        if (checkBox.isChecked()) {
                            openQRCodePaymentActivity();
                        } else if (selectedCardName != null && !selectedCardName.isEmpty()) {
                            openQRCodePaymentActivity();
                            Log.d(TAG, selectedCardName);
                        } else {
                            openQRCodePaymentActivity();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.invalid_connection, Toast.LENGTH_SHORT).show();
                        checkService();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Incognito variant with a generic Unknown brand background and a fixed label. A tap stores
     * the sentinel and opens the QR screen without checking network or connection.
     */
    private void imageButtonScanQRInitialisationIncognito() {
        imageButtonScanQR = (ImageButton) findViewById(R.id.b_scan_qr);
        int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable("Unknown");
        imageButtonScanQR.setBackgroundResource(backgroundDrawable);
        selectedNameTextView.setText("with \"Incognito card\"");
        imageButtonScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionData.setSelectedPaymentCardName("No card are defined");
                openQRCodePaymentActivity();
            }
        });
    }

    /**
     * Acts only when cards are loaded. Checking hides the carousel, shows the overlay and switches
     * to the incognito look. Unchecking restores the carousel and the look of the card at
     * selected_card. Either way the choice is stored in SessionData, in last_used_selection and in
     * the saved incognito flag.
     */
    private void checkBoxInitialisation() {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (paymentCardArrayList != null && !paymentCardArrayList.isEmpty()) {
                    if (buttonView.isChecked()) {
                        recyclerView.setVisibility(View.INVISIBLE);
                        cc_credit_card_overlay.setVisibility(View.VISIBLE);
                        int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable("Unknown");
                        imageButtonScanQR.setBackgroundResource(backgroundDrawable);
                        selectedNameTextView.setText("with \"Incognito card\"");
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        cc_credit_card_overlay.setVisibility(View.INVISIBLE);
                        int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable(paymentCards.get(selected_card).getCardType());
                        imageButtonScanQR.setBackgroundResource(backgroundDrawable);
                        String selected = "with \"" + paymentCards.get(selected_card).getCardName() + "\"";
                        selectedNameTextView.setText(selected);
                    }
                    setSelectedCardTypeToSessionData();
                    setSelectedCardNameToSharedPrefs();
                    saveData();
                }
            }
        });

    }

    private void checkBoxInitialisationIncognito() {
        // Rebinds the checkbox and hides it for incognito-only display.
        checkBox = (CheckBox) findViewById(R.id.cb_another_card);
        checkBox.setVisibility(View.INVISIBLE);
    }

    //RecyclerView methods
    private void recyclerViewInitialisation() {

        // Can run repeatedly. The snap helper is detached, and old scroll listeners and item
        // decorations are removed, before the new layout manager, adapter, snapping and decoration
        // are installed, so offsets do not pile up. It needs a non-empty paymentCards, since the
        // defaults read index 0.
        recyclerView = (RecyclerView) findViewById(R.id.card_recyclerView);
        snapHelper.attachToRecyclerView(null);
        recyclerView.clearOnScrollListeners();
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
        selected_card = 0;
        recyclerView.setHasFixedSize(true);
        CenterZoomLayoutManager centerZoomLayoutManager = new CenterZoomLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(centerZoomLayoutManager);

        // MiddleItemFinder reports the centred position through middleItemCallback, which indexes
        // paymentCards.
        recyclerView.addOnScrollListener(new MiddleItemFinder(this, centerZoomLayoutManager, middleItemCallback, 0));
        // The helper's result is kept only for primary_card values other than the three handled
        // below.
        String selectedCardName = getSelectedCardNameFromSharedPrefs();
        String primaryCard = sharedPreferences.getString("primary_card", "last_used");
        switch (primaryCard) {
            case "last_used":
                selectedCardName = sharedPreferences.getString("last_used_selection", paymentCards.get(0).getCardName());
                break;
            case "favourite":
                selectedCardName = sharedPreferences.getString("favourite_selection", paymentCards.get(0).getCardName());
                break;
            case "incognito":
                selectedCardName = "No card are defined";
                break;
        }
        // Move the preferred card to the front of the list
        if (selectedCardName != null && !selectedCardName.isEmpty() && !selectedCardName.equals("No card are defined")) {
            // Removing index i and inserting at 0 shifts the earlier cards up by one, so the loop
            // continues without skipping any. Example: A, B, C with C preferred becomes C, A, B.
            for (int i = 0; i < paymentCards.size(); i++) {
                if (paymentCards.get(i).getCardName().equals(selectedCardName)) {
                    PaymentCard selected = paymentCards.get(i);
                    paymentCards.remove(i);
                    paymentCards.add(0, selected);
                }
            }
        }
        // Display models are built in the reordered order with masked number text, so adapter
        // positions match paymentCards indices.
        for (int i = 0; i < paymentCards.size(); i++) {
            paymentCardArrayList.add(
                    new PaymentCardModel(CardBrandVisuals.setGradientDrawable(paymentCards.get(i).getCardType(), this),
                            CardBrandVisuals.setBrandLogoDrawable(paymentCards.get(i).getCardType()),
                            paymentCards.get(i).getCardName(),
                            " *** ",
                            paymentCards.get(i).getCardType(),
                            paymentCards.get(i).getCreateDate(),
                            true));
        }
        rv_adapter = new CardSelectionRecyclerViewAdapter(paymentCardArrayList, this);
        recyclerView.setAdapter(rv_adapter);

        snapHelper.attachToRecyclerView(recyclerView);

        OffsetItemDecoration decoration = new OffsetItemDecoration(this);
        recyclerView.addItemDecoration(decoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
    }

    /**
     * Called when scrolling settles. It sets the button background, label and selected_card from
     * paymentCards at that position, which matches the adapter order.
     */
    private final MiddleItemFinder.MiddleItemCallback middleItemCallback = new MiddleItemFinder.MiddleItemCallback() {
        @Override
        public void scrollFinished(int position) {
            int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable(paymentCards.get(position).getCardType());
            imageButtonScanQR.setBackgroundResource(backgroundDrawable);
            String selected = "with \"" + paymentCards.get(position).getCardName() + "\"";
            selectedNameTextView.setText(selected);
            selected_card = position;
        }
    };

    /**
     * Starts a smooth scroll that centres the tapped card. It updates the button, label and
     * selected_card immediately rather than waiting for the scroll to end.
     */
    @Override
    public void onCardListItemClick(int clickedItemIndex) {
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        centerSmoothScroller.setTargetPosition(clickedItemIndex);
        Objects.requireNonNull(recyclerView.getLayoutManager()).startSmoothScroll(centerSmoothScroller);

        int backgroundDrawable = CardBrandVisuals.setBrandBackgroundDrawable(paymentCards.get(clickedItemIndex).getCardType());
        imageButtonScanQR.setBackgroundResource(backgroundDrawable);
        String selected = "with \"" + paymentCards.get(clickedItemIndex).getCardName() + "\"";
        selectedNameTextView.setText(selected);
        selected_card = clickedItemIndex;
    }

    private void showIncognitoCard() {
        // Runs only when no card models exist. It shows the overlay card, hides the checkbox and
        // sets margins of 56 dp sideways and 24 dp vertically, converted to pixels with
        // truncation. Example: density 2.75 gives 154 and 66 pixels.
        if (paymentCardArrayList.size() == 0) {
            cc_credit_card_overlay.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);

            float d = getResources().getDisplayMetrics().density;
            int dm56 = (int) (56 * d);
            int dm24 = (int) (24 * d);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cc_credit_card_overlay.getLayoutParams();
            layoutParams.setMargins(dm56, dm24, dm56, dm24);
            cc_credit_card_overlay.requestLayout();
        }
    }

    private void showCardMessage(int i) {
        // The index must be valid in paymentCardArrayList.
        Toast.makeText(
                this,
                "\"" + paymentCardArrayList.get(i).getName() + "\" selected. Scan QR code to pay.",
                Toast.LENGTH_SHORT)
                .show();
    }

    private void showAddCardDialog() {
        // Hides the scroll content and shows a dialog that cannot be dismissed; its only button
        // opens the add-card screen.
        scrollView.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(this, R.style.SnaPiAlertDialog)
                .setTitle("No cards")
                .setMessage("There are no saved payment cards yet. To start making payments, please add a card.")
                .setPositiveButton("ADD A CARD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CustomerMainActivity.this, AddPaymentCardActivity.class);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_baseline_credit_card_24)
                .show();
    }

    /**
     * Decodes the Base64 key into an AES key spec and the Base64 card text into bytes, then
     * decrypts through EncryptionHelper. Any failure is logged and returns the masked text " ***"
     * instead of throwing.
     */
    private String decrypt(String cardInfo, String piKey) {
        try {
            byte[] encodedKey = EncryptionHelper.getByteArrayFromBase64String(piKey);
            SecretKeySpec skeySpec = new SecretKeySpec(encodedKey, "AES");

            cardInfo = EncryptionHelper.decrypt(EncryptionHelper.getByteArrayFromBase64String(cardInfo), skeySpec);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return " ***";
        }
        return cardInfo;
    }
}
