/*
 * Keeps the chat client session alive in the background and turns its events into notifications
 * and in-process broadcasts. onCreate builds the payment listeners, the shared DatabaseManager,
 * the stored active user and the client, and onStartCommand depends on all of them. onStartCommand
 * then logs that user in on a worker thread, binds message types and listeners to the client, and
 * registers one local and one connectivity receiver. Login success runs onSuccessfulLogin, which
 * starts message reception and runs one resend pass for unsent messages, undelivered messages and
 * read statuses; each pass is an AsyncTask held back by a boolean flag that its onPostExecute
 * clears. Shared state lives in SessionData (client, database, user, phone book) and in
 * actualProcessingSingleConversations, which is only changed or copied while holding the service's
 * monitor.
 */
package rs.tp.msharpchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.utils.IMSharpConnectionDetails;
import com.tp.msharp.client.utils.IMSharpLoginDetails;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.MessageUpdatedChatActivity;
import rs.tp.msharpchat.helper.NotificationMessage;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.ServiceTools;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.helper.UsernameHash;
import rs.tp.msharpchat.model.CMSNotification;
import rs.tp.msharpchat.model.CallLock;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.model.ProviderCategory;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.PaymentConstants;
import rs.tp.msharpchat.payment.TransactionResultActivity;
import rs.tp.msharpchat.util.AlarmManagerUtil;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.ConnectionUtil;
import rs.tp.msharpchat.util.MessageStatusNotifier;
import rs.tp.msharpchat.util.NotificationUtil;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.ShortcutBadger;
import rs.tp.msharpchat.util.WakelockManager;
import rs.tp.msharpchat.util.listener.CmsNotificationListener;
import rs.tp.msharpchat.util.listener.ContactRefreshListener;
import rs.tp.msharpchat.util.listener.ConversationNotificationListener;
import rs.tp.msharpchat.util.listener.FileReceivedListener;
import rs.tp.msharpchat.util.listener.MainIntentServiceConnectionListener;
import rs.tp.msharpchat.util.listener.MultiChatConversationCreatedServiceListener;
import rs.tp.msharpchat.util.listener.RequestMessageStatusReceivedListener;
import rs.tp.msharpchat.util.listener.ServiceContactsChangedListener;
import rs.tp.msharpchat.util.listener.ServiceMessageUpdateListener;
import rs.tp.msharpchat.util.listener.VoIPRegistrationAcqRequestListener;
import rs.tp.msharpchat.util.listener.payment.PPCAddCardResponseListener;
import rs.tp.msharpchat.util.listener.payment.PPCDeleteCardResponseListener;
import rs.tp.msharpchat.util.listener.payment.PPCGetCardResponseListener;
import rs.tp.msharpchat.util.listener.payment.PPCUpdateCardResponseListener;
import rs.tp.msharpchat.util.listener.payment.PkmKeyResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi2PreAuthResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi2ProductAvailabilityResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi2SaleResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi2UpdateOrderEmailAndAddressResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi3PreAuthResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi3ProductAvailabilityResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPi3SaleResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiPostAuthResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiPreAuthResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiProductAvailabilityResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiSaleResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiSendPaymentStatusResponseListener;
import rs.tp.msharpchat.util.listener.payment.SnaPiUpdateOrderEmailAndAddressResponseListener;
import rs.tp.msharpchat.util.message.CMSNotificationMessage;
import rs.tp.msharpchat.util.message.firebase.SetFirebaseTokenMessage;
import rs.tp.msharpchat.util.message.payment.GetPaymentEncKeyRequestMessage;
import rs.tp.msharpchat.util.message.payment.GetPaymentEncKeyResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCAddCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCDeleteCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCGetCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.PPCUpdateCardResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage3;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage3;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage3;
import rs.tp.msharpchat.util.message.payment.SnaPiSendPaymentStatusResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage2;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationAnswerMessage;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.msharpchat.util.network.NetworkType;
import rs.tp.snapi.R;

/**
 * Implementing ICreateOrOpenMultiChat and IMessageUpdated lets listeners that are given `this`
 * call back into the service. createAndOpenMultiChat(Conversation) and messageUpdated do real
 * work; the IMSharpConversation overload and runOnUiThread have empty bodies.
 */
public class MainIntentService extends Service implements ICreateOrOpenMultiChat, IMessageUpdated {

    /**
     * Local broadcast actions, each prefixed with the class name. registerReceiver adds the
     * actions this service handles itself to its filter. The service sends others, such as
     * NEW_CONTENT_AVAILABLE, MESSAGE_UPDATED, CONTACT_IS_CHANGED, CONVERSATION_CHANGED,
     * REFRESH_AFTER_LOGIN and LOGIN_FAILED, out to screens. RECONNECT_IF_NEED is both sent, by
     * checkService, and received, by this service's own receiver.
     */
    public final static String USER_IS_LOGGED = "MainIntentService.USER_IS_LOGGED";
    public final static String USER_IS_RECONNECTED = "MainIntentService.USER_IS_RECONNECTED";
    public final static String BADGER_REFRESH = "MainIntentService.BADGER_REFRESH";
    public final static String PROVIDER_CONTENT_OPENED = "MainIntentService.PROVIDER_CONTENT_OPENED";
    public final static String NEW_CONTENT_AVAILABLE = "MainIntentService.NEW_CONTENT_AVAILABLE";
    public final static String MESSAGE_UPDATED = "MainIntentService.MESSAGE_UPDATED";
    public final static String CONTACT_IS_CHANGED = "MainIntentService.CONTACT_IS_CHANGED";
    public final static String CONVERSATION_CHANGED = "MainIntentService.CONVERSATION_CHANGED";
    public final static String REFRESH_AFTER_LOGIN = "MainIntentService.REFRESH_AFTER_LOGIN";
    public final static String LOGIN_FAILED = "MainIntentService.LOGIN_FAILED";
    public final static String RECONNECT_IF_NEED = "MainIntentService.RECONNECT_IF_NEED";
    public final static String RECONNECT_QUICK_FOR_CALL = "MainIntentService.RECONNECT_QUICK_FOR_CALL";
    public final static String CMS_NOTIFICATIONS_CHANGED = "MainIntentService.CMS_NOTIFICATIONS_CHANGED";
    public final static String SEND_MISSED_CALL_MESSAGE = "MainIntentService.SEND_MISSED_CALL_MESSAGE";
    public final static String SEND_INCOMING_CALL_MESSAGE = "MainIntentService.SEND_INCOMING_CALL_MESSAGE";
    public final static String SEND_OUTGOING_CALL_MESSAGE = "MainIntentService.SEND_OUTGOING_CALL_MESSAGE";
    /**
     * CALLER_ID and REGISTERED are extra keys, not actions. A SEND_VOIP_REGISTRATION_RESULT intent
     * carries the caller id and the registration flag under them, and the receiver reads them back
     * with these same constants.
     */
    public final static String CALLER_ID = "MainIntentService.CALLER_ID";
    public final static String DEVICE_IDLE_MODE = "MainIntentService.DEVICE_IDLE_MODE";
    public final static String AUTO_RESEND_INTERVAL_CHANGED = "MainIntentService.AUTO_RESEND_INTERVAL_CHANGED";
    public final static String CONTENT_UPDATE_INTERVAL_CHANGED = "MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED";
    public final static String FIREBASE_TOKEN_CHANGED = "MainIntentService.FIREBASE_TOKEN_CHANGED";
    public final static String RESTART_VOIP_SERVICE = "MainIntentService.RESTART_VOIP_SERVICE";
    public final static String SEND_VOIP_REGISTRATION_RESULT = "MainIntentService.SEND_VOIP_REGISTRATION_RESULT";
    public final static String REGISTERED = "MainIntentService.REGISTERED";
    public final static String DISCONNECT_CLIENT = "MainIntentService.DISCONNECT_CLIENT";
    public final static String CLOSE_CALL_ACTIVITY = "MainIntentService.CLOSE_CALL_ACTIVITY";
    public final static String CHANGE_RINGING_STATUS = "MainIntentService.CHANGE_RINGING_STATUS";
    public final static String PPC_ADD_CARD_RESPONSE = "MainIntentService.PPC_ADD_CARD_RESPONSE";
    public final static String PPC_REMOVE_CARD_RESPONSE = "MainIntentService.PPC_REMOVE_CARD_RESPONSE";
    public final static String PPC_GET_CARD_RESPONSE = "MainIntentService.PPC_GET_CARD_RESPONSE";
    public final static String SNAPI_PRODUCT_AVAILABILITY_RESPONSE = "MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE";
    public final static String SNAPI2_PREAUTH_RESPONSE = "MainIntentService.SNAPI2_PREAUTH_RESPONSE";
    public final static String SNAPI3_PREAUTH_RESPONSE = "MainIntentService.SNAPI3_PREAUTH_RESPONSE";
    public final static String SNAPI2_SALE_RESPONSE = "MainIntentService.SNAPI2_SALE_RESPONSE";
    public final static String SNAPI3_SALE_RESPONSE = "MainIntentService.SNAPI3_SALE_RESPONSE";
    public final static String SNAPI_POSTAUTH_RESPONSE = "MainIntentService.SNAPI_POSTAUTH_RESPONSE";
    public final static String SNAPI_PREAUTH_RESPONSE = "MainIntentService.SNAPI_PREAUTH_RESPONSE";
    public final static String SNAPI_SALE_RESPONSE = "MainIntentService.SNAPI_SALE_RESPONSE";
    public final static String SNAPI_UPDATE_ORDER_RESPONSE = "MainIntentService.SNAPI_UPDATE_ORDER_RESPONSE";
    public final static String SNAPI_UPDATE_ORDER_RESPONSE2 = "MainIntentService.SNAPI_UPDATE_ORDER_RESPONSE2";

    /**
     * The name is appended directly to BitmapHelper.DEFAULT_STORAGE_DIRECTORY by writeLog, so it
     * has to keep its leading slash to form a path inside that folder.
     */
    public static final String LOG_FILE_NAME = "/logPi.txt";
    /**
     * The sleep for one wait attempt in waitForContactListProcess. With that method's cap of 10
     * attempts, the total wait is at most 10 × 1000 ms = 10 seconds over the whole service
     * lifetime.
     */
    private static final int WAIT_FOR_CONTACT_LIST_PROCESS_TIMEOUT = 1000;

    /**
     * Static so that other classes can read the last conversation shown in a chat notification
     * through getLastNotificationMSharpConversation without a service instance. Only activateChat
     * writes it, and only when the database copy of the conversation was found.
     */
    private static IMSharpConversation lastNotificationMSharpConversation;

    /**
     * The conversation, file, contact, message-update, status-request, contact-refresh and CMS
     * listeners are created lazily by checkListeners. The payment listeners below them are created
     * once in onCreate. The instances are reused so that the remove calls in onUnbind target the
     * same objects that onStartCommand added.
     */
    private ConversationNotificationListener notificationListener = null;
    private FileReceivedListener fileReceivedListener;
    private ServerPingWithAlarmManager serverPingWithAlarmManager;
    private ServiceContactsChangedListener contactsChangedListener;
    private ServiceMessageUpdateListener messageUpdateListener = null;
    private RequestMessageStatusReceivedListener requestMessageStatusReceivedListener;
    private CmsNotificationListener cmsNotificationListener = null;
    private VoIPRegistrationAcqRequestListener voipRegistrationAcqListener = null;
    private PkmKeyResponseListener pkmKeyResponseListener = null;
    private MultiChatConversationCreatedServiceListener multiConversationCreatedListener;
    private ContactRefreshListener contactRefreshListener;
    private PPCAddCardResponseListener ppcAddCardResponseListener = null;
    private PPCGetCardResponseListener ppcGetCardResponseListener = null;
    private PPCUpdateCardResponseListener ppcUpdateCardResponseListener = null;
    private PPCDeleteCardResponseListener ppcDeleteCardResponseListener = null;
    private SnaPiProductAvailabilityResponseListener snaPiProductAvailabilityResponseListener = null;
    private SnaPi2ProductAvailabilityResponseListener snaPi2ProductAvailabilityResponseListener = null;
    private SnaPi3ProductAvailabilityResponseListener snaPi3ProductAvailabilityResponseListener = null;
    private SnaPi2PreAuthResponseListener snaPi2PreAuthResponseListener = null;
    private SnaPi3PreAuthResponseListener snaPi3PreAuthResponseListener = null;
    private SnaPi2SaleResponseListener snaPi2SaleResponseListener = null;
    private SnaPi3SaleResponseListener snaPi3SaleResponseListener = null;
    private SnaPiPostAuthResponseListener snaPiPostAuthResponseListener = null;
    private SnaPiPreAuthResponseListener snaPiPreAuthResponseListener = null;
    private SnaPiSaleResponseListener snaPiSaleResponseListener = null;
    private SnaPiSendPaymentStatusResponseListener snaPiSendPaymentStatusResponseListener = null;
    private SnaPiUpdateOrderEmailAndAddressResponseListener snaPiUpdateOrderEmailAndAddressResponseListener = null;
    private SnaPi2UpdateOrderEmailAndAddressResponseListener snaPi2UpdateOrderEmailAndAddressResponseListener = null;

