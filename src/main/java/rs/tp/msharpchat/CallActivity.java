/*
 * Drives the full-screen voice and video call screen, relaying the user's button presses to the
 * VoIP service as local broadcast commands and redrawing itself from the call-state broadcasts the
 * service sends back. onCreate reads the shared PjsipManager from SessionData, registers for the
 * call broadcasts, and picks one of three layouts: answer buttons, outgoing calling, or call in
 * progress. The established, hold and duration broadcasts then update the controls and status
 * text. An ended broadcast, or the end button, shows the ended state and closes the screen two
 * seconds later. Bluetooth SCO routing, wake locks and incoming and preview video surfaces are
 * also managed here and released in onDestroy.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Set;

import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CallContact;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.pjsip.PjsipManager;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.VideoPreviewHandler;
import rs.tp.msharpchat.util.message.pjsip.VoIPInactiveCallEndRequestMessage;
import rs.tp.snapi.R;

public class CallActivity extends Activity implements SurfaceHolder.Callback {

    private static final String LOG_TAG = CallActivity.class.getName();

    /**
     * Static, so visible without an instance: true from the start of onCreate until the end of
     * onDestroy.
     */
    public static boolean isActive = false;

    private CallContact callContact;
    /**
     * Holds the negation of the "voip_ui_show_call_in_progress" extra; it is only read back when
     * sent as "voip_is_incoming_call" with the end-call command.
     */
    private Boolean isIncomingCall = null;
    /**
     * Set true when the Bluetooth adapter reports STATE_OFF and false on STATE_ON; while true,
     * toggleBlueTooth only shows a toast.
     */
    private boolean disconnected;
    private boolean isCallMuted;
    private boolean isCallOnHold;
    private boolean isSpeakerOn;

    private PjsipManager pjsipManager;

    private ImageView contactImageView;
    private ImageView muteCallButton;
    private ImageView holdCallButton;
    private ImageView speakerphoneCallButton;
    private ImageView rejectButton;
    private ImageView quickMessageButton;

    private TextView answerButtonTextView;
    private TextView contactNameTextView;
    private TextView callStatusTextView;
    private TextView rejectButtonTextView;
    private LinearLayout answerCallButtonWrapper;
    private LinearLayout muteCallButtonWrapper;
    private LinearLayout holdCallButtonWrapper;
    private LinearLayout speakerphoneCallButtonWrapper;
    private LinearLayout emptyMarginWrapper;
    private LinearLayout callControlsView;
    private LinearLayout callControlsTopView;
    private TextView answerVideoButtonTextView;
    private LinearLayout answerVideoCallButtonWrapper;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock proximityLock;
    private AudioManager audioManager;

    private boolean isVideoCall = false;

    private SurfaceView surfaceInVideo;
    private SurfaceView surfacePreview;
    private DatabaseManager databaseManager;
    private ImageView bluetoothButton;
    private boolean isBluetoothDevicePaired;
    /**
     * Count of bonded devices read once in initBluetoothAdapter; zero when the device has no
     * adapter. It decides the Bluetooth icon and whether toggling is allowed.
     */
    private int pairedDevicesSize;
    private boolean isScoOn;
    private boolean isBluetoothOn;

    public boolean isCallWasEstablished() {
        return isCallWasEstablished;
    }

    public void setCallWasEstablished(boolean callWasEstablished) {
        isCallWasEstablished = callWasEstablished;
    }

    /**
     * Becomes true only on the call-established broadcast and is never reset; it decides the
     * end-command extra and whether the unanswered-call system message is sent.
     */
    private boolean isCallWasEstablished = false;

    /**
     * Static, so every instance of this activity shares one preview handler; it is the
     * SurfaceHolder callback for the preview surface.
     */
    private static VideoPreviewHandler previewHandler = new VideoPreviewHandler();

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; each action
     * name is the package name plus a fixed suffix, so they match only broadcasts built the same
     * way.
     */
    private BroadcastReceiver callStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("CA.onReceive: ", "Received action: " + action);
            // Normal end: volume keys return to the default stream, the screen wake lock is
            // dropped, the controls hide, and the activity closes after a delay.
            if (action != null && action.equals(getPackageName() + ".call_ended_broadcast")) {
                Log.i("CA.onReceive: ", "Received action VOIP_BROADCAST_CALL_ENDED.");
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                setCallEndedUI(false);

                // The 2000 ms delay keeps the "call ended" text visible; the isFinishing check
                // skips a second finish when the user has already left.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        finish();
                    }
                }, 2000);
            } else if (action != null && action.equals(getPackageName() + ".call_duration_broadcast")) {
                // The service sends the elapsed call time as a ready-formatted string that
                // replaces the status text; a missing extra leaves the text as it is.
                final String duration = intent.getStringExtra("elapsed_time");
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (duration != null) {
                            callStatusTextView.setText(duration);
                        }
                    }
                });
            } else if (action != null && action.equals(getPackageName() + ".call_ringing_back")) {
                // The wake lock is not reference counted, so acquiring it again while held has no
                // further effect; only an outgoing call changes the status text.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!pjsipManager.isIncomingCall()) {
                            callStatusTextView.setText(R.string.establishing_a_connection);
                        }
                    }
                });
            } else if (action != null && action.equals(getPackageName() + ".call_established_broadcast")) {
                Log.i("CA.onReceive: ", "Received action VOIP_BROADCAST_CALL_ESTABLISHED.");
                // From here an end command reports an established call and no unanswered-call
                // system message is sent.
                setCallWasEstablished(true);
                // Lets the hardware volume keys control the music stream for the rest of the call.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pjsipManager.isVideoCall() && pjsipManager.getCall() != null) {
                            try {
                                // Short delay before checking for the incoming video window
                                Thread.sleep(100);
                                // After a 100 ms sleep on the UI thread, the video surfaces are
                                // shown only if pjsip has created the incoming video window by
                                // then.
                                if (pjsipManager.getCall().vidWin != null) {
                                    setupVideoSurface();
                                }
                            } catch (InterruptedException e) {
                                Log.e("--- M# VoIP ---", "" + e.getMessage());
                            }
                        }

                        // Re-enables the controls that setCallingUI disables while an outgoing
                        // call is still ringing.
                        rejectButton.setEnabled(true);
                        muteCallButton.setEnabled(true);
                        holdCallButton.setEnabled(true);
                    }
                });
            } else if (action != null && action.equals(getPackageName() + ".call_hold_broadcast")) {
                Log.i("CA.onReceive: ", "Received action VOIP_BROADCAST_CALL_HOLD.");
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callStatusTextView.setText(R.string.hold);
                        // The selected state comes from pjsipManager rather than being flipped
                        // here, which keeps the button matched to the actual media state.
                        isCallOnHold = pjsipManager.isCallOnHold();
                        holdCallButton.setSelected(isCallOnHold);
                    }
                });
            } else if (action != null && action.equals(getPackageName() + ".call_unhold_broadcast")) {
                Log.i("CA.onReceive: ", "Received action VOIP_BROADCAST_CALL_UNHOLD.");
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the button state is restored; the "hold" status text stays until
                        // another broadcast rewrites it.
                        isCallOnHold = pjsipManager.isCallOnHold();
                        holdCallButton.setSelected(isCallOnHold);
                    }
                });
            } else if (action != null && action.equals(getPackageName() + ".inactive_call_ended_broadcast")) {
                // The wake lock is not released on this branch; onDestroy releases it when the
                // delayed finish runs.
                Log.i("CA.onReceive: ", "Received action VOIP_BROADCAST_INACTIVE_CALL_ENDED.");
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                setCallEndedUI(true);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        finish();
                    }
                }, 2000);
            } else if (action != null && action.equals(getPackageName() + ".voip_change_ringing_state")) {
                Log.i("CA.onReceive: ", "Received action VOIP_COMMAND_CHANGE_RINGING_STATE.");
                // Unlike the other branches this runs directly, without runOnUiThread.
                callStatusTextView.setText(R.string.ringing);
            }
        }
    };

    /**
     * Bluetooth adapter state is watched only while the activity is in the foreground; onPause
     * removes this same registration, and the two calls must stay paired because unregistering a
     * receiver that is not registered throws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
    }


    /**
     * Keeps the Bluetooth icon, SCO routing and the flags read by toggleBlueTooth in step with the
     * adapter being switched off or on.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            audioManager = (AudioManager) CallActivity.this.getSystemService(Context.AUDIO_SERVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d("Bluetooth", "ACTION_STATE_CHANGED");
                // Adapter turned off: audio falls back from SCO and toggling is blocked through
                // the disconnected flag.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_disabled);
                    resetSco();
                    isBluetoothDevicePaired = false;
                    isBluetoothOn = false;
                    disconnected = true;

                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    // Adapter turned on: SCO is restarted at once, so audio is routed to the
                    // headset without pressing the button.
                    bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_enabled);
                    initAudioManager();
                    isBluetoothDevicePaired = true;
                    isBluetoothOn = true;
                    disconnected = false;
                }
            }
        }
    };

    /**
     * When SessionData has no PjsipManager the activity finishes without building any UI, so later
     * code in this class assumes pjsipManager is non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("CA.onCreate", "Starting call activity. time:" + System.currentTimeMillis() + " ,isActive:" + isActive);
        super.onCreate(savedInstanceState);
        setActiveState(true);

        pjsipManager = SessionData.getPjsipManager();
        databaseManager = DatabaseManager.getInstance(this);

        if (pjsipManager != null) {
            // SCO is started before the bonded-device count is known, so initBluetoothAdapter then
            // overwrites isBluetoothOn according to that count.
            initAudioManager();
            initBluetoothAdapter();

            callContact = getIntent().getParcelableExtra("voip_extra_call_contact");
            boolean isIncomingCall = getIntent().getBooleanExtra("voip_ui_show_call_in_progress", false);
            this.isIncomingCall = !isIncomingCall;
            isVideoCall = getIntent().getBooleanExtra("video_call", false);

            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            int FULL_WAKE_LOCK = PowerManager.FULL_WAKE_LOCK;
            // Wake-lock flags are chosen by API level: above 22 a combined flag set replaces the
            // plain full wake lock.
            if (Build.VERSION.SDK_INT > 22) {
                FULL_WAKE_LOCK = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | 0x80;
            }
            wakeLock = powerManager.newWakeLock(FULL_WAKE_LOCK, getApplicationContext().getPackageName() + ".wake_lock");
            // Not reference counted, so one release frees it however many acquire calls came from
            // repeated ringing-back broadcasts.
            wakeLock.setReferenceCounted(false);

            boolean isOdgoingCall = !pjsipManager.isIncomingCall();

            // One filter gathers every call-state action handled by callStatusBroadcastReceiver;
            // an action missing here never reaches that receiver.
            IntentFilter filter = new IntentFilter(getPackageName() + ".call_ended_broadcast");
            filter.addAction(getPackageName() + ".call_duration_broadcast");
            filter.addAction(getPackageName() + ".inactive_call_ended_broadcast");
            filter.addAction(getPackageName() + ".call_ringing_back");
            filter.addAction(getPackageName() + ".call_established_broadcast");
            filter.addAction(getPackageName() + ".call_hold_broadcast");
            filter.addAction(getPackageName() + ".call_unhold_broadcast");
            filter.addAction(getPackageName() + ".voip_change_ringing_state");

            LocalBroadcastManager.getInstance(this).registerReceiver(callStatusBroadcastReceiver,
                    filter);

            // Build UI
            setContentView(R.layout.activity_call);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            initializeControls();
            isScoOn = audioManager.isBluetoothScoOn();
            // The icon shows enabled whenever any device is bonded, even when none is connected.
            if (pairedDevicesSize > 0) {
                bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_enabled);
            } else {
                bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_disabled);
            }

            // Done before any branch is chosen so an incoming call can appear over the lock
            // screen.
            unlockScreen();

            // The activity was reopened but pjsip has no contact id left, so the call already
            // ended: a toast, a command to stop the service's foreground state, and an immediate
            // finish.
            if (getIntent().getBooleanExtra("open_call_activity", false) && pjsipManager.getContactId() == null) {
                Toast toast = Toast.makeText(this, R.string.call_closed_by_other_party, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_stop_foreground");
                sendLocalBroadcast(intent);
                finish();
            } else {
                // Precedence: a call pjsip already reports in progress wins, then the intent's
                // in-progress flag, and only otherwise the ringing layout.
                if (pjsipManager.isCallInProgress()) {
                    setCallInProgressUI();
                } else {
                    if (isIncomingCall) {
                        setCallInProgressUI();
                    } else {
                        // Passes the negation of pjsipManager.isIncomingCall(); a true argument
                        // produces the answer-button layout and false the outgoing calling layout.
                        setCallingUI(isOdgoingCall);
                    }
                }

                setContactInformation(callContact);

                // The proximity lock, which blanks the screen when the phone is near the ear, is
                // taken only for audio calls because video needs the screen on.
                if (!isVideoCall) {
                    powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            getApplicationContext().getPackageName() + ".proximity_wake_lock");
                    if (proximityLock != null) {
                        proximityLock.acquire();
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Always resets SCO first, so starting it again begins from normal mode with the speakerphone
     * off.
     */
    private void initAudioManager() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        resetSco();
        audioManager.startBluetoothSco();
        isBluetoothOn = true;
    }

    /**
     * Mode normal, SCO stopped and off, speakerphone off; this also switches off any speakerphone
     * state the toggle button may still show as selected.
     */
    private void resetSco() {
        Log.i(LOG_TAG, "resetSco!!!");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        isBluetoothOn = false;
    }


    private void initBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth have no adapter
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        // Two bonded devices give a count of 2 and both Bluetooth flags true; no adapter or no
        // bonds give 0 and both flags false.
        pairedDevicesSize = pairedDevices != null ? pairedDevices.size() : 0;
        if (pairedDevicesSize > 0) {
            isBluetoothDevicePaired = true;
            isBluetoothOn = true;
        } else {
            isBluetoothDevicePaired = false;
            isBluetoothOn = false;
        }
    }


    private void setCallingUI(final boolean isIncommingCall) {
        setCallingUI(isIncommingCall, isVideoCall);
    }

    /**
     * The video flag only chooses which answer wrapper appears on the answer layout and which one
     * is hidden on the calling layout; the other controls match in both.
     */
    private void setCallingUI(final boolean isIncommingCall, final boolean isVideoCall) {
        // Answer layout: mute, hold, spacer and speaker are gone, leaving one answer button and
        // the reject button.
        if (isIncommingCall) {
            muteCallButtonWrapper.setVisibility(View.GONE);
            holdCallButtonWrapper.setVisibility(View.GONE);
            emptyMarginWrapper.setVisibility(View.GONE);
            speakerphoneCallButtonWrapper.setVisibility(View.GONE);
            if (!isVideoCall) {
                answerCallButtonWrapper.setVisibility(View.VISIBLE);
                answerButtonTextView.setText(R.string.answer_call);
            } else {
                answerVideoCallButtonWrapper.setVisibility(View.VISIBLE);
                answerVideoButtonTextView.setText(R.string.answer_call);
            }
            callStatusTextView.setText(getString(R.string.incoming_call));
            rejectButtonTextView.setText(R.string.reject_call);
        } else {
            // Outgoing layout: mute and hold are shown but disabled until the established
            // broadcast enables them.
            if (isVideoCall) {
                muteCallButtonWrapper.setVisibility(View.VISIBLE);
                muteCallButton.setEnabled(false);
                emptyMarginWrapper.setVisibility(View.INVISIBLE);
                holdCallButtonWrapper.setVisibility(View.VISIBLE);
                holdCallButton.setEnabled(false);
                speakerphoneCallButtonWrapper.setVisibility(View.VISIBLE);
                speakerphoneCallButton.setSelected(isSpeakerOn);
                answerVideoCallButtonWrapper.setVisibility(View.GONE);
            } else {
                muteCallButtonWrapper.setVisibility(View.VISIBLE);
                muteCallButton.setEnabled(false);
                emptyMarginWrapper.setVisibility(View.INVISIBLE);
                holdCallButtonWrapper.setVisibility(View.VISIBLE);
                holdCallButton.setEnabled(false);
                speakerphoneCallButtonWrapper.setVisibility(View.VISIBLE);
                speakerphoneCallButton.setSelected(isSpeakerOn);
                answerCallButtonWrapper.setVisibility(View.GONE);
            }

            callStatusTextView.setText(getString(R.string.calling));
            rejectButtonTextView.setText(R.string.end_call);
            // End cannot be pressed until the call is established; meanwhile the back button can
            // still cancel the call through goBack.
            rejectButton.setEnabled(false);
        }
    }

    /**
     * Ends only a video call that pjsip still reports in progress; audio calls are handled by
     * goBack's own check.
     */
    private void endVideoCall() {
        if (pjsipManager.isCallInProgress() && isVideoCall) {
            endCall(rejectButton);
        }
    }


    /**
     * Reads mute, hold and speaker state back from pjsipManager, so a reopened screen shows the
     * call's real state instead of this instance's defaults.
     */
    private void setCallInProgressUI() {
        muteCallButtonWrapper.setVisibility(View.VISIBLE);
        muteCallButton.setEnabled(true);
        isCallMuted = pjsipManager.isMuted();
        muteCallButton.setSelected(isCallMuted);

        holdCallButtonWrapper.setVisibility(View.VISIBLE);
        emptyMarginWrapper.setVisibility(View.INVISIBLE);
        holdCallButton.setEnabled(true);
        isCallOnHold = pjsipManager.isCallOnHold();
        holdCallButton.setSelected(isCallOnHold);

        answerCallButtonWrapper.setVisibility(View.GONE);
        rejectButtonTextView.setText(R.string.end_call);

        speakerphoneCallButtonWrapper.setVisibility(View.VISIBLE);
        isSpeakerOn = pjsipManager.getSpeakerphoneOn();
        speakerphoneCallButton.setSelected(isSpeakerOn);
        callStatusTextView.setText(getString(R.string.calling));
    }


    /**
     * Releases everything acquired during the call; each release is guarded because onCreate may
     * have finished early or the lock may already be free.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStatusBroadcastReceiver);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
        // The audio manager is not set up when the activity finished without a pjsip session
        if (audioManager != null) {
            resetSco();
        }
        setActiveState(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int screenOrientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (screenOrientation) {
            case Surface.ROTATION_0: {
                pjmedia_orient pjmediaOrient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
                break;
            }
            case Surface.ROTATION_90: {
                pjmedia_orient pjmediaOrient = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
                break;
            }
            case Surface.ROTATION_180: {
                pjmedia_orient pjmediaOrient  = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
                break;
            }
            case Surface.ROTATION_270: {
                pjmedia_orient pjmediaOrient  = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
                break;
            }
            default: {
                pjmedia_orient pjmediaOrient = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
            }
        }
    }

    // onClick callbacks
    public void answerCall(View v) {
        // Answering is sent as the make-call command carrying the caller id; the UI then switches
        // to the outgoing layout, whose controls stay disabled until the established broadcast.
        Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_make_call");
        intent.putExtra("callerId", callContact.getCallContactId());
        sendLocalBroadcast(intent);
        setCallingUI(false);
    }

    /**
     * The command and the system message go out at once, while closing waits two seconds so the
     * ended text can be read.
     */
    public void endCall(View v) {
        sendEndCallBroadcast();
        setCallEndedUI(false);
        sendInactiveCallEndSystemMessage();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                finish();
            }
        }, 2000);
    }

    /**
     * Re-reads pjsipManager from SessionData only when the field is still null.
     */
    private void sendEndCallBroadcast() {
        pjsipManager = pjsipManager == null ? SessionData.getPjsipManager() : pjsipManager;
        boolean isCallWasEstablished = isCallWasEstablished();
        Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_end_call");
        // Reports the established flag set by the broadcast, not whether a call object currently
        // exists.
        intent.putExtra("voip_call_is_established", isCallWasEstablished);
        intent.putExtra("callerId", callContact.getCallContactId());
        intent.putExtra("voip_is_incoming_call", isIncomingCall);

        sendLocalBroadcast(intent);
    }

    /**
     * Returns the text from the first '+' up to, but not including, the first '@', so "+42@sip"
     * becomes "+42"; a name without '@' is returned unchanged.
     */
    private String getShortContactName(String inContactName) {

        int idxUserName = inContactName.indexOf("+");
        int idxSliz = inContactName.indexOf("@");
        if (idxSliz != -1)
            return inContactName.substring(idxUserName, idxSliz);
        else
            return inContactName;
    }


    /**
     * Sends a system message naming the short contact id only for person contacts on a call that
     * never got established, which signals to the other side that the call went unanswered.
     */
    private void sendInactiveCallEndSystemMessage() {
        boolean isCallWasEstablished = isCallWasEstablished();

        if (!callContact.isPerson() || isCallWasEstablished) {
            // service, or call in progress, no system message
        } else {
            String contactId = getShortContactName(callContact.getCallContactId());
            VoIPInactiveCallEndRequestMessage systemMessage = new VoIPInactiveCallEndRequestMessage();
            systemMessage.setContactId(contactId);

            SessionData.getClient().sendSystemMessage(systemMessage);

            Log.i("CA", "system message sent for contact:" + contactId);
        }
    }

    /**
     * Both top and bottom control rows are hidden, so no further button can be pressed while the
     * delayed finish is pending.
     */
    private void setCallEndedUI(boolean isInactiveCall) {
        if (isInactiveCall) {
            callStatusTextView.setText(getString(R.string.inactive_call_ended));
        } else {
            callStatusTextView.setText(getString(R.string.call_ended));
        }
        callControlsTopView.setVisibility(View.GONE);
        callControlsView.setVisibility(View.GONE);
    }

    /**
     * The local flag is flipped without waiting for confirmation, so it stays correct only while
     * every toggle goes through this button.
     */
    public void toggleSpeaker(View v) {
        Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_toggle_speaker");
        sendLocalBroadcast(intent);
        isSpeakerOn = !isSpeakerOn;
        speakerphoneCallButton.setSelected(isSpeakerOn);
    }

    /**
     * Flipped locally like the speaker; setCallInProgressUI re-reads the real mute state from
     * pjsipManager.
     */
    public void muteCall(View v) {
        Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_mute_call");
        sendLocalBroadcast(intent);
        isCallMuted = !isCallMuted;
        muteCallButton.setSelected(isCallMuted);
    }

    /**
     * No local change: the button state is set only by the hold and unhold broadcasts.
     */
    public void holdCall(View v) {
        Intent intent = VoIPService.buildCommand(getApplicationContext(), "voip_hold_call");
        sendLocalBroadcast(intent);
    }

    /**
     * Needs at least one bonded device and an adapter that was not switched off since this
     * activity started.
     */
    public void toggleBlueTooth(View v) {
        if (pairedDevicesSize > 0 && !disconnected) {
            // Flips the flag and then calls resetSco or initAudioManager, which each set
            // isBluetoothOn to the same new value.
            if (isBluetoothOn) {
                bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_disabled);
                isBluetoothOn = !isBluetoothOn;
                resetSco();
            } else {
                bluetoothButton.setImageResource(R.drawable.bluetooth_call_button_enabled);
                isBluetoothOn = !isBluetoothOn;
                initAudioManager();
            }

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.bluetooth_device_connection_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public void openChat(View v) {
        // Disabled for the length of this synchronous lookup and enabled again at its end, even
        // when no chat is opened.
        quickMessageButton.setEnabled(false);
        Contact callingContact = getCallingContact();
        if (callingContact != null) {
            // A chat opens only when the contact, the second session user and a stored
            // conversation are all found; otherwise the tap does nothing.
            if (SessionData.getUser_2() != null) {
                Conversation conversation = databaseManager.getSingleConversationWithoutMessagesByContactId(callingContact.getId(), SessionData.getUser_2().getId());

                if (conversation != null) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // Clears the task so MainActivity starts fresh on the chat fragment, with this
                    // call screen removed from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fragment", "rs.tp.msharp.activity.chat");
                    intent.putExtra("contactID", callingContact != null ? callingContact.getId() : 0);
                    intent.putExtra("conversationID", conversation != null ? conversation.getId() : 0);
                    startActivity(intent);
                }
            }
        }

        quickMessageButton.setEnabled(true);
    }

    /**
     * Prefers pjsip's contact id; only when that is null and no call object exists does it fall
     * back to the short form of the intent's contact id, and it returns null when nothing matches.
     */
    private Contact getCallingContact() {
        String contactName = pjsipManager.getContactId();

        if (contactName == null && pjsipManager.getCall() == null) {
            contactName = callContact != null ? getShortContactName(callContact.getCallContactId()) : null;
        }

        Contact callingContact = null;
        if (contactName != null) {
            // With id "+42", both "+42" and "+42@sip" match, while "+420@sip" does not because the
            // id must be followed by '@'.
            for (Contact contact : SessionData.getPhoneBookContactList()) {
                // The first phone-book entry whose user name equals the id, or contains the id
                // directly followed by '@', wins.
                String userName = contact.getUserName();
                if (userName.equals(contactName) || userName.contains(contactName + "@")) {
                    callingContact = contact;
                    break;
                }
            }
        }

        return callingContact;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack(View v) {
        goBack();
    }

    /**
     * Leaving the screen cancels a call that never got a call object: the system message and end
     * command are sent, then the activity finishes at once.
     */
    private void goBack() {
        endVideoCall();
        // This check uses whether pjsip holds a call object, unlike sendEndCallBroadcast, which
        // relies on the established broadcast.
        if (!isCallIsEstablished()) {
            sendInactiveCallEndSystemMessage();
            sendEndCallBroadcast();
        }
        finish();
    }

    /**
     * Any exception, for example from a null manager, is logged and reported as no established
     * call.
     */
    private boolean isCallIsEstablished() {
        boolean isCallWasEstablished = false;

        try {
            this.pjsipManager = pjsipManager == null ? SessionData.getPjsipManager() : pjsipManager;
            isCallWasEstablished = pjsipManager.getCall() != null;
        } catch (Exception e) {
            Log.e("CA", e.getMessage());
        }
        return isCallWasEstablished;
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated activity_call layout.
     */
    private void initializeControls() {
        surfaceInVideo = (SurfaceView) findViewById(R.id.surface_incoming_video);
        surfacePreview = (SurfaceView) findViewById(R.id.surface_preview_capture);
        // The incoming surface reports to this activity, while the preview surface reports to the
        // shared static preview handler.
        surfaceInVideo.getHolder().addCallback(this);
        surfacePreview.getHolder().addCallback(previewHandler);

        contactNameTextView = (TextView) findViewById(R.id.contact_name);
        contactImageView = (ImageView) findViewById(R.id.contact_image);
        callStatusTextView = (TextView) findViewById(R.id.call_status);
        callControlsView = (LinearLayout) findViewById(R.id.call_controls);
        callControlsTopView = (LinearLayout) findViewById(R.id.call_controls_top);
        answerCallButtonWrapper = (LinearLayout) findViewById(R.id.answer_call_button_wrapper);
        answerButtonTextView = (TextView) findViewById(R.id.answer_call_button_text);
        answerVideoCallButtonWrapper = (LinearLayout) findViewById(R.id.answer_video_call_button_wrapper);
        answerVideoButtonTextView = (TextView) findViewById(R.id.answer_video_call_button_text);
        // The video answer button starts hidden; only setCallingUI shows it, for an incoming video
        // call.
        answerVideoCallButtonWrapper.setVisibility(View.GONE);
        rejectButtonTextView = (TextView) findViewById(R.id.reject_call_button_text);
        rejectButton = (ImageView) findViewById(R.id.reject_call_button);
        muteCallButtonWrapper = (LinearLayout) findViewById(R.id.mute_call_button_wrapper);
        muteCallButton = (ImageView) findViewById(R.id.mute_call_button);
        holdCallButtonWrapper = (LinearLayout) findViewById(R.id.hold_call_button_wrapper);
        emptyMarginWrapper = (LinearLayout) findViewById(R.id.empty_wrapper);
        holdCallButton = (ImageView) findViewById(R.id.hold_call_button);
        speakerphoneCallButtonWrapper = (LinearLayout) findViewById(R.id.speakerphone_button_wrapper);
        speakerphoneCallButton = (ImageView) findViewById(R.id.speakerphone_button);
        quickMessageButton = (ImageView) findViewById(R.id.quick_message_button);
        bluetoothButton = (ImageView) findViewById(R.id.bluetooth_button);
    }

    private void setActiveState(boolean inActive) {
        isActive = inActive;
    }

    private void setContactInformation(CallContact inCallContact) {

        contactNameTextView.setText(inCallContact.getDisplayName());
        // Compares with == against Uri.EMPTY, so only that exact instance or null selects the
        // placeholder image.
        if (inCallContact.getImageUri() == null || inCallContact.getImageUri() == Uri.EMPTY) {
            contactImageView.setImageResource(R.drawable.user_placeholder);
        } else {
            Bitmap bitmap = BitmapHelper.getThumbnail(this, inCallContact.getImageUri(), BitmapHelper.BitmapSize.LARGE);
            contactImageView.setImageBitmap(bitmap);
        }
    }

    private void sendLocalBroadcast(Intent inIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(inIntent);
    }

    /**
     * Lets the call screen show over the lock screen, dismiss the keyguard and turn the display
     * on.
     */
    private void unlockScreen() {
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Nothing is attached here; the window is handed to pjsip in surfaceChanged, once the surface
     * has a size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateVideoWindow(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        updateVideoWindow(false);
    }

    /**
     * Runs only when the call and both its incoming and preview video objects exist; otherwise the
     * surface event is ignored.
     */
    private void updateVideoWindow(boolean isVisible) {
        if (pjsipManager.getCall() != null &&
                pjsipManager.getCall().vidWin != null &&
                pjsipManager.getCall().vidPrev != null) {
            SurfaceView sfv = (SurfaceView) findViewById(R.id.surface_incoming_video);
            sfv.setVisibility(View.VISIBLE);
            VideoWindowHandle vidWHnd = new VideoWindowHandle();

            // A null window detaches pjsip's renderer before the surface is destroyed, so it does
            // not draw to a released surface.
            if (isVisible) {
                vidWHnd.getHandle().setWindow(sfv.getHolder().getSurface());
            } else {
                vidWHnd.getHandle().setWindow(null);
            }

            try {
                pjsipManager.getCall().vidWin.setWindow(vidWHnd);
            } catch (Exception e) {
                Log.e(LOG_TAG, "updateVideoWindow - " + e.getMessage(), e);
            }
        }
    }

    /**
     * Hides the contact info and the video answer button and shows both video surfaces, then
     * starts the local preview.
     */
    private void setupVideoSurface() {
        try {
            answerVideoCallButtonWrapper.setVisibility(View.GONE);

            final RelativeLayout infoLayout = findViewById(R.id.call_contact_info);
            infoLayout.setVisibility(View.GONE);

            surfaceInVideo.setVisibility(View.VISIBLE);
            surfacePreview.setVisibility(View.VISIBLE);

            showPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void showPreview() {
        try {
            previewHandler.updateVideoPreview(surfacePreview.getHolder());
            // Places the preview surface above the incoming video surface, so the local camera
            // image overlays the remote picture.
            surfacePreview.setZOrderMediaOverlay(true);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
    }
}
