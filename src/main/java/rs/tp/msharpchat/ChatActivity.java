/*
 * Runs the chat screen for a single contact or a group: it loads stored messages from the local
 * database into a ChatMessageAdapter, saves each outgoing text or file message before handing it
 * to the live IMSharpConversation, and refreshes rows when MESSAGE_UPDATED local broadcasts
 * arrive. onCreate works out the contact and conversation from the intent's FROM extra and
 * SessionData. onResume reloads the list, marks messages read and, after a short delay, sends any
 * forwarded or shared content. Calls are started by local broadcasts of VoIPService commands, each
 * first passing a permission check whose request code onRequestPermissionsResult maps back to the
 * action. The message list, adapter, conversation and scroll anchor are shared by worker threads
 * and the UI thread, and view changes are posted with runOnUiThread.
 */
package rs.tp.msharpchat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.utils.MSharpUtilsFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.tp.msharpchat.adapter.ChatMessageAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.FileManipulation;
import rs.tp.msharpchat.helper.MessageUpdatedChatActivity;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CallContact;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.ConnectionUtil;
import rs.tp.msharpchat.util.ShakeDetector;
import rs.tp.msharpchat.util.listener.ChatMessageListener;
import rs.tp.msharpchat.util.listener.ChatTextWatcher;
import rs.tp.msharpchat.util.listener.IUpdateChatViewListener;
import rs.tp.msharpchat.util.listener.IVoipRegistrationChangedListener;
import rs.tp.msharpchat.util.listener.OnShakeListener;
import rs.tp.msharpchat.util.listener.SwipeTouchListener;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

/**
 * One chat screen; it is registered as a VoIP registration listener in SessionData while resumed
 * and removed again in onPause.
 */
public class ChatActivity extends ChatTextWatcherActivity implements IVoipRegistrationChangedListener, ICallActivity {
    private static final String INCOMING_CALL = "incoming_call";
    private ListView chatMessageListView;
    private EditText msgText;
    private IMSharpContactsChangedListener mSharpContactChangedListener;
    private TextView chatMenuContact;
    private TextView chatMenuContactStatus;
    private ImageView sendButton;
    private ImageView settingsButton;
    private ImageButton chooseFileButton;
    private ImageButton callButton;
    private ImageButton videoButton;
    private ImageButton conferenceCallButton;
    private ClipData myClip;
    private ClipboardManager myClipboard;
    /**
     * Absolute path of the file about to be sent, set by the file chooser result, the forward path
     * or storeTempFile. sendFileMessage reads it later on its own thread, so it must be set before
     * that thread runs.
     */
    private String fullPath;
    private String mPhoneNumber;
    /**
     * Replaced as a whole by setMessageList on each full reload. Its size is compared with
     * list-view positions to decide scrolling and the new-messages panel.
     */
    private List<Message> mMessageList = new ArrayList<>();
    private ChatMessageAdapter adapter;
    private Contact contact;
    private Conversation conversation;
    private IMSharpClient mSharpClient;
    private IMSharpConversation mSharpConversation;
    private OwnerEntry owner;
    private RelativeLayout rlNewMessages;
    /**
     * Starts true and is overwritten from the conversation when one is known, so with no
     * conversation the screen is set up as a one-to-one chat.
     */
    private boolean singleConversation = true;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of messages to load. It starts at the application setting and grows by that same step
     * on each pull-to-refresh.
     */
    private int numberOfDisplayedMessages;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeDetector shakeDetector;
    private SharedPreferences sharedPref;
    private boolean exitingChat;
    /**
     * Scroll anchor: the message at the top of the list before a reload. getScrollPosition uses
     * it, and the update methods reset it to null in their finally blocks, so each value is used
     * once.
     */
    private Message lastDisplayedMessage = null;
    final String PDF_MIME_TYPE = "application/pdf";
    final String ALL_TYPES = "*/*";
    /**
     * Forwarded content taken from the intent in onCreate and sent by the delayed task in
     * onResume, which then clears these three fields.
     */
    private String forwardedTextMessage = "";
    private String forwardedMessageType = "";
    private Uri forwardedFileMessage = null;
    /**
     * Conversation id from a notification intent. updateGroupContacts falls back to it when
     * SessionData has no selected conversation.
     */
    private int notificationConversationId;
    /**
     * Whole shared intent kept from onCreate so that onResume can read its MIME type and clip
     * data; the delayed task sets it back to null when done.
     */
    private Intent sharedClipDataIntent = null;
    /**
     * One-shot guard for the "not connected" alert. It is cleared when the alert is shown and set
     * again at the end of onCreate and in each onResume.
     */
    private boolean displayNotConnectedInfoIfNeed = false;
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * True only until the first adapter update posted to the UI thread. That first update uses it
     * to jump to the computed scroll position instead of keeping the current one.
     */
    private boolean isInitActivityState = false;
    /**
     * Set in onPause and cleared in onResume; the delayed shake registration checks it.
     */
    private boolean isPaused = false;

    /**
     * Reason values passed to makeCallCellular with the contact to call.
     */
    public enum CellularCallReason {
        USER_NOT_REGISTERED,
        CONTACT_NOT_REGISTERED
    }