    /**
     * The client conversations that have messageUpdateListener attached by
     * addConversationsToProcessingList. Every method that changes the list is synchronized on the
     * service, and the offline refresh task copies it under the same lock. The contains check
     * before each add keeps a conversation from getting the listener twice.
     */
    private List<IMSharpConversation> actualProcessingSingleConversations = new ArrayList<>();
    private IMSharpClient client = null;
    private User user = null;
    private DatabaseManager databaseManager;
    /**
     * Starts as true and is only refreshed from shared preferences when CMS_NOTIFICATIONS_CHANGED
     * arrives. Until then, incoming CMS notifications are stored and shown.
     */
    private boolean cmsNotificationsEnabled = true;
    /**
     * The resend age window, kept as the raw string from preferences ("30" by default, "" if
     * reading fails). It is handed unchanged to each resend query in the database manager.
     */
    private String autoResendInterval = "";
    /**
     * Re-entry guards for the three timed resend passes. A guard is cleared when its task is
     * started and set again in that task's onPostExecute, so at most one task of each kind runs at
     * a time. sendAllUndeliveredReadStatuses has no such guard.
     */
    private boolean serviceCanSendUnsentMessages = true;
    private boolean serviceCanSendUndeliveredMessages = true;
    private boolean serviceCanSendReadStatusRequestsSystemMessages = true;
    /**
     * Resend and check periods: unsent messages every 60 s, undelivered every 90 s, keep-alive
     * check every 60 s, read-status requests every 150 s. In each case the first run comes one
     * period after scheduling.
     */
    private final int NUMBER_OF_MILLISECONDS_TO_SEND_UNSENT_MESSAGES = 60000;
    private final int NUMBER_OF_MILLISECONDS_TO_SEND_UNDELIVERED_MESSAGES = 90000;
    private final int NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE = 60000;
    private final int NUMBER_OF_MILLISECONDS_TO_SEND_REQUEST_MESSAGES_FOR_STATUS_READ = 150000;
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. That is larger than
     * Integer.MAX_VALUE (2,147,483,647), so the factors are long literals to keep the product from
     * overflowing int arithmetic.
     */
    private final long NUMBER_OF_MILLISECONDS_TO_DELETE_ALL_LOCALLY_SAVED_CMS_FILES_OLDER_THAN = 30l * 24l * 60l * 60l * 1000l;
    /**
     * Keeps registerReceiver from registering both receivers a second time when onStartCommand
     * runs again for a later start request.
     */
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * Set when loginUser begins and cleared by userIsLogged or loginFailed. While it is true, the
     * RECONNECT_IF_NEED and RECONNECT_QUICK_FOR_CALL branches do nothing, so a reconnect does not
     * run alongside a login.
     */
    private boolean loginUserInProgress = false;
    /**
     * The connectivity receiver ignores its first CONNECTIVITY_CHANGE delivery after registration
     * and only reacts from the second delivery on. This flag records that the first delivery has
     * passed.
     */
    private boolean connectivityActionIsTriggered = false;
    /**
     * Never reset. Because of that, the 10-attempt cap in waitForContactListProcess applies to all
     * calls together: after ten sleeps in total, later calls return at once even if the phone book
     * list is still empty.
     */
    private int numberOfWaitAttemptsForContactList = 0;
    /**
     * The long-running logcat process started by writeLog on releases after KitKat. It is kept so
     * the next writeLog call can destroy it before starting a new one.
     */
    private Process logcatProcess = null;

    /**
     * Prepares the state that onStartCommand uses. Everything runs in one try block, so an
     * exception partway through only gets logged, and every field after the failing step keeps its
     * default (client stays null, for example).
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try{
            autoResendInterval = getAutoResendInterval();

            pkmKeyResponseListener = new PkmKeyResponseListener(this);
            ppcAddCardResponseListener = new PPCAddCardResponseListener(this);
            ppcGetCardResponseListener = new PPCGetCardResponseListener(this);
            ppcUpdateCardResponseListener = new PPCUpdateCardResponseListener(this);
            ppcDeleteCardResponseListener = new PPCDeleteCardResponseListener(this);
            snaPiProductAvailabilityResponseListener = new SnaPiProductAvailabilityResponseListener(this);
            snaPi2ProductAvailabilityResponseListener = new SnaPi2ProductAvailabilityResponseListener(this);
            snaPi3ProductAvailabilityResponseListener = new SnaPi3ProductAvailabilityResponseListener(this);
            snaPi2PreAuthResponseListener = new SnaPi2PreAuthResponseListener(this);
            snaPi3PreAuthResponseListener = new SnaPi3PreAuthResponseListener(this);
            snaPi2SaleResponseListener = new SnaPi2SaleResponseListener(this);
            snaPi3SaleResponseListener = new SnaPi3SaleResponseListener(this);
            snaPiPostAuthResponseListener = new SnaPiPostAuthResponseListener(this);
            snaPiPreAuthResponseListener = new SnaPiPreAuthResponseListener(this);
            snaPiSaleResponseListener = new SnaPiSaleResponseListener(this);
            snaPiSendPaymentStatusResponseListener = new SnaPiSendPaymentStatusResponseListener(this);
            snaPiUpdateOrderEmailAndAddressResponseListener = new SnaPiUpdateOrderEmailAndAddressResponseListener(this);
            snaPi2UpdateOrderEmailAndAddressResponseListener = new SnaPi2UpdateOrderEmailAndAddressResponseListener(this);

            // Reuses the DatabaseManager already published in SessionData so that screens and the
            // service share one instance. Only when none exists does it create one and publish it.
            if (SessionData.getDatabaseManager() != null) {
                databaseManager = SessionData.getDatabaseManager();
            } else {
                databaseManager = DatabaseManager.getInstance(this);
                SessionData.setDatabaseManager(databaseManager);
            }

            // Schedules the repeating keep-alive alarm through AlarmManagerUtil. The alarm is
            // scheduled on every onCreate, including each restart of the service.
            AlarmManagerUtil.createAlarmManagerKeepAliveServiceScheduledTask(this);

            // The active user can be null when nobody is logged in. In that case onStartCommand
            // calls loginFailed instead of starting a login.
            user = databaseManager.getActiveUser();
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            // published as the DatabaseManager is, for a start with no screen (boot, alarm)
            SessionData.setMSharpClient(client);
            // The FTP details are set globally on MSharpUtilsFactory, so every file transfer the
            // client makes later uses this server and login.
            MSharpUtilsFactory.setFtpConnectionDetails(ServerInfo.FTP_SERVER_ADDRESS, ServerInfo.FTP_SERVER_PORT, ServerInfo.FTP_SERVER_LOGIN_USERNAME, ServerInfo.FTP_SERVER_LOGIN_PASSWORD);
        }catch (Exception e){
            Log.e("MIS.onCreate", e.toString());
        }
    }

    /**
     * Returns no binder, so binding clients get no interface. The service is driven by start
     * commands and local broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Detaches the client and phone book listeners that onStartCommand attached, then removes
     * messageUpdateListener from every tracked conversation and empties the list.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        client.removeConversationsChangedListener(notificationListener);
        client.removeFileReceivedListener(fileReceivedListener);
        client.removeContactsChangedListener(contactsChangedListener);
        PhoneBookManager.getInstance().removeContactRefreshListener(contactRefreshListener);
        client.removeSystemMessageReceivedListener(cmsNotificationListener ,"tp.rs.cmsnotification");
        client.removeRequestMessageStatusReceivedListener(requestMessageStatusReceivedListener);
        removeAllConversationsFromActualProcessingConversationList();

        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    /**
     * Tears the service down in a fixed order: it cancels the chat notification, unregisters both
     * receivers, asks the keep-alive service to start, clears the opening-chat flag, shuts down
     * the ping alarm, and then ends the process.
     */
    @Override
    public void onDestroy() {
        removeNotification();
        //unregistering broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // The connectivity receiver was only registered when isAppStartGranted held in
        // onStartCommand, so the same check guards its removal. An exception from unregistering is
        // caught and logged.
        if (PermissionUtils.isAppStartGranted(this)) {
            try {
                unregisterReceiver(globalBroadcastReceiver);
            } catch (Exception e) {
                Log.e("MIS.onDestroy", Objects.requireNonNull(e.getMessage()));
            }
        }

        // Asks BootIntentReceiver to start the keep-alive service before this service goes away.
        // That gives the app a path back to a running service after the process exits below.
        BootIntentReceiver.startKeepAliveService(this);
        SessionData.setIsOpeningChat(getApplication(), false);

        try {
            // ServerPingWithAlarmManager.onDestroy is static. The field only decides whether it is
            // called.
            if (serverPingWithAlarmManager != null) {
                ServerPingWithAlarmManager.onDestroy();
            }
        } catch (Exception e) {
            Log.e("MIS.onDestroy", e.getMessage(), e);
        }

        stopSelf();
        super.onDestroy();

        // System.exit(0) ends the whole app process. Every HandlerThread, AsyncTask and listener
        // registration in the process goes with it, and any later start begins again from
        // onCreate.
        System.exit(0);
    }

