/*
 * Runs a QR payment scanner: it reads a code with the camera, or takes a link that launched the
 * activity, turns it into payment request data, opens the matching payment screen and then
 * finishes. Codes that QrCodeDataManager recognises as dynamic go straight to
 * CustomerPaymentActivity. Any other text is resolved as a link through Firebase Dynamic Links,
 * and its query parameters are packed into a StaticQrCodeTransferObject for
 * CustomerPaymentActivityStaticQr. The database manager, settings and client are shared through
 * the static SessionData holder. onCreate loads them and onResume reloads any that are missing,
 * keeps the background service running and asks for a reconnect. The camera starts only once
 * permission is granted, is stopped in onPause and is restarted on every resume after the first.
 */
package rs.tp.msharpchat.payment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.zxing.Result;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.IOException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.LoginActivity;
import rs.tp.msharpchat.MainActivity;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.ApplicationSetting;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

/**
 * Implements ZXingScannerView.ResultHandler so that the scanner view calls handleResult with each
 * decoded code once startScanner has registered this activity.
 */
public class QRCodePaymentMainActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = "QRCodePaymentMainZXing";
    /**
     * Loaded in initializeInstances and reloaded in recheckInstances when SessionData has lost its
     * database manager; logout also goes through it.
     */
    private DatabaseManager db = null;
    private User user = null;
    /**
     * Name of the private preference file. This class writes the "received" flag to it and reads
     * the "qr_scan_success_sound" switch from it.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    private Toolbar toobar;
    private Vibrator v;
    private MediaPlayer mediaPlayer;
    /**
     * Reassigned by discardTransactionResults and playSuccessSoundOrVibrate each time they run, so
     * it holds no state between calls.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Set in initializeInstances or recheckInstances; checkService uses its own local client read
     * from SessionData instead of this field.
     */
    private IMSharpClient client = null;
    private ApplicationSetting applicationSetting = null;
    private ZXingScannerView scannerView;
    /**
     * Root container that startScanner sets as the content view before it starts the camera.
     */
    private RelativeLayout constraintLayout;
    /**
     * Paired with llContent: wherever the code reveals the content it also hides this progress
     * bar, so the spinner shows only while a launching link is still being resolved.
     */
    private ProgressBar progressBar;
    private LinearLayout llContent;
    /**
     * Stays 0 until the first onResume and is then held at 1, never higher. The first resume
     * therefore skips the scanner restart, because initializeControls has already started the
     * camera.
     */
    int onResumePassedOnce = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_payment_main);

        // Shared objects are loaded before the controls are set up, since initializeControls may
        // start the scanner right away.
        initializeInstances();

        initializeControls();

        // Resets the stored "received" flag to false each time the screen is created.
        discardTransactionResults();

        // A non-null action means an outside intent, such as a tapped or externally scanned link,
        // started the screen and carries data to resolve. A null action is an in-app start, which
        // only reveals the content.
        String scheme = getIntent().getAction();

        if(scheme != null) {
            Log.d(TAG, "Came from another QR code reader");
            try {
                if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                    // With a connected client the code waits two seconds before resolving the
                    // link. Otherwise checkService starts the service and requests a reconnect,
                    // and the link is resolved anyway.
                    if (client != null && client.isConnected()) {
                        Log.i(TAG, "Client is connected");
                        Thread.sleep(2000);
                        getDynamicLinkFromFirebase(getIntent(),null);
                    }
                    else {
                        checkService();
                        // get static QR data from intent, start payment activity with these data
                        getDynamicLinkFromFirebase(getIntent(),null);
                    }
                } else {
                    // Without a network the code shows a toast and restartScanner reveals the
                    // normal content.
                    Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
                    restartScanner();
                }
            } catch (Exception e) {
                // Any exception from the steps above is only logged here.
                Log.e("QRCPMA.handleRequest", e.toString());
            }
        } else {
            Log.d(TAG, "Snapi reader");
            // In-app start: the content is revealed at once and the camera preview is already
            // running from initializeControls.
            llContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves an intent through Firebase Dynamic Links without blocking. The listeners are bound
     * to this activity, so they are dropped if it stops before the task completes. A null intent
     * falls back to the launching intent. scannedTextParam is non-null only for camera scans, and
     * the link's host is checked only in that case.
     */
    private void getDynamicLinkFromFirebase(Intent intent, String scannedTextParam) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent == null ? getIntent() : intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLink) {
                        if (pendingDynamicLink != null) {
                            Uri deepLink = pendingDynamicLink.getLink();
                            Log.d(TAG, deepLink.toString());
                            // getQueryParameter returns null for a missing parameter; the "/" or
                            // "" defaults apply only when the link itself is null. For example,
                            // "?merchantId=12&productId=7" gives merchantId "12", productId "7",
                            // and null for variantId, shopUrl, shopName and sagaId.
                            String merchantId = deepLink != null ? deepLink.getQueryParameter("merchantId") : "/";
                            String productId = deepLink != null ? deepLink.getQueryParameter("productId") : "/";
                            String variantId = deepLink != null ? deepLink.getQueryParameter("variantId") : "";
                            Log.i(TAG, "variantId:" + variantId);

                            String connectorId = "/";
                            if (deepLink != null) {
                                // The connector id is read from the raw link string rather than
                                // through getQueryParameter, so a "+" in it survives as is.
                                connectorId = getConnectorId(deepLink.toString(), connectorId);
                            }
                            Log.d(TAG, "connectorId: " + connectorId);

                            String shopUrl = deepLink != null ? deepLink.getQueryParameter("shopUrl") : "/";
                            String shopName = deepLink != null ? deepLink.getQueryParameter("shopName") : "/";
                            String sagaId = deepLink != null ? deepLink.getQueryParameter("sagaId") : "/";
                            String scannedText = scannedTextParam;
                            if(scannedText != null) {
                                // A camera scan whose text lacks the expected link host shows a
                                // toast and restarts the camera, and no payment screen opens.
                                if (!scannedText.toString().contains("snapidemo.page.link")) {
                                    Log.d(TAG, "demo QR not supported");
                                    Toast.makeText(getApplicationContext(), "QR not supported", Toast.LENGTH_SHORT).show();
                                    stopScanner();
                                    startScanner();
                                } else {
                                    Log.d(TAG, "165 SNAPI - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                                    // Empty strings fill the fifth and sixth constructor
                                    // arguments; every other value comes straight from the link.
                                    StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                                    // The intent is non-null for every camera scan arriving from
                                    // handleResult, so scan feedback plays only in this scanned
                                    // branch.
                                    if(intent != null) {
                                        playSuccessSoundOrVibrate();
                                    }
                                    openPaymentActivityForFirebaseQrCode(stoStatQRCode);
                                }
                            } else {
                                // Link that launched the activity: there is no host check and no
                                // sound, and the data goes straight to the payment screen.
                                Log.d(TAG, "205 SCANNER - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                                StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                                openPaymentActivityForFirebaseQrCode(stoStatQRCode);
                            }
                        } else {
                            // Not a dynamic link: fall back to reading the intent's data string
                            Log.d(TAG, "pendingDynamicLinkData null");
                            // When no dynamic link data comes back, the intent's plain data URI is
                            // parsed and read directly instead.
                            if (intent != null && intent.getDataString() != null) {
                                Log.i(TAG, "get data string: " + intent.getDataString());
                                tryToReadDataFromStandardLink(Uri.parse(intent.getDataString()), null);
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed lookup is only logged.
                        Log.w("MA.getDynamicLink", "getDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * The link's connector id, read raw up to the next parameter or the end, since
     * getQueryParameter would turn its "+" into a space; inDefault when the link has none.
     */
    private static String getConnectorId(String inLink, String inDefault) {
        // Returns inDefault when the link has no connector id at all.
        if (!inLink.contains("connectorId=")) {
            return inDefault;
        }
        // 12 is the length of "connectorId=". Example: "?merchantId=5&connectorId=a+b&shopName=c"
        // gives "a+b&shopName=c", and splitting at "&" keeps "a+b". Only the first occurrence is
        // read.
        return inLink.substring(inLink.indexOf("connectorId=") + 12).split("&")[0];
    }

    /**
     * Reads the same fields as the dynamic-link path, but straight from the given URI with no
     * Firebase lookup. Its one caller passes a null scanned text, so the else branch is the one
     * taken there.
     */
    private void tryToReadDataFromStandardLink(Uri deepLink, String scannedTextParam) {
        try {
            String merchantId = deepLink != null ? deepLink.getQueryParameter("merchantId") : "/";
            String productId = deepLink != null ? deepLink.getQueryParameter("productId") : "/";
            String variantId = deepLink != null ? deepLink.getQueryParameter("variantId") : "";

            String connectorId = "/";
            if (deepLink != null) {
                connectorId = getConnectorId(deepLink.toString(), connectorId);
            }
            Log.d(TAG, "connectorId: " + connectorId);

            String shopUrl = deepLink != null ? deepLink.getQueryParameter("shopUrl") : "/";
            String shopName = deepLink != null ? deepLink.getQueryParameter("shopName") : "/";
            String sagaId = deepLink != null ? deepLink.getQueryParameter("sagaId") : "/";
            String scannedText = scannedTextParam;
            if(scannedText != null) {
                if (!scannedText.toString().contains("snapidemo.page.link")) {
                    Log.d(TAG, "demo QR not supported");
                    Toast.makeText(getApplicationContext(), "QR not supported", Toast.LENGTH_SHORT).show();
                    stopScanner();
                    startScanner();
                } else {
                    Log.d(TAG, "165 SNAPI - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                    StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                    openPaymentActivityForFirebaseQrCode(stoStatQRCode);
                }
            } else {
                Log.d(TAG, "205 SCANNER - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                openPaymentActivityForFirebaseQrCode(stoStatQRCode);
            }
        } catch (Exception e) {
            // Any failure while reading reveals the content and hides the spinner, so the screen
            // does not stay on the progress bar.
            llContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Uri overload: it resolves the URI itself. When no dynamic link data comes back it reveals
     * the content instead of falling back to a data string, and it never plays scan feedback.
     */
    private void getDynamicLinkFromFirebase(Uri uri, String scannedTextParam) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(uri)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLink) {
                        if (pendingDynamicLink != null) {
                            Uri deepLink = pendingDynamicLink.getLink();
                            Log.d(TAG, deepLink.toString());
                            String merchantId = deepLink != null ? deepLink.getQueryParameter("merchantId") : "/";
                            String productId = deepLink != null ? deepLink.getQueryParameter("productId") : "/";
                            String variantId = deepLink != null ? deepLink.getQueryParameter("variantId") : "";
                            Log.i(TAG, "variantId:" + variantId);

                            String connectorId = "/";
                            if (deepLink != null) {
                                connectorId = getConnectorId(deepLink.toString(), connectorId);
                            }
                            Log.d(TAG, "connectorId: " + connectorId);

                            String shopUrl = deepLink != null ? deepLink.getQueryParameter("shopUrl") : "/";
                            String shopName = deepLink != null ? deepLink.getQueryParameter("shopName") : "/";
                            String sagaId = deepLink != null ? deepLink.getQueryParameter("sagaId") : "/";
                            String scannedText = scannedTextParam;
                            if(scannedText != null) {
                                if (!scannedText.toString().contains("snapidemo.page.link")) {
                                    Log.d(TAG, "demo QR not supported");
                                    Toast.makeText(getApplicationContext(), "QR not supported", Toast.LENGTH_SHORT).show();
                                    stopScanner();
                                    startScanner();
                                } else {
                                    Log.d(TAG, "165 SNAPI - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                                    StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                                    openPaymentActivityForFirebaseQrCode(stoStatQRCode);
                                }
                            } else {
                                Log.d(TAG, "205 SCANNER - flavor: demo, deepLink: " + deepLink + "  ci: " + connectorId + " m: " + merchantId + " p: " + productId);
                                StaticQrCodeTransferObject stoStatQRCode = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, shopName, "", "", sagaId, connectorId, variantId);
                                openPaymentActivityForFirebaseQrCode(stoStatQRCode);
                            }
                        } else {
                            Log.d(TAG, "pendingDynamicLinkData null");
                            llContent.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("MA.getDynamicLink", "getDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * Loads every shared object without checking what SessionData already holds. It publishes the
     * database manager, settings and client to SessionData, but keeps the user only in the field.
     * An exception part way through is logged and leaves the later fields null.
     */
    private void initializeInstances() {
        try {
            Log.i("Merchant.onCreate", "Get db manager.");
            db = DatabaseManager.getInstance(this);
            SessionData.setDatabaseManager(db);

            Log.i(TAG, "Get active user.");
            user = db.getActiveUser();
            Log.i(TAG, "Get app setting.");
            applicationSetting = db.getApplicationSetting();
            SessionData.setApplicationSetting(applicationSetting);

            Log.i(TAG, "Get client.");
            // The client is built from the package id and the ServerInfo endpoints;
            // recheckInstances and checkService build it the same way.
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo",
                    ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);

            // The version code and device details are only logged.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.i(TAG, "APPLICATION VERSION CODE: " + versionCode);
            Log.i(TAG, "Device: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Android: " + Build.VERSION.RELEASE);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Called on every resume: it refills only the SessionData entries that are null, so objects
     * that still exist are reused rather than rebuilt.
     */
    private void recheckInstances() {
        try {
            if (SessionData.getDatabaseManager() == null) {
                Log.i("Merchant.onResume", "Get db manager.");
                db = DatabaseManager.getInstance(this);
                SessionData.setDatabaseManager(db);
            }

            // With no user in the session, the active user is read from the database and stored.
            // If the database has none, LoginActivity is opened for a result.
            if (SessionData.getUser_2() == null) {
                Log.i(TAG, "Get active user.");
                user = db.getActiveUser();
                if (user != null) {
                    SessionData.setUser(user);
                    Log.i(TAG, "Get contacts.");
                } else {
                    // Open login
                    openLogin();
                }
            } else {
                Log.i(TAG, "SessionData.getUser is not null.");
                // A user already in the session replaces the field, and its name is logged.
                user = SessionData.getUser_2();
                Log.i(TAG, "User: " + user.getUserName());
            }

            if (SessionData.getApplicationSetting() == null) {
                Log.i(TAG, "Get app setting.");
                applicationSetting = db.getApplicationSetting();
                SessionData.setApplicationSetting(applicationSetting);
            }

            if (SessionData.getClient() == null) {
                Log.i(TAG, "Get client.");
                client = MSharpClientFactory.getClient("rs.tp.snapi.demo",
                        ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
                SessionData.setMSharpClient(client);
            }

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.i(TAG, "APPLICATION VERSION CODE: " + versionCode);
            Log.i(TAG, "Device: " + Build.MANUFACTURER + ", Model: " + Build.MODEL + ", Android: " + Build.VERSION.RELEASE);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Binds the views, then starts the camera at once if permission is already granted; otherwise
     * it asks for permission and onRequestPermissionsResult continues the flow.
     */
    private void initializeControls() {
        toobar = findViewById(R.id.payment_toolbar);
        setSupportActionBar(toobar);
        constraintLayout = findViewById(R.id.constraint_layout);
        scannerView = (ZXingScannerView) findViewById(R.id.scanner); // find the view in content layout
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        try {
            if (!isCameraPermissionGranted()) {
                askCameraPermission();
            } else {
                startScanner();
            }
        } catch (Exception e) {
            Log.e("QRCPMA.onCreate", e.toString());
        }
    }

    private boolean isCameraPermissionGranted() {
        return PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA);
    }

    // Asking permmission
    private void askCameraPermission() {
        // This request code must match the 5000 checked in onRequestPermissionsResult.
        int REQUEST_CODE_PERMISSION = 5000;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5000) {
            // A grant starts the scanner. Any denial, whether or not the system would still show a
            // rationale, opens allowCameraAlertDialog, which points the user to the app settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Do the camera related operations here
                startScanner();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !shouldShowRequestPermissionRationale(permissions[0])) {
                allowCameraAlertDialog();
            } else {
                allowCameraAlertDialog();
            }
        }
    }

    /**
     * Writes "received" as false with apply, which commits to memory at once and writes to disk in
     * the background.
     */
    private void discardTransactionResults() {
        Log.d(TAG, "discardTransactionResults");
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putBoolean("received", false);
        editor.apply();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume restarts it.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
        // The release is repeated in onStop and onDestroy. This is harmless because
        // stopAndReleaseMediaPlayer nulls the field after the first release.
        stopAndReleaseMediaPlayer();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        stopAndReleaseMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        stopAndReleaseMediaPlayer();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume: it ensures the service and client exist, then refills any session
        // objects that were lost while in the background.
        checkService();
        recheckInstances();
        // Trace: on the first resume the counter is 0, so there is no restart and the counter
        // becomes 1. Every later resume sees 1, stops the camera and starts it again.
        if (onResumePassedOnce > 0) {
            stopScanner();
            startScanner();
        }
        if (onResumePassedOnce == 0) {
            onResumePassedOnce++;
        }
    }

    /**
     * Takes the session client or creates and publishes one, then starts the background service on
     * every call. A reconnect is requested only when the client is neither connected nor already
     * reconnecting, which avoids sending duplicate requests.
     */
    private void checkService() {
        Log.d(TAG, "checkService");
        IMSharpClient client;
        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo",
                    ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }

        startService();
        if (client != null && !client.isConnected() && !client.isReconnectingInProgress()) {
            sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void sendBroadcastMessage(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Chooses the scan feedback from the ringer mode. Normal mode plays the sound if the
     * preference allows it (default on) and also vibrates when the system vibrate-when-ringing
     * setting is 1. Silent mode does nothing. Vibrate mode always vibrates, whatever the
     * preference says.
     */
    private void playSuccessSoundOrVibrate() {
        Log.d(TAG, "playSuccessSoundOrVibrate");
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        boolean playSound = sharedPreferences.getBoolean("qr_scan_success_sound", true);
        // Check Ringer mode so we can decide whether to vibrate
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (mAudioManager != null) {
            switch (mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    // Reads 0 when the system setting is absent, which counts as no vibration.
                    final int vibrateWhenRinging = Settings.System.getInt(getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING, 0);
                    final boolean shouldVibrateWhenRinging = (1 == vibrateWhenRinging);
                    if (shouldVibrateWhenRinging) {
                        Log.d(TAG, "VIBRATE_WHEN_RINGING");
                        if (playSound)
                            playSuccessSound();
                        vibrate();
                    } else {
                        Log.d(TAG, "VIBRATE_WHEN_RINGING FALSE");
                        if (playSound)
                            playSuccessSound();
                    }

                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    Log.d(TAG, "RINGER_MODE_SILENT");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.d(TAG, "RINGER_MODE_VIBRATE");
                    vibrate();
                    break;
            }
        }
    }

    private void playSuccessSound() {
        Log.d(TAG, "playSuccessSound");
        createAndStartMediaPlayer();
    }

    /**
     * Vibrates once for 400 ms, using VibrationEffect on API 26 and above and the older
     * millisecond call below that. Nothing happens when there is no vibrator service.
     */
    private void vibrate() {
        Log.d(TAG, "vibrate");
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (v != null) {
                v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (v != null) {
                //deprecated in API 26
                v.vibrate(400);
            }
        }
    }

    /**
     * Creates a new player on every call and stores it in the field. It loads the raw success
     * sound through an android.resource URI, tags it as a notification sound and prepares it
     * synchronously before playing.
     */
    private void createAndStartMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            // The URI combines this package name with the raw resource id, so it resolves to the
            // sound bundled in the APK.
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.payment_success));
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        } else {
            mediaPlayer.start();
        }
    }

    /**
     * Stops and releases the player, then nulls the field so that repeated calls do nothing. An
     * exception, such as stop in an invalid player state, is only logged.
     */
    private void stopAndReleaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void handleResult(Result result) {
        // Called by the scanner with each decoded code; surrounding whitespace is trimmed before
        // any checks.
        Log.d(TAG, "handleResult deepLink: " + result.toString());
        String snapiDeepLink = result.getText().trim();
        // A dynamic code (QrCodeDataManager's format) carries the whole payment request
        QrCodeDataManager qrCodeDataManager = new QrCodeDataManager();
        // A dynamic code already carries its payment data, so it skips the link lookup and goes
        // straight to CustomerPaymentActivity.
        if (qrCodeDataManager.isQrCodeDynamic(snapiDeepLink)) {
            openPaymentActivityForDynamicQrCode(qrCodeDataManager.getPaymentData(snapiDeepLink));
            return;
        }
        // Any other text is wrapped in an ACTION_VIEW intent for Firebase to resolve. The raw text
        // is passed along so the host check and scan feedback apply.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapiDeepLink));
        getDynamicLinkFromFirebase(intent, snapiDeepLink);
    }

    /**
     * Each open method puts the transfer object under the same extra key, starts the target screen
     * and finishes this one, so going back from the payment screen does not return to the scanner.
     */
    private void openPaymentActivityForDynamicQrCode(QrCodeTransferObject qrCodeTransferObject) {
        Intent intent = new Intent(this, CustomerPaymentActivity.class);
        intent.putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, qrCodeTransferObject);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the same target and uses the same extra key as openPaymentActivityForFirebaseQrCode.
     */
    private void openPaymentActivityForStaticQrCode(StaticQrCodeTransferObject qrCodeTransferObject) {
        Intent intent = new Intent(this, CustomerPaymentActivityStaticQr.class);
        intent.putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, qrCodeTransferObject);
        startActivity(intent);
        finish();
    }

    private void openPaymentActivityForFirebaseQrCode(StaticQrCodeTransferObject qrCodeTransferObject) {
        Intent intent = new Intent(this, CustomerPaymentActivityStaticQr.class);
        intent.putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, qrCodeTransferObject);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * A public method taking a View, the signature a layout's onClick attribute calls.
     */
    public void goBack(View view) {
        goBack();
    }

    /**
     * Stops the camera, finishes this screen and opens CustomerMainActivity with "scan_qr_back"
     * set. FLAG_ACTIVITY_CLEAR_TOP clears any screens above an existing instance of it in the
     * task.
     */
    private void goBack() {
        try {
            stopScanner();
        } catch (Exception e) {
            Log.e("QRCPMA.goBack", e.toString());
        }
        finish();
        Intent openMainActivity = new Intent();
        openMainActivity.putExtra("scan_qr_back", true);
        openMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openMainActivity.setClass(getApplicationContext(), CustomerMainActivity.class);
        startActivity(openMainActivity);
    }

    private void startScanner() {
        // Makes constraintLayout the content view. The result handler is set before startCamera so
        // the first decoded code already reaches handleResult.
        setContentView(constraintLayout);
        scannerView.setResultHandler(this);
        scannerView.startCamera(); // start camera
    }

    private void stopScanner() {
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    /**
     * Stops the camera and reveals the content with the spinner hidden; it does not start the
     * camera again.
     */
    private void restartScanner() {
        if (scannerView != null) {
            scannerView.stopCamera();
            llContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    // ----------------------- Menu & Actionbar ----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes each known item to its screen or action. The method returns true for any item,
        // including ids not listed here.
        switch (item.getItemId()) {
            case R.id.app_payment_cards:
                openPaymentCardPage();
                break;
            case R.id.app_history:
                openHistoryPage();
                break;
            case R.id.profile:
                openProfilePage();
                break;
            case R.id.share_app:
                shareApp();
                break;
            case R.id.settings:
                openPinXml();
                break;
            case R.id.app_logout:
                appLogout();
                break;
            case R.id.app_chat:
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
        return true;
    }

    private void openPaymentCardPage() {
        startActivity(new Intent(this, PaymentCardsActivity.class));
    }

    private void openHistoryPage() {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /**
     * Sends the share text through the system chooser as plain text. A failure, such as no app
     * able to handle ACTION_SEND, is only logged.
     */
    public void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, createTextForSharing());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } catch (Exception e) {
            Log.e("MA.shareApp", e.toString(), e);
        }
    }

    /**
     * Fills the share-title string resource with the app name and the store listing address.
     */
    private String createTextForSharing() {
        return getResources().getString(R.string.share_app_join_title,
                getResources().getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=rs.tp.snapi.demo");
    }

    private void openProfilePage() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    public void openPinXml() {
        Intent openSettings = new Intent();
        openSettings.setClass(getApplicationContext(), SnapiSettingsActivity.class);
        startActivity(openSettings);
    }

    /**
     * Shows a confirmation dialog that cannot be dismissed by tapping outside it. OK logs out and
     * closes the app; Cancel only closes the dialog.
     */
    private void appLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_question);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                disconnectAndCloseApplication();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stopping the service may fail, but the finally block still logs the user out in the
     * database, clears the session user, disconnects the client and removes the whole task.
     */
    private void disconnectAndCloseApplication() {
        try {
            stopService();
        } catch (Exception e) {
            Log.e("MA.disconnectAndClsApp", e.toString());
        } finally {
            Log.i("MSC.disconnectAndCloseApplication", "Logout!");
            db.logoutUser();
            SessionData.setUser(null);
            client.disconnect();
            finishAndRemoveTask();
        }
    }

    /**
     * Any failure to start the service through BootIntentReceiver is logged and not passed on.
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

    public void openLogin() {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoginActivity.class);
            // Started for a result with request code 1.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("MA.openLogin()", e.toString());
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with one button that opens this app's system
     * settings page so the user can grant the camera permission.
     */
    public void allowCameraAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SnaPiPermissionAlertDialog);
        builder.setTitle(R.string.camera_alert_title);
        builder.setMessage(R.string.camera_alert_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.camera_alert_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Open this app's system settings page so the user can grant the camera permission
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                // NEW_TASK is required because the activity is started from the application
                // context rather than the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack
                // and the recents list. When the user comes back, onResume runs and, after the
                // first resume, restarts the scanner.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                getApplication().startActivity(intent);
            }
        });
        builder.show();
    }

}