    /**
     * Builds the screen. If any step throws, the exception is logged and the SessionData opening
     * flag is reset. The finally block registers the MESSAGE_UPDATED receiver on every path,
     * including the early return when no contact is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CA.onCreate", "Starts...");

        setContentView(R.layout.activity_chat);

        try {
            initializeControls();

            sharedPref = getSharedPreferences("mSharpChatSharedPrefs", Context.MODE_PRIVATE);

            owner = SessionData.getOwner();
            mSharpClient = SessionData.getClient();

            Intent intent = getIntent();
            Bundle forwardIntentBundle = getIntent().getExtras();
            // Integer.valueOf throws NumberFormatException when the FROM extra is missing or not
            // numeric. The outer catch handles it, and contact and conversation are then left
            // unresolved.
            int intOpenedFrom = Integer.valueOf(intent.getStringExtra("FROM"));

            switch (intOpenedFrom) {
                case 16:
                {
                    contact = SessionData.getSelectedContact();
                    conversation = SessionData.getSelectedConversation();
                    // A "text" forward keeps the string and a "file" forward keeps the Uri. The
                    // SessionData forwarded flag is what makes onResume send it after its delay.
                    if(forwardIntentBundle.get("forwardActivity") != null) {
                        forwardedMessageType = forwardIntentBundle.getString("type");

                        if (forwardedMessageType.equals("text")) {
                            forwardedTextMessage = forwardIntentBundle.getString("forwardActivity");
                        } else if (forwardedMessageType.equals("file")) {
                            forwardedFileMessage = (Uri) forwardIntentBundle.get("forwardActivity");
                        }

                        SessionData.setForwarded(true);
                    }
                }
                break;

                case 17:
                    {
                        contact = SessionData.getSelectedContact();
                        conversation = SessionData.getSelectedConversation();

                        // The whole shared intent is kept because onResume later needs both its
                        // MIME type and its clip data.
                        if(forwardIntentBundle.getParcelable("forwardActivity") != null) {
                            sharedClipDataIntent =
                                    (Intent) forwardIntentBundle.getParcelable("forwardActivity");
                            SessionData.setForwarded(true);
                        }
                    }
                    break;

                case 11:
                    // Opened from the main screen.

                    StringBuilder builder = new StringBuilder();

                    Log.i("CA.onCreate", "Came from main.");

                    int intContactId = intent.getIntExtra("contactID", 0);
                    // An id of 0 means the extra was absent. The contact then stays null, and a
                    // one-to-one chat is closed further down.
                    if (intContactId != 0) {
                        contact = SessionData.getDatabaseManager().getContactById(intContactId);
                    }

                    if (contact != null) {
                        contact.setMSharpContact(mSharpClient.getContact(contact.getUserName()));
                    }

                    notificationConversationId = intent.getIntExtra("conversationID", 0);
                    if (notificationConversationId != 0) {
                        conversation = SessionData.getDatabaseManager().getConversationWithoutMessagesByConversationId(notificationConversationId);

                        // The live conversation from MainIntentService is attached only when its
                        // id equals the requested one. Otherwise the database record is used
                        // without a live object.
                        if (MainIntentService.getLastNotificationMSharpConversation() != null) {
                            IMSharpConversation notificationMSharpConversation = MainIntentService.getLastNotificationMSharpConversation();

                            if (notificationConversationId == notificationMSharpConversation.getId()) {
                                conversation.setMSharpConversation(notificationMSharpConversation);
                            }
                        }
                    }

                    builder.append("Came from: ");
                    builder.append("MAIN_ACTIVITY, ");
                    builder.append("contact id: ");
                    builder.append(contact == null ? "NULL" : contact.getId());
                    builder.append(" conversation id: ");
                    builder.append(conversation == null ? "NULL" : conversation.getId());

                    Log.i("CA.onCreate", builder.toString());
                    break;

                default:
                    contact = SessionData.getSelectedContact();
                    conversation = SessionData.getSelectedConversation();
                    break;
            }

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // Quick answers by shaking are off unless the preference is set. Without it
            // shakeDetector stays null and onResume and onPause skip the sensor.
            if (sharedPref.getBoolean("quickAnswersEnabled", false)) {
                setShakeListener();
            }

            if (conversation != null) {
                singleConversation = conversation.isSingleConversation();
                SessionData.setSelectedConversationIdInChatActivity(conversation.getId());
                // Only inactive group conversations lose the text field and file button. A
                // one-to-one chat keeps them even when inactive.
                if (!conversation.getActive() && !conversation.isSingleConversation()) {
                    setSendMessageControlsVisibility(false);
                }
            }

            // A one-to-one chat cannot work without a contact, so the activity finishes at once.
            // The finally block still runs, but the clipboard line after the try is skipped.
            if (singleConversation) {
                if (contact == null) {
                    Log.e("CA.onCreate", "Contact is NULL. Came from: " + intOpenedFrom);
                    finish();
                    return;
                }

                SessionData.addToRecentlyUsedContacts(contact);

                // The live conversation comes from the live contact. If the contact has none,
                // mSharpConversation stays null and messages are only stored locally until
                // contactsChanged supplies one.
                if (contact.getMSharpContact() != null) {
                    mSharpConversation = contact.getMSharpContact().getConversation();
                }

                chatMenuContact.setText(contact.getDisplayName());
                chatMenuContactStatus.setText(contact.getPresenceStatusText());
                // Tapping the contact's name shows the contact's details.
                chatMenuContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startShowContactData();
                    }
                });

                settingsButton.setVisibility(View.GONE);
                conferenceCallButton.setVisibility(View.GONE);
            } else {
                if (conversation != null) {
                    mSharpConversation = conversation.getMSharpConversation();
                    chatMenuContact.setText(conversation.getDisplayName());
                }

                chatMenuContactStatus.setText("");

                settingsButton.setVisibility(View.VISIBLE);
                conferenceCallButton.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
            }

            // When the live conversation exists but the database has none, a local record is
            // created from it with its messages and made the selected conversation, so later
            // inserts have an id to use.
            if (conversation == null && mSharpConversation != null) {
                conversation = SessionData.getDatabaseManager().insertNewConversationWithMessages(mSharpConversation, SessionData.getUser_2().getId());
                SessionData.setSelectedConversationIdInChatActivity(conversation.getId());
                SessionData.setSelectedConversation(conversation);
            }

            numberOfDisplayedMessages = SessionData.getApplicationSetting().getNumberOfDisplayedMessages();

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_swipe_refresh_layout);
            // Pull-to-refresh widens the window by one setting step and records the top visible
            // message as the anchor, so the view returns there after reload. With an empty list
            // nothing is loaded, and the spinner is stopped on every path.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mMessageList.size() > 0) {
                        swipeRefreshLayout.setEnabled(false);
                        numberOfDisplayedMessages += SessionData.getApplicationSetting().getNumberOfDisplayedMessages();
                        int position = chatMessageListView.getFirstVisiblePosition();
                        if (mMessageList.size() > position) {
                            lastDisplayedMessage = mMessageList.get(position);
                        }
                        updateMessagesView(true, null, null);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                }
            });

            // A right swipe on the message list leaves the chat just as Back does.
            chatMessageListView.setOnTouchListener(new SwipeTouchListener(this) {
                @Override
                public void onSwipeRight() {
                    goBack();
                }
            });


            displayNotConnectedInfoIfNeed = true;
            isInitActivityState = true;

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(" contact id: ");
            sb.append(contact == null ? "NULL" : contact.getId());
            sb.append(" conversation id: ");
            sb.append(conversation == null ? "NULL" : conversation.getId());

            Log.e("CA.onCreate", sb.toString());
            Log.e("CA.onCreate", e.toString(), e);
            SessionData.setIsOpeningChat(getApplication(), false);
        }
        finally {
            Log.i("CA.onCrete", "Register receiver.");
            registerReceiver();
        }

        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        Log.i("CA.onCrete", "Ends.");
    }

    /**
     * Failures to start the background service are only logged, so checkService still goes on to
     * the reconnect test.
     */
    private void startService() {
        try {
            BootIntentReceiver.startService(this);
        } catch (Exception e) {
            Log.e("CA.startService()", e.toString(), e);
        }
    }

    /**
     * An inward shake sends the positive quick answer and a horizontal shake sends the negative
     * one, both as ordinary text messages. The detector is only created here; onResume registers
     * it with the sensor.
     */
    private void setShakeListener() {
        shakeDetector = new ShakeDetector(new OnShakeListener() {
            @Override
            public void onInwardShake() {
                try {
                    sendTextMessage(getString(R.string.positive_answer));
                } catch (Exception e) {
                    Log.e("CA.onInwardShake", e.toString(), e);
                }
            }

            @Override
            public void onHorizontalShake() {
                try {
                    sendTextMessage(getString(R.string.negative_answer));
                } catch (Exception e) {
                    Log.e("CA.onHorizontalShake", e.toString(), e);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i("CA.onResume", "Starts...");
        isPaused = false;
        checkService();

        // Registration waits 2000 ms and then checks exitingChat and isPaused. This keeps a screen
        // that was left or paused during the wait from still listening to the accelerometer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shakeDetector != null && !exitingChat && !isPaused)
                    sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }, 2000);

        // Full reload from the database on each resume, so messages that arrived while the screen
        // was hidden are shown.
        updateMessagesView(true, null, null);

        if(conversation != null) {
            resetNumberOfUnreadMessagesInConversation();
        }

        if(mSharpConversation != null) {
            // Marking all messages read runs on a new thread, off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mSharpConversation.setReadStatusToAllMessages();
                }
            }).start();
        }

        setSessionData();

        // An inactive conversation has no group settings or conference button.
        if (conversation != null && !conversation.getActive()) {
            settingsButton.setVisibility(View.GONE);
            conferenceCallButton.setVisibility(android.view.View.GONE);
        }

        addContactsChangedListener();