    /**
     * Runs on every start request. When app start is allowed, it prepares the listeners and
     * receivers, starts login, binds every system-message type to its listener, attaches the other
     * client listeners, and starts the log capture, keep-alive and CMS cleanup. Otherwise it stops
     * the services.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (PermissionUtils.isAppStartGranted(this)) {

                flags = 1;
                // Listeners must exist before the add calls below. checkListeners only creates the
                // missing ones, so a repeated start passes the client the same instances again.
                checkListeners();

                registerReceiver();

                // Login goes on a separate thread because loginUser opens an asset stream and
                // starts the client login, and onStartCommand runs on the main thread.
                if (user != null) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            loginUser(user.getUserName(), user.getPassword());
                        }
                    });

                    t.start();

                } else {
                    // With no stored user, screens are told through LOGIN_FAILED so they can ask
                    // for credentials.
                    loginFailed();
                }

                // Each pair registers a message class under an element name and namespace, then
                // binds a listener to that same namespace string. Adding a new response type means
                // adding both calls with matching namespaces, plus a listener field created in
                // onCreate.
                client.registerSystemMessage(CMSNotificationMessage.class, CMSNotificationMessage.MESSAGE_NAME, CMSNotificationMessage.NAMESPACE);
                client.addSystemMessageReceivedListener(cmsNotificationListener, CMSNotificationMessage.NAMESPACE);

                client.registerSystemMessage(GetPaymentEncKeyResponseMessage.class, "pkmresponsemessage", "tp.rs.pkmresponsemessage");
                client.addSystemMessageReceivedListener(pkmKeyResponseListener, "tp.rs.pkmresponsemessage");

                client.registerSystemMessage(PPCAddCardResponseMessage.class, "ppcmaddcardresponsemessage", "tp.rs.ppcmaddcardresponsemessage");
                client.addSystemMessageReceivedListener(ppcAddCardResponseListener, "tp.rs.ppcmaddcardresponsemessage");

                client.registerSystemMessage(PPCGetCardResponseMessage.class, "ppcmgetcardresponsemessage", "tp.rs.ppcmgetcardresponsemessage");
                client.addSystemMessageReceivedListener(ppcGetCardResponseListener, "tp.rs.ppcmgetcardresponsemessage");

                client.registerSystemMessage(PPCUpdateCardResponseMessage.class, "ppcmupdatecardresponsemessage", "tp.rs.ppcmupdatecardresponsemessage");
                client.addSystemMessageReceivedListener(ppcUpdateCardResponseListener, "tp.rs.ppcmupdatecardresponsemessage");

                client.registerSystemMessage(PPCDeleteCardResponseMessage.class, "ppcmdeletecardresponsemessage", "tp.rs.ppcmdeletecardresponsemessage");
                client.addSystemMessageReceivedListener(ppcDeleteCardResponseListener, "tp.rs.ppcmdeletecardresponsemessage");

                client.registerSystemMessage(SnaPiProductAvailabilityResponseMessage.class, "appproductavailabilityresponse", "rs.tp.snapi.appproductavailabilityresponse");
                client.addSystemMessageReceivedListener(snaPiProductAvailabilityResponseListener, "rs.tp.snapi.appproductavailabilityresponse");

                client.registerSystemMessage(SnaPiProductAvailabilityResponseMessage2.class, "appproductavailabilityresponse2", "rs.tp.snapi2.appproductavailabilityresponse2");
                client.addSystemMessageReceivedListener(snaPi2ProductAvailabilityResponseListener, "rs.tp.snapi2.appproductavailabilityresponse2");

                client.registerSystemMessage(SnaPiProductAvailabilityResponseMessage3.class, "productavailabilityresponse3", "rs.tp.snapi3.productavailabilityresponse3");
                client.addSystemMessageReceivedListener(snaPi3ProductAvailabilityResponseListener, "rs.tp.snapi3.productavailabilityresponse3");

                client.registerSystemMessage(SnaPiPreAuthResponseMessage2.class, "preauthresponsemessage2", "rs.tp.snapi2.preauthresponsemessage2");
                client.addSystemMessageReceivedListener(snaPi2PreAuthResponseListener, "rs.tp.snapi2.preauthresponsemessage2");

                client.registerSystemMessage(SnaPiPreAuthResponseMessage3.class, "preauthresponse3", "rs.tp.snapi3.preauthresponse3");
                client.addSystemMessageReceivedListener(snaPi3PreAuthResponseListener, "rs.tp.snapi3.preauthresponse3");

                client.registerSystemMessage(SnaPiSaleResponseMessage2.class, "saleresponsemessage2", "rs.tp.snapi2.saleresponsemessage2");
                client.addSystemMessageReceivedListener(snaPi2SaleResponseListener, "rs.tp.snapi2.saleresponsemessage2");

                client.registerSystemMessage(SnaPiSaleResponseMessage3.class, "saleresponse3", "rs.tp.snapi3.saleresponse3");
                client.addSystemMessageReceivedListener(snaPi3SaleResponseListener, "rs.tp.snapi3.saleresponse3");

                client.registerSystemMessage(SnaPiPreAuthResponseMessage.class, "preauthresponsemessage", "rs.tp.snapi.preauthresponsemessage");
                client.addSystemMessageReceivedListener(snaPiPreAuthResponseListener, "rs.tp.snapi.preauthresponsemessage");

                client.registerSystemMessage(SnaPiPostAuthResponseMessage.class, "postauthresponsemessage", "rs.tp.snapi.postauthresponsemessage");
                client.addSystemMessageReceivedListener(snaPiPostAuthResponseListener, "rs.tp.snapi.postauthresponsemessage");

                client.registerSystemMessage(SnaPiSaleResponseMessage.class, "saleresponsemessage", "rs.tp.snapi.saleresponsemessage");
                client.addSystemMessageReceivedListener(snaPiSaleResponseListener, "rs.tp.snapi.saleresponsemessage");

                client.registerSystemMessage(SnaPiSendPaymentStatusResponseMessage.class, "sendpaymentstatusresponsemessage", "rs.tp.snapi.sendpaymentstatusresponsemessage");
                client.addSystemMessageReceivedListener(snaPiSendPaymentStatusResponseListener, "rs.tp.snapi.sendpaymentstatusresponsemessage");

                client.registerSystemMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage.class, "updateorderemailandaddressresponsemessage", "rs.tp.snapi.updateorderemailandaddressresponsemessage");
                client.addSystemMessageReceivedListener(snaPiUpdateOrderEmailAndAddressResponseListener, "rs.tp.snapi.updateorderemailandaddressresponsemessage");

                client.registerSystemMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage2.class, "updateorderemailandaddressresponse2", "rs.tp.snapi2.updateorderemailandaddressresponse2");
                client.addSystemMessageReceivedListener(snaPi2UpdateOrderEmailAndAddressResponseListener, "rs.tp.snapi2.updateorderemailandaddressresponse2");

                // These additions are the counterparts of the removals in onUnbind.
                // MessageStatusNotifier is created fresh on each start.
                client.addRequestMessageStatusReceivedListener(requestMessageStatusReceivedListener);
                client.addConversationsChangedListener(notificationListener);
                client.addFileReceivedListener(fileReceivedListener);
                client.addContactsChangedListener(contactsChangedListener);
                client.setMessageStatusNotifier(new MessageStatusNotifier());
                PhoneBookManager.getInstance().addContactRefreshListener(contactRefreshListener);

                Log.i("MIS.onStartCommand", "MainIntentService - calling writeToLog");
                // Restarts log capture on every start command. On newer releases this replaces the
                // running logcat process.
                writeLog();
                BootIntentReceiver.startKeepAliveService(this);
                // Runs on its own thread, so the start command returns without waiting for file
                // deletion.
                deleteOldCMSFiles();
            } else {
                // Without app-start permission, the boot-managed service is stopped and then this
                // service stops itself.
                stopServices();
            }
        } catch(Exception e) {
            Log.e("MIS.onStartCommand", e.toString(), e);
        }

        // The default Service.onStartCommand ignores the flags argument and returns START_STICKY
        // (or the compatibility variant), so the system recreates the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopServices() {
        BootIntentReceiver.stopService(this);
        stopServiceIfNecessary();
    }

    /**
     * Runs when the app's task is removed from recents. It cancels the scheduled disconnect alarm
     * and disconnects the client right away instead.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelDisconnectClientAlarmTask();
        disconnectClient();
    }

    /**
     * Only a connected client is disconnected. The calling thread then sleeps 300 ms before
     * returning, and an interruption during that sleep is only logged.
     */
    private void disconnectClient() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
                Thread.sleep(300);
            }
        } catch (InterruptedException e) {
            Log.e("MIS.onTaskRemoved", e.toString(), e);
        }
    }

    private void cancelDisconnectClientAlarmTask() {
        AlarmManagerUtil.cancelAlarmManagerDisconnectClientScheduledTask(this);
    }

    /**
     * Creates each listener only if it is still null. Those built with `this` can reach the
     * service's public callbacks such as displayNotification, contactIsChanged and
     * displayCMSNotification.
     */
    private void checkListeners() {
        if (notificationListener == null) {
            notificationListener = new ConversationNotificationListener(this);
        }

        if (fileReceivedListener == null) {
            fileReceivedListener = new FileReceivedListener();
        }

        if (contactsChangedListener == null) {
            contactsChangedListener = new ServiceContactsChangedListener(this);
        }

        if (messageUpdateListener == null) {
            messageUpdateListener = new ServiceMessageUpdateListener(this);
        }

        if (requestMessageStatusReceivedListener == null) {
            requestMessageStatusReceivedListener = new RequestMessageStatusReceivedListener();
        }

        if (contactRefreshListener == null) {
            contactRefreshListener = new ContactRefreshListener(this);
        }

        if (cmsNotificationListener == null) {
            cmsNotificationListener = new CmsNotificationListener(this);
        }
    }

    /**
     * Chooses one of three results from the unread summary. If several conversations have unread
     * messages, it posts a summary notification. If only the first conversation has unread
     * messages, it posts a chat notification for it. Otherwise it removes the chat notification.
     * In every case it then broadcasts CONVERSATION_CHANGED and refreshes the launcher badge.
     */
    public void displayNotification(NotificationMessage inNotificationMessage, boolean isNewNotification, IMSharpConversation inMSharpConversation, boolean isDeletedConversation) {

        // Attaches the message-update listener to the conversation that triggered the call, so its
        // later message changes reach the service. getInitialNotifications passes null here and
        // skips this step.
        if (inMSharpConversation != null) inMSharpConversation.addMessagesUpdatedListener(messageUpdateListener);

        // Example: with two conversations holding 3 and 1 unread messages, the summary branch
        // runs. With one conversation holding 3 unread, the chat branch runs. With no unread
        // messages, the notification is removed.
        if (inNotificationMessage.multipleUnreadConversations()) {
            activateConversation(inNotificationMessage.getMultipleTitle(), inNotificationMessage.getMultipleContacts(databaseManager), isNewNotification);
        } else if ((inNotificationMessage.getFirstConversation() != null)
                && (inNotificationMessage.getFirstConversation().getNumberOfUnreadMessages() > 0)) {
            IMSharpContact msc = inNotificationMessage.getFirstContact();
            Log.i("MIS.displayNotification", "MSharpContact: " + (msc == null ? "NULL" : "NOT NULL"));
            activateChat(msc, inNotificationMessage.getLastMessage(), inNotificationMessage.getFirstConversation(), isNewNotification);
        } else {
            removeNotification();
        }

        // Runs even when the notification was removed, so open screens still refresh their
        // conversation lists.
        conversationChanged(inMSharpConversation, isDeletedConversation);
    }

    /**
     * Cancels only NOTIFICATION_MESSAGES_ID. CMS and payment notifications, posted under
     * NOTIFICATION_CONTENT_ID, stay visible.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.cancel(MainActivity.NOTIFICATION_MESSAGES_ID);
    }

    /**
     * Sends the deleted flag as 1 or 0 because the extras map only holds Integer values. The
     * conversation id is added only for a non-null conversation, so receivers get their own
     * default when it is absent.
     */
    private void conversationChanged(IMSharpConversation inMSharpConversation, boolean isDeletedConversation) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("conversationDeleted", isDeletedConversation ? 1 : 0);
        if (inMSharpConversation != null)
            map.put("conversationID", inMSharpConversation.getId());
        sendBroadcastMessage(CONVERSATION_CHANGED, map);

        setBadger();
    }

    /**
     * Counts unread messages for the session user on a new thread and asks ShortcutBadger to show
     * that count on the launcher icon. It does nothing when no session user is set.
     */
    private void setBadger() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try{
                    if(SessionData.getUser_2() != null){
                        int unreadMessages = SessionData.getDatabaseManager().getTotalNumberOfUnreadMessages(SessionData.getUser_2().getId());
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        // resolveActivity returns a chooser activity, whose name contains
                        // "resolver", when no default home app is set. With no single launcher to
                        // badge, the method returns.
                        if (resolveInfo == null || resolveInfo.activityInfo.name.toLowerCase().contains("resolver")) {
                            return;
                        }

                        String currentLauncherPackage = resolveInfo.activityInfo.packageName;
                        ShortcutBadger shortcutBadger = new ShortcutBadger();
                        shortcutBadger.createBadge(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), unreadMessages,currentLauncherPackage);
                    }
                }catch(Exception e){
                    Log.e("MIS.setBadger", e.toString(), e);
                }
            }
        }).start();
    }

    /**
     * Rebuilds the chat notification from the database on an AsyncTask. The receiver uses it for
     * BADGER_REFRESH while the network is down.
     */
    private void refreshNotificationWhenOffline() {
        new GetNotificationMessageAndRefreshNotificationTask().execute(getApplicationContext());
    }

    /**
     * When CMS notifications are enabled, the incoming items are stored and the content
     * notification is rebuilt from everything stored. When they are disabled, nothing is stored or
     * shown. NEW_CONTENT_AVAILABLE is broadcast in both cases.
     */
    public void displayCMSNotification(List<CMSNotification> inNotificationMessage) {

        DatabaseManager dbManager = SessionData.getDatabaseManager();

        if(cmsNotificationsEnabled) {
            // Read before the insert below. The result is passed as isNewNotification, so whether
            // the rebuilt notification vibrates and plays a sound depends on the database state
            // before this batch was added.
            boolean cmsNotEmpty = dbManager.isCMSNotificationEmpty();
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
            // The old content notification is cancelled before re-posting, so the rebuilt one
            // replaces it rather than updating it.
            notificationManager.cancel(MainActivity.NOTIFICATION_CONTENT_ID);
            dbManager.addCMSNotifications(inNotificationMessage);
            Map<String,List<CMSNotification>> notifications = dbManager.getCMSNotifications();

            if (notifications != null && notifications.size() > 0) {
                publishCMSNotification(notificationManager, notifications, cmsNotEmpty);
            }
        }

        sendBroadcastMessage(NEW_CONTENT_AVAILABLE);
    }

    /**
     * Deletes the stored notifications for one provider, then re-posts what remains without sound
     * or vibration. If nothing remains, the cancel leaves no content notification. The category
     * argument is not used by the body.
     */
    public void clearCMSNotification(String inProviderID, String inProviderCategory){
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.cancel(MainActivity.NOTIFICATION_CONTENT_ID);
        DatabaseManager dbManager = SessionData.getDatabaseManager();
        dbManager.deleteCMSNotification(inProviderID);
        Map<String,List<CMSNotification>> notifications = dbManager.getCMSNotifications();

        if (notifications != null && notifications.size() > 0){
            publishCMSNotification(notificationManager, notifications, false);
        }
    }

    /**
     * Builds the title, text and tap target from the stored notifications, which are grouped by
     * provider id. Example, one provider "News" with pages "A" and "B": title "News (2)", text "A,
     * B", providerID extra set, no pageID. Example, two providers: the fixed multiple title, text
     * "News (2), Sport (1)" in map order, and no provider extras.
     */
    private void publishCMSNotification(NotificationManager notificationManager, Map<String,List<CMSNotification>> notifications, boolean isNewNotification) {
        String text = "";
        String contentID = null;
        String pageID = null;
        String title = "";
        String providerName = null;

        if (notifications.size() == 1) {//single
            // Calling the entrySet iterator twice is consistent here only because the map has
            // exactly one entry, so both calls return the same entry.
            String firstKey = notifications.entrySet().iterator().next().getKey();
            List<CMSNotification> firstValue = notifications.entrySet().iterator().next().getValue();
            // An empty page list for the single provider shows the placeholder text as both title
            // and body. contentID stays null, so the tap opens the content fragment without a
            // provider.
            if (firstValue.size() == 0) {
                title = CMSNotification.EmptyNotificationText;
                text = CMSNotification.EmptyNotificationText;
            } else {
                title = firstValue.get(0).getProviderName() + " (" + String.valueOf(firstValue.size()) + ")";
                providerName = firstValue.get(0).getProviderName();
                if (firstValue.size() == 1) {
                    // A page id is attached only when exactly one page is pending, so a tap can
                    // open that page directly. With two or more pages, the provider opens instead.
                    pageID = firstValue.get(0).getPageId();
                }
                contentID = firstKey;
                for (CMSNotification cmsNotification: firstValue) {
                    if (text.length() > 0) {
                        text += ", ";
                    }
                    text += cmsNotification.getPageName();
                }
            }
        } else {
            title = CMSNotification.MultipleNotificationTitle;
            for (String key: notifications.keySet()){
                List<CMSNotification> message = notifications.get(key);
                if (message.size() > 0) {
                    if (text.length() > 0){
                        text += ", ";
                    }
                    text += message.get(0).getProviderName() + " (" + String.valueOf(message.size()) + ")";
                }
            }

        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fragment", "contactContentFragment");
        if (contentID != null) {
            intent.putExtra("providerID", contentID);
            intent.putExtra("providerName", providerName);
            if (pageID != null) {
                intent.putExtra("pageID", pageID);
            }
        }

        // getUniqueInt gives each pending intent its own request code. Pending intents from
        // different notifications therefore stay distinct, while FLAG_CANCEL_CURRENT replaces any
        // earlier one that has the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Resources res = this.getResources();
        Bitmap bitmapIcon = BitmapFactory.decodeResource(res, R.drawable.newspaper_24_grey_back);

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        // The builder below takes its channel id from CHANNEL_DESCRIPTION ("1001"), not from
        // CHANNEL_ID. Keep the builder and this call on the same variable when changing either
        // one.
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(res.getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The vibration pattern lists delay/on/off times: 250 ms wait, then three 250 ms pulses
        // separated by 250 ms, about 1.5 s in total. The pattern {0} has only a zero delay, so it
        // gives no vibration. Lights are red, 3 s on and 3 s off.
        if (isNewNotification) {
            if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
            } else {
                builder.setVibrate(new long[]{0});
            }
            builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // CMS and payment notifications share NOTIFICATION_CONTENT_ID, so posting either one
        // replaces the other.
        notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
    }

    /**
     * Shows the result of a sale as a high-priority notification whose tap opens
     * TransactionResultActivity with the response object and the transaction type as extras. The
     * five publishSnaPiNotification overloads build it the same way and differ only in the message
     * type and the trantype extra. Unlike CMS notifications, they always vibrate or sound.
     */
    public void publishSnaPiNotification(SnaPiSaleResponseMessage3 inSnaPiSaleResponseMessage3) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiSaleResponseMessage3);
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_SALE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiSaleResponseMessage3.getTransactionResponse();
        // The match is exact and case-sensitive: "Declined" with a capital D falls to the default
        // branch. A null response makes the switch throw NullPointerException, which nothing in
        // the method catches.
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            // For an ongoing transaction the raw response text stays as the title; only the icon
            // changes to the timelapse one.
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                // "approved" counts as success only when isSuccess() is also true. Otherwise the
                // notification shows the localized failure title and icon.
                if(inSnaPiSaleResponseMessage3.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        // Example: product "Coffee", total 250 and order id 42 give "Coffee, 250 RSD, " followed
        // by the localized order id label, ": 42".
        String text = inSnaPiSaleResponseMessage3.getProduct() + ", " +
                inSnaPiSaleResponseMessage3.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiSaleResponseMessage3.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Posting is skipped when no NotificationManager is available. The PendingIntent and
        // builder have still been created.
        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    /**
     * Same flow as the SnaPiSaleResponseMessage3 overload, with trantype TRANSACTION_TYPE_SALE,
     * for the first version of the sale response.
     */
    public void publishSnaPiNotification(SnaPiSaleResponseMessage inSnaPiSaleResponseMessage) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiSaleResponseMessage);
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_SALE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiSaleResponseMessage.getTransactionResponse();
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                if(inSnaPiSaleResponseMessage.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        String text = inSnaPiSaleResponseMessage.getProduct() + ", " +
                inSnaPiSaleResponseMessage.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiSaleResponseMessage.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    /**
     * Same flow again for the second version of the sale response, also sent with trantype
     * TRANSACTION_TYPE_SALE.
     */
    public void publishSnaPiNotification(SnaPiSaleResponseMessage2 inSnaPiSaleResponseMessage2) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiSaleResponseMessage2);
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_SALE);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiSaleResponseMessage2.getTransactionResponse();
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                if(inSnaPiSaleResponseMessage2.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        String text = inSnaPiSaleResponseMessage2.getProduct() + ", " +
                inSnaPiSaleResponseMessage2.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiSaleResponseMessage2.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    /**
     * Pre-authorization version of the same flow. The result screen receives
     * TRANSACTION_TYPE_PREAUTH so it can tell a pre-authorization apart from a sale.
     */
    public void publishSnaPiNotification(SnaPiPreAuthResponseMessage inSnaPiPreAuthResponseMessage) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiPreAuthResponseMessage);
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_PREAUTH);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiPreAuthResponseMessage.getTransactionResponse();
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                if(inSnaPiPreAuthResponseMessage.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        String text = inSnaPiPreAuthResponseMessage.getProduct() + ", " +
                inSnaPiPreAuthResponseMessage.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiPreAuthResponseMessage.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    public void publishSnaPiNotification(SnaPiPreAuthResponseMessage2 inSnaPiPreAuthResponseMessage2) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiPreAuthResponseMessage2);
        // The second pre-authorization response uses its own transaction type,
        // TRANSACTION_TYPE_PREAUTH2.
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_PREAUTH2);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiPreAuthResponseMessage2.getTransactionResponse();
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                if(inSnaPiPreAuthResponseMessage2.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        String text = inSnaPiPreAuthResponseMessage2.getProduct() + ", " +
                inSnaPiPreAuthResponseMessage2.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiPreAuthResponseMessage2.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    public void publishSnaPiNotification(SnaPiPreAuthResponseMessage3 inSnaPiPreAuthResponseMessage3) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, TransactionResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Transaction result", inSnaPiPreAuthResponseMessage3);
        // The third pre-authorization response is marked with TRANSACTION_TYPE_PREAUTH3.
        intent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_PREAUTH3);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bitmapIcon;

        String title = inSnaPiPreAuthResponseMessage3.getTransactionResponse();
        switch (title) {
            case "Transaction timed out. Please try again":
            case "declined.":
            case "declined":
            case "Invalid Cvv.":
                title = getResources().getString(R.string.transaction_failed);
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                break;
            case "There is an ongoing transaction related to the order.":
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_timelapse_32);
                break;
            case "approved":
                if(inSnaPiPreAuthResponseMessage3.isSuccess()) {
                    title = getResources().getString(R.string.transaction_successful);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_check_circle_32);
                } else {
                    title = getResources().getString(R.string.transaction_failed);
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_fail_32);
                }
                break;
            default:
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_info_32);
                break;
        }

        String text = inSnaPiPreAuthResponseMessage3.getProduct() + ", " +
                inSnaPiPreAuthResponseMessage3.getTotal() + " RSD, " +
                getResources().getString(R.string.transaction_result_order_id) +
                ": " + inSnaPiPreAuthResponseMessage3.getOrderId();

        // create command channel id 1001
        String CHANNEL_ID = "MSharp Channel";
        String CHANNEL_NAME = "Notification Description";
        String CHANNEL_DESCRIPTION = "1001";
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                .setTicker(getResources().getString(R.string.content_notification_ticker))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmapIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
        } else {
            builder.setVibrate(new long[]{0});
        }
        builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if(notificationManager != null){
            notificationManager.notify(MainActivity.NOTIFICATION_CONTENT_ID, builder.build());
        }
    }

    /**
     * Splits a comma-separated category list and returns the first entry as a ProviderCategory.
     * Example: "news,sport" gives the category built from "news". A null or empty list returns
     * null.
     */
    private ProviderCategory getDefaultCategory(String inProviderCategory) {
        List<ProviderCategory> providerCategories = new ArrayList<>();

        if (inProviderCategory == null || inProviderCategory.isEmpty()) return null;

        String[] delimiterCategories = inProviderCategory.split(",");
        for (String cat: delimiterCategories) {
            ProviderCategory pc = new ProviderCategory(cat);
            providerCategories.add(pc);
        }

        // A string made only of commas, such as ",", splits into an empty array because
        // String.split drops trailing empty strings. That case returns null here.
        if (providerCategories.isEmpty()) return null;

        return providerCategories.get(0);
    }

    /**
     * Returns the first provider category, in provider order, whose getCategoryId matches any page
     * category, ignoring case. Example: provider "News,Sport" with page "sport" returns the Sport
     * category. inPageCategory must be non-null because it is split without a check.
     */
    private ProviderCategory getPageCategory(String inProviderCategory, String inPageCategory) {
        List<ProviderCategory> providerCategories = new ArrayList<>();

        if (inProviderCategory == null || inProviderCategory.isEmpty()) return null;

        String[] delimiterCategories = inProviderCategory.split(",");
        for (String cat: delimiterCategories) {
            ProviderCategory pc = new ProviderCategory(cat);
            providerCategories.add(pc);
        }

        for (ProviderCategory providerCategory: providerCategories) {
            String[] delimiterPageCategories = inPageCategory.split(",");
            for (String cat: delimiterPageCategories) {
                if(providerCategory.getCategoryId().toLowerCase().equals(cat.toLowerCase())) {
                    return providerCategory;
                }
            }
        }

        return null;
    }

    /**
     * Makes sure SessionData holds a client, starts the boot-managed service, and broadcasts
     * RECONNECT_IF_NEED if the client is neither connected nor already reconnecting. This
     * service's own receiver then runs forceReconnection. The local client variable hides the
     * field, so the check uses the SessionData instance.
     */
    private void checkService() {
        IMSharpClient client;

        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        }  else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }

        startService();

        if(client != null) {
            Log.i("MIS.checkService","Checking is user connected...");
            boolean isUserConnected = client.isConnected();
            if(!isUserConnected && !client.isReconnectingInProgress()) {
                Log.i("MIS.checkService","User is not connected! Sending broadcast...");
                sendBroadcastMessage(RECONNECT_IF_NEED);
            }
            else {
                Log.i("MIS.checkService","User is connected!");
            }
        }
    }

    private void startService(){
        try{
            BootIntentReceiver.startService(this);
        }catch (Exception e){
            Log.e("CA.startService()", e.toString(), e);
        }
    }

    /**
     * Posts the single-chat notification. A single conversation takes its title and avatar from
     * the database contact; a group conversation uses its own name and a group icon. The intent
     * carries the database contact and conversation ids, each 0 when it cannot be resolved. Any
     * exception, such as a missing contact for a single conversation, is logged and nothing is
     * posted.
     */
    private void activateChat(IMSharpContact imSharpContact, String inMessage, Conversation conversation, boolean isNewNotification) {
        int contactID = 0;
        int conversationID = 0;

        try {
            Log.i("MIS.activateChat", "MIS - activateChat, isNewNotification:" + isNewNotification);
            Bitmap bitmapIcon = null;

            Contact contact = null;
            if(imSharpContact != null) {
                contact = databaseManager.getContactByUserName(imSharpContact.getUserName(), SessionData.getUser_2().getId());
                Log.i("MIS.activateChat", "contact id: " + (contact == null ? "NULL" : contact.getId()));
            }

            String contentTitle = "";

            if(conversation.isSingleConversation()){
                Log.i("MIS.activateChat", "Single conversation.");
                contentTitle = contact.getDisplayName();
                if(contact.getImageUri() == null){
                    bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.user_placeholder_small);
                }else{
                    try {
                        // The avatar is cropped to the system large-icon height so it fills the
                        // notification's large icon. If cropping fails, the icon stays null and
                        // the notification has no large icon.
                        int size = (int)getResources().getDimension(android.R.dimen.notification_large_icon_height);
                        bitmapIcon = BitmapHelper.circleCrop(this, contact.getImageUri(), size);
                    } catch (Exception ioe) {
                        Log.e("MIS.displayNotifIOE", ioe.toString());
                    }
                }
            }else{
                Log.i("MIS.activateChat", "Multi conversation.");
                contentTitle = conversation.getDisplayName();
                bitmapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_people_grey_back_36dp);
            }

            if(contact != null && imSharpContact != null){
                contact.setMSharpContact(imSharpContact);
            }

            if(conversation != null){
                contactID = (contact != null)?contact.getId() : 0;
                SessionData.setOwner(PhoneBookManager.getInstance().getOwner());
                // Reloads the conversation by id without its messages to get the database id that
                // the chat screen opens. It also records the client conversation as the last one
                // notified.
                Conversation c = databaseManager.getConversationWithoutMessagesByConversationId(conversation.getId());
                if(c != null) {
                    c.setMSharpConversation(conversation.getMSharpConversation());
                    setLastNotificationMSharpConversation(conversation.getMSharpConversation());
                }

                conversationID = c == null ? 0 : c.getId();
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fragment", "rs.tp.msharp.activity.chat");

            intent.putExtra("contactID",contactID);
            intent.putExtra("conversationID",conversationID);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // create command channel id 1001
            String CHANNEL_ID = "MSharp Channel";
            String CHANNEL_NAME = "Notification Description";
            String CHANNEL_DESCRIPTION = "1001";
            NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"1001")
                    .setTicker(getResources().getString(R.string.message_notification_ticker))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(bitmapIcon)
                    .setContentTitle(contentTitle)
                    .setContentText(inMessage)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setChannelId(CHANNEL_DESCRIPTION)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // Only a new notification can alert. Rebuilds at startup or from the offline refresh
            // pass false and are forced silent with setOnlyAlertOnce(true).
            if(isNewNotification){
                builder.setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification());
                if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
                } else {
                    builder.setVibrate(new long[]{0});
                }
                builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }else{
                builder.setOnlyAlertOnce(true);
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
            // activateChat and activateConversation both post under NOTIFICATION_MESSAGES_ID, so
            // at most one chat notification is visible at a time.
            notificationManager.notify(MainActivity.NOTIFICATION_MESSAGES_ID, builder.build());

        } catch (Exception e) {
            Log.e("MIS.displayNotification", e.toString(), e);
        }
    }

    /**
     * Posts the summary shown when several conversations have unread messages. Tapping it opens
     * the conversation list rather than a single chat, and it has no large icon.
     */
    private void activateConversation(String name, String inContacts, boolean isNewNotification) {
        try {
            Log.i("MIS.activateConversation", "MIS - activateConversation to: " + inContacts);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fragment", "conversationFragment");

            PendingIntent pendingIntent = PendingIntent.getActivity(this, getUniqueInt(),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // create command channel id 1001
            String CHANNEL_ID = "MSharp Channel";
            String CHANNEL_NAME = "Notification Description";
            String CHANNEL_DESCRIPTION = "1001";
            NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DESCRIPTION)
                    .setTicker(getResources().getString(R.string.message_notification_ticker))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(name)
                    .setContentText(inContacts)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setChannelId(CHANNEL_DESCRIPTION)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            if(isNewNotification){
                builder.setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification());
                if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    builder.setVibrate(new long[]{250, 250, 250, 250, 250, 250});
                } else {
                    builder.setVibrate(new long[]{0});
                }
                builder.setLights(Color.RED, 3000, 3000).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }else{
                builder.setOnlyAlertOnce(true);
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.notify(MainActivity.NOTIFICATION_MESSAGES_ID, builder.build());

        } catch (Exception e) {
            Log.e("MIS.displayNotification", e.toString(), e);
        }
    }

    /**
     * Builds the login from the hashed user name, the password and the asset certificate, then
     * starts the client login with a connection listener that holds this service and the user.
     * loginUserInProgress stays true until userIsLogged or loginFailed runs. If this method throws
     * before those run, the reconnect branches keep skipping.
     */
    private void loginUser(final String inUserName, final String inPassword) {
        try {
            loginUserInProgress = true;
            // get a MSharpLoginDetails instance
            IMSharpLoginDetails loginDetails = MSharpUtilsFactory.createLoginDetails(UsernameHash.getHashFromUsername(inUserName), inPassword);
            InputStream cInputStream = null;
            try {
                // If the certificate asset cannot be opened, cInputStream stays null and is still
                // passed to the connection details.
                cInputStream = getAssets().open(ServerInfo.certificateFileName);
            } catch (IOException ioe) {
                Log.e("MIS.loginUser Cert.", ioe.toString(), ioe);
            }

            // get a MSharpConnectionDetails instance
            IMSharpConnectionDetails connectionDetails = MSharpUtilsFactory.createConnectionDetails(ServerInfo.HOST, ServerInfo.SERVICE, ServerInfo.PORT, cInputStream, ServerInfo.certificatePassword);
            // login user
            this.client.loginUser(loginDetails, connectionDetails, new MainIntentServiceConnectionListener(this, user), false);

        } catch (Exception e) {
            Log.e("MIS.loginUser", e.toString(), e);
        }
    }

    /**
     * Reloads the active user from the database and publishes it, together with that user's
     * contacts, to SessionData. It then runs the shared post-login steps.
     */
    public void userIsLogged() {
        loginUserInProgress = false;
        this.user = databaseManager.getActiveUser();
        SessionData.setUser(this.user);
        SessionData.setDbContactList(databaseManager.getContacts(this.user.getId()));
        onSuccessfulLogin();
    }

    /**
     * Runs the unsent-message pass on a dedicated HandlerThread. The runnable re-posts itself
     * after each run, so it first fires after 60 s and then every 60 s for as long as the thread
     * lives. The same pattern, with 90 s and 150 s, drives the two methods that follow.
     */
    private void createSendUnsentMessagesTimerTask() {
        HandlerThread thread = new HandlerThread("UnsentMessagesThread");
        thread.start();

        final Handler timerTickHandler = new Handler(thread.getLooper());
        timerTickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAllUnsentMessagesToServer();
                timerTickHandler.postDelayed(this, NUMBER_OF_MILLISECONDS_TO_SEND_UNSENT_MESSAGES);
            }
        }, NUMBER_OF_MILLISECONDS_TO_SEND_UNSENT_MESSAGES);
    }

    private void createSendUndeliveredMessagesTimerTask() {

        HandlerThread thread = new HandlerThread("UndeliveredMessagesThread");
        thread.start();

        final Handler timerTickHandler = new Handler(thread.getLooper());
        timerTickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendAllUndeliveredMessagesToClient();
                timerTickHandler.postDelayed(this, NUMBER_OF_MILLISECONDS_TO_SEND_UNDELIVERED_MESSAGES);
            }
        }, NUMBER_OF_MILLISECONDS_TO_SEND_UNDELIVERED_MESSAGES);
    }

    private void createSendRequestsMessagesForStatusReadTimerTask() {

        HandlerThread thread = new HandlerThread("StatusReadThread");
        thread.start();

        final Handler timerTickHandler = new Handler(thread.getLooper());
        timerTickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequestMessagesForStatusReadToClient();
                timerTickHandler.postDelayed(this, NUMBER_OF_MILLISECONDS_TO_SEND_REQUEST_MESSAGES_FOR_STATUS_READ);
            }
        }, NUMBER_OF_MILLISECONDS_TO_SEND_REQUEST_MESSAGES_FOR_STATUS_READ);
    }

    /**
     * Synchronized so that checking and clearing the flag is one step for both the timer threads
     * and the reconnect path. A pass starts only with a session user, a connected client, network
     * access and no pass already running. If starting it throws, the flag is restored so the next
     * tick can retry.
     */
    private synchronized void sendAllUnsentMessagesToServer() {
        try {
            Log.i("MIS.sendAUnsentMTS", "Thread id: " + Thread.currentThread().getId());
            if(SessionData.getUser_2() != null && client.isUserConnected() && serviceCanSendUnsentMessages && ConnectionUtil.isConnected()) {
                serviceCanSendUnsentMessages = false;
                new sendAllUnsentMessagesToServerTask().execute();
            }
        } catch (Exception e) {
            Log.e("MIS.AllUnsentMessToSer", e.toString(), e);
            serviceCanSendUnsentMessages = true;
        }
    }

    /**
     * Same guard as the unsent pass, using its own flag. It resends messages that reached the
     * server but not the contact.
     */
    private synchronized void sendAllUndeliveredMessagesToClient() {
        try {
            Log.i("MIS.sendAUMToClient", "Thread id: " + Thread.currentThread().getId());
            if(SessionData.getUser_2() != null && client.isUserConnected() && serviceCanSendUndeliveredMessages && ConnectionUtil.isConnected()) {
                serviceCanSendUndeliveredMessages = false;
                new sendAllUndeliveredMessagesToClientTask().execute();
            }
        } catch (Exception e) {
            Log.e("MIS.AllUndeliveMessToSC", e.toString(), e);
            serviceCanSendUndeliveredMessages = true;
        }
    }

    /**
     * Same guard with the read-request flag. It asks contacts to confirm reading of delivered
     * messages.
     */
    private synchronized void sendRequestMessagesForStatusReadToClient() {
        try {
            Log.i("MIS.sendRMFSRTClient", "Thread id: " + Thread.currentThread().getId());
            if(SessionData.getUser_2() != null && client.isUserConnected() && serviceCanSendReadStatusRequestsSystemMessages && ConnectionUtil.isConnected()) {
                serviceCanSendReadStatusRequestsSystemMessages = false;
                new sendRequestMessagesForStatusReadToClientTask().execute();
            }
        } catch (Exception e) {
            Log.e("MIS.sendRMFSRTClient", e.toString(), e);
            serviceCanSendReadStatusRequestsSystemMessages = true;
        }
    }

    /**
     * Has no re-entry flag. Every call that passes the connection checks starts a new task, even
     * if an earlier one is still running.
     */
    private synchronized void sendAllUndeliveredReadStatuses() {
        try {
            Log.i("MIS.sendAURStatuses", "Thread id: " + Thread.currentThread().getId());
            if(SessionData.getUser_2() != null && client.isUserConnected() && ConnectionUtil.isConnected()) {
                new sendAllUndeliveredReadStatusesTask().execute();
            }
        } catch (Exception e) {
            Log.e("MIS.sendAURStatuses", e.toString());
        }
    }

    /**
     * Finds the conversation's single contact in the phone book list and marks every message in
     * that contact's client conversation as read. Nothing happens if the contact is not in the
     * list.
     */
    private void sendReadStatuses(Conversation c) {
        Contact contact = c.getContacts().get(0);
        List<Contact> contacts = SessionData.getPhoneBookContactList();
        if (contacts.contains(contact)) {
            int index = contacts.indexOf(contact);
            contacts.get(index).getMSharpContact().getConversation().setReadStatusToAllMessages();
        }
    }

    /**
     * Attaches the phone book contact's client conversation to the database conversation, because
     * sendStatusMessage sends through getMSharpConversation.
     */
    private void sendRequestsForReadStatuses(Conversation c) {
        Contact contact = c.getContacts().get(0);
        List<Contact> contacts = SessionData.getPhoneBookContactList();
        if (contacts.contains(contact)) {
            int index = contacts.indexOf(contact);
            c.setMSharpConversation(contacts.get(index).getMSharpContact().getConversation());
            sendStatusMessage(c);
        }
    }

    /**
     * Like sendRequestsForReadStatuses, but resends the stored messages. Contacts missing from the
     * phone book list are skipped, because contains returns false and the index is never used.
     */
    private void processSingleChat(Conversation c) {
        Contact contact = c.getContacts().get(0);
        List<Contact> contacts = SessionData.getPhoneBookContactList();
        int index = contacts.indexOf(contact);
        if (contacts.contains(contact)) {
            c.setMSharpConversation(contacts.get(index).getMSharpContact().getConversation());
            sendMessages(c);
        }
    }

    /**
     * Each call replaces multiConversationCreatedListener with a new one bound to this
     * conversation. Members without a client contact are looked up in the phone book by id and
     * left out if not found. The group is joined with the newest stored message time. The listener
     * receives this service as its ICreateOrOpenMultiChat, whose
     * createAndOpenMultiChat(Conversation) attaches the update listener and sends the stored
     * messages.
     */
    private void processMultiChat(Conversation conversation) throws Exception{
        this.multiConversationCreatedListener = new MultiChatConversationCreatedServiceListener(this, conversation);

        List<IMSharpContact> contacts = new ArrayList<IMSharpContact>();

        for (Contact errorContact: conversation.getContacts()) {
            if (errorContact.getMSharpContact() == null) {
                List<Contact> contactList = SessionData.getPhoneBookContactList();
                IMSharpContact msc = getMSharpContactFromContact(contactList, errorContact.getId());
                if (msc != null) contacts.add(msc);
            } else {
                contacts.add(errorContact.getMSharpContact());
            }
        }

        long timeLastMessage = DatabaseManager.getInstance(getApplicationContext()).
                getLastMessageTimestampByConversationId(conversation.getId());
        client.joinGroup(conversation.getNameForApplication(), contacts, multiConversationCreatedListener, timeLastMessage);
    }

    /**
     * For each single database conversation whose contact the client knows, this attaches the
     * message-update listener, gives the client conversation the database id, tracks it, and
     * pushes it into the client's conversation collection. Group conversations are skipped.
     * Afterwards it posts the startup notification for any unread messages.
     */
    private synchronized void addConversationsToProcessingList() {
        User user = databaseManager.getActiveUser();
        if(user != null) {
            List<Conversation> conversationList = databaseManager.getConversations(user.getId());
            for (Conversation c : conversationList) {
                if (c.isSingleConversation()) {
                    Contact cnt = c.getContacts().get(0);
                    Map<String, IMSharpContact> msharpContacts = client.getContacts();

                    if (msharpContacts.containsKey(cnt.getUserName())) {
                        IMSharpConversation msharpConversation = msharpContacts.get(cnt.getUserName()).getConversation();
                        if ((msharpConversation != null) && (!actualProcessingSingleConversations.contains(msharpConversation))) {
                            msharpConversation.addMessagesUpdatedListener(messageUpdateListener);
                            // Setting the database id on the client conversation is what lets the
                            // unread counts and message inserts elsewhere find this conversation
                            // by getId().
                            msharpConversation.setId(c.getId());
                            actualProcessingSingleConversations.add(msharpConversation);
                            client.getConversations().update(msharpConversation);
                        }
                    }
                }
            }
        }
        getInitialNotifications();
    }

    /**
     * Detaches the message-update listener from every tracked conversation before clearing the
     * list, so no removed conversation keeps calling back.
     */
    private synchronized void removeAllConversationsFromActualProcessingConversationList() {
        if (actualProcessingSingleConversations.size() > 0) {
            for (IMSharpConversation c: actualProcessingSingleConversations) {
                c.removeMessagesUpdatedListener(messageUpdateListener);
            }
            actualProcessingSingleConversations.clear();
        }
    }

    /**
     * Linear search by database id. It returns null both when no contact matches and when the
     * matching contact has no client contact.
     */
    private IMSharpContact getMSharpContactFromContact(List<Contact> contactList, int inContactID ) {
        for (Contact c: contactList) {
            if (c.getId() == inContactID) {
                return c.getMSharpContact();
            }
        }

        return null;
    }

    /**
     * Rebuilds a client message from each stored text or call message and sends it through the
     * conversation. Other message types are skipped. The try surrounds the whole loop, so one
     * failing message stops the remaining ones in the conversation.
     */
    private synchronized void sendMessages(Conversation c) {
        try{
            for (Message m: c.getMessages()) {
                if (m.getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                    // The stored local id, original id, source, dates and status are all carried
                    // over.
                    IMSharpMessage simpleMessage = MSharpUtilsFactory.createSimpleTextMessage(m.getId(), m.getOriginalId(), m.getMessageSource(), m.getMessage(), m.getSendingDate(), m.getServerDate(), m.getMessageStatus());
                    Log.i("MIS.sendMessages", "Text MESSAGE ID: " + simpleMessage.getServerId() + " Thread id: " + Thread.currentThread().getId());
                    c.getMSharpConversation().sendMessage(simpleMessage);
                } else if(m.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE){
                    IMSharpMessage simpleMessage = MSharpUtilsFactory.createSimpleCallMessage(m.getId(), m.getOriginalId(), m.getMessageSource(), m.getSendingDate(), m.getServerDate());
                    Log.i("MIS.sendMessages", "Call MESSAGE ID: " + simpleMessage.getServerId() + " Thread id: " + Thread.currentThread().getId());
                    c.getMSharpConversation().sendMessage(simpleMessage);
                }
            }
        }catch(Exception e){
            Log.e("MIS.sendMessages", e.toString());
        }
    }

    /**
     * Sends a REQUEST_READ status, keyed by the original id, only for the user's own messages that
     * are still DELIVERED_TO_CONTACT. Messages already read or not yet delivered are left out.
     */
    private synchronized void sendStatusMessage(Conversation c) {
        for (Message ms: c.getMessages()) {
            if ((ms.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE)
                    && (ms.getMessageStatus() == MSharpMessageStatus.DELIVERED_TO_CONTACT)) {
                Log.i("MIS.sendStatusMessage", "MESSAGE ID: " + ms.getOriginalId() + " Thread id: " + Thread.currentThread().getId());
                c.getMSharpConversation().sendStatusMessage(MSharpUtilsFactory.createStatusMessage(ms.getOriginalId(), MSharpMessageStatus.REQUEST_READ));
            }
        }
    }

    /**
     * Returns true only when the phone book entry with the same id has a client contact whose
     * presence is available. The loop stops at the first id match, so a later duplicate id is
     * never checked.
     */
    private boolean isConversationContactAvailable(Contact contact, List<Contact> contactList) {
        boolean isAvilable = false;
        for(Contact c: contactList) {
            if(contact.getId() == c.getId()) {
                if(c.getMSharpContact() != null && c.getMSharpContact().getPresenceStatus().equals(IMSharpContact.PresenceStatus.available)) {
                    isAvilable = true;
                }
                break;
            }
        }
        return isAvilable;
    }

    @Override
    public void createAndOpenMultiChat(IMSharpConversation inMSharpConversation) {

    }

    /**
     * The callback that completes processMultiChat once a group conversation exists. Without a
     * client conversation, nothing is sent and the stored messages wait for the next unsent pass.
     */
    @Override
    public void createAndOpenMultiChat(Conversation conversation) {
        if (conversation.getMSharpConversation() != null) {
            conversation.getMSharpConversation().addMessagesUpdatedListener(messageUpdateListener);
            sendMessages(conversation);
        }
    }

    /**
     * Runnables passed here are never run.
     */
    @Override
    public void runOnUiThread(Runnable r) {

    }

    /**
     * Registers the local receiver for the actions this service handles and, once, a process-wide
     * receiver for connectivity changes. Both registrations are skipped if they were already made.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(USER_IS_LOGGED);
            filter.addAction(USER_IS_RECONNECTED);
            filter.addAction(BADGER_REFRESH);
            filter.addAction(PROVIDER_CONTENT_OPENED);
            filter.addAction(RECONNECT_IF_NEED);
            filter.addAction(CMS_NOTIFICATIONS_CHANGED);
            filter.addAction(SEND_MISSED_CALL_MESSAGE);
            filter.addAction(SEND_INCOMING_CALL_MESSAGE);
            filter.addAction(SEND_OUTGOING_CALL_MESSAGE);
            filter.addAction(AUTO_RESEND_INTERVAL_CHANGED);
            filter.addAction(FIREBASE_TOKEN_CHANGED);
            filter.addAction(RESTART_VOIP_SERVICE);
            filter.addAction(SEND_VOIP_REGISTRATION_RESULT);
            filter.addAction(RECONNECT_QUICK_FOR_CALL);
            filter.addAction(DISCONNECT_CLIENT);
            filter.addAction(CLOSE_CALL_ACTIVITY);
            filter.addAction(CHANGE_RINGING_STATUS);
            filter.addAction(PPC_ADD_CARD_RESPONSE);
            filter.addAction(PPC_REMOVE_CARD_RESPONSE);
            filter.addAction(PPC_GET_CARD_RESPONSE);

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

            IntentFilter globalFilter = new IntentFilter();
            globalFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(globalBroadcastReceiver, globalFilter);

            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Marks the card active only when the server reported success. The app and device names are
     * checked by the caller but do not affect the result.
     */
    private void paymentCardAdded(String app_name, String device_name, String card_name, boolean success) {
        if(success) {
            this.databaseManager.setPaymentCardActive(card_name);
        }
    }

    /**
     * Deletes the stored card only on success. A database error is logged and the broadcast
     * handling continues.
     */
    private void paymentCardRemove(String app_name, String device_name, String card_name, boolean success) {
        if(success) {
            try {
                this.databaseManager.deletePaymentCard(card_name);
            } catch (Exception error) {
                Log.e("MIS", error.getMessage());
            }
        }
    }

    /**
     * Forwards the ringing-state change to the VoIP side as a package-prefixed local broadcast,
     * after logging whether the client is connected.
     */
    private void setRingingCallerStatus() {
        {
            Log.i("MIS.setRingingCallerStatus","Received action VOIP_COMMAND_CHANGE_RINGING_STATE.");
            Log.i("MIS.setRingingCallerStatus","client connection state: " + client.isConnected());

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackageName() + ".voip_change_ringing_state");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Acts only when a pjsip manager exists and no call is in progress. If the call screen is
     * active, it stops ringing and the foreground state and reports the inactive call as ended. If
     * it is not active, it stops ringing and the foreground state and sends a CallLock for the
     * caller that expires 2 s later. Example: at time 1,000,000 ms the lock lasts until 1,002,000
     * ms.
     */
    private void closeCallActivity(String callerId) {
        if(SessionData.getPjsipManager() != null) {
            boolean isCallInProgress = SessionData.getPjsipManager().isCallInProgress();
            if(!isCallInProgress && CallActivity.isActive) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPackageName() + ".voip_stop_ringing");
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent);

                Intent broadcastIntent3 = new Intent();
                broadcastIntent3.setAction(getPackageName() + ".voip_stop_foreground");
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent3);

                Intent broadcastIntent4 = new Intent();
                broadcastIntent4.setAction(getPackageName() + ".inactive_call_ended_broadcast");
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent4);
            } else if (!isCallInProgress && !CallActivity.isActive) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPackageName() + ".voip_stop_ringing");
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent);

                Intent broadcastIntent3 = new Intent();
                broadcastIntent3.setAction(getPackageName() + ".voip_stop_foreground");
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent3);

                CallLock callLock = new CallLock(callerId, System.currentTimeMillis() + 2000);

                Intent broadcastIntent5 = new Intent();
                broadcastIntent5.setAction(getPackageName() + ".voip_set_call_lock_for_caller");
                broadcastIntent5.putExtra("call_lock_for_caller", callLock);
                LocalBroadcastManager.getInstance(MainIntentService.this).sendBroadcast(broadcastIntent5);
            }
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread, which for the local receiver is the
     * main thread, so the disconnect runs after the current onReceive returns. The disconnect is
     * skipped while a reconnect is in progress.
     */
    private void stopMSHarpClient() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    IMSharpClient mSharpClient = SessionData.getClient();
                    if(!mSharpClient.isReconnectingInProgress()) {
                        mSharpClient.disconnect();
                        Log.i("MIS.stopMSHarpClient","disconnecting xmpp connection");
                    }
                }catch (Exception e){
                    Log.i("MIS.stopMSHarpClient",e.getMessage());
                }
            }
        });
    }

    /**
     * Answers a VoIP registration request with the caller id and result as a system message.
     * Nothing is sent without a client.
     */
    private void sendVoIPRegistrationResult(String callerID, boolean registered) {
        Log.i("MIS.sendVoIPRegistrationResult", "sendVoIPRegistrationResult");
        if (client != null) {
            VoIPRegistrationAnswerMessage answerMessage = new VoIPRegistrationAnswerMessage();
            answerMessage.setContactId(callerID);
            answerMessage.setRegistered(registered);
            client.sendSystemMessage(answerMessage);
        }
    }

    /**
     * Reconnect failures are only logged. The callers, the RECONNECT_IF_NEED branch and the
     * connectivity receiver, then continue as normal.
     */
    private void forceReconnection() {
        try {
            if(client != null) {
                client.forceReconnection();
            }
        } catch(Exception e) {
            Log.e("MIS.forceReconnection", e.toString());
        }
    }

    /**
     * The two overloads differ only in whether the time the registration request arrived is
     * forwarded to the VoIP service.
     */
    private void setSelfVoIPRegistration(String callerID, boolean isVideoCall) {
        prepareAndSendVoIPRegistrationBroadcast(MainIntentService.this,
                callerID,
                isVideoCall);
    }

    private void setSelfVoIPRegistration(String callerID, boolean isVideoCall, long iniRegCallStartTime) {
        prepareAndSendVoIPRegistrationBroadcast(MainIntentService.this,
                callerID,
                isVideoCall,
                iniRegCallStartTime);
    }

    /**
     * Pings the server and reconnects if needed on an AsyncTask, then asks the VoIP service to
     * register for this caller as an audio call.
     */
    private void forceReconnectionForVoIPCalls(String caller) {
        try {
            Log.i("MIS.forceReconnectionForVoIPCalls", "Starts...");

            ForceReconnectTaskParameter taskParameter =  new ForceReconnectTaskParameter(getApplicationContext(), caller);
            new ForceReconnectTask().execute(taskParameter);
        } catch(Exception e) {
            Log.e("MIS.forceReconnectionForVoIPCalls", e.toString());
        }
    }

    /**
     * The order matters. It first waits, for up to the remaining attempts, for the phone book
     * list, which the resend tasks need to be non-empty. It then refreshes contacts and starts the
     * three resend passes. The wait blocks the calling thread.
     */
    public void onSuccessfulReconnect() {
        waitForContactListProcess();
        updateContacts();
        sendAllUnsentMessagesToServer();
        sendAllUndeliveredMessagesToClient();
        sendAllUndeliveredReadStatuses();
    }

    /**
     * Runs after every successful login in this order: publish the user, tell screens to refresh,
     * start receiving messages, send the push token, request the payment key, then do the
     * reconnect work.
     */
    private void onSuccessfulLogin() {
        user = databaseManager.getActiveUser();

        SessionData.setUser(user);

        sendBroadcastMessage(REFRESH_AFTER_LOGIN);

        if (client != null) {
            Log.i("onSuccessfulLogin", "client.startReceivingMessages started");
            client.startReceivingMessages();
        } else {
            Log.i("onSuccessfulLogin", "client.startReceivingMessages was not started");
        }

        sendFirebaseTokenToServer();
        getPiKey();
        onSuccessfulReconnect();
    }

    /**
     * Requests the payment encryption key only while SessionData has none. The request names the
     * sender as "<user>@<SERVICE>/rs.tp.snapi.demo". The response arrives on the namespace bound
     * to pkmKeyResponseListener in onStartCommand.
     */
    private void getPiKey(){
        try{
            String s = SessionData.getPiEncKey();
            if(s == null || s.isEmpty()){
                if(client != null && client.getUserName() != null){
                    GetPaymentEncKeyRequestMessage msg = new GetPaymentEncKeyRequestMessage(client.getUserName() + "@" +
                            ServerInfo.SERVICE + "/rs.tp.snapi.demo", "rs.tp.snapi.demo", "payment");
                    client.sendSystemMessage(msg);
                }
            }
        }catch (Exception e){
            Log.e("MIS", e.getMessage());
        }
    }

    /**
     * Called once the client's contacts are ready, because addConversationsToProcessingList
     * matches database conversations to client contacts by user name.
     */
    public void onContactsInitialized() {
        if(client != null) {
            addConversationsToProcessingList();
        }
    }

    /**
     * Runs inside addConversationsToProcessingList's lock, so the synchronized methods cannot
     * change the list during the loop. It collects conversations with unread messages and shows
     * them silently, with no triggering conversation.
     */
    private void getInitialNotifications() {
        NotificationMessage notificationMessage = new NotificationMessage(getApplicationContext());
        for(IMSharpConversation conversation: actualProcessingSingleConversations){
            DatabaseManager dbManager = SessionData.getDatabaseManager();
            int unreadMessages = dbManager.getNumberOfUnreadMessages(conversation.getId());
            if (unreadMessages > 0) {
                notificationMessage.addConversation(new Conversation(conversation, unreadMessages, true));
            }
        }

        displayNotification(notificationMessage, false, null, false);
    }

    /**
     * Replaces the default handler for uncaught exceptions with one that only logs. An uncaught
     * exception in any thread then no longer reaches the handler that was there before.
     */
    private static void setDefaultUncaughtExceptionHandler() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("UncaughtEx in thread {}", t.toString(), e);
                }
            });
        } catch(SecurityException e) {
            Log.e("Could not set the DUExH", e.toString());
        } catch(Exception e) {
            Log.e("MIS.setDUExHandler", e.toString());
        }

    }

    /**
     * Clears the login flag so reconnect branches can run again, and tells screens the login
     * failed.
     */
    public void loginFailed() {
        loginUserInProgress = false;
        sendBroadcastMessage(LOGIN_FAILED);
    }

    private void sendBroadcastMessage(String messageToSend) {
        Intent intent = new Intent();
        intent.setAction(messageToSend);
        sendBroadcastMessage(intent);
    }

    /**
     * Copies each map entry into the intent as an int extra before sending it as a local
     * broadcast.
     */
    private void sendBroadcastMessage(String messageToSend, HashMap<String, Integer> extras) {
        Intent intent = new Intent();
        intent.setAction(messageToSend);
        for (String key: extras.keySet()) {
            intent.putExtra(key, extras.get(key));
        }
        sendBroadcastMessage(intent);
    }

    /**
     * Every broadcast sent by the service is local, so only receivers inside this app process see
     * it.
     */
    private void sendBroadcastMessage(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Forwards a message change to the chat screen only while that screen shows the same
     * conversation. Examples: a READ status message sets insertNewMessage true and
     * incomingUnreadMessage false. A text from the contact sets insertNewMessage false and
     * incomingUnreadMessage true. The user's own text sets both false.
     */
    @Override
    public void messageUpdated(IMSharpMessage inMSharpMessage, int inConversationId, Message inMessage) {
        if(SessionData.isChatRunning() && inConversationId == SessionData.getSelectedConversationIdInChatActivity()) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_UPDATED);

            boolean insertNewMessage = inMSharpMessage.getMessageType().equals(IMSharpMessage.MSharpMessageType.STATUS_MESSAGE);

            boolean readStatusMessage = insertNewMessage && (inMSharpMessage.getMessageStatus() == MSharpMessageStatus.READ_TO_BE_SENT || inMSharpMessage.getMessageStatus() == MSharpMessageStatus.READ);
            boolean incomingUnreadMessage = !readStatusMessage && inMSharpMessage.getMessageSource() != IMSharpMessage.MSharpMessageSource.MY_MESSAGE;

            MessageUpdatedChatActivity messageUpdatedChatActivity = new MessageUpdatedChatActivity(!insertNewMessage, incomingUnreadMessage, insertNewMessage, inMSharpMessage, inMessage);
            intent.putExtra("MessageUpdatedChatActivity.MESSAGE_UPDATE_CHAT_ACTIVITY", messageUpdatedChatActivity);
            sendBroadcastMessage(intent);
        }
    }

    /**
     * contactIsChanged and contactRefreshed send the same action with no extras, so receivers
     * cannot tell which one happened.
     */
    public void contactIsChanged() {
        Log.i("SCCL.contactsChanged", "Thread id: " + Thread.currentThread().getId());
        Intent intent = new Intent();
        intent.setAction(CONTACT_IS_CHANGED);
        sendBroadcastMessage(intent);
    }

    public void contactRefreshed() {
        Intent intent = new Intent();
        intent.setAction(CONTACT_IS_CHANGED);
        sendBroadcastMessage(intent);
    }

    public static IMSharpConversation getLastNotificationMSharpConversation() {
        return lastNotificationMSharpConversation;
    }

    // write device log to a file in the storage directory
    private void writeLog() {
        // Works on its own thread. It creates the storage folder if needed, giving up if that
        // fails, creates the file, then captures logcat output into it. A failure to create the
        // file is logged and capture is still attempted.
        Thread writeLogThread = new Thread(new Runnable() {
            @Override
            public void run() {

                File folder = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY);
                if(!folder.exists()) if(!folder.mkdirs()) return;

                File file = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY + LOG_FILE_NAME);

                if(!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch(IOException ioe) {
                        Log.e("MIS.createNewFile", ioe.toString());
                    }
                }

                try {
                    // Up to KitKat (API 19), logcat is dumped once (-d) and appended, and each
                    // line is followed by a line with the current time. Later versions start
                    // logcat writing to the file itself, rotating at 500 KB and keeping 10 files
                    // (-r 500 -n 10). That process keeps running until the next call to writeLog
                    // replaces it.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        Process process = Runtime.getRuntime().exec("logcat -d rs.tp.snapi.demo:E");

                        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));

                        String currentLine;
                        BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                        while ((currentLine = bufferedReader.readLine()) != null) {
                            bw.append(currentLine);
                            bw.newLine();
                            String dateString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                            bw.append(dateString + " (LOG ENTRY TIME)");
                            bw.newLine();
                        }
                        bw.close();
                    }
                    else{
                        final String[] cmd = new String[] {"logcat", "-v", "time", "-f", file.getAbsolutePath(), "-r", Integer.toString(500), "-n", Integer.toString(10), getLogFilter()};
                        // Destroying the previous process first keeps a repeated start from
                        // leaving two logcat processes writing to the same file.
                        if (logcatProcess != null) logcatProcess.destroy();
                        logcatProcess = Runtime.getRuntime().exec(cmd);
                    }
                }catch (IOException e){
                    Log.e("MIS.writeLog", e.toString());
                }

            }
        }, "WriteLogcatLogs");
        writeLogThread.start();
    }

    /**
     * Each "tag:S" entry silences one tag, keeping these system tags out of the captured log. The
     * entries are separated by spaces.
     */
    private String getLogFilter() {
        StringBuilder sb = new StringBuilder();
        sb.append("InjectionManager:S ");
        sb.append("OpenGLRenderer:S ");
        sb.append("System.out:S ");
        sb.append("art:S ");
        sb.append("cutils-trace:S ");
        sb.append("dex2oat:S ");
        sb.append("libEGL:S ");
        sb.append("libc:S ");
        sb.append("ViewRootImpl:S ");
        sb.append("AbsListView:S ");
        sb.append("MotionRecognitionManager:S ");
        sb.append("mali_winsys:S ");
        sb.append("google-breakpad:S ");

        return sb.toString();
    }

    /**
     * The Handler binds to the calling thread's looper. The runnable re-posts itself, so the
     * keep-alive service is started again every 60 s while that looper runs.
     */
    private void isServiceIsRunningCheckTask() {
        final Handler timerTickHandler = new Handler();
        timerTickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BootIntentReceiver.startKeepAliveService(MainIntentService.this);
                timerTickHandler.postDelayed(this, NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE);
            }
        }, NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE);
    }

    /**
     * Keeps the low 28 bits of the clock (mask 0xfffffff = 268,435,455), which always gives a
     * non-negative int. The value wraps every 268,435,456 ms, about 74.6 hours. Two calls within
     * the same millisecond get the same code.
     */
    private int getUniqueInt() {
        return (int)(System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * Hands the client's current contact map to the contacts listener so the stored contacts match
     * the server after a reconnect.
     */
    private void updateContacts() {
        if (contactsChangedListener != null) {
            contactsChangedListener.updateContacts(client.getContacts());
        }
    }

    /**
     * Deletes every entry in the CMS folder whose last-modified time is more than 30 days old.
     * Example: a file changed 31 days ago is deleted and one changed 29 days ago is kept. Failed
     * deletions are ignored, and any exception, such as listFiles returning null, is logged.
     */
    private void deleteOldCMSFiles() {
        Thread expiredFilesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/CMS");

                    if (file.exists()) {
                        File[] files = file.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            long createTime = files[i].lastModified();

                            if ((new Date().getTime() - createTime) > NUMBER_OF_MILLISECONDS_TO_DELETE_ALL_LOCALLY_SAVED_CMS_FILES_OLDER_THAN) {
                                files[i].delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MIS.deleteOldCMSFiles", e.toString());
                }
            }
        }, "deleteOldCMSFiles");
        expiredFilesThread.start();
    }

    /**
     * Dispatches the local actions registered in registerReceiver. LocalBroadcastManager delivers
     * them on the main thread, so anything slow here holds up that thread.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("VERIFAJD", "EKSN " + action);
            if (action.equals(USER_IS_LOGGED)) {
                onSuccessfulLogin();
            } else if (action.equals(USER_IS_RECONNECTED)) {
                onSuccessfulReconnect();
            } else if (action.equals(BADGER_REFRESH)) {
                // Refreshes the badge and, only while offline, rebuilds the chat notification from
                // the database, because the client cannot bring in new state then.
                setBadger();
                if (!ConnectionUtil.isConnected()) {
                    refreshNotificationWhenOffline();
                }
            } else if (action.equals(PROVIDER_CONTENT_OPENED)) {
                String providerID = intent.getStringExtra("providerID");
                String providerCategory = intent.getStringExtra("providerCategory");
                clearCMSNotification(providerID, providerCategory);
            } else if (action.equals(RECONNECT_IF_NEED)) {
                Log.i("MIS.onReceive", "RECONNECT_IF_NEED");

                try {
                    // Reconnects only when the network is up, no login is running and the service
                    // is listed as running. With no stored user, it reports a failed login
                    // instead.
                    if (NetworkInfoUtil.isNetworkAvailable(MainIntentService.this) && !loginUserInProgress && ServiceTools.isServiceRunning(MainIntentService.this, MainIntentService.class)) {
                        Log.i("MIS.onReceive", "Network is available!");
                        if(user != null) {
                            Log.i("MIS.onReceive", "trying to forceReconnect");
                            forceReconnection();
                        } else {
                            loginFailed();
                        }
                    }
                } catch(Exception e) {
                    Log.e("MIS.onReceive", e.toString());
                }
            } else if(action.equals(RECONNECT_QUICK_FOR_CALL)) {
                Log.i("MIS.onReceive", "RECONNECT_QUICK_FOR_CALL");
                try {
                    // The wake lock keeps the device awake through the checks below. It is
                    // released in finally, so an exception cannot leave it held.
                    WakelockManager.acquireWakeLock(getApplicationContext());

                    if (NetworkInfoUtil.isNetworkAvailable(MainIntentService.this) && !loginUserInProgress && ServiceTools.isServiceRunning(MainIntentService.this, MainIntentService.class)) {
                        Log.i("MIS.onReceive", "Network is available currently!");
                        if (user != null) {
                            // The VoIP registration starts only when the intent carries
                            // init_voip_registration. The arrival time defaults to 0 when it is
                            // missing.
                            if (intent.getStringExtra("init_voip_registration") != null) {
                                boolean isVideoCall = intent.getBooleanExtra("video_call", false);
                                long iniRegCallStartTime = intent.getLongExtra("voip_reg_message_arrived_time", 0);
                                Log.i("MIS.onReceive", "isVideoCall: " + isVideoCall);
                                setSelfVoIPRegistration(intent.getStringExtra("callerId"), isVideoCall, iniRegCallStartTime);
                            }
                        } else {
                            loginFailed();
                        }
                    }
                } catch(Exception e) {
                    Log.e("MIS.onReceive", e.toString());

                } finally {
                    WakelockManager.releaseWakeLock();
                }
            } else if (action.equals(CMS_NOTIFICATIONS_CHANGED)) {
                // Re-reads the preferences here because the CMS notification setting and the
                // resend interval are cached in fields and are otherwise read only at creation or
                // on these broadcasts.
                cmsNotificationsEnabled = getCMSNotificationsStatus();
            } else if (action.equals(SEND_MISSED_CALL_MESSAGE)) {
                sendMissedCallMessage(intent.getStringExtra("USERNAME"), intent.getBooleanExtra("voip_is_incoming_call", false));
            } else if (action.equals(SEND_INCOMING_CALL_MESSAGE)) {
                sendIncomingCallMessage(intent.getStringExtra("CALLER_INFO"));
            } else if (action.equals(SEND_OUTGOING_CALL_MESSAGE)) {
                sendOutgoingCallMessage(intent.getStringExtra("USERNAME"));
            } else if (action.equals(AUTO_RESEND_INTERVAL_CHANGED)) {
                autoResendInterval = getAutoResendInterval();
            } else if (action.equals(FIREBASE_TOKEN_CHANGED)) {
                sendFirebaseTokenToServer();
            } else if (action.equals(RESTART_VOIP_SERVICE)) {
                restartVoIPService();

            } else if (action.equals(SEND_VOIP_REGISTRATION_RESULT)) {
                // Reads the same CALLER_ID and REGISTERED keys that senders use. The registration
                // flag defaults to false when it is missing.
                String callerID = intent.getStringExtra(CALLER_ID);
                boolean registration = intent.getBooleanExtra(REGISTERED, false);

                sendVoIPRegistrationResult(callerID, registration);
            } else if (action.equals(DISCONNECT_CLIENT)) {
                stopMSHarpClient();
            } else if (action.equals(CLOSE_CALL_ACTIVITY)) {
                String callerID = intent.getStringExtra("callerId");
                closeCallActivity(callerID);
            } else if(action.equals(CHANGE_RINGING_STATUS)) {
                setRingingCallerStatus();
            } else if(action.equals(PPC_ADD_CARD_RESPONSE)) {
                String device_name = intent.getStringExtra("device_name");
                String app_name = intent.getStringExtra("app_name");
                String card_name = intent.getStringExtra("card_name");
                boolean success = intent.getBooleanExtra("success", false);
                // All three names must be non-empty before the card is handled. A failed response
                // still passes this check, but paymentCardAdded and paymentCardRemove do nothing
                // unless success is true.
                if(app_name != null && !app_name.isEmpty() && device_name != null && !device_name.isEmpty() && card_name != null && !card_name.isEmpty()) {
                    paymentCardAdded(app_name, device_name, card_name, success);
                }
            } else if(action.equals(PPC_REMOVE_CARD_RESPONSE)) {
                String device_name = intent.getStringExtra("device_name");
                String app_name = intent.getStringExtra("app_name");
                String card_name = intent.getStringExtra("card_name");
                boolean success = intent.getBooleanExtra("success", false);
                if(app_name != null && !app_name.isEmpty() && device_name != null && !device_name.isEmpty() && card_name != null && !card_name.isEmpty()) {
                    paymentCardRemove(app_name, device_name, card_name, success);
                }
            } else if(action.equals(PPC_GET_CARD_RESPONSE)) {
                // The card details in SessionData are replaced only on success. On failure, the
                // previously selected card stays.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    String card_name = intent.getStringExtra("card_name");
                    String card_no = intent.getStringExtra("card_no");
                    String exp_date = intent.getStringExtra("card_exp_date");
                    boolean is3dAuthenticated = intent.getBooleanExtra("card_is_3d_autenticated", false);

                    SessionData.setSelectedPaymentCardName(card_name);
                    SessionData.setPaymentCardNoBackendPart(card_no);
                    SessionData.setPaymentCardExpDateBackendPart(exp_date);
                    SessionData.setIsPaymentCard3dAuthenticated(is3dAuthenticated);
                }
            }
        }
    };

    /**
     * Reacts to network changes by forcing a reconnect whenever a network type other than
     * NOT_CONNECTED is reported. The first delivery after registration is ignored.
     */
    private BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    Log.i("MIS.onReceive", "CONNECTION IS CHANGED!");
                    if(!connectivityActionIsTriggered) {
                        connectivityActionIsTriggered = true;
                        Log.i("MIS.onReceive", "Skip first time.");
                        return;
                    }

                    if(connectivityActionIsTriggered) {
                        NetworkType type = NetworkInfoUtil.getConnectivityStatus(context);
                        if(type != NetworkType.NOT_CONNECTED) {
                            Log.i("MIS.onReceive", "Network changed! Force reconnect!");
                            forceReconnection();
                        }
                        else {
                            Log.i("MIS.onReceive", "Not connected!!");
                        }
                    }
                }
            }
            catch(Exception e){
                Log.e("MIS", "globalBroadcastReceiver - " + e.toString());
            }
        }
    };

    /**
     * Defaults to enabled both when the preference is missing and when reading it throws.
     */
    private boolean getCMSNotificationsStatus() {
        try {
            SharedPreferences prefs = this.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
            return  prefs.getBoolean("cmsNotificationsEnabled", true);
        } catch(Exception ex) {
            Log.e("MIS", "getCMSNotificationsStatus - " + ex.toString(), ex);
            return true;
        }
    }

    /**
     * Returns "30" when the preference is missing and "" when reading fails. The string goes
     * unchanged to the database queries.
     */
    private String getAutoResendInterval() {
        try {
            SharedPreferences prefs = this.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
            return  prefs.getString("autoResendInterval", "30");
        } catch(Exception ex) {
            Log.e("MIS", "getAutoResendInterval - " + ex.toString(), ex);
            return "";
        }
    }

    /**
     * Records and sends a call event for a call that did not connect. The contact is found by
     * short user name, falling back to the full user name, and the client comes from SessionData
     * or a new one. If neither lookup finds the contact, c.getUserName() throws, the catch logs
     * it, and nothing is stored.
     */
    private void sendMissedCallMessage(final String inUsername, boolean isIncommingCall){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("MIS.sendMissedCallMessage", "Start!");
                    Contact c = databaseManager.getContactByShortUserName(inUsername, SessionData.getUser_2().getId());
                    if(c == null){
                        c = databaseManager.getContactByUserName(inUsername, SessionData.getUser_2().getId());
                        Log.i("MIS.sendMissedCallMessage", "contact not exist");
                    }

                    IMSharpClient mSharpClient = (SessionData.getClient() != null) ? SessionData.getClient() : MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);

                    IMSharpContact msharpContact = mSharpClient.getContact(c.getUserName());
                    if(msharpContact != null) {
                        c.setMSharpContact(msharpContact);
                    }

                    // Continues only when one of the user names matches the argument, the contact
                    // has a client contact, and its conversation is single.
                    if(c != null && ((c.getShortUserName().equals(inUsername) && c.getMSharpContact() != null) || (c.getUserName().equals(inUsername) && c.getMSharpContact() != null )) && c.getMSharpContact().getConversation().isSingleConversation()){
                        IMSharpMessage msg = MSharpUtilsFactory.createSimpleCallMessage(IMSharpMessage.MSharpCallMessageType.CANCELED_CALL);
                        // A conversation id above 0 means the conversation is already stored, so
                        // the message is inserted into it. Otherwise a conversation is created
                        // with the message, and its new id is copied to the client conversation so
                        // later inserts go to it.
                        if(c.getMSharpContact().getConversation().getId() > 0){
                            Log.i("MIS.sendMissedCallMessage", "Insert message.");
                            SessionData.getDatabaseManager().insertNewMessage(c.getMSharpContact().getConversation().getId(), 0, msg, true);
                        }else{
                            List<IMSharpMessage> msc = new ArrayList<>();
                            msc.add(msg);

                            List<Contact> contacts = new ArrayList<>();
                            contacts.add(c);

                            Log.i("MIS.sendMissedCallMessage", "Insert new conversation with message.");
                            Conversation con = SessionData.getDatabaseManager().insertNewConversationWithMessages(msc, true, null, contacts, SessionData.getUser_2().getId());
                            c.getMSharpContact().getConversation().setId(con.getId());
                        }

                        // The database insert above happens while the type is still CANCELED_CALL.
                        // Only the message sent to the contact gets REJECTED_CALL for an incoming
                        // call or MISSED_CALL otherwise.
                        if(isIncommingCall) {
                            msg.setCallMessageType(IMSharpMessage.MSharpCallMessageType.REJECTED_CALL);
                        } else {
                            msg.setCallMessageType(IMSharpMessage.MSharpCallMessageType.MISSED_CALL);
                        }

                        c.getMSharpContact().getConversation().sendMessage(msg);
                    }
                    Log.i("MIS.sendMissedCallMessage", "Ends.");
                }catch (Exception e){
                    Log.e("MIS", "sendMissedCallMessage - " + e.toString(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Records an outgoing call in the open chat only, when the short user name of the active chat
     * contact equals the argument. The message is marked SEEN and stored locally without being
     * sent. A missing conversation is created first, as in sendMissedCallMessage.
     */
    private void sendOutgoingCallMessage(final String inUsername){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(SessionData.getActiveChatContact() != null) {
                        Contact c = SessionData.getActiveChatContact();
                        if((c.getShortUserName() != null && c.getMSharpContact() != null) && c.getShortUserName().equals(inUsername)
                                && c.getMSharpContact() != null
                                && c.getMSharpContact().getConversation().isSingleConversation()){
                            IMSharpMessage msg = MSharpUtilsFactory.createSimpleCallMessage(IMSharpMessage.MSharpCallMessageType.OUTGOING_CALL);
                            msg.setMessageStatus(MSharpMessageStatus.SEEN);
                            if(c.getMSharpContact().getConversation().getId() <= 0){
                                List<IMSharpMessage> msc = new ArrayList<>();
                                msc.add(msg);

                                List<Contact> contacts = new ArrayList<>();
                                contacts.add(c);

                                Conversation con = SessionData.getDatabaseManager().insertNewConversationWithMessages(msc, true, null, contacts, SessionData.getUser_2().getId());
                                c.getMSharpContact().getConversation().setId(con.getId());
                            }
                            c.getMSharpContact().getConversation().sendMessageLocallyOnly(msg);
                        }
                    }
                }catch (Exception e){
                    Log.e("MIS", "sendOutgoingCallMessage - " + e.toString(), e);
                }
            }
        });

        th.start();
    }

    /**
     * Sends the stored push token only when one exists and a user is known. Send failures are
     * logged and not retried here; FIREBASE_TOKEN_CHANGED or the next login triggers it again.
     */
    private void sendFirebaseTokenToServer() {
        SharedPreferences prefs = this.getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);
        String firebaseToken = prefs.getString("firebaseToken", "");
        if(!firebaseToken.isEmpty() && user != null) {
            try {
                SetFirebaseTokenMessage msg = new SetFirebaseTokenMessage();
                msg.setUserId(user.getUserName());
                msg.setFirebaseToken(firebaseToken);
                client.sendSystemMessage(msg);
            } catch(Exception e) {
                Log.e("MIS.sendFBTokenToServer", e.toString(), e);
            }
        }
    }

    /**
     * Records an incoming call for the contact matched by getCallerContact, stored locally as SEEN
     * in that contact's single conversation. A missing conversation is created first.
     */
    private void sendIncomingCallMessage(final String inCallerInfo){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Contact c = getCallerContact(inCallerInfo);
                    if(c != null && c.getMSharpContact() != null && c.getMSharpContact().getConversation().isSingleConversation()){
                        IMSharpMessage msg = MSharpUtilsFactory.createSimpleCallMessage(IMSharpMessage.MSharpCallMessageType.INCOMING_CALL);
                        msg.setMessageStatus(MSharpMessageStatus.SEEN);
                        if(c.getMSharpContact().getConversation().getId() <= 0){
                            List<IMSharpMessage> msc = new ArrayList<>();
                            msc.add(msg);

                            List<Contact> contacts = new ArrayList<>();
                            contacts.add(c);

                            Conversation con = SessionData.getDatabaseManager().insertNewConversationWithMessages(msc, true, null, contacts, SessionData.getUser_2().getId());
                            c.getMSharpContact().getConversation().setId(con.getId());
                        }
                        c.getMSharpContact().getConversation().sendMessageLocallyOnly(msg);
                    }
                }catch (Exception e){
                    Log.e("MIS", "sendIncomingCallMessage - " + e.toString(), e);
                }
            }
        });

        th.start();

    }

    /**
     * Returns the first phone book contact whose short user name contains the caller info as a
     * substring. Example: "123" matches "41234", so list order decides between several matches.
     * Null caller info returns null.
     */
    private Contact getCallerContact(String inCallerInfo){
        if(inCallerInfo != null){
            List<Contact> cnts = SessionData.getPhoneBookContactList();
            for(Contact cnt : cnts){
                if(cnt.getShortUserName().contains(inCallerInfo)){
                    return cnt;
                }
            }
        }
        return null;
    }

    /**
     * Takes the text between "sip:" and the first "@". Example: "sip:1001@host" gives "1001".
     * Without "sip:", indexOf returns -1 and the start becomes 3. Without "@", the substring call
     * throws, and the input is returned unchanged.
     */
    private String getCallerId(String inCallerInfo) {
        String callerId = inCallerInfo;

        if(inCallerInfo != null) {
            try {
                callerId = inCallerInfo.substring(inCallerInfo.indexOf("sip:")+4, inCallerInfo.indexOf("@"));
            } catch (Exception e) {
                Log.e("MIS.getCallerId - " + e.getMessage(), String.valueOf(e));
            }
        }

        return callerId;
    }

    /**
     * Stops the VoIP service, waits one second on the calling thread, then starts it again. From
     * the local receiver, that wait holds up the main thread.
     */
    private void restartVoIPService() {
        Log.i("restartVoIPService", "Stopping VoIP service!");
        BootIntentReceiver.StopVoIPService(getApplicationContext());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e("MIS.restartVoIPService", e.getMessage(), e);
        }
        Log.i("MIS.restartVoIPService", "Starting VoIP service!");
        BootIntentReceiver.StartVoIPService(getApplicationContext());
    }

    private void setLastNotificationMSharpConversation(IMSharpConversation inMSharpConversation) {
        lastNotificationMSharpConversation = inMSharpConversation;
    }

    /**
     * Sleeps in 1 s steps while the phone book list is empty. Because the counter is shared and
     * never reset, all calls together sleep at most 10 times.
     */
    private void waitForContactListProcess() {
        while(SessionData.getPhoneBookContactList().size() == 0 && numberOfWaitAttemptsForContactList < 10) {
            numberOfWaitAttemptsForContactList ++;
            try {
                Thread.sleep(WAIT_FOR_CONTACT_LIST_PROCESS_TIMEOUT);
            } catch(InterruptedException e) {
                Log.e("MIS.waitForContactListP", e.getMessage(), e);
            }
        }
    }

    /**
     * Stops the service unconditionally.
     */
    private void stopServiceIfNecessary() {
        stopSelf();
    }

    /**
     * Builds the VoIP service's init_voip_registration command intent and sends it as a local
     * broadcast rather than as a service start.
     */
    private void prepareAndSendVoIPRegistrationBroadcast(Context context, String callerId, boolean isVideoCall) {
        Intent voipRegistrationCommandIntent = VoIPService.buildCommand(context, "init_voip_registration");
        voipRegistrationCommandIntent.putExtra("callerId", callerId);
        voipRegistrationCommandIntent.putExtra("video_call", isVideoCall);
        sendBroadcastMessage(voipRegistrationCommandIntent);
    }

    private void prepareAndSendVoIPRegistrationBroadcast(Context context, String callerId, boolean isVideoCall, long iniRegCallStartTime) {
        Intent voipRegistrationCommandIntent = VoIPService.buildCommand(context, "init_voip_registration");
        voipRegistrationCommandIntent.putExtra("callerId", callerId);
        voipRegistrationCommandIntent.putExtra("video_call", isVideoCall);
        voipRegistrationCommandIntent.putExtra("voip_reg_message_arrived_time", iniRegCallStartTime);
        sendBroadcastMessage(voipRegistrationCommandIntent);
    }

    /**
     * Rebuilds the unread summary on a background thread and shows it on the main thread. It picks
     * the same three results as displayNotification, but never alerts and sends no
     * CONVERSATION_CHANGED or badge update.
     */
    private class GetNotificationMessageAndRefreshNotificationTask extends AsyncTask<Context, Integer, NotificationMessage> {

        @Override
        protected NotificationMessage doInBackground(Context... args) {
            Context context = args[0];
            NotificationMessage notificationMessage = new NotificationMessage(context);
            List<IMSharpConversation> conversations;
            // The list is copied under the service lock so the database queries below run without
            // holding it, and without the list changing during the loop.
            synchronized (MainIntentService.this) {
                conversations = new ArrayList<>(actualProcessingSingleConversations);
            }
            for(IMSharpConversation conversation: conversations){
                DatabaseManager dbManager = SessionData.getDatabaseManager();
                int unreadMessages = dbManager.getNumberOfUnreadMessages(conversation.getId());
                if (unreadMessages > 0) {
                    notificationMessage.addConversation(new Conversation(conversation, unreadMessages, true));
                }
            }

            return notificationMessage;
        }

        @Override
        protected void onPostExecute(NotificationMessage notificationMessage) {

            if (notificationMessage.multipleUnreadConversations()) {
                activateConversation(notificationMessage.getMultipleTitle(), notificationMessage.getMultipleContacts(databaseManager), false);
            } else if ((notificationMessage.getFirstConversation() != null)
                    && (notificationMessage.getFirstConversation().getNumberOfUnreadMessages() > 0)) {
                IMSharpContact msc = notificationMessage.getFirstContact();
                Log.i("MIS", "refNotificationWhenOffline - MSharpContact: " + (msc == null ? "NULL" : "NOT NULL"));
                activateChat(msc, notificationMessage.getLastMessage(), notificationMessage.getFirstConversation(), false);
            } else {
                removeNotification();
            }
        }
    }

    /**
     * Pings the server on a helper thread and waits at most 3 s. If the ping did not return true,
     * a synchronized reconnect is forced. onPostExecute then always asks the VoIP service to
     * register the caller as an audio call.
     */
    private class ForceReconnectTask extends AsyncTask<ForceReconnectTaskParameter, Integer, ForceReconnectTaskParameter> {

        @Override
        protected ForceReconnectTaskParameter doInBackground(ForceReconnectTaskParameter... taskParameters) {
            Log.i("MIS.ForceReconnectTask","Starts...");

            boolean serverPingResult = false;

            ForceReconnectTaskParameter taskParameter = taskParameters[0];

            try {
                PingManager pingManager = client.getPingManager();

                Log.i("MIS.ForceReconnectTask", "start time " + System.currentTimeMillis());
                PingSeverRunnable pingSeverRunnable = new PingSeverRunnable();
                Thread pingSeverThread = new Thread(pingSeverRunnable);
                pingSeverThread.start();
                try {
                    // If the ping has not finished after 3 s, the result read here is still the
                    // default false, so the reconnect below runs.
                    pingSeverThread.join(3000);
                    serverPingResult = pingSeverRunnable.getServerPingResult();
                    Log.i("MIS.ForceReconnectTask", "ping result is " + pingSeverRunnable.getServerPingResult() + " ,thread is alive " + pingSeverThread.isAlive());
                } catch (InterruptedException e) {
                    Log.e("MIS.ForceReconnectTask", "doInBackground inner" + e.getMessage());
                }
                Log.i("MIS.ForceReconnectTask", "finish time " + System.currentTimeMillis());

                if(client != null) {
                    if (!serverPingResult) {
                        Log.i("MIS.ForceReconnectTask", "forceReconnectionSynchronized");
                        client.forceReconnectionSynchronized(true);
                    }
                }
            } catch(Exception e) {
                Log.i("MIS.ForceReconnectTask", "doInBackground main" + e.getMessage());
            } finally {
                // Returning from finally hands the parameter to onPostExecute even after an
                // exception, so the VoIP registration broadcast is still sent.
                return taskParameter;
            }
        }

        @Override
        protected void onPostExecute(ForceReconnectTaskParameter taskParameter) {
            Log.i("MIS.ForceReconnectTask","Sending VOIP_COMMAND_INIT_REGISTRATION intent.");

            prepareAndSendVoIPRegistrationBroadcast(taskParameter.getContext(), taskParameter.getCaller(), false);
        }
    }

    /**
     * Holds the context and caller id through the background step so onPostExecute can build the
     * registration broadcast.
     */
    private class ForceReconnectTaskParameter {
        private Context context;
        private String caller;

        public ForceReconnectTaskParameter(Context inContext, String inCaller) {
            context = inContext;
            caller = inCaller;
        }

        public Context getContext() {
            return context;
        }

        public String getCaller() {
            return caller;
        }
    }

    /**
     * The result stays false when the ping throws, when it reports failure, or when it has not
     * finished by the time the waiting thread reads it.
     */
    private class PingSeverRunnable implements Runnable {

        private boolean serverPingResult = false;

        public boolean getServerPingResult(){
            return serverPingResult;
        }

        @Override
        public void run() {
            PingManager pingManager = client.getPingManager();
            try {
                serverPingResult = pingManager.pingMyServer(false, 3000);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                Log.e("MIS.ForceReconnectTask", "PingServerRunnable" + e.getMessage());
            }
        }
    }

    /**
     * Finds the user's single conversations with messages not yet read by the contact within the
     * resend window, and sends read requests only where the contact is available. It always
     * returns 1. onPostExecute then reopens the guard on the main thread.
     */
    private class sendRequestMessagesForStatusReadToClientTask extends AsyncTask<Void, Integer, Integer> {

        public sendRequestMessagesForStatusReadToClientTask() {
            super();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<Conversation> conversationsWithNotReadByContactMessages = databaseManager.getSingleConversationsWithNotReadByContactMessagesAndContacts(SessionData.getUser_2().getId(), autoResendInterval);

                if (conversationsWithNotReadByContactMessages.size() > 0) {
                    List<Contact> contactList = SessionData.getPhoneBookContactList();
                    if (contactList.size() > 0) {
                        for (Conversation c: conversationsWithNotReadByContactMessages) {
                            Log.i("MIS.sendRMFSRTClient", "Conversation id: " + c.getId() + ", num. of msg: " + c.getMessages().size() + " Thread id: " + Thread.currentThread().getId());
                            if(isConversationContactAvailable(c.getContacts().get(0), contactList)) {
                                sendRequestsForReadStatuses(c);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MIS", "sendRequestMessagesForStatusReadToClientTask - " + e.getMessage(), e);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer isFinished) {
            serviceCanSendReadStatusRequestsSystemMessages = true;
        }

    }

    /**
     * Same structure for undelivered messages: resends the stored messages of each available
     * contact's conversation, then reopens its guard.
     */
    private class sendAllUndeliveredMessagesToClientTask extends AsyncTask<Void, Integer, Integer> {

        public sendAllUndeliveredMessagesToClientTask() {
            super();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<Conversation> undeliveredMessages = databaseManager.getSingleConversationsWithUndeliveredMessagesAndContacts(SessionData.getUser_2().getId(), autoResendInterval);

                if (undeliveredMessages.size() > 0) {
                    List<Contact> contactList = SessionData.getPhoneBookContactList();
                    if (contactList.size() > 0) {
                        for (Conversation c: undeliveredMessages) {
                            Log.i("MIS.sendAUMToClient", "Conversation id: " + c.getId() + ", num. of msg: " + c.getMessages().size() + " Thread id: " + Thread.currentThread().getId());
                            if(isConversationContactAvailable(c.getContacts().get(0), contactList)) {
                                processSingleChat(c);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MIS", "sendAllUndeliveredMessagesToClientTask - " + e.getMessage(), e);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer isFinished) {
            serviceCanSendUndeliveredMessages = true;
        }

    }

    /**
     * Re-sends read statuses for available contacts. Its onPostExecute is empty because this pass
     * has no guard to reopen.
     */
    private class sendAllUndeliveredReadStatusesTask extends AsyncTask<Void, Integer, Integer> {

        public sendAllUndeliveredReadStatusesTask() {
            super();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<Conversation> undeliveredReadStatuses = databaseManager.getSingleConversationsWithUndeliveredReadStatuses(SessionData.getUser_2().getId(),autoResendInterval);

                if (undeliveredReadStatuses.size() > 0) {
                    List<Contact> contactList = SessionData.getPhoneBookContactList();
                    if (contactList.size() > 0) {
                        for (Conversation c: undeliveredReadStatuses) {
                            Log.i("MIS.sendAURStatuses", "Conversation id: " + c.getId() + ", num. of msg: " + c.getMessages().size() + " Thread id: " + Thread.currentThread().getId());
                            if(isConversationContactAvailable(c.getContacts().get(0), contactList)) {
                                sendReadStatuses(c);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MIS", "sendAllUndeliveredReadStatusesTask - " + e.getMessage(), e);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer isFinished) {}
    }

    /**
     * Resends unsent messages for both single and group conversations. Single conversations need
     * their contact in the phone book, and groups are rejoined first. The try surrounds the whole
     * loop, so one failing conversation stops the rest until the next pass.
     */
    private class sendAllUnsentMessagesToServerTask extends AsyncTask<Void, Integer, Integer> {

        public sendAllUnsentMessagesToServerTask() {
            super();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<Conversation> unsentMessages = databaseManager.getConversationsWithUnsentMessagesAndContacts(SessionData.getUser_2().getId(), autoResendInterval);

                if(unsentMessages.size() > 0) {
                    for (Conversation c: unsentMessages) {
                        Log.i("MIS.sendAUnsentMTS", "Conversation id: " + c.getId() + ", num. of msg: " + c.getMessages().size() + " Thread id: " + Thread.currentThread().getId());
                        if (c.isSingleConversation()) processSingleChat(c);
                        else processMultiChat(c);
                    }
                }
            } catch (Exception e) {
                Log.e("MIS", "sendAllUnsentMessagesToServerTask - " + e.getMessage(), e);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer isFinished) {
            serviceCanSendUnsentMessages = true;
        }
    }


}