        // Forwarded or shared content is sent 500 ms after resume. Without a shared intent, the
        // stored text or file is sent. With one, the SessionData file descriptor decides the path:
        // none means only text types are handled, and one means the first clip item's Uri is sent
        // as a file.
        if (SessionData.getForwarded()) {
            final Context context = getApplicationContext();
            new Handler().postDelayed(new Runnable() {
            @Override
                public void run() {
                    try {
                        if (sharedClipDataIntent == null) {
                            if (forwardedMessageType.equals("text")) {
                                if (!forwardedTextMessage.equals("")) {
                                    IMSharpMessage mSharpMessage =
                                            MSharpUtilsFactory.createSimpleTextMessage(forwardedTextMessage);
                                    saveAndSendMessage(mSharpMessage);
                                }
                            } else if (forwardedMessageType.equals("file")) {
                                if (forwardedFileMessage != null) {
                                    fullPath = forwardedFileMessage.getPath();
                                    createFileAndSendFileMessage();
                                }
                            }
                            forwardedMessageType = "";
                            forwardedTextMessage = "";
                            forwardedFileMessage = null;
                        } else {
                            ParcelFileDescriptor pfd = SessionData.getParcelableFD();
                            if(pfd == null) {
                                if (sharedClipDataIntent.getType().startsWith("text")) {
                                    String textReceived = "";

                                    if (sharedClipDataIntent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                                        textReceived = sharedClipDataIntent.getStringExtra(Intent.EXTRA_TEXT);
                                    } else {
                                        // When EXTRA_TEXT is absent, the text is taken from the
                                        // first clip data item.
                                        ClipData.Item receivedTextItem = sharedClipDataIntent.getClipData().getItemAt(0);
                                        if (receivedTextItem != null) {
                                            textReceived = receivedTextItem.getText().toString();
                                        } else {
                                            textReceived = "";
                                        }
                                    }

                                    if (!textReceived.equals("")) {
                                        IMSharpMessage mSharpMessage =
                                                MSharpUtilsFactory.createSimpleTextMessage(textReceived);
                                        saveAndSendMessage(mSharpMessage);
                                    }
                                }
                            }
                            else {
                                ClipData sharedClipData = sharedClipDataIntent.getClipData();
                                ClipData.Item data = sharedClipData.getItemAt(0);

                                if(data != null) {
                                    if (data.getUri() != null) {
                                        Uri uri = data.getUri();

                                        // copy file to storage
                                        if(uri.getAuthority().equals("com.google.android.apps.photos.contentprovider")) {
                                            fullPath = storeTempFile(pfd);
                                        }
                                        else {
                                            String path = FileManipulation.getPathFromChooseFileDialog(context, uri);
                                            fullPath = path;
                                        }
                                        createFileAndSendFileMessage();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("CA.onResume", e.getMessage(), e);
                    }
                    finally {
                        // Cleared in finally so a failed send does not repeat on the next resume.
                        SessionData.setParcelableFD(null);
                        SessionData.setForwarded(false);
                        sharedClipDataIntent = null;
                    }
                }
            }, 500);
        }

        displayNotConnectedInfoIfNeed = true;

        // Asks the service to refresh the launcher badge, since unread counts were just reset.
        sendLocalBroadcastMessage("MainIntentService.BADGER_REFRESH", null);
        Log.i("CA.onResume", "Ends.");
        super.onResume();
    }

    /**
     * Reuses the session client or creates one and stores it in SessionData. It then starts the
     * service and asks for a reconnect only when the client is neither connected nor already
     * reconnecting, so a reconnect already in progress is not started twice.
     */
    private void checkService() {
        IMSharpClient client = null;
        if(SessionData.getClient() != null) {
            client = SessionData.getClient();
        }
        else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo",
                    ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE,
                    ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }

        startService();

        // check service and reconnect if needed
        if(client != null && !client.isConnected() && !client.isReconnectingInProgress()) {
            sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
        }
    }

    private void sendBroadcastMessage(String inAction) {
        Intent intent = new Intent();
        intent.setAction(inAction);
        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
    }

    /**
     * Copies the descriptor's bytes into the default storage directory under the file name held in
     * SessionData and returns the new path, or null on any failure. getName drops directory parts,
     * for example "/a/b/photo.jpg" becomes "photo.jpg". The canonical-parent check then rejects
     * names such as "..": "dir/.." resolves to dir's parent, whose parent is not dir.
     */
    private String storeTempFile(ParcelFileDescriptor pfd) {
        FileDescriptor fd = pfd.getFileDescriptor();
        try {
            int length = 0;
            String fileName = new File(String.valueOf(SessionData.getSharedFilename())).getName();
            String path = BitmapHelper.DEFAULT_STORAGE_DIRECTORY + File.separator + fileName;
            File file = new File(path);
            File canonicalParent = file.getCanonicalFile().getParentFile();
            if (canonicalParent == null || !canonicalParent.equals(file.getParentFile().getCanonicalFile())) {
                throw new IOException("Invalid file name: " + fileName);
            }
            FileInputStream inputStream = new FileInputStream(fd);
            OutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            // Reads 1024-byte chunks until read returns -1 at end of stream; each chunk writes
            // only the bytes actually read.
            while (( length = inputStream.read(buf)) > 0) {
                out.write(buf, 0, length);
            }

            out.flush();
            inputStream.close();
            out.close();
            return path;
        } catch (IOException e) {
            Log.e("CA.getFileSize",e.toString());
        }
        catch (Exception e) {
            Log.e("CA.setInputStream", e.toString());
        }

        return null;
    }

    /**
     * Registers a fresh listener on each resume; onPause removes it. Changes are ignored until
     * both contact and conversation are known. Only the first changed contact whose user name
     * matches this chat's contact is handled, and its UI update is posted to the main thread.
     */
    private void addContactsChangedListener() {
        if(mSharpClient != null) {
            mSharpContactChangedListener = new IMSharpContactsChangedListener() {
                @Override
                public void contactsListInitialized() {
                }

                @Override
                public void contactsChanged(final Map<String, IMSharpContact> inChangedContacts) {
                    if(contact == null || conversation == null) {
                        return;
                    }

                    Collection<IMSharpContact> c = inChangedContacts.values();
                    Iterator<IMSharpContact> itr = c.iterator();
                    while (itr.hasNext()) {
                        final IMSharpContact changedContact = itr.next();
                        if (changedContact.getUserName().equals(contact.getUserName())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If no live conversation is held yet, the contact's
                                    // conversation is adopted when its id matches the local one.
                                    // If one is already held, only the status is refreshed, and
                                    // only when ids match.
                                    if (mSharpConversation == null && changedContact.getConversation() != null) {
                                        if (conversation.getId() == changedContact.getConversation().getId()) {
                                            mSharpConversation = changedContact.getConversation();
                                            setNewContactStatus(changedContact);
                                        }
                                    } else if (mSharpConversation != null && mSharpConversation.getId() == conversation.getId()) {
                                        setNewContactStatus(changedContact);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            };
            mSharpClient.addContactsChangedListener(mSharpContactChangedListener);
        }
    }

    /**
     * Reloads the contact from the database by short user name for the current user and shows its
     * display name and presence text. Group conversations and contacts not found in the database
     * leave the header unchanged.
     */
    private void setNewContactStatus(IMSharpContact inChangedContact) {
        Contact updatedContact =
                SessionData.getDatabaseManager().getContactByShortUserName(inChangedContact.getShortUserName(),
                        SessionData.getUser_2().getId());

        if (updatedContact != null && mSharpConversation.isSingleConversation()) {
            String display_name = updatedContact.getDisplayName();
            chatMenuContact.setText(display_name);
            String status = getString(contact.convertPresenceStatus(inChangedContact.getPresenceStatus()));
            chatMenuContactStatus.setText(status);
        }
    }

    /**
     * Records the top visible message so the next reload returns to it. It also stops shake
     * detection and removes the session and contact listeners that onResume added.
     */
    @Override
    protected void onPause() {
        int position;
        isPaused = true;
        SessionData.setChatRunning(false);
        SessionData.removeVoipRegistrationChangedListener(this);

        position = chatMessageListView.getFirstVisiblePosition();
        if (mMessageList.size() > position) {
            lastDisplayedMessage = mMessageList.get(position);
        }

        if (shakeDetector != null) {
            sensorManager.unregisterListener(shakeDetector);
        }

        try {
            if(mSharpClient != null) {
                mSharpClient.removeContactsChangedListener(mSharpContactChangedListener);
            }
        }
        catch(Exception e) {
            Log.e("CA.ContChangedListener", e.toString());
        }

        super.onPause();
    }

    /**
     * Unregisters the broadcast receiver that onCreate registered in its finally block, and clears
     * the opening flag.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        SessionData.setIsOpeningChat(getApplicationContext(), false);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Trims the text and clears the field at once, then sends on a background task. Empty or
     * whitespace-only input reaches sendTextMessage and is ignored there.
     */
    public void sendMessage(View view)  {
        try {
            Log.i("CA.sendMessage", "Sending text message.");
            String textMessage = msgText.getText().toString().trim();
            msgText.setText("");

            new sendMessageTask().execute(textMessage);
        }
        catch (Exception e) {
            Log.e("CA.sendMessage", e.toString(), e);
        }
    }

    /**
     * Runs sendTextMessage on the AsyncTask worker thread. Its result is only logged.
     */
    private class sendMessageTask extends AsyncTask<String, Integer, Message> {
        protected Message doInBackground(String... text) {
            Message inSentMessage = null;

            try {
                String textMessage = text[0];
                inSentMessage = sendTextMessage(textMessage);
            }
            catch (Exception e) {
                Log.e("CA.sendMessageTask", e.toString(), e);
            }

            return inSentMessage;
        }

        protected void onPostExecute(Message inMessage) {
            Log.i("CA.sendMessageTask", "Send message is done.");
        }
    }

    /**
     * Returns null for empty text. When offline, the alert is shown once per guard cycle, but the
     * message is still saved and passed on so it can go out later.
     */
    private Message sendTextMessage(String inMessage) {
        Message sentMessage = null;

        if (inMessage.length() > 0) {
            if (!ConnectionUtil.isConnected()) {
                if (displayNotConnectedInfoIfNeed) {
                    displayNotConnectedInfoIfNeed = false;

                    // This method may run on a worker thread, so the dialog is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertMessage(R.string.info_user_is_not_connected);
                        }
                    });
                }
            }

            sentMessage = saveAndSendMessage(MSharpUtilsFactory.createSimpleTextMessage(inMessage));
        }

        return sentMessage;
    }

    /**
     * Stores the message locally, shows it, and then gives it to the live conversation. With no
     * local conversation, a new one-to-one conversation holding this contact and message is
     * created and selected. Returns the stored message, or null when none was produced.
     */
    private Message saveAndSendMessage(IMSharpMessage inMSharpMessage) {
        Message messageToDisplay = null;

        if (conversation != null) {
            messageToDisplay = SessionData.getDatabaseManager().insertNewMessage(conversation.getId(),
                    contact != null ? contact.getId() : 0,
                    inMSharpMessage,
                    conversation.isSingleConversation());
        }
        else {
            List<IMSharpMessage> mSharpMessages = new ArrayList<>();
            mSharpMessages.add(inMSharpMessage);

            List<Contact> contacts = new ArrayList<>();
            contacts.add(contact);

            conversation =
                    SessionData.getDatabaseManager()
                            .insertNewConversationWithMessages(mSharpMessages, true, null, contacts,
                                    SessionData.getUser_2().getId());
            SessionData.setSelectedConversation(conversation);

            // In a newly created conversation the only message is the one just saved.
            if (conversation.getMessages().size() > 0) {
                messageToDisplay = conversation.getMessages().get(0);
            }
        }


        if(messageToDisplay != null) {
            final Message uiMessage = messageToDisplay;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Text messages and any other non-file type are appended as one row. File
                    // messages cause a full reload from the database.
                    if(uiMessage.getMessageType().equals(IMSharpMessage.MSharpMessageType.TEXT_MESSAGE)) {
                        // For only this message type use direct update of the one message...
                        boolean statusMessage = false;
                        updateMessageViewWithOneMessage(true, statusMessage, inMSharpMessage, uiMessage);
                    }
                    else if(uiMessage.getMessageType().equals(IMSharpMessage.MSharpMessageType.FILE_MESSAGE)) {
                        // File messages use the general update.
                        boolean statusMessage = false;
                        updateMessagesView(true, statusMessage, inMSharpMessage);
                    }
                    else {
                        boolean statusMessage = false;
                        updateMessageViewWithOneMessage(true, statusMessage, inMSharpMessage, uiMessage);
                    }
                }
            });
        }

        if (mSharpConversation != null) {
            // With a network, earlier messages still in SENDING state are passed again first so
            // the new one goes out after them. Without one, only the new message is passed.
            if (NetworkInfoUtil.isNetworkAvailable(this)) {
                sendMessagesInTheOrder(mSharpConversation, inMSharpMessage);
            }
            else {
                mSharpConversation.sendMessage(inMSharpMessage);
            }
        }

        return messageToDisplay;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack(View view) {
        goBack();
    }

    /**
     * Marks the screen as exiting so the delayed shake registration does nothing, and clears the
     * SessionData selection. It then resets unread counts and broadcasts CONVERSATION_CHANGED with
     * conversationDeleted 0 and, when known, the live conversation id.
     */
    private void goBack() {
        exitingChat = true;

        SessionData.setSelectedContact(null);
        SessionData.setSelectedConversationIdInChatActivity(0);

        if(conversation != null) {
            resetNumberOfUnreadMessagesInConversation();

            HashMap<String, Integer> extras = new HashMap<>();
            extras.put("conversationDeleted", 0);

            if(mSharpConversation != null) {
                extras.put("conversationID", mSharpConversation.getId());
            }

            sendLocalBroadcastMessage("MainIntentService.CONVERSATION_CHANGED", extras);
        }

        finish();
    }


    /**
     * Request code 10 is handled in onActivityResult, where a "YES" result disables sending.
     */
    public void openSettings(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GroupSettingsActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Does nothing without a contact, a network or a client, and shows a toast while another call
     * is active. A missing microphone permission is requested with code 5001, and
     * onRequestPermissionsResult then calls makeCall.
     */
    public void makeCall(View view) {
        Log.i("CA.makeCall", "Starts...");

        if (CallActivity.isActive) {
            Toast.makeText(this, R.string.call_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        if(contact != null) {
            if (NetworkInfoUtil.isNetworkAvailable(this)) {
                if (mSharpClient != null) {
                    try {
                        Log.i("CA.makeCall", "Send broadcast VOIP_COMMAND_CHECK_SELF_REGISTRATION_AUDIO_CALL.");

                        if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                            askMicrophonePermissionForAudioCall();
                        } else {
                            makeCall();
                        }
                    } catch (Exception e) {
                        Log.e("CA.makeCall", e.toString(), e);
                    }
                }
            }
        }
        else {
            Log.i("CA", "makeCall contact is NULL!!! This is FATAL ERROR and shouldn't appear here in any circumstances");
        }
    }

    /**
     * Each request code here has a matching case in onRequestPermissionsResult: 5001 starts an
     * audio call, 5002, 5003 and 5000 start a video call, 5004 opens the file chooser, 5010 starts
     * the conference call, and 0 places the phone call.
     */
    private void askMicrophonePermissionForAudioCall() {
        int MY_PERMISSIONS_RECORD_AUDIO_AUDIO_CALL = 5001;
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_RECORD_AUDIO_AUDIO_CALL);
    }

    private void askMicrophonePermissionForVideoCall() {
        int MY_PERMISSIONS_RECORD_AUDIO_VIDEO_CALL = 5002;
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_RECORD_AUDIO_VIDEO_CALL);
    }

    private void askMicrophoneAndCameraPermission() {
        int MY_PERMISSIONS_RECORD_AUDIO_AND_CAMERA_VIDEO_CALL = 5003;
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_RECORD_AUDIO_AND_CAMERA_VIDEO_CALL);
    }

    private void askCameraPermission() {
        int MY_PERMISSIONS_RECORD_CAMERA = 5000;
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_RECORD_CAMERA);
    }

    private void askStoragePermission() {
        int MY_PERMISSIONS_READ_WRITE_TO_EXTERNAL_STORAGE = 5004;
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_READ_WRITE_TO_EXTERNAL_STORAGE);
    }

    private final static int MY_PERMISSIONS_RECORD_AUDIO_CONFERENCE_CALL = 5010;

    private void askMicrophonePermissionForConferenceCall() {
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_RECORD_AUDIO_CONFERENCE_CALL);
    }

    /**
     * Asks VoIPService, by local broadcast, to check its own registration before the audio call.
     * The current time and a CallContact for this chat's contact go with the command.
     */
    private void makeCall() {
        Intent registerIntent = VoIPService.buildCommand(getApplicationContext(), "voip_check_self_registration_audio_call");

        registerIntent
                .putExtra("voip_self_reg_start_time", System.currentTimeMillis())
                .putExtra("voip_extra_call_contact", new CallContact(contact));

        LocalBroadcastManager.getInstance(this).sendBroadcast(registerIntent);
    }

    /**
     * Builds a confirmation of the form "<no network> <prefix> Name (number) <suffix> <note>", or
     * with just the number when there is no display name. The dialog cannot be dismissed without a
     * button, and OK calls that cleaned short user name as a phone number.
     */
    private void makeCallCellular(final Contact inContact, CellularCallReason inReason) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.external_call);

        StringBuilder sb = new StringBuilder();

        sb.append(getResources().getString(R.string.no_network));
        sb.append(" ");
        sb.append(getResources().getString(R.string.external_call_question_prefix));
        sb.append(" ");

        if (inContact.getDisplayName() != null) {
            sb.append(inContact.getDisplayName());
            sb.append(" ");
            sb.append("(");
            sb.append(inContact.getCleanShortUserName());
            sb.append(")");
        } else  {
            sb.append(inContact.getCleanShortUserName());
        }

        sb.append(" ");
        sb.append(getResources().getString(R.string.external_call_question_suffix));
        sb.append(" ");
        sb.append(getResources().getString(R.string.external_call_note));

        mBuilder.setMessage(sb.toString());
        mBuilder.setCancelable(false);
        mBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                cellularCall(inContact.getCleanShortUserName());
            }
        });

        mBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        mBuilder.show();
    }

    /**
     * The number is stored in a field because after a permission request startCall runs from
     * onRequestPermissionsResult, which does not receive it.
     */
    private void cellularCall(String inPhone) {
        mPhoneNumber = inPhone;

        if (ContextCompat.checkSelfPermission(ChatActivity.this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            askCallPermission();
        }
        else {
            startCall();
        }
    }

    private void askCallPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},0);
    }

    /**
     * Resumes the action whose permission was requested. Code 5003 needs every requested
     * permission granted, and an empty result counts as denied. Only a denied phone-call
     * permission gives feedback, a toast; every other denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allAreGranted;

        switch(requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCall();
                }
                else {
                    showToast(getResources().getString(R.string.external_call_notification_message));
                }
                break;

            case 5000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoStream();
                }
                break;

            case 5001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall();
                }
                break;

            case 5002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    videoStream();
                }
                break;

            case 5003:
                allAreGranted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allAreGranted = false;
                    }
                }
                if (allAreGranted) {
                    videoStream();
                }
                break;

            case 5004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openChooseFileDialog(chooseFileButton);
                }
                break;

            case 5010:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeConferenceCall();
                }
                break;
        }
    }

    /**
     * Checks the permission again just before ACTION_CALL, so the call is only started when
     * CALL_PHONE is granted.
     */
    private void startCall() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mPhoneNumber));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
    }

    /**
     * Drops the first character of the cleaned user name and appends the current milliseconds;
     * "x123" with time 5000 gives "1235000". getConferenceCallId only accepts digits after the
     * prefix, so the link is tappable only when the rest of the name is digits.
     */
    private String generateConferenceId() {
        return SessionData.getUser_2().getCleanUserName().substring(1) + System.currentTimeMillis();
    }

    /**
     * The conference is offered as an ordinary text message; tapping that row in the list joins
     * it.
     */
    public void makeConference(View view) {
        String msg = "joinConference://" + generateConferenceId();
        sendTextMessage(msg);
    }

    /**
     * Set by the list item click and read by makeConferenceCall, including after a microphone
     * grant.
     */
    private CallContact calleeConfrerence = null;

    private String getConferenceCallId(String inMessage) {
        Pattern pattern = Pattern.compile("joinConference://(\\d+)");
        Matcher matcher = pattern.matcher(inMessage);
        String conferenceId;

        if(matcher.matches()) {
            conferenceId = matcher.group(1);
        } else {
            conferenceId = null;
        }

        return conferenceId;
    }

    /**
     * Does nothing until a conference link has been tapped, because calleeConfrerence starts as
     * null.
     */
    private void makeConferenceCall() {
        if (CallActivity.isActive) {
            Toast.makeText(this, R.string.call_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

        if(calleeConfrerence != null) {
            Intent confernceCallCommandIntent =
                    VoIPService.buildCommand(this, "voip_make_conference_call");
            confernceCallCommandIntent.putExtra("voip_extra_call_contact", calleeConfrerence);
            LocalBroadcastManager.getInstance(this).sendBroadcast(confernceCallCommandIntent);
        }
    }

    public void videoStream(View view) {
        if(CallActivity.isActive) {
            Toast.makeText(this, R.string.call_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }

         if(contact != null) {
             if (NetworkInfoUtil.isNetworkAvailable(this)) {
                 if (mSharpClient != null) {
                     try {
                         // Both permissions missing uses code 5003, only the camera missing uses
                         // 5000, and only the microphone missing uses 5002. With both granted the
                         // call starts at once.
                         if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA) &&
                                 !PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                             askMicrophoneAndCameraPermission();
                         } else if (!PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA) &&
                                 PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                             askCameraPermission();
                         } else if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CAMERA) &&
                                 !PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                             askMicrophonePermissionForVideoCall();
                         } else {
                             videoStream();
                         }
                     } catch (Exception e) {
                         Log.e("CA.makeCall", e.toString(), e);
                     }
                 }
             }
         }
         else {
            Log.i("CA", "makeCall contact is NULL!!! This is FATAL ERROR and shouldn't appear here in any circumstances");
        }
    }

    /**
     * Same registration check as makeCall but for a video call, with the same start time and
     * contact extras.
     */
    private void videoStream() {
        Intent registerIntent = VoIPService.buildCommand(getApplicationContext(),
                "voip_check_self_registration_video_call");

        registerIntent
                .putExtra("voip_self_reg_start_time", System.currentTimeMillis())
                .putExtra("voip_extra_call_contact", new CallContact(contact));

        LocalBroadcastManager.getInstance(this).sendBroadcast(registerIntent);
    }

    /**
     * Runs on a new thread and reads fullPath when it runs, not when called. Images get a
     * downscaled bitmap (thumbSize 2) encoded as JPEG at quality 50 in Base64; other files pass
     * the path to the helper's Base64 encoder. The file message is then saved and sent like text.
     */
    public void sendFileMessage(final String fileName, final long fileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String thumbBase64Encoded;
                int thumbSize = 2;
                if(BitmapHelper.isImage(fullPath)) {
                    Bitmap bitmap = BitmapHelper.createBitmapFromAbsolutePath(fullPath, thumbSize);
                    thumbBase64Encoded = BitmapHelper.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 50);
                }
                else {
                    thumbBase64Encoded = BitmapHelper.encodeToBase64(fullPath);
                }

                IMSharpMessage mSharpMessage =
                        MSharpUtilsFactory.createSimpleFileMessage(null,
                                fileName, fileSize, fullPath, null, thumbBase64Encoded);

                saveAndSendMessage(mSharpMessage);
            }
        }).start();
    }

    public void openChooseFileDialog(View view) {
        try {
            // Offline with the guard set, the alert is shown and nothing opens. The guard is then
            // cleared, so the next tap opens the chooser even while offline.
            if (!ConnectionUtil.isConnected() && displayNotConnectedInfoIfNeed) {
                displayNotConnectedInfoIfNeed = false;
                showAlertMessage(R.string.info_user_is_not_connected);
                return;
            }

            if(!PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                askStoragePermission();
            }
            else {
                // Opens the system document picker for any type; the chosen Uri comes back to
                // onActivityResult with request code 4.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 4);
            }
        }
        catch (Exception e) {
            Log.e("CA.openChooseFileDialog", e.toString(), e);
        }
    }

    /**
     * Same value as the request code in askStoragePermission, so results from either method reach
     * the 5004 case.
     */
    private final static int MY_PERMISSIONS_READ_WRITE_TO_EXTERNAL_STORAGE = 5004;
    private void askForStoragePermission() {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_READ_WRITE_TO_EXTERNAL_STORAGE);
    }

    /**
     * Called from the broadcast receiver. A status update records the top visible message and
     * patches the row in place with scroll calculation. Any other update appends the message
     * without it, so getScrollPosition returns the list size.
     */
    public void updateMessages(boolean inIsStatusMessage, final IMSharpMessage inMSharpMessage, final Message inMessage) {
        if(inIsStatusMessage) {
            int position = chatMessageListView.getFirstVisiblePosition();

            if (mMessageList.size() > position) {
                lastDisplayedMessage = mMessageList.get(position);
            }

            boolean statusMessage = true;
            updateMessageViewWithOneMessage(true, statusMessage, inMSharpMessage, inMessage);
        }
        else {
            updateMessageViewWithOneMessage(false, false, inMSharpMessage, inMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
                // For this one provider authority, the display name is stored in SessionData first
                // because storeTempFile builds its file name from it; then the bytes are copied
                // locally. Other Uris are resolved to a path.
                case 4:
                    if (resultCode == RESULT_OK) {
                        Uri uri = data.getData();

                        if(uri.getAuthority().equals("com.google.android.apps.docs.storage")) {
                            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                            SessionData.setSharedFilename(FileManipulation.getFileName(this, uri));
                            fullPath = storeTempFile(pfd);
                        }
                        else {
                            String path = FileManipulation.getPathFromChooseFileDialog(this, uri);
                            fullPath = path;
                        }
                        createFileAndSendFileMessage();
                    }
                    break;

                case 10:
                    if (resultCode == RESULT_OK) {
                        Object optionDisabledSendMessage =
                                data.getExtras().get("DISABLE SEND MESSAGE");
                        // The group settings screen returns "YES" under this key to turn off
                        // sending; the input, settings and conference controls are then hidden.
                        if (optionDisabledSendMessage.equals("YES")) {
                            setSendMessageControlsVisibility(false);
                            settingsButton.setVisibility(View.GONE);
                            conferenceCallButton.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
        catch (Exception e) {
            Log.e("CA.onActivityResult", e.toString(), e);
        }
    }

    /**
     * Passes every message still in SENDING state again, in list order, before the new message, so
     * queued messages keep their order ahead of it.
     */
    private void sendMessagesInTheOrder(IMSharpConversation inMSharpConversation,
                                        IMSharpMessage inMSharpMessage) {
        List<IMSharpMessage> mSharpMessageList = inMSharpConversation.getAllMessages();
        Iterator<IMSharpMessage> iterator = mSharpMessageList.iterator();
        while (iterator.hasNext()) {
            IMSharpMessage mSharpMessage = iterator.next();
            if (mSharpMessage.getMessageStatus() == MSharpMessageStatus.SENDING) {
                inMSharpConversation.sendMessage(mSharpMessage);
            }
        }

        inMSharpConversation.sendMessage(inMSharpMessage);
    }

    private void createFileAndSendFileMessage() {
        try {
            // File.length is 0 for a missing file. A null path from storeTempFile makes the File
            // constructor throw, which is caught and logged, and nothing is sent.
            File file = new File(fullPath);

            String fileName = file.getName();
            long fileSize = file.length();

            sendFileMessage(fileName, fileSize);
        } catch (Exception e) {
            Log.e("CA.setInputStream", e.toString());
        }
    }

    /**
     * Runs on a new thread and reads the conversation field when it runs.
     */
    private void resetNumberOfUnreadMessagesInConversation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SessionData.getDatabaseManager().resetUnreadMessagesInConversation(conversation.getId());
            }
        }).start();
    }

    /**
     * Synchronized so reloads do not overlap. It reloads the list from the database on the calling
     * thread and computes the scroll position there. Only the adapter work is posted to the UI
     * thread. The finally block clears the anchor even on failure.
     */
    private synchronized void updateMessagesView(boolean inCalculateScrollPosition, final Boolean inIsStatusMessage, final IMSharpMessage inMSharpMessage) {
        try {
            Log.i("CA.updateMessagesView", "Starts...");
            setMessageList();
            Log.i("CA.updateMessagesView", "Getting scroll position.");
            final int position = getScrollPosition(lastDisplayedMessage, inCalculateScrollPosition, mMessageList);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("CA.updateMessagesView", "Set message adapter.");
                    setMessageAdapter(position, isInitActivityState, inIsStatusMessage, inMSharpMessage);
                    isInitActivityState = false;
                }
            });
        } catch (Exception e) {
            Log.e("CA.updateMessageView", e.toString());
        }
        finally {
            lastDisplayedMessage = null;
            Log.i("CA.updateMessageView", "Ends.");
        }
    }

    /**
     * Finds the one-to-one conversation by contact when none is set. Windows of 50 or fewer
     * messages come from the temporary table without a count; larger ones use a count-limited
     * query. With a setting of 20, loads of 20 and 40 use the temp table and the third refresh
     * (60) uses the query.
     */
    private void setMessageList() {
        try {
            if (conversation == null) {
                Log.i("CA.setMessageList", "getSingleConversationWithoutMessagesByContactId.");
                conversation = SessionData.getDatabaseManager().getSingleConversationWithoutMessagesByContactId(contact.getId(), SessionData.getUser_2().getId());
                SessionData.setSelectedConversation(conversation);
            }

            if (conversation != null) {
                if (numberOfDisplayedMessages <= 50) {
                    Log.i("CA.setMessageList", "getLatestMessagesByConversationIdFromTempTable.");
                    mMessageList = SessionData.getDatabaseManager().getLatestMessagesByConversationIdFromTempTable(conversation.getId());
                }
                else {
                    Log.i("CA.setMessageList", "getLatestMessagesByConversationId.");
                    mMessageList = SessionData.getDatabaseManager().getLatestMessagesByConversationId(conversation.getId(), numberOfDisplayedMessages);
                }
                SessionData.setSelectedConversationIdInChatActivity(conversation.getId());
            }
        }
        catch (Exception e) {
            Log.e("CA.setMessageList", e.toString(), e);
        }
    }

    /**
     * Works from the adapter's current list instead of reloading, so a single row is added or
     * patched cheaply. A missing sender name is filled with the sender's name, or else the user
     * name up to '@', so "user1@host" gives "user1". A user name without '@' makes substring
     * throw, and the update is logged and dropped.
     */
    private synchronized void updateMessageViewWithOneMessage(boolean inCalculateScrollPosition, final Boolean inIsStatusMessage, final IMSharpMessage inMSharpMessage, final Message inMessage) {
        try {
            Log.i("CA.updateMessageViewWithOneMessage", "Starts...");
            List<Message> msgList = adapter.getMessageList();
            Log.i("CA.updateMessageViewWithOneMessage", "Getting scroll position.");
            final int position = getScrollPosition(lastDisplayedMessage, inCalculateScrollPosition, msgList);

            if (inMessage != null && !inIsStatusMessage) {
                if (inMessage.getSenderName() == null && inMSharpMessage.getSender() != null) {
                    inMessage.setSenderName(inMSharpMessage.getSender().getName() != null ?
                            inMSharpMessage.getSender().getName() :
                            inMSharpMessage.getSender().getUserName().substring(0, inMSharpMessage.getSender().getUserName().indexOf('@')));
                }
            }

            // With no message given, as after the unread-separator timer, the last row in the
            // adapter is the one refreshed.
            final Message message = inMessage == null ? msgList.get(msgList.size() - 1) : inMessage;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("CA.updateMessageViewWithOneMessage", "Set message adapter.");
                    setMessageAdapterWithOneMessage(position, isInitActivityState, inIsStatusMessage, inMSharpMessage, message);
                    isInitActivityState = false;
                }
            });
        } catch (Exception e) {
            Log.e("CA.updateMessageViewWithOneMessage", e.toString());
        }
        finally {
            lastDisplayedMessage = null;
            Log.i("CA.updateMessageViewWithOneMessage", "Ends.");
        }
    }

    /**
     * Runs on the UI thread. An existing adapter gets fresh group contacts if needed and has its
     * rows replaced with notifications held back, so only one change notification fires. Otherwise
     * the adapter and the click and long-click handlers are created once. Listeners and the scroll
     * position are set each time.
     */
    private void setMessageAdapter(final int inPosition, final boolean isInitState, Boolean inIsStatusMessage, IMSharpMessage inMSharpMessage) {
        Log.i("CA.setMessageAdapter", "Starts...");
        List<Contact> contacts;

        if (adapter != null) {
            if(singleConversation == false) {
                Log.i("CA.setMessageAdapter", "Get contact list for the group.");
                contacts = updateGroupContacts();
                Log.i("CA.setMessageAdapter", "Update group contact data.");
                adapter.updateGroupContactData(contacts);
            }

            Log.i("CA.setMessageAdapter", "Continue with adapter operations.");
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(mMessageList);
            adapter.notifyDataSetChanged();
            adapter.setIsInitState(isInitState);

        } else {
            if (singleConversation) {
                contacts = new ArrayList<Contact>();
                contacts.add(contact);
            } else {
                Log.i("CA.setMessageAdapter", "Get contact.");
                contacts = updateGroupContacts();
            }

            Log.i("CA.setMessageAdapter", "Initialize adapter.");

            adapter = new ChatMessageAdapter(this, R.id.chatMessageList, mMessageList, owner, contacts, singleConversation, isInitState);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            chatMessageListView.setAdapter(adapter);

            chatMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // A row with a non-empty hidden file path opens that file. Otherwise the
                        // text is checked for a conference link, and failing that the first
                        // clickable span is triggered.
                        if (view.findViewById(R.id.file_path_hidden_message) != null &&
                                ((TextView) view.findViewById(R.id.file_path_hidden_message)).getText().toString() != null &&
                                !((TextView) view.findViewById(R.id.file_path_hidden_message)).getText().toString().isEmpty()) {

                            String path = ((TextView) view.findViewById(R.id.file_path_hidden_message)).getText().toString();

                            int position_ = chatMessageListView.getFirstVisiblePosition();
                            if (mMessageList.size() > position_) {
                                lastDisplayedMessage = mMessageList.get(position_);
                            }

                            showExternalProgramSelectDialog(view, path);
                        } else {
                            TextView textView = view.findViewById(R.id.message_chat_message);
                            if (textView != null) {
                                String conferenceCallMessage =
                                        ChatActivity.this.getConferenceCallId(textView.getText().toString());
                                if (conferenceCallMessage != null) {
                                    CallContact calleeConference = new CallContact(conferenceCallMessage + "@conference",
                                            "Conference call: " + conferenceCallMessage, false);
                                    ChatActivity.this.calleeConfrerence = calleeConference;

                                    if(!PermissionUtils.isPermissionGranted(getApplicationContext(),
                                            Manifest.permission.RECORD_AUDIO)) {
                                        ChatActivity.this.askMicrophonePermissionForConferenceCall();
                                    }
                                    else {
                                        ChatActivity.this.makeConferenceCall();
                                    }
                                }
                                else {
                                    ClickableSpan[] spans = null;
                                    try {
                                        // The view's tag, when present, is the text offset where
                                        // the span search starts. Text that is not Spannable
                                        // throws and is ignored here, leaving spans null so
                                        // nothing is clicked.
                                        int start = textView.getTag() == null ? 0 : ((Integer) textView.getTag()).intValue();
                                        spans = ((Spannable) textView.getText()).getSpans(start,
                                                textView.getText().length(), ClickableSpan.class);
                                    } catch (Exception e) {
                                    }

                                    if (spans != null && spans.length > 0) {
                                        spans[0].onClick(textView);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("CA.onItemClick", e.toString());
                    }
                }
            });

            chatMessageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    createArchiveMessagesDialog(position);
                    return true;
                }
            });
        }

        adapter.setUpdateChatViewListener(new IUpdateChatViewListener() {
            @Override
            public void hideUnreadMessageSeparator() {
                // When the adapter reports the unread separator should go, a status refresh with
                // no message is run 10 seconds later. That refresh updates the last row and
                // redraws the list.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean statusMessage = true;
                        updateMessageViewWithOneMessage(true, statusMessage, null, null);
                    }
                }, 10000);
            }
        });


        chatMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    int lastPosition = chatMessageListView.getLastVisiblePosition();

                    // Hides the new-messages panel once the last message is visible.
                    if (mMessageList.size() == lastPosition + 1) {
                        if ((rlNewMessages != null)) {
                            rlNewMessages.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    Log.e("Error occur", "" + e.getMessage());
                }

            }
        });

        setListViewPosition(inPosition, isInitState, inIsStatusMessage, inMSharpMessage);

        Log.i("CA.setMessageAdapter", "Ends.");
    }

    /**
     * A status update finds the row with the same id by linear search and copies its status and
     * dates; a message not found changes nothing. Other updates append the message at the end.
     * Without an adapter yet, this falls back to the full setup.
     */
    private synchronized void setMessageAdapterWithOneMessage(final int inPosition,
                                                 final boolean isInitState, Boolean inIsStatusMessage,
                                                 IMSharpMessage inIMSharpMessage, Message inMessage) {
        Log.i("CA.setMessageAdapterWithOneMessage", "Starts...");

        if (adapter != null) {
            if (inIsStatusMessage) {
                adapter.setNotifyOnChange(false);
                int position = -1;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (inMessage.getId() == adapter.getItem(i).getId()) {
                        position = i;
                        break;
                    }
                }

                if (position >= 0) {
                    Message m = adapter.getItem(position);
                    m.setMessageStatus(inMessage.getMessageStatus());
                    m.setSendingDate(inMessage.getSendingDate());
                    m.setReceivingDate(inMessage.getReceivingDate());
                    m.setServerDate(inMessage.getServerDate());
                }

            } else {
                adapter.setNotifyOnChange(false);
                adapter.insert(inMessage, adapter.getMessageList() != null ? adapter.getMessageList().size() : 0);
            }

            Log.i("CA.setMessageAdapterWithOneMessage", "Continue with adapter operations.");
            adapter.notifyDataSetChanged();
            adapter.setIsInitState(isInitState);
        }
        else {
            setMessageAdapter(inPosition, isInitState, inIsStatusMessage, inIMSharpMessage);
        }

        if (adapter != null) {
            adapter.setUpdateChatViewListener(new IUpdateChatViewListener() {
                @Override
                public void hideUnreadMessageSeparator() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean statusMessage = true;
                            updateMessageViewWithOneMessage(true, statusMessage, null, null);
                        }
                    }, 10000);
                }
            });

            chatMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    try {
                        int lastPosition = chatMessageListView.getLastVisiblePosition();

                        if (mMessageList.size() == lastPosition + 1) {
                            if ((rlNewMessages != null)) {
                                rlNewMessages.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Error occur", "" + e.getMessage());
                    }

                }
            });

            setListViewPosition(inPosition, isInitState, inIsStatusMessage, inIMSharpMessage);
        }

        Log.i("CA.setMessageAdapterWithOneMessage", "Ends.");
    }

    /**
     * On the first load it jumps to the computed position and keeps the first child's offset from
     * the top padding. Later, the user's own SENT message scrolls to the bottom, and any other
     * update keeps the current top row. A received message while the bottom is not visible shows
     * the panel: 30 messages with last visible index 20 gives 30 > 21, so it is shown.
     */
    private void setListViewPosition(int inPosition, boolean isInitState, Boolean inIsStatusMessage, IMSharpMessage inMSharpMessage) {
        try {
            int topVisibleIndex = 0;
            int top = 0;
            View view = chatMessageListView.getChildAt(topVisibleIndex);

            if (isInitState) {
                topVisibleIndex = inPosition;
                if (view != null) {
                    top = view.getTop() - chatMessageListView.getPaddingTop();
                }
                chatMessageListView.setSelectionFromTop(topVisibleIndex, top);
            } else {
                topVisibleIndex = chatMessageListView.getFirstVisiblePosition();
                int lastPosition = chatMessageListView.getLastVisiblePosition();

                if (inMSharpMessage != null) {
                    if (inMSharpMessage.getMessageStatus().equals(MSharpMessageStatus.SENT)) {
                        chatMessageListView.setSelection(mMessageList.size() - 1);
                    } else {

                        if (mMessageList.size() > (lastPosition + 1)) {

                            if (inMSharpMessage.getMessageStatus().equals(MSharpMessageStatus.RECEIVED)) {

                                if (rlNewMessages != null) {
                                    rlNewMessages.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        chatMessageListView.setSelectionFromTop(topVisibleIndex, view.getTop());
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Error occur", "" + e.getMessage());
        }
    }

    /**
     * Queries the database for members only when the selected conversation id (or the notification
     * id) and the id SessionData holds for this screen both equal this conversation's id.
     * Otherwise the contacts already cached on the conversation are used.
     */
    private List<Contact> updateGroupContacts() {
        int conversationId =
                (SessionData.getSelectedConversation() != null) ?
                        (SessionData.getSelectedConversation().getId()) : notificationConversationId;

        if(conversationId == conversation.getId() &&
                conversation.getId() == SessionData.getSelectedConversationIdInChatActivity()) {
            return SessionData.getDatabaseManager().getContactsByConversationId(conversation.getId());
        }

        return conversation.getContacts();
    }

    private void showExternalProgramSelectDialog(View view, String path) {
        try {
            File file = new File(path);

            // get URI to the file
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(this, "rs.tp.snapi.demo.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            // get mimetype
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath()));
            if (mimeType == null) mimeType = ALL_TYPES;

            // grant permission to other apps to use the Uri
            grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Open file with user selected app
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (Exception e) {
            Log.e("CA.showExtProgSelectDlg", e.toString());
        }
    }

    /**
     * Must run before anything else in onCreate because later steps write to these views. Tapping
     * the new-messages panel jumps to the adapter's last row and hides the panel.
     */
    private void initializeControls() {
        chatMessageListView = (ListView) findViewById(R.id.chatMessageList);

        msgText = (EditText) findViewById(R.id.msg_chat);
        msgText.addTextChangedListener(new ChatTextWatcher(this));
        msgText.setOnLongClickListener(new ChatMessageListener(this));

        sendButton = (ImageView) findViewById(R.id.send_msg_button);

        chatMenuContact = (TextView) findViewById(R.id.chat_menu_contact);
        chatMenuContactStatus = (TextView) findViewById(R.id.chat_menu_contact_status);
        settingsButton = (ImageView) findViewById(R.id.chat_settings_button);

        chooseFileButton = (ImageButton) findViewById(R.id.choose_file_button);
        callButton = (ImageButton) findViewById(R.id.call_button);
        videoButton = (ImageButton) findViewById(R.id.video_button);
        conferenceCallButton = (ImageButton) findViewById(R.id.conference_call_button);
        rlNewMessages = (RelativeLayout) findViewById(R.id.chat_new_messages_panel);
        rlNewMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatMessageListView.setSelection(adapter.getCount() - 1);
                if ((rlNewMessages != null)) {
                    rlNewMessages.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The details screen reads the selected contact from SessionData, so it is stored before the
     * start.
     */
    private void startShowContactData() {
        SessionData.setSelectedContact(contact);
        Intent intent = new Intent(ChatActivity.this, ShowContactDataActivity.class);
        startActivity(intent);
    }

    /**
     * The live conversation, or null while only a local record exists.
     */
    public IMSharpConversation getConversation() {
        return mSharpConversation;
    }

    /**
     * Sets the send button to the given View visibility constant.
     */
    @Override
    public void showSendButton(int inVisibility) {
        sendButton.setVisibility(inVisibility);
    }

    /**
     * Only the text field and file button change; the send button is controlled separately through
     * showSendButton.
     */
    private void setSendMessageControlsVisibility(boolean inVisibility) {
        int visibility = inVisibility ? View.VISIBLE : View.GONE;
        msgText.setVisibility(visibility);
        chooseFileButton.setVisibility(visibility);
    }

    /**
     * Handles MESSAGE_UPDATED payloads. Marking all read, updating messages and the missed-call
     * check are independent, so one broadcast can trigger several. A missed call causes a full
     * reload.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MainIntentService.MESSAGE_UPDATED")) {
                if(intent.getExtras() != null) {
                    MessageUpdatedChatActivity msgUpUI = intent.getParcelableExtra("MessageUpdatedChatActivity.MESSAGE_UPDATE_CHAT_ACTIVITY");
                    if(msgUpUI != null) {
                        if(msgUpUI.getSetReadStatusToAllMessages()) {
                            if(mSharpConversation != null) {
                                mSharpConversation.setReadStatusToAllMessages();
                            }
                        }

                        if(msgUpUI.getUpdateMessages()) {
                            updateMessages(msgUpUI.getIsStatusMessage(), msgUpUI.getMSharpMessage(), msgUpUI.getMessage());
                        }

                        if(msgUpUI.getMSharpMessage() != null &&
                                msgUpUI.getMSharpMessage().getCallMessageType() != null &&
                                msgUpUI.getMSharpMessage().getCallMessageType().equals(IMSharpMessage.MSharpCallMessageType.MISSED_CALL)) {
                            updateMessagesView(true, null, null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Offers delete, forward, copy and reply. For file messages copy and reply are removed, so the
     * remaining indices 0 and 1 still mean delete and forward. Delete removes the database row and
     * the adapter list entry, records the anchor and reloads. Forward opens ForwardMessageActivity
     * with request code 16, and forwarded text is also put on the clipboard.
     */
    private void createArchiveMessagesDialog(final int position) {
        try {
            final List<Message> messageList = adapter.getMessageList();
            List<String> items = new ArrayList<>();
            items.add(this.getString(R.string.edit_delete_message));
            items.add(this.getString(R.string.edit_forward_message));
            items.add(this.getString(R.string.edit_copy_message));
            items.add(this.getString(R.string.edit_reply_message));

            if(messageList.get(position).getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
                items.remove(this.getString(R.string.edit_copy_message));
                items.remove(this.getString(R.string.edit_reply_message));
            }
            final CharSequence option[] = items.toArray(new CharSequence[items.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(messageList.get(position).getMessage());
            builder.setItems(option, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            DatabaseManager manager = SessionData.getDatabaseManager();
                            manager.deleteMessageFromDatabase(conversation.getId(), messageList.get(position).getId());

                            messageList.remove(position);
                            int lastPosition = chatMessageListView.getFirstVisiblePosition();
                            if (mMessageList.size() > lastPosition) {
                                lastDisplayedMessage = mMessageList.get(lastPosition);
                            }

                            updateMessagesView(true, null, null);
                            break;
                        case 1:
                            if(messageList.get(position).getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                                //forward text
                                forwardedTextMessage = messageList.get(position).getMessage();
                                myClip = ClipData.newPlainText("text", forwardedTextMessage);
                                myClipboard.setPrimaryClip(myClip);

                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), ForwardMessageActivity.class);
                                intent.putExtra("type", "text");
                                intent.putExtra("forward", forwardedTextMessage);
                                startActivityForResult(intent, 16);
                            }
                            else if (messageList.get(position).getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
                                //forward file
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), ForwardMessageActivity.class);
                                intent.putExtra("type", "file");
                                intent.putExtra("forward", messageList.get(position).getFilePath());
                                startActivityForResult(intent, 16);
                            }
                            break;
                        case 2:
                            // copy text
                            if(messageList.get(position).getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                                myClip = ClipData.newPlainText("text", messageList.get(position).getMessage());
                                myClipboard.setPrimaryClip(myClip);
                            }
                            break;
                        case 3:
                            // reply
                            if(messageList.get(position).getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                                String messageReply = "";
                                String msg;
                                msg = messageList.get(position).getMessage();
                                // Replies quote at most 26 characters, so a 30-character message
                                // becomes its first 26 characters plus "...", prefixed with "@",
                                // followed by a newline and set in italics.
                                if(msg.length() > 26) {
                                    msg = msg.substring(0, 26) + "...";
                                }
                                messageReply = "@" + msg + "\n" ;

                                SpannableString spanned = new SpannableString(messageReply);
                                spanned.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanned.length(), 0);

                                msgText.setText(spanned);
                                msgText.requestFocus();
                                msgText.setSelection(msgText.getText().length());
                            }
                            break;
                    }
                }
            });
            builder.show();
        } catch (Exception ex) {
            Log.e("CA.createArchiveMessagesDialog", ex.getMessage(), ex);
        }
    }

    /**
     * Pastes the first clipboard item's text at the cursor and moves the cursor past it. Clips
     * without text leave the field unchanged.
     */
    public void createEditMessagesDialog() {
        CharSequence[] options = {getString(R.string.edit_paste_message)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_title_message));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ClipData primaryClip = myClipboard.getPrimaryClip();
                    if (primaryClip != null) {
                        CharSequence clipText = primaryClip.getItemAt(0).getText();
                        if (clipText != null) {
                            String pasted = clipText.toString();
                            msgText.getText().insert(msgText.getSelectionStart(), pasted);
                            msgText.setSelection(msgText.getSelectionEnd());
                        }
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    private void showAlertMessage(int inMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inMessage).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registration changes are only logged on this screen.
     */
    @Override
    public void voipRegistrationChanged(final boolean inRegistered) {
        Log.d("CA", "voipRegistrationChanged inRegistered: " + inRegistered);
    }

    /**
     * Three seconds after a failed registration request, a broadcast on the main looper asks for
     * the inactive call to be ended, using an action prefixed with the package name.
     */
    @Override
    public void voipRegistrationRequestFailed() {
        Log.e("voipRRFailed", " NIJE POSLAO ZAHTEV ZA REGSTRACIJU!!!");

        // Ask to end the inactive call after a short delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent voipEndActiveCall = new Intent()
                        .setAction(getPackageName() + ".voip_end_inactive_call");
                sendLocalBroadcast(voipEndActiveCall);
            }
        }, 3000);
    }

    @Override
    public void voipRegistrationRequestReceived() {
    }

    private void sendLocalBroadcast(Intent inIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(inIntent);
    }

    /**
     * Copies each integer extra into the intent before the local broadcast; null extras send the
     * bare action.
     */
    private void sendLocalBroadcastMessage(String inAction, HashMap<String, Integer> inExtras) {
        Intent intent = new Intent();
        intent.setAction(inAction);

        if(inExtras != null) {
            Set<String> keys = inExtras.keySet();
            Iterator<String> itr = keys.iterator();

            while (itr.hasNext()) {
                String key = itr.next();
                intent.putExtra(key, inExtras.get(key));
            }
        }

        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
    }

    /**
     * The flag stops a second registration of the same receiver within this activity.
     */
    private synchronized void registerReceiver() {
        if(!broadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("MainIntentService.MESSAGE_UPDATED");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Returns the list size when no calculation is asked for. Otherwise it returns the first
     * message in RECEIVED or READ_TO_BE_SENT state, then the anchor's index, then the size. For
     * five messages with index 2 RECEIVED, the result is 2; with no such message and no anchor, it
     * is 5.
     */
    private int getScrollPosition(Message inLastDisplayedMessage, boolean inCalculateScrollPosition, List<Message> inMessages) {
        int position = inMessages.size();

        if(!inCalculateScrollPosition) {
            return position;
        }

        for (int i = 0; i < inMessages.size(); i++) {
            Message message = inMessages.get(i);
            if (message.getMessageStatus().equals(MSharpMessageStatus.RECEIVED) ||
                    message.getMessageStatus().equals(MSharpMessageStatus.READ_TO_BE_SENT)) {
                return i;
            }
        }

        if (inLastDisplayedMessage != null) {
            for (int i = 0; i < inMessages.size(); i++) {
                Message m = inMessages.get(i);
                if (m.getId() == inLastDisplayedMessage.getId()) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Marks the chat as running and registers for VoIP registration changes; onPause undoes both.
     * Group chats store a placeholder contact with id 0 as the active chat contact.
     */
    private void setSessionData() {
        SessionData.addVoipRegistrationChangedListener(this);

        SessionData.setChatRunning(true);

        if(singleConversation) {
            SessionData.setActiveChatContact(contact);
        }
        else {
            SessionData.setActiveChatContact(new Contact(0, null, null, null, null, null, 0, 0, ""));
        }
    }
}
