/*
 * Runs SIP voice and video calls through a PjsipManager as an Android Service, driven by local
 * broadcast commands whose actions are the package name, a dot and one of the command constants.
 * localBroadcastReceiver stores per-call state in fields (mCallContact, mCallerId, isVideoCall and
 * the registration timestamps) and then asks PJSIP to recreate the SIP account. The
 * onRegistrationChange callback reads that state back to decide whether to start the outgoing-call
 * screen, ring for an incoming call or give up. Call callbacks drive the call screen through local
 * broadcasts, a one-second duration timer, ringing through a MediaPlayer and a foreground
 * notification. After a call ends, call messages may be broadcast and PJSIP is restarted;
 * diagnostic lines go to a daily log file on background threads.
 */
package rs.tp.msharpchat;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingManager;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.pjsip_status_code;

import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CallContact;
import rs.tp.msharpchat.model.CallLock;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.pjsip.IPjsipAccountListener;
import rs.tp.msharpchat.pjsip.IPjsipCallListener;
import rs.tp.msharpchat.pjsip.PjsipManager;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.NotificationUtil;
import rs.tp.msharpchat.util.WakelockManager;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationAnswerMessage;
import rs.tp.msharpchat.util.message.pjsip.VoIPRegistrationRequestMessage;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.msharpchat.voip.IMSharpVoipClient;
import rs.tp.snapi.R;

public class VoIPService extends Service {

	// region VoIP Command Constants
	public static final String VOIP_COMMAND_INIT_REGISTRATION = "init_voip_registration";
	/**
	 * Commands are matched in localBroadcastReceiver with endsWith, and every handler there is a
	 * separate if. A new constant whose value ends with an existing one's value would therefore
	 * fire both handlers for one intent.
	 */
	public static final String VOIP_COMMAND_RESTART_PJSIP = "voip_restart_pjsip";
	public static final String VOIP_COMMAND_MAKE_CALL = "voip_make_call";
	public static final String VOIP_COMMAND_MAKE_VIDEO_CALL = "voip_make_video_call";
	public static final String VOIP_COMMAND_MAKE_CONFERENCE_CALL = "voip_make_conference_call";
	public static final String VOIP_COMMAND_END_CALL = "voip_end_call";
	public static final String VOIP_COMMAND_END_VIDEO_CALL = "voip_end_video_call";
	public static final String VOIP_COMMAND_ANSWER_CALL = "voip_answer_call";
	public static final String VOIP_COMMAND_TOGGLE_SPEAKER = "voip_toggle_speaker";
	public static final String VOIP_COMMAND_HOLD_CALL = "voip_hold_call";
	public static final String VOIP_COMMAND_MUTE_CALL = "voip_mute_call";
	public static final String VOIP_COMMAND_INCOMING_CALL = "voip_incoming_call";
	public static final String VOIP_COMMAND_STOP_FOREGROUND = "voip_stop_foreground";
	public static final String VOIP_COMMAND_MAKE_ECHO_TEST_CALL = "voip_make_echo_test_call";
	public static final String VOIP_COMMAND_SHOW_CALL_ACTIVITY = "voip_show_call_activity";
	public static final String VOIP_COMMAND_SHOW_VIDEO_CALL_ACTIVITY = "voip_show_video_call_activity";
	public static final String VOIP_COMMAND_CHECK_SELF_REGISTRATION_AUDIO_CALL = "voip_check_self_registration_audio_call";
	public static final String VOIP_COMMAND_CHECK_SELF_REGISTRATION_VIDEO_CALL = "voip_check_self_registration_video_call";
	public static final String VOIP_COMMAND_STOP_RINGING = "voip_stop_ringing";
	public static final String VOIP_COMMAND_CHANGE_RINGING_STATE = "voip_change_ringing_state";
	public static final String VOIP_COMMAND_END_INACTIVE_CALL = "voip_end_inactive_call";
	public static final String VOIP_COMMAND_SET_CALL_LOCK_FOR_CALLER = "voip_set_call_lock_for_caller";
	// endregion

	public static final String VOIP_EXTRA_CALL_CONTACT = "voip_extra_call_contact";
	/**
	 * Put into the notification's content intent with the value false.
	 */
	public static final String VOIP_EXTRA_OPEN_EXISTING_CALL_ACTIVITY = "open_call_activity";
	public static final String VOIP_CONFERENCE_CALL = "joinConference://";

	// Commands' extras
	public static final String VOIP_IS_INCOMING_CALL = "voip_is_incoming_call";
	/**
	 * Only the presence of this extra on an end-call command triggers the missed-call report; when
	 * it is absent, the call is just ended.
	 */
	public static final String VOIP_CALL_IS_ESTABLISHED = "voip_call_is_established";

	/**
	 * The caller's SIP id, read from init-registration, make-call and end-call commands. CALLER
	 * and CALLEE below are not extras; they select which timestamp isRegistrationOnTime checks.
	 */
	public static final String CALLER_ID = "callerId";
	public static final String CALLER = "caller";
	public static final String CALLEE = "callee";
	/**
	 * Both timestamps are epoch milliseconds sent by the command's sender and compared against
	 * System.currentTimeMillis in isRegistrationOnTime.
	 */
	public static final String VOIP_SELF_REG_START_TIME = "voip_self_reg_start_time";
	public static final String VOIP_REG_MESSAGE_ARRIVED_TIME = "voip_reg_message_arrived_time";
	public static final String VIDEO_CALL = "video_call";

	/**
	 * Extra key for a serializable CallLock; it is applied only when its caller id equals the
	 * pending mCallerId.
	 */
	public static final String CALL_LOCK_FOR_CALLER = "call_lock_for_caller";

	public static final String VOIP_UI_SHOW_CALL_IN_PROGRESS = "voip_ui_show_call_in_progress";

	/**
	 * A registration result arriving more than 12000 ms after its start is treated as failed. For
	 * example, a registration request message that arrived at t and a registration callback at t +
	 * 12500 lead the callee to drop the call.
	 */
	private static final long WAIT_REG_RESULT_ALLOWED_TIME = 12 * 1000;

	// broadcast constants for showing the correct UI on the call activity
	public static final String VOIP_BROADCAST_CALL_ESTABLISHED = "call_established_broadcast";
	public static final String VOIP_BROADCAST_CALL_HOLD = "call_hold_broadcast";
	public static final String VOIP_BROADCAST_CALL_UNHOLD = "call_unhold_broadcast";
	public static final String VOIP_BROADCAST_CALL_ENDED = "call_ended_broadcast";
	public static final String VOIP_BROADCAST_INACTIVE_CALL_ENDED = "inactive_call_ended_broadcast";
	public static final String VOIP_BROADCAST_CALL_DURATION = "call_duration_broadcast";
	public static final String VOIP_BROADCAST_RINGING_BACK = "call_ringing_back";

	/**
	 * Used when the voice-call stream is muted, so outgoing ringback stays audible. With a stream
	 * maximum of 5, the gain becomes 3 / 5 = 0.6.
	 */
	public static final int VOIP_MPLAYER_DEFAULT_VOLUME = 3;

	private static final String TAG = "--- M# VoIP Service ---";

	/**
	 * Set by prepare commands, self-registration commands and init-registration extras. The
	 * make-call command and the outgoing path of onRegistrationChange read it instead of taking a
	 * parameter.
	 */
	private boolean isVideoCall;

	/**
	 * A non-empty value means an incoming call from this caller is waiting for our SIP
	 * registration. onRegistrationChange uses emptiness to tell the callee path from the caller
	 * path, so every handler that sets it resets it to "".
	 */
	private String mCallerId = "";
	/**
	 * When the callee-side registration request arrived; 0 if the init command had no such extra,
	 * which makes isRegistrationOnTime fail.
	 */
	private long fbRegMessageArrivedTime = 0;
	/**
	 * When the caller's self-registration started; it is updated only if no call is in progress,
	 * so a stale value may be compared otherwise.
	 */
	private long mSelfRegStartTime = 0;

	// call lock info
	private long callActivityLockedUntil = 0;

	// PJSIP related stuff
	private PjsipManager pjsipManager;
	/**
	 * Result of PjsipManager.start; isPjsipAvailable requires it, so make, answer and end commands
	 * do nothing after a failed start.
	 */
	private boolean startedPjsip;

	/**
	 * The same id is used by startForeground, notify and cancel, so the in-call update replaces
	 * the ringing notification instead of adding one.
	 */
	public static final int VOIP_NOTIFICATION_ID = 1097; 		//foreground id / notification
	private NotificationManager notificationManager;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private CallContact mCallContact;
	/**
	 * Chooses the notification text, and whether ending a call stops the ringtone according to
	 * ringer mode or just stops the player.
	 */
	private boolean isIncomingCall;
	/**
	 * Speaker state toggled by command, applied when answering and reset to false when a call
	 * ends.
	 */
	private boolean speaker;
	/**
	 * The first connectivity broadcast after registration is skipped; every later one is handled.
	 */
	private boolean connectivityActionIsTriggeredOnce = false;

	/**
	 * Set in onCreate and read by the static appendToLog. While it is null, the storage permission
	 * check is skipped and a write is attempted anyway.
	 */
	private static Context context = null;

	/**
	 * 24 * 60 * 60 * 1000 = 86 400 000 ms.
	 */
	private final long NUMBER_OF_MILLISECONDS_TO_DELETE_ALL_LOCALLY_SAVED_VOIP_LOG_FILES_OLDER_THAN = 24 * 60 * 60 * 1000; // 24 hours

	// Log tag used for VoIP registration related events
	private static final String VOIP_REGISTRATION = "VOIP_REGISTRATION";
	/**
	 * SimpleDateFormat instances are not thread-safe and appendToLog runs on a new thread per
	 * line, so these are read only through the synchronized getters below.
	 */
	public static DateFormat dateFormatLog = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS" );
	public static DateFormat dateFormatLogFileName = new SimpleDateFormat( "yyyyMMdd" );

	/**
	 * True between the established and ended (or error) callbacks; initRegistration does nothing
	 * while it is set, so an active call's account is not recreated.
	 */
	private boolean callInProgress = false;
	/**
	 * Absolute path of the copied CA file, or null if the copy failed; it is passed to every
	 * PjsipManager.start.
	 */
	private String certificateFile;
	/**
	 * Kept after startForeground so updateNotification can change the same notification when the
	 * call is established.
	 */
	private NotificationCompat.Builder mNotificationBuilder;
	/**
	 * Refreshed on start and on call establishment; tryToReinvite compares it with the current
	 * address to detect a network switch.
	 */
	private String lastKnownIpAddress;
	private int notRegisterCounter = 0;
	private Timer timer;
	private boolean isTimerRunning;
	/**
	 * Seconds counted by the timer task; reset to 0 only when the timer is stopped with resetTime.
	 */
	private int elapsedTime;
	private Bitmap contactIcon;
	private int NUMBER_OF_TIMES_ON_REGISTRATION_CHANGE_IS_TRIGGERED_UNTIL_RESTART = 3;
	private Handler mInactiveCallHandler;

	// region Registration callbacks
	private IPjsipAccountListener pjsipAccountListener = new IPjsipAccountListener() {

		// Central decision point after every account (re)creation. For echo-test contacts (not a
		// person), success places the call and failure shows a toast and ends. Otherwise an empty
		// mCallerId means we are the caller: on failure with no call running the screen is closed;
		// on success within 12 s the call screen, ringback, XMPP check, callee request and
		// notification start. A non-empty mCallerId means we are the callee: on success within 12
		// s we ring and tell the caller we are registered.
		@Override
		public void onRegistrationChange(final boolean registered) {
			SessionData.setRegistered(registered);
			Log.i(TAG, "onRegistrationChange registered: " + registered);
			appendToLog("onRegistrationChange registered: " + registered);
			if ( mCallContact != null && !mCallContact.isPerson() ){
				// Command to make a call to the echo test.
				if ( registered ){
					executeMakeCallCommand( mCallContact, false );
				}else{
					// The handler's thread shows the toast and ends the call, since this callback
					// may run off the UI thread.
					userNotRegisteredHandler.sendMessage( new Message() );
				}
			}else{
				// Falls back to the instance stored in SessionData if this field was cleared.
				pjsipManager = ( pjsipManager != null ) ? pjsipManager : SessionData.getPjsipManager();
				Log.i( TAG, "call is in progress " + pjsipManager.isCallInProgress() + " registered: " + registered );
				if ( mCallerId.isEmpty() ) {
					if ( !registered && !pjsipManager.isCallInProgress() ) {
						// Also tells the call screen to close without the normal call-ended flow.
						userNotRegisteredHandler.sendMessage( new Message() );
						// Tell the call activity, that there is no callee to call to so it should say the last waved goodbye and close quietly.
						sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_INACTIVE_CALL_ENDED ) );
					} else {
						if ( registered && !pjsipManager.isCallInProgress() ) {
							// Make sure app can wait for callee. If it took too long, finish it.
							// Consider registration as failed in this case.
							if ( !isRegistrationOnTime( CALLER ) ) {
								return;
							}
							// Order matters here: the screen and ringback start first, then the
							// async task reconnects XMPP if needed. Only after that does it send
							// the VoIPRegistrationRequestMessage that makes the callee register.
							startCallActivity( true, isVideoCall );
							startOutgoingCallSound();
							checkXMPPConnectionAndPrepareCallee(); // Send the VoIPRegistrationRequestMessage to prepare the callee
							bringToForeground( mCallContact );
						}
					}
				}

				if ( !mCallerId.isEmpty() && registered ) {
					// Make sure app can handle incoming call, otherwise, finish.
					if ( !isRegistrationOnTime( CALLEE ) ) {
						// Clearing it here means a later registration change is handled as the
						// caller path instead of this stale incoming call.
						mCallerId = ""; // Reset caller id info
						return;
					}
					// Blocks until the XMPP reconnect attempt returns, so the registration answer
					// below goes out on a live connection.
					checkXmppConnectionSynhronized();
					mCallContact = CallContact.getCallContactForId( mCallerId );

					if ( isMicrophonePermissionGranted() ) {
						// A lock set through VOIP_COMMAND_SET_CALL_LOCK_FOR_CALLER with a future
						// time suppresses ringing and the positive answer for this caller.
						if ( System.currentTimeMillis() > callActivityLockedUntil ) {
							isIncomingCall = true;
							startIncomingCallSound();
							sendVoIPRegistrationResult( mCallerId, true );
							bringToForeground( mCallContact );
						} else {
							Log.i( TAG, "Call activity is locked" );
						}
					} else {
						Log.i( TAG, "Permission for microphone is not granted" );
					}

					// Cleared on every outcome (permission denied, locked or answered) so the next
					// registration change is not taken as this incoming call.
					mCallerId = "";
				}
				// Old log files are pruned on each non-echo registration change.
				deleteOldVoIPLogFiles();
			}
		}

		// Hands the call to executeIncomingCallCommand, which answers through PJSIP at once when
		// the manager exists; the ringing and the answer to the caller already happened on the
		// registration path.
		@Override
		public void onIncomingCall( String callerId ) {
			Log.i( TAG, "onIncomingCall" );
			executeIncomingCallCommand( callerId );
		}
	};
	// endregion

	// region Call callbacks
	private IPjsipCallListener pjsipCallListener = new IPjsipCallListener() {
		// Records the address in use at call start so tryToReinvite can detect a later network
		// change.
		@Override
		public void onCallEstablished() {
			callInProgress = true;
			lastKnownIpAddress = NetworkInfoUtil.getCurrentIPAddress();
			callEstablished();
		}

		@Override
		public void onCallHold() {
			callHold();
		}

		@Override
		public void onCallUnhold() {
			callUnhold();
		}

		// Waits 1 s and then runs on the main thread: it ends the call and closes the screen,
		// posts call messages when eligible, and finally replaces the PJSIP manager with a freshly
		// started one. The restart runs after every ended call, even if the earlier steps logged
		// an exception.
		@Override
		public void onCallEnded( final boolean inOutgoingCall, final boolean inCallIsEstablished, final String inCallerInfo, final String inWhoIsCalledUsername ) {
			new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
				@Override
				public void run() {
					callInProgress = false;
					Log.i( TAG, "onCallEnded: Call ended!" );
					appendToLog( "--- M# VoIP Service ---" + "onCallEnded, Call ended!" );
					endCallAndCloseActivity();

					// Do not send call messages for echo test calls and numbers without a "+".
					if ( sendInitializeCallMessage( inCallerInfo ) ) {
						initializeCallMessage( inOutgoingCall, inCallIsEstablished, inCallerInfo, inWhoIsCalledUsername );
					}

					// Always restart PJSIP.
					restartPJSIPManager();
				}
			}, 1000 );
		}

		// Shows a busy toast at once and tears the call down 2 s later, both on the main thread.
		@Override
		public void onCallBusy() {
			Log.i(TAG, "callStatusListener.onCallBusy: call is busy");
			appendToLog("I callStatusListener.onCallBusy: call is busy");

			// Make a toast on the UI thread
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.post( new Runnable() {

				@Override
				public void run() {
					Toast toast = Toast.makeText( getApplicationContext(), R.string.call_busy, Toast.LENGTH_LONG );
					toast.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 20 );
					toast.show();
				}
			} );
			handler.postDelayed( new Runnable() {

				@Override
				public void run() {
					endCallAndCloseActivity();
				}
			}, 2000 );
		}

		@Override
		public void onRingBack() {
			ringingBack();
		}

		// Same toast-then-end pattern as busy, but callInProgress is cleared immediately so
		// registration can be recreated before the delayed teardown.
		@Override
		public void onError() {
			callInProgress = false;
			Log.i(TAG, "callStatusListener.onCallError: call closed with error");
			appendToLog("I callStatusListener.onCallError: call closed with error");

			// Make a toast on the UI thread
			Handler handler = new Handler( Looper.getMainLooper() );
			handler.post( new Runnable() {

				@Override
				public void run() {
					Toast toast = Toast.makeText( getApplicationContext(), R.string.call_ended_with_error, Toast.LENGTH_LONG );
					toast.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 20 );
					toast.show();
				}
			} );
			handler.postDelayed( new Runnable() {

				@Override
				public void run() {
					endCallAndCloseActivity();
				}
			}, 2000 );
		}
	};
	// endregion

	private boolean isMicrophonePermissionGranted() {
		// Runtime permission checks exist from API 23; on older versions RECORD_AUDIO is granted
		// at install, so true is returned.
		boolean result = true;

		if ( Build.VERSION.SDK_INT >= 23 ) {
			result = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.RECORD_AUDIO );
		}

		return result;
	}

	// region Helpers
	// Check is registration result is received on time for the callee/caller
	private boolean isRegistrationOnTime( String inCaller ) {
		// CALLEE compares against fbRegMessageArrivedTime and CALLER against mSelfRegStartTime,
		// both within 12000 ms inclusive. Any other value returns false. If a timestamp was never
		// set (0), the difference is the whole epoch time, so the check fails.
		boolean result = false;

		if ( inCaller.equals( CALLEE ) ) {
			Log.i( TAG, "initial call time:" + ( System.currentTimeMillis() - fbRegMessageArrivedTime ) );
			if ( System.currentTimeMillis() - fbRegMessageArrivedTime <= WAIT_REG_RESULT_ALLOWED_TIME ) {
				result = true;
			} else {
				Log.i( TAG, "Registration (callee) result is received too late" );
			}
		} else if ( inCaller.equals( CALLER ) ) {
			Log.i( TAG, "initial call time:" + ( System.currentTimeMillis() - mSelfRegStartTime ) );
			if ( System.currentTimeMillis() - mSelfRegStartTime <= WAIT_REG_RESULT_ALLOWED_TIME ) {
				result = true;
			} else {
				Log.i( TAG, "Registration (calleer) result is received too late" );
			}
		}

		return result;
	}

	// Send VoIP registration result message for the given caller.
	private void sendVoIPRegistrationResult( final String inCallerId, boolean registrationResult ) {
		// Sends nothing if no client can be obtained; the answer is addressed to the caller's
		// contact id.
		IMSharpClient client = getMSharpClient();

		if ( client != null ) {
			VoIPRegistrationAnswerMessage msg = new VoIPRegistrationAnswerMessage();

			msg.setContactId( inCallerId );
			msg.setRegistered( registrationResult );

			client.sendSystemMessage( msg );
		}
	}

	/**
	 * Runs ForceReconnectTask, whose onPostExecute sends the callee request on the main thread
	 * once the ping and any reconnect have finished.
	 */
	private void checkXMPPConnectionAndPrepareCallee() {
		// TODO: temporarily try to force reconnection here as the initial XMPP connection also have to force it, if it was needed.
		try {
			new ForceReconnectTask().execute();
		} catch ( Exception e ) {
			Log.e( "VoIP.forceReconnectionForVoIPCalls", e.toString() );
		}
	}

	/**
	 * Reconnects synchronously on the calling thread only when the client reports no connection;
	 * any failure is only logged.
	 */
	private void checkXmppConnectionSynhronized() {
		try {
			IMSharpClient client = getMSharpClient();

			if ( !client.isConnected() ) {
				client.forceReconnectionSynchronized( false );
			}
		} catch ( Exception e ) {
			Log.i( TAG, e.getMessage() );
		}
	}

	private void checkService() {
		long start_time = System.currentTimeMillis();
		IMSharpClient client;

		if ( SessionData.getClient() != null ) {
			client = SessionData.getClient();
		} else {
			client = MSharpClientFactory.getClient( "rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH );
		}

		//TODO: TP | start BootIntentReceiver and MainIntentService if its need for both cases ( disconnected or not ).
		BootIntentReceiver.startService( this );

		if ( client != null ) {
			Log.i( TAG, "checkService - Checking is user connected..." );
			if ( !client.isConnected() && !client.isReconnectingInProgress() ){
				Log.i( TAG, "checkService - User is not connected! Sending broadcast..." );
				// Force connection refresh
				sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
			} else {
				Log.i( TAG, "checkService - User is connected!" );
			}
		}

		Log.i( TAG, "checkService - time execution:" + ( System.currentTimeMillis() - start_time ) );
	}

	private void sendBroadcastMessage( String message ) {
		Intent intent = new Intent();
		intent.setAction( message );

		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}

	/**
	 * Returns false for echo-test numbers and for names without "+", so those calls produce no
	 * call messages. If the check throws, the default true is kept.
	 */
	private boolean sendInitializeCallMessage( String inCallerName ) {
		boolean result = true;

		try {
			if ( inCallerName.contains( ServerInfo.ECHO_TEST_NUMBER ) || inCallerName.indexOf( "+" ) == -1 ) {
				result = false;
			}
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}

		return result;
	}

	/**
	 * Both branches start a new manager; when one exists it is stopped first, so two managers
	 * never run at once.
	 */
	private void restartPJSIPManager() {
		try {
			if ( pjsipManager != null ) {
				pjsipManager.stop();

				initializeAndStartPJSIPManager( "initRegistration: " );
			} else {
				initializeAndStartPJSIPManager( "initRegistration: " );
			}

			Log.i( TAG, "PJSIPManager restarted" );
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}
	}

	/**
	 * Acts only when the address differs from the one recorded at call start. PJSIP then restarts
	 * its listener 100 ms later and handles the IP change for the endpoint's calls and
	 * registrations.
	 */
	private void tryToReinvite(){
		try {
			if ( ( lastKnownIpAddress != null ) && !lastKnownIpAddress.equals( NetworkInfoUtil.getCurrentIPAddress() ) ) {
				Log.i( TAG, "trigerred Endpoint:handleIpChange" );
				IpChangeParam p = new IpChangeParam();
				p.setRestartListener( true );// This will restart transport with delay
				p.setRestartLisDelay( 100 );
				pjsipManager.getEndpoint().handleIpChange( p );
			}
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}
	}

	/**
	 * Stops without resetting; the start methods call reset before reusing the player.
	 */
	private void stopMediaPlayer(){
		if( mediaPlayer.isPlaying() ) {
			mediaPlayer.stop();
		}
	}

	/**
	 * The incoming display name is the name of a string resource; it is replaced by that
	 * resource's localized text, so a name with no matching resource makes getString throw, which
	 * the receiver catches.
	 */
	private CallContact setCallContactForEchoTestCall(CallContact inCallContact){
		String displayNameFromStringExtra = inCallContact.getDisplayName();
		int id = getResources().getIdentifier( displayNameFromStringExtra, "string", this.getPackageName() );
		inCallContact.setDisplayName( getResources().getString( id ) );

		return inCallContact;
	}
	// endregion

	// region VoIP Self-Registration
	private void executeVoIPSelfRegistration( final CallContact inCallContact, boolean inIsVideoCall ) {
		// Self-registration means preparing the outgoing call and recreating the account; the
		// result arrives in onRegistrationChange.
		executePrepareForCallCommand( inCallContact, inIsVideoCall );
	}
	// endregion

	private boolean recreateAccount() {
		boolean result = false;

		try {
			result = pjsipManager.recreateAccount();
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}

		return result;
	}

	/**
	 * Marks the call as outgoing, records audio or video and switches audio to communication mode
	 * before the account is recreated. The caller path of onRegistrationChange then continues the
	 * call.
	 */
	private void executePrepareForCallCommand( final CallContact inCallContact, boolean inIsVideoCall ) {
		isIncomingCall = false;
		isVideoCall = inIsVideoCall;
		audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
		// Remake the SIP account for the outgoing call.
		if ( !recreateAccount() ) {
		}
	}

	/**
	 * Plays the bundled ringing sound on the voice-call stream, looping, unless the player is
	 * already playing. If the resource descriptor is null, the default ringtone URI is used
	 * instead; setup errors are logged and the call continues silently.
	 */
	private void startOutgoingCallSound() {
		Log.i( "--- M# VoIP ---", "media player is playing: " + mediaPlayer.isPlaying() + " ,is video call: " + isIncomingCall );
		appendToLog( "I --- M# VoIP --- media player is playing: " + mediaPlayer.isPlaying() );

		if ( !mediaPlayer.isPlaying() ) {
			try {
				mediaPlayer.reset();

				final AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringing1);
				if ( afd == null ) {
					mediaPlayer.setDataSource( this, RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE ) );
				} else {
					mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
					afd.close();
				}
				// A muted voice stream falls back to VOIP_MPLAYER_DEFAULT_VOLUME.
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				if ( volume == 0 ) {
					volume = VOIP_MPLAYER_DEFAULT_VOLUME;
				} else {
					volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				}
				mediaPlayer.setAudioStreamType( AudioManager.STREAM_VOICE_CALL );
				mediaPlayer.prepare();
				// Scales the stream volume to the player's 0..1 gain: volume 4 of max 8 gives 0.5,
				// and Math.min caps it at 1.
				float gain = Math.min( 1f, (float) volume / audioManager.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL ) );
				mediaPlayer.setVolume( gain, gain );
				mediaPlayer.setLooping( true );
				mediaPlayer.start();

			} catch ( IOException e ) {
				Log.e( "executeMakeCall", "MediaPlayer outgoing ringing setting-up error. " + e.getMessage(), e );
				appendToLog( "E executeMakeCall MediaPlayer outgoing ringing setting-up error. " + e.getMessage() + e.toString() );
			}
		}
	}

	/**
	 * Rings only in normal ringer mode, so silent and vibrate modes get no sound, on the ring
	 * stream and looping. Nothing starts while the player is still busy with ringback.
	 */
	private void startIncomingCallSound() {
		if ( audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
			try {
				if ( !mediaPlayer.isPlaying() ) {
					mediaPlayer.reset();

					final AssetFileDescriptor afd = this.getResources().openRawResourceFd( R.raw.ringing1 );
					if ( afd == null ) {
						mediaPlayer.setDataSource( this, RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE ) );
					} else {
						mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
						afd.close();
						mediaPlayer.setAudioStreamType( AudioManager.STREAM_RING );
						mediaPlayer.prepare();
						mediaPlayer.setLooping( true );
						mediaPlayer.start();
					}
				}
			} catch ( IOException e ) {
				Log.e( TAG + "startIncomingCallSound" + "executeIncomingCall", "MediaPlayer incoming call setting-up error. " + e.getMessage(), e );
				appendToLog( "E " + TAG + "startIncomingCallSound" + "executeIncomingCall MediaPlayer incoming call setting-up error. " + e.getMessage() + e );
			}
		}
	}

	/**
	 * Sends the callee a VoIPRegistrationRequestMessage with the user part of the contact id, for
	 * example "user" from "user@host", and the video flag. A contact id without '@' makes
	 * substring throw, and that is only logged.
	 */
	private void executePrepareCalleeForCall() {
		try {
			if ( mCallContact != null ) {
				String fullContactId = mCallContact.getCallContactId();
				// Part of the contact id before the '@'
				String contactId = fullContactId.substring( 0, mCallContact.getCallContactId().indexOf( '@' ) );

				Log.i(TAG, "Prepare calle, contactId: " + fullContactId + " ,short contact name: " + contactId);
				VoIPRegistrationRequestMessage msg = new VoIPRegistrationRequestMessage();

				msg.setContactId( contactId );
				msg.setIsVideoCall( isVideoCall );

				IMSharpClient client = SessionData.getClient();
				client.sendSystemMessage( msg );
			}
		} catch ( Exception e ) {
			Log.e( TAG, e.getMessage() );
		}
	}

	// region VoIP New Registration
	private void initRegistration(){

		if( !callInProgress ){
			// Start VoIP registration if PJSIPManager is not initialized yet.
			if(pjsipManager == null){
				initializeAndStartPJSIPManager( "initRegistration: " );
			}

			pjsipManager.recreateAccount();
		}
	}
	// endregion

	public static Intent buildCommand( Context inContext, String inCommand ) {

		return new Intent().setAction( inContext.getPackageName() + "." + inCommand );
	}

	// region Service Lifecycle
	@Override
	public IBinder onBind( Intent intent ) {

		//TODO: add binding logic here
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final String prefix = getPackageName() + ".";
		final IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction( "MainIntentService.REFRESH_AFTER_LOGIN" );
		commandFilter.addAction( prefix + VOIP_COMMAND_MAKE_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_MAKE_VIDEO_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_MAKE_CONFERENCE_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_ANSWER_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_END_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_END_INACTIVE_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_HOLD_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_STOP_FOREGROUND );
		commandFilter.addAction( prefix + VOIP_COMMAND_END_VIDEO_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_TOGGLE_SPEAKER );
		commandFilter.addAction( prefix + VOIP_COMMAND_MUTE_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_INIT_REGISTRATION );
		commandFilter.addAction( prefix + VOIP_COMMAND_MAKE_ECHO_TEST_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_SHOW_CALL_ACTIVITY );
		commandFilter.addAction( prefix + VOIP_COMMAND_SHOW_VIDEO_CALL_ACTIVITY );
		commandFilter.addAction( prefix + VOIP_COMMAND_CHECK_SELF_REGISTRATION_AUDIO_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_CHECK_SELF_REGISTRATION_VIDEO_CALL );
		commandFilter.addAction( prefix + VOIP_COMMAND_STOP_RINGING );
		commandFilter.addAction( prefix + VOIP_COMMAND_RESTART_PJSIP );
		commandFilter.addAction( prefix + VOIP_COMMAND_SET_CALL_LOCK_FOR_CALLER );
		LocalBroadcastManager.getInstance( this ).registerReceiver( localBroadcastReceiver, commandFilter );

		final IntentFilter globalCommandFilter = new IntentFilter();
		globalCommandFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		registerReceiver( globalBroadcastReceiver, globalCommandFilter );

		audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		mediaPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService( VIBRATOR_SERVICE );
		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		certificateFile = copyCertificateFile();

		context = this;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Log.i( TAG, "onStartCommand: Starting VoIP service..." );
		appendToLog( "I onStartCommand: Starting VoIP service..." );

		new Thread(new Runnable() {
			@Override
			public void run() {
				lastKnownIpAddress = NetworkInfoUtil.getCurrentIPAddress();
			}
		}).start();

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		unregisterReceiver( globalBroadcastReceiver );
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( localBroadcastReceiver );

		destroyVoIPItems();
		stopSelf();

		super.onDestroy();
	}
	// endregion

	// region VoIP
	private String copyCertificateFile() {
		String result = null;
		BufferedOutputStream outStream = null;
		BufferedInputStream inStream = null;

		try {
			outStream = new BufferedOutputStream( openFileOutput( "caFile.crt", Context.MODE_PRIVATE ) );
			inStream = new BufferedInputStream( getAssets().open( ServerInfo.ASTERISK_CERTIFICATE ) );

			Log.d( TAG, "Copying VoIP CA file..." );

			int byteVal;
			byte[] buff = new byte[1024];

			while ( ( byteVal = inStream.read( buff ) ) != -1 ) {
				outStream.write( buff, 0, byteVal );
			}

			// Set only after the whole copy succeeded, so a partial copy still yields null.
			result = getFilesDir().getAbsolutePath() + File.separator + "caFile.crt";
		} catch ( IOException e ) {
			Log.e( TAG, "copying certificate file - " + e.toString(), e );
		} finally {
			Log.d( TAG, "VoIP CA file copied." );

			try {
				if ( outStream != null ) {
					outStream.close();
				}

				if ( inStream != null ) {
					inStream.close();
				}
			} catch ( IOException e ) {
				Log.e( TAG, "copying certificate file - " + e.toString(), e );
			}
		}

		return result;
	}

	/**
	 * SessionData is cleared before stop so other code no longer gets a manager that is shutting
	 * down; the media player is released and nulled.
	 */
	private void destroyVoIPItems() {
		try {
			if ( pjsipManager != null ) {
				SessionData.setPjsipManager( null );
				pjsipManager.stop();
				pjsipManager = null;
			}

			if ( mediaPlayer != null ) {
				mediaPlayer.release();
				mediaPlayer = null;
			}

		} catch ( Exception e ) {
			Log.e( TAG , "destroyVoIPItems - " + e.toString() );
		}
	}

	/**
	 * Builds a manager from the session user's credentials, starts it with both listeners and the
	 * CA path, and publishes it through SessionData so the call activity and onRegistrationChange
	 * can reach it. Needs SessionData.getUser_2 to be non-null.
	 */
	private void initializeAndStartPJSIPManager( String inCallerFunction ) {
		Log.i( TAG, inCallerFunction + "Starting PJSIP manager" );
		appendToLog( "I " + inCallerFunction + "Starting PJSIP manager" );

		User user = SessionData.getUser_2();
		pjsipManager = new PjsipManager( ServerInfo.ASTERISK_HOST, ServerInfo.ASTERISK_PORT, user.getUserName(), user.getPassword(), getApplicationContext() );
		startedPjsip = pjsipManager.start( pjsipAccountListener, pjsipCallListener, certificateFile );
		SessionData.setPjsipManager( pjsipManager );
	}

	/**
	 * Runs after login refresh, the only command handled while no manager exists: it creates one
	 * or recreates the account on the existing one.
	 */
	private void executeInitCommand() {

		// Init registration
		if ( pjsipManager == null ) {
			initializeAndStartPJSIPManager( "executeInitCommand: " );
		} else {
			Log.d( TAG, "executeInitCommand: Re-create pjsip registration" );
			appendToLog( "D executeInitCommand: Re-create pjsip registration" );
			Log.d( VOIP_REGISTRATION, "********************  REGISTRATION SENT >>> RE-CREATE " );
			appendToLog( "D " + VOIP_REGISTRATION + ", " + "********************  REGISTRATION SENT >>> RE-CREATE " );
			pjsipManager.recreateAccount();
		}
	}

	private void updatePJSIPRegistration() {

		// Reset registration
		if ( pjsipManager == null ) {
			initializeAndStartPJSIPManager( "updatePJSIPRegistration: " );
		} else {
			Log.d( TAG, "updatePJSIPRegistration: updating pjsip registration" );
			appendToLog( "D updatePJSIPRegistration: updating pjsip registration" );
			Log.d( VOIP_REGISTRATION, "******************** REGISTRATION SENT >>> UPDATE EXISTING" );
			appendToLog( "D " + VOIP_REGISTRATION + ", " + "******************** REGISTRATION SENT >>> UPDATE EXISTING" );
			pjsipManager.updateExistingAccountRegistration();
		}
	}

	/**
	 * Does nothing unless the manager exists and started. The parameter shadows the isVideoCall
	 * field. Non-person (echo-test) contacts get the foreground notification here, because they
	 * skip the normal caller path.
	 */
	private void executeMakeCallCommand( CallContact inCallContact, boolean isVideoCall ) {
		Log.d( TAG, "executeMakeCallCommand: making the call" );
		appendToLog( "D executeMakeCallCommand: making the call" );

		if ( isPjsipAvailable() ) {
			isIncomingCall = false;
			audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
			Log.d("CA", "VOIP executeMakeCallCommand, isVideoCall:" + isVideoCall);
				startCallActivity( true, isVideoCall );

			pjsipManager.makeCall( inCallContact.getCallContactId(), isVideoCall );

			if ( !inCallContact.isPerson() ) {
				bringToForeground( inCallContact );
			}
		}
	}

	private void endCallIfNoResponse( final String inCallContact ) {
		try {
			if ( pjsipManager.getCall() == null || ( !pjsipManager.isCallInProgress() && inCallContact.contains( pjsipManager.getContactId() ) && !inCallStatus( pjsipManager.getCall().getInfo().getLastStatusCode() ) ) ) {
				initializeCallMessage( true, false, inCallContact, inCallContact );
				endInactiveCallAndCloseActivity();
			}
		} catch ( Exception ignored ) {
		}
	}

	private boolean inCallStatus( pjsip_status_code inCallStatus ) {

		return inCallStatus == pjsip_status_code.PJSIP_SC_BUSY_HERE ||
				inCallStatus == pjsip_status_code.PJSIP_SC_RINGING ||
				inCallStatus == pjsip_status_code.PJSIP_SC_TRYING ||
				inCallStatus == pjsip_status_code.PJSIP_SC_ACCEPTED ||
				inCallStatus == pjsip_status_code.PJSIP_SC_OK;
	}

	private void executeMakeCallCommand() {

		if ( mCallContact == null ) {
			Log.e( TAG, "executeMakeCallCommand - Contact is not initialized." );
			appendToLog( "E executeMakeCallCommand - Contact is not initialized." );

			return;
		}

		executeMakeCallCommand( mCallContact, false );
	}

	private void executeMakeVideoCallCommand() {
		if ( mCallContact == null ) {
			Log.e( TAG, "executeMakeVideoCallCommand - Contact is not initialized." );
			appendToLog( "E executeMakeCallCommand - Contact is not initialized." );
			return;
		}
		executeMakeCallCommand( mCallContact, true );
	}

	/**
	 * Stops ringing before answering and applies the current speaker state to the audio route.
	 */
	private void executeAnswerCallCommand() {
		Log.d( TAG, "executeAnswerCallCommand: answering the call" );
		appendToLog( "D executeAnswerCallCommand: answering the call" );

		if ( isPjsipAvailable() ) {
			stopRingtone();
			audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
			audioManager.setSpeakerphoneOn( speaker );
			pjsipManager.answerCall();
		}
	}

	/**
	 * Resets the timer, ends the PJSIP call and stops incoming ringing or outgoing ringback, then
	 * restores normal audio mode with the speaker off. The finally block always removes the
	 * notification and clears mCallContact, even when an exception is rethrown.
	 */
	private void executeEndCallCommand() throws Exception {
		Log.d( TAG, "executeEndCallCommand: ending the call" );
		appendToLog( "D executeEndCallCommand: ending the call" );

		try {
			stopTimer( true );

			if ( isPjsipAvailable() ) {
				pjsipManager.endCall();

				if ( isIncomingCall ) {
					stopRingtone();
				} else if ( mediaPlayer.isPlaying() ) {
					mediaPlayer.stop();
				}

				speaker = false;
				audioManager.setMode( AudioManager.MODE_NORMAL );
				audioManager.setSpeakerphoneOn( speaker );
			}
		} catch ( Exception e ) {
			Log.e( TAG, "executeEndCallCommand: " + e.toString() );
			appendToLog( "E executeEndCallCommand: " + e.toString() );

			throw e;
		} finally {
			removeFromForeground();

			mCallContact = null;
		}
	}

	/**
	 * Mute and hold are toggles kept inside the manager, so repeated commands alternate.
	 */
	private void executeMuteCallCommand() {
		Log.d( TAG, "executeMuteCallCommand: muting the call" );
		appendToLog( "D executeMuteCallCommand: muting the call" );

		if ( pjsipManager != null ) {
			pjsipManager.toggleMuteCall();
		}
	}

	/**
	 * Resolves the contact for the notification and screen, then answers immediately.
	 */
	private void executeIncomingCallCommand( String inCallContact ) {
		Log.d( TAG, "executeIncomingCallCommand: signaling incoming call" );
		appendToLog( "D " + TAG + "executeIncomingCallCommand: signaling incoming call" );

		if ( pjsipManager != null ) {
			mCallContact = CallContact.getCallContactForId( inCallContact );
			Log.i( TAG + "executeIncomingCallCommand: ", "Starting call activity..." );
			appendToLog( TAG + "executeIncomingCallCommand: Starting call activity..." );

			isIncomingCall = true;

			executeAnswerCallCommand();
		}
	}

	/**
	 * Turning the speaker on also maximizes the music stream. The state goes to both the audio
	 * manager and PJSIP; the receiver only dispatches here once pjsipManager is non-null.
	 */
	private void executeToggleSpeakerCommand() {
		speaker = !speaker;

		if ( speaker ) {
			audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ), 0 );
		}

		audioManager.setSpeakerphoneOn( speaker );
		pjsipManager.setSpeakerphoneOn( speaker );
	}

	private void executeHoldCommand() {
		Log.d( TAG, "executeHoldCommand: hold the call" );
		appendToLog( "D executeHoldCommand: hold the call" );

		if ( pjsipManager != null ) {
			pjsipManager.toggleHoldCall();
		}
	}

	/**
	 * Both conditions are needed: the manager may exist but have failed to start.
	 */
	private boolean isPjsipAvailable() {
		return pjsipManager != null && startedPjsip;
	}

	/**
	 * Only runs while SessionData reports a SIP registration. The contact image is circle-cropped
	 * to the platform's large-icon height, with a placeholder when there is none. Text depends on
	 * isIncomingCall, and startForeground shows the notification.
	 */
	private void bringToForeground( CallContact inCallContact ) {
		Log.d( TAG, "bringToForeground: calling bring to foreground" );
		appendToLog( "D bringToForeground: calling bring to foreground" );

		if ( !SessionData.getRegistered() ) {
			Log.e( TAG, "bringToForeground: not registered to sip server, VoIP service called" );
			appendToLog( "E bringToForeground: not registered to sip server, VoIP service called" );
		} else {
			if ( inCallContact != null && inCallContact.getImageUri() != null && inCallContact.getImageUri() != Uri.EMPTY ) {
				int imageSize = (int) getResources().getDimension( android.R.dimen.notification_large_icon_height );
				contactIcon = BitmapHelper.circleCrop( getApplicationContext(), inCallContact.getImageUri(), imageSize );
			} else {
				contactIcon = BitmapFactory.decodeResource( getResources(), R.drawable.user_placeholder_small );
			}

			mNotificationBuilder = getNotification( isIncomingCall ? getResources().getString( R.string.voip_incoming_call_content_text ) : getResources().getString( R.string.voip_outgoing_call_content_text ) );
			startForeground( VOIP_NOTIFICATION_ID, mNotificationBuilder.build() );
		}
	}

	/**
	 * The title prefers the display name, then the contact id, else empty. The content intent
	 * opens CallActivity with the contact and video flag. The builder uses channel "1001", which
	 * is created first, and only alerts again after enough time has passed since the last
	 * notification.
	 */
	private NotificationCompat.Builder getNotification( String inContentText ) {

		String contactTitle = "";

		if ( mCallContact != null ) {
			if ( mCallContact.getDisplayName() != null && !mCallContact.getDisplayName().isEmpty() ) {
				contactTitle = mCallContact.getDisplayName();
			} else if ( mCallContact.getCallContactId() != null ) {
				contactTitle = mCallContact.getCallContactId();
			}
		}

		pjsipManager.isVideoCall();
		Intent startIntent = new Intent( this, CallActivity.class ); // TODO: make VideoCall Activity if ( isVideoCall ) { -- }
		startIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startIntent.putExtra( VOIP_EXTRA_OPEN_EXISTING_CALL_ACTIVITY, false );
		startIntent.putExtra( VOIP_EXTRA_CALL_CONTACT, mCallContact );
		startIntent.putExtra( VIDEO_CALL, isVideoCall );
		// FLAG_CANCEL_CURRENT with a fresh request code replaces any earlier intent, so the extras
		// always carry the current contact.
		PendingIntent pendingIntent = PendingIntent.getActivity( this, getUniqueInt(), startIntent, PendingIntent.FLAG_CANCEL_CURRENT );

		// Create new call notification.
		NotificationUtil.setNewNotificationAndCreateNotificationChannel( this, "MSharp Channel", "Notification Description", "1001" );

		return new NotificationCompat.Builder( this, "1001" )
				.setSmallIcon( R.drawable.notification_icon )
				.setShowWhen( true )
				.setWhen( System.currentTimeMillis() )
				.setContentTitle( contactTitle )
				.setContentText( inContentText )
				.setAutoCancel( true )
				.setOnlyAlertOnce( !NotificationUtil.isPassEnoughTimeFromLastNotification() )
				.setContentIntent( pendingIntent )
				.setPriority( NotificationCompat.PRIORITY_HIGH )
				.setCategory( NotificationCompat.CATEGORY_CALL )
				.setFullScreenIntent( pendingIntent, true );
	}

	/**
	 * Cancelling by id as well clears the notification even if the service was no longer in the
	 * foreground.
	 */
	private void removeFromForeground() {
		try {
			stopForeground( true );
			if(notificationManager != null){
				notificationManager.cancel(VOIP_NOTIFICATION_ID);
			}
		} catch ( Exception e ) {
			Log.d( TAG, "removeFromForeground: calling initialize sip" );
		}
	}

	private void startCallActivity() {
		try {
			SessionData.setPjsipManager( pjsipManager );

			Intent intent = new Intent();
			intent.setClass( getApplicationContext(), CallActivity.class ); // TODO: make VideoCall Activity if ( isVideoCall ) { -- }
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			intent.putExtra( VOIP_EXTRA_CALL_CONTACT, mCallContact );
			startActivity( intent );
		} catch ( Exception e ) {
			Log.e( TAG, "initializeSip: " + e.toString() );
		}
	}

	/**
	 * NEW_TASK is needed to start an activity from a Service context. The manager is published
	 * first so the activity can control the call.
	 */
	private void startCallActivity( final boolean showUICallInProgress, final boolean isVideoCall ) {
		try {
			SessionData.setPjsipManager( pjsipManager );

			Intent intent = new Intent();
			intent.setClass( getApplicationContext(), CallActivity.class ); // TODO: make VideoCall Activity if ( isVideoCall ) { -- }
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			intent.putExtra( VOIP_EXTRA_CALL_CONTACT, mCallContact );
			intent.putExtra( VOIP_UI_SHOW_CALL_IN_PROGRESS, showUICallInProgress );
			intent.putExtra( VIDEO_CALL, isVideoCall );
			startActivity( intent );
		} catch ( Exception e ) {
			Log.e( TAG, "initializeSip: " + e.toString() );
		}
	}

	/**
	 * Normal mode stops the player and vibrate mode cancels vibration; silent mode has nothing to
	 * stop.
	 */
	private void stopRingtone() {
		final int ringerMode = audioManager.getRingerMode();

		if ( ringerMode == AudioManager.RINGER_MODE_NORMAL ) {
			if ( mediaPlayer.isPlaying() ) {
				mediaPlayer.stop();
			}
		} else if ( ringerMode == AudioManager.RINGER_MODE_VIBRATE ) {
			if ( vibrator.hasVibrator() ) {
				vibrator.cancel();
			}
		}
	}

	/**
	 * Pending inactive-call callbacks are removed first so they cannot end a later call. The
	 * call-ended broadcast is sent in finally, so the screen closes even when ending failed.
	 */
	private void endCallAndCloseActivity() {
		try {
			if ( mInactiveCallHandler != null ) {
				mInactiveCallHandler.removeCallbacksAndMessages( null );
				mInactiveCallHandler = null;
			}

			executeEndCallCommand();
		} catch ( Exception e ) {
			Log.e( TAG, "endCallAndCloseActivity: " + e.toString() );
		} finally {
			sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_CALL_ENDED ) );
		}
	}

	private void endInactiveCallAndCloseActivity() {
		try {
			executeEndCallCommand();
		} catch ( Exception e ) {
			Log.e( TAG, "endInactiveCallAndCloseActivity: " + e.toString() );
		} finally {
			sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_INACTIVE_CALL_ENDED ) );
		}
	}

	/*
	 * ===================================
	 * BROADCAST RECEIVERS
	 * */
	private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

		// closeOldSipProfile runs before every command. Login refresh is handled even without a
		// manager; every other command needs one. Exceptions from any handler are caught and
		// logged, so one bad intent cannot crash the service.
		@Override
		public void onReceive( Context context, final Intent intent ) {

			try {
				closeOldSipProfile();
				final String action = intent.getAction();

				Log.d( TAG, "localBroadcastReceiver.onReceive: Executing command: " + action );
				appendToLog( "D localBroadcastReceiver.onReceive: Executing command: " + action );

				if( action.equals( "MainIntentService.REFRESH_AFTER_LOGIN" ) ){
					executeInitCommand();
					return;
				}

				if ( pjsipManager == null ) {
					Log.e( TAG, "localBroadcastReceiver.onReceive: VoIP client is not initialized." );
					appendToLog( "E localBroadcastReceiver.onReceive: VoIP client is not initialized." );
					return;
				}

				// The contact comes from CALLER_ID, and the video flag from the last prepare
				// command. mCallerId is cleared again so a later registration change is not taken
				// as incoming.
				if ( action.endsWith( VOIP_COMMAND_MAKE_CALL ) ) {
					mCallerId = intent.getStringExtra( CALLER_ID );
					mCallContact = CallContact.getCallContactForId( mCallerId );
					executeMakeCallCommand( mCallContact, isVideoCall );
					mCallerId = "";
				}

				// Stores the contact and recreates the account; the call itself is made from
				// onRegistrationChange.
				if ( action.endsWith( VOIP_COMMAND_MAKE_CONFERENCE_CALL ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );
					recreateAccount();
				}

				if ( action.endsWith( VOIP_COMMAND_ANSWER_CALL ) ) {
					executeAnswerCallCommand();
				}

				// With VOIP_CALL_IS_ESTABLISHED false and VOIP_IS_INCOMING_CALL true,
				// initializeNewCallMessage gets outgoing false and broadcasts a missed-call
				// message flagged incoming. With the extra false, it is flagged outgoing.
				if ( action.endsWith( VOIP_COMMAND_END_CALL ) ) {
					if ( intent.hasExtra( VOIP_CALL_IS_ESTABLISHED ) ) {
						boolean isCallEstablished = intent.getBooleanExtra( VOIP_CALL_IS_ESTABLISHED, false );

						if ( !isCallEstablished ) {
							// Report the call that was not established as missed.
							mCallerId = intent.getStringExtra( CALLER_ID );
							final boolean isIncomingCall = intent.getBooleanExtra( VOIP_IS_INCOMING_CALL, false );
							initializeNewCallMessage( !isIncomingCall, isCallEstablished, null, mCallerId );
							mCallerId = "";
						}
					}

					executeEndCallCommand();
				}

				if ( action.endsWith( VOIP_COMMAND_END_VIDEO_CALL ) ) {
					executeEndCallCommand();
				}

				if ( action.endsWith( VOIP_COMMAND_END_INACTIVE_CALL ) ) {
					endCallAndCloseActivity();
				}

				if ( action.endsWith( VOIP_COMMAND_TOGGLE_SPEAKER ) ) {
					executeToggleSpeakerCommand();
				}

				if ( action.endsWith( VOIP_COMMAND_MUTE_CALL ) ) {
					executeMuteCallCommand();
				}

				// Callee extras are stored before initRegistration so onRegistrationChange sees
				// them. The wake lock keeps the device awake until the request is issued and is
				// released in finally, even if registration throws.
				if ( action.endsWith( VOIP_COMMAND_INIT_REGISTRATION ) ) {
					// Hold a wake lock while the registration is initiated.
					WakelockManager.acquireWakeLock( getApplicationContext() );

					try {
						if( pjsipManager != null && !pjsipManager.isCallInProgress()) {
							if ( intent.hasExtra( CALLER_ID ) ) {
								mCallerId = intent.getStringExtra( CALLER_ID );
								isVideoCall = intent.getBooleanExtra( VIDEO_CALL, false );
								fbRegMessageArrivedTime = intent.getLongExtra( VOIP_REG_MESSAGE_ARRIVED_TIME, 0 );
							}

							Log.i( TAG, "Init registration." );
							initRegistration();
						}
					} finally {
						WakelockManager.releaseWakeLock();
					}
				}

				if ( action.endsWith( VOIP_COMMAND_HOLD_CALL ) ) {
					executeHoldCommand();
				}

				// Only this command's stopForeground failure is caught locally; the notification
				// itself is not cancelled here.
				if ( action.endsWith( VOIP_COMMAND_STOP_FOREGROUND ) ) {
					try {
						stopForeground( true );
					} catch ( RuntimeException e ) {
						Log.e( TAG, "Exception caught while handling stopForeground(true) - " + e.getMessage(), e );
					}
				}

				// Non-person contacts make onRegistrationChange place the call directly after
				// registration.
				if ( action.endsWith( VOIP_COMMAND_MAKE_ECHO_TEST_CALL ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );
					mCallContact = setCallContactForEchoTestCall( mCallContact );
					recreateAccount();
				}

				// Prepares an outgoing audio call; the next command variant does the same for
				// video.
				if ( action.endsWith( VOIP_COMMAND_SHOW_CALL_ACTIVITY ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );
					executePrepareForCallCommand( mCallContact, false );
				}

				if ( action.endsWith( VOIP_COMMAND_SHOW_VIDEO_CALL_ACTIVITY ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );
					executePrepareForCallCommand( mCallContact, true );
				}

				// The start time is taken from the intent only when no call is running; the 12 s
				// caller check in onRegistrationChange uses it.
				if ( action.endsWith( VOIP_COMMAND_CHECK_SELF_REGISTRATION_AUDIO_CALL ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );
					Log.i( TAG, "contactId: " + mCallContact.getCallContactId() + " ,contactDisplayName:" + mCallContact.getDisplayName() );

					if( pjsipManager != null && !pjsipManager.isCallInProgress() ) {
						mSelfRegStartTime = intent.getLongExtra( VOIP_SELF_REG_START_TIME, 0 );
					}

					executeVoIPSelfRegistration( mCallContact, false );
				}

				if ( action.endsWith( VOIP_COMMAND_CHECK_SELF_REGISTRATION_VIDEO_CALL ) ) {
					mCallContact = intent.getParcelableExtra( VOIP_EXTRA_CALL_CONTACT );

					if( pjsipManager != null && !pjsipManager.isCallInProgress() ) {
						mSelfRegStartTime = intent.getLongExtra( VOIP_SELF_REG_START_TIME, 0 );
					}

					executeVoIPSelfRegistration( mCallContact, true );
				}

				if( action.endsWith( VOIP_COMMAND_STOP_RINGING ) ){
					stopMediaPlayer();
				}

				// Throws if the extra is missing, which the outer catch logs.
				if( action.endsWith( VOIP_COMMAND_SET_CALL_LOCK_FOR_CALLER ) ){
					CallLock info = ( CallLock ) intent.getSerializableExtra( CALL_LOCK_FOR_CALLER );
					if( mCallerId.equals( info.getCallerId() ) ) {
						callActivityLockedUntil = info.getLockedUntil();
					}
				}
			} catch ( Exception e ) {
				Log.e( TAG, "localBroadcastReceiver.onReceive: Exception caught while handling received command: ", e );
				appendToLog( "E localBroadcastReceiver.onReceive: Exception caught while handling received command: " + e.toString() );
			}
		}
	};

	/**
	 * Handles network changes only. With a network and a manager, it asks PJSIP to handle an IP
	 * change through tryToReinvite, whether or not a call is running; otherwise it only logs.
	 */
	private BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {

			try {
				closeOldSipProfile();
				final String action = intent.getAction();

				Log.d( TAG, "globalBroadcastReceiver.onReceive: Executing command: " + action );
				appendToLog( "D globalBroadcastReceiver.onReceive: Executing command: " + action );

				if( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) ){
					if ( !connectivityActionIsTriggeredOnce ) {
						connectivityActionIsTriggeredOnce = true;
						return;
					}

					if( connectivityActionIsTriggeredOnce ){
						Log.i( TAG + "globalBroadcastReceiver.onReceive: ", "CONNECTION IS CHANGED!" );
						appendToLog( "I " + TAG + "globalBroadcastReceiver.onReceive:  CONNECTION IS CHANGED!" );

						if ( NetworkInfoUtil.isNetworkAvailable( context ) && pjsipManager != null && pjsipManager.isCallInProgress() ) {
							Log.i( TAG + "globalBroadcastReceiver.onReceive: ", "Network is available!" );
							appendToLog( "I " + TAG + "globalBroadcastReceiver.onReceive:  Network is available!" );
							Log.d( VOIP_REGISTRATION, "******************** FROM NETWORK CHANGED" );
							appendToLog( "D " + VOIP_REGISTRATION + ", " + "******************** FROM NETWORK CHANGED" );
							tryToReinvite();
						} else if ( NetworkInfoUtil.isNetworkAvailable( context ) && !pjsipManager.isCallInProgress() ) {
							Log.i( TAG + "globalBroadcastReceiver.onReceive: ", "Network is available and Call is not in progress" );
							tryToReinvite();
						} else {
							Log.i( TAG + "globalBroadcastReceiver.onReceive: ", "Network is unavailable!" );
							appendToLog( "I " + TAG + "globalBroadcastReceiver.onReceive:  Network is unavailable!" );
						}
					}

					return;
				}

				if( pjsipManager == null ){
					Log.e( TAG, "globalBroadcastReceiver.onReceive: VoIP client is not initialized." );
					appendToLog( "E globalBroadcastReceiver.onReceive: VoIP client is not initialized." );

					return;
				}
			} catch ( Exception e ) {
				Log.e( TAG, "globalBroadcastReceiver.onReceive: Exception caught while handling received command: ", e );
				appendToLog( "E globalBroadcastReceiver.onReceive: Exception caught while handling received command: " + e.toString() );
			}
		}
	};

	/**
	 * Created on the service's main thread, so the toast and the call teardown run there even when
	 * a registration callback posts from another thread.
	 */
	private final Handler userNotRegisteredHandler = new Handler() {

		@Override
		public void handleMessage( Message inMsg ) {

			Toast.makeText( getApplicationContext(), R.string.user_not_registered, Toast.LENGTH_SHORT ).show();
			endCallAndCloseActivity();
		}
	};

	/**
	 * Receives one message per timer tick and broadcasts the formatted elapsed time only while a
	 * call is in progress.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage( Message msg ) {

			if ( pjsipManager != null && pjsipManager.isCallInProgress() ) {
				String durationInHHMMSS = formatIntoHHMMSS( elapsedTime );
				Intent intent = new Intent();
				intent.setAction( getPackageName() + "." + VOIP_BROADCAST_CALL_DURATION );
				intent.putExtra( "elapsed_time", durationInHHMMSS );

				sendLocalBroadcast( intent );
			}
		}
	};

	private void sendLocalBroadcast( Intent inIntent ) {

		LocalBroadcastManager.getInstance( this ).sendBroadcast( inIntent );
	}
	// endregion

	private void closeOldSipProfile() {
		IMSharpVoipClient oldClient = SessionData.getVoipClient();
		if ( oldClient != null ) {
			SessionData.setVoipClient( null );
			oldClient.stopVoip();
		}
	}

	/**
	 * Pings the XMPP server on its own thread and waits at most 3 s. A failed, interrupted or
	 * unfinished ping forces a synchronous reconnect. onPostExecute then sends the callee request
	 * on the main thread whether or not the reconnect worked.
	 */
	private class ForceReconnectTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground( final Void... params ) {
			Log.i( "VoIP.ForceReconnectTask", "Starts..." );

			try {
				IMSharpClient client = getMSharpClient();
				client.getPingManager();
				boolean pingResult = false;
				long startTime = System.currentTimeMillis();
				PingSeverRunnable ps = new PingSeverRunnable();
				Thread pingThread = new Thread( ps );

				pingThread.start();
				try {
					// If the ping is still running after 3000 ms, the result read next is still
					// false, which forces a reconnect.
					pingThread.join( 3000 );
					pingResult = ps.getServerPingResult();
					Log.i( "VoIP.ForceReconnectTask", "ping result is " + ps.getServerPingResult() + " ,thread is alive "
							+ pingThread.isAlive() );
				} catch ( InterruptedException e ) {
					Log.e( "VoIP.ForceReconnectTask", "doInBackground inner" + e.getMessage() );
				}

				Log.i( "VoIP.ForceReconnectTask", "time:" + ( System.currentTimeMillis() - startTime ) );

				if ( client != null && !pingResult ) {
					Log.i( "VoIP.ForceReconnectTask", "forceReconnectionSynchronized" );

					client.forceReconnectionSynchronized( true );
				}
			} catch ( Exception e ) {
				Log.i( "VoIP.ForceReconnectTask", "doInBackground main" + e.getMessage() );
			}

			return null;
		}

		@Override
		protected void onPostExecute( Void inResult ) {
			Log.i( "VoIP.ForceReconnectTask", "Sending prepare callee for call." );

			executePrepareCalleeForCall();
		}
	}

	/**
	 * serverPingResult stays false if the client is not connected or the ping is interrupted.
	 */
	private class PingSeverRunnable implements Runnable {

		private boolean serverPingResult = false;
		private IMSharpClient client = null;

		public boolean getServerPingResult() {

			return serverPingResult;
		}

		@Override
		public void run() {

			client = getMSharpClient();
			PingManager pingManager = client.getPingManager();

			try {
				// Uses Smack's PingManager with a 3000 ms reply timeout.
				serverPingResult = pingManager.pingMyServer( false, 3000 );
			} catch ( SmackException.NotConnectedException | InterruptedException e ) {
				Log.e( "VoIP.ForceReconnectTask", "PingServerRunnable" + e.getMessage() );
			}
		}
	}

	/**
	 * The date part changes each local calendar day, so logging rolls over to a new file at
	 * midnight.
	 */
	private static synchronized String getFileName() {
		String name = "/log_VoIP_" + "rs.tp.snapi.demo".substring( 12 );
		name += "_" + dateFormatLogFileName.format( new Date() ) + ".txt";
		return name;
	}

	private static synchronized String getLogTimestamp() {
		return dateFormatLog.format( new Date() );
	}

	// region Logging
	public static void appendToLog( final String inText ) {     // method for tracking all VoiP registration related events; easier log file filtering

		new Thread( new Runnable() {
			@Override
			public void run() {
				if ( context != null && !PermissionUtils.isPermissionGranted( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
					return;
				}

				String fileName = getFileName();
				File logFile = new File( BitmapHelper.DEFAULT_STORAGE_DIRECTORY + fileName );
				if ( !logFile.exists() ) {
					try {
						logFile.createNewFile();
					} catch ( IOException e ) {
						Log.e( TAG, "appendToLog - " + e.toString(), e );
					}
				}

				try {
					BufferedWriter buf = new BufferedWriter( new FileWriter( logFile, true ) );
					buf.append( getLogTimestamp() + " " + inText );
					buf.newLine();
					buf.close();
				} catch ( Exception e ) {

					Log.e( TAG, "appendToLog - " + e.toString(), e );
				}
			}
		}, "WriteVoIPLogs" ).start();
	}

	/**
	 * Deletes files in the storage directory whose name contains "log_VoIP_" and whose last change
	 * is more than 24 hours old. Other files there are left alone.
	 */
	private void deleteOldVoIPLogFiles() {
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					final File dir = new File( BitmapHelper.DEFAULT_STORAGE_DIRECTORY );
					if ( dir.exists() ) {
						final File[] files = dir.listFiles();
						for ( int i = 0; i < files.length; i++ ) {
							final long fileModifiedDate = files[i].lastModified();
							if ( ( new Date().getTime() - fileModifiedDate ) > NUMBER_OF_MILLISECONDS_TO_DELETE_ALL_LOCALLY_SAVED_VOIP_LOG_FILES_OLDER_THAN && files[i].getName().contains( "log_VoIP_" ) ) {
								files[i].delete();
							}
						}
					}
				} catch ( Exception e ) {
					Log.e( "VS.delOldVoIPLogFiles", e.toString() );
				}
			}
		}, "deleteOldVoIPLogFiles" ).start();
	}
	// endregion

	/*
	 * =================================
	 * UTILITIES
	 * */

	private String formatIntoHHMMSS( int duration ) {
		boolean isHour = false;
		long millis = duration * 1000;

		if ( duration > 3600 ) {
			isHour = true;
		}
		return isHour
				? String.format( Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours( millis ),
				TimeUnit
						.MILLISECONDS.toMinutes( millis ) % TimeUnit.HOURS.toMinutes( 1 ),
				TimeUnit.MILLISECONDS.toSeconds( millis ) % TimeUnit.MINUTES.toSeconds( 1 ) )
				: String.format( Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes( millis ), TimeUnit
						.MILLISECONDS.toSeconds( millis ) % TimeUnit.MINUTES.toSeconds( 1 ) );
	}

	/**
	 * Keeps the low 28 bits of the clock, so the result is always a non-negative int, used as a
	 * PendingIntent request code.
	 */
	private int getUniqueInt() {
		return (int) ( System.currentTimeMillis() & 0xfffffff );
	}

	/*
	 * =====================
	 * CALL STATUS HANDLERS
	 * */

	private void callEstablished() {
		sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_CALL_ESTABLISHED ) );

		if ( mediaPlayer.isPlaying() ) {
			mediaPlayer.stop();
		}

		startTimer();
		updateNotification();
	}

	/**
	 * Stops any playing sound when the call is put on hold.
	 */
	private void callHold() {
		sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_CALL_HOLD ) );

		if ( mediaPlayer.isPlaying() ) {
			mediaPlayer.stop();
		}
	}

	private void callUnhold() {
		sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_CALL_UNHOLD ) );
	}

	/**
	 * Does nothing if no notification was built for this call. Otherwise it reposts the same id
	 * with a chronometer counting from now.
	 */
	private void updateNotification() {

		if ( mNotificationBuilder != null ) {
			String contentText = getResources().getString( R.string.voip_call_in_progress_content_text );
			mNotificationBuilder
					.setContentText( contentText )
					.setWhen( System.currentTimeMillis() )
					.setUsesChronometer( true );
			notificationManager.notify( VOIP_NOTIFICATION_ID, mNotificationBuilder.build() );
		}
	}

	/**
	 * Ticks every 1000 ms starting at once. Time on hold still counts toward elapsedTime, but no
	 * duration update is broadcast while the call is on hold.
	 */
	protected void startTimer() {

		isTimerRunning = true;
		timer = new Timer();

		timer.scheduleAtFixedRate( new TimerTask() {

			@Override
			public void run() {
				elapsedTime++;

				if ( !pjsipManager.isCallOnHold() ) {
					mHandler.obtainMessage( 1 ).sendToTarget();
				}
			}
		}, 0, 1000 );
	}

	/**
	 * Safe to call when no timer runs; timer.purge drops cancelled tasks before the reference is
	 * released.
	 */
	private void stopTimer( boolean resetTime ) {

		if ( isTimerRunning ) {
			timer.cancel();
			timer.purge();
			timer = null;
			isTimerRunning = false;

			if ( resetTime ) {
				elapsedTime = 0;
			}
		}
	}

	private void ringingBack() {
		sendLocalBroadcast( new Intent().setAction( getPackageName() + "." + VOIP_BROADCAST_RINGING_BACK ) );
	}

	// region Send missed and sent call messages
	private void initializeCallMessage(boolean inOutgoingCall, boolean inCallIsEstablished, final String inCallerInfo, final String inWhoIsCalledUsername ){

		if( inOutgoingCall ) {
			if( inCallIsEstablished ){
				sendIncomingCallMessage(getWhoIsCalledUsername(inCallerInfo));
			}else{
				getWhoIsCalledUsername(inWhoIsCalledUsername);
			}
		} else {
			if( inCallIsEstablished ){
				sendOutgoingCallMessage(getWhoIsCalledUsername(inCallerInfo));
			}else{
				getWhoIsCalledUsername(inCallerInfo);
			}
		}
	}

	/**
	 * Used by the end-call command: a call that was not established becomes a missed-call message
	 * whose incoming flag is the inverse of inOutgoingCall.
	 */
	private void initializeNewCallMessage(boolean inOutgoingCall, boolean inCallIsEstablished, final String inCallerInfo, final String inWhoIsCalledUsername ){

		if( inCallIsEstablished ){
			sendIncomingCallMessage(getWhoIsCalledUsername(inCallerInfo));
		}else{
			sendMissedCallMessage( getWhoIsCalledUsername( inWhoIsCalledUsername ), !inOutgoingCall );
		}
	}

	/**
	 * Returns the text from the first "+" up to the first "@", so "+100@host" gives "+100".
	 * Without "@" the input is returned unchanged.
	 */
	private String getWhoIsCalledUsername(String inFullUsername) {
		String whoIsCalledUsername = inFullUsername;

		int from = inFullUsername.indexOf( "+" );
		int to = inFullUsername.indexOf( "@" );
		if ( to != -1 ) {
			whoIsCalledUsername = inFullUsername.substring( from, to );
		}

		return whoIsCalledUsername;
	}

	/**
	 * MainIntentService receives this action with the username and the incoming flag.
	 */
	private void sendMissedCallMessage(final String inWhoIsCalledUsername, final boolean inIsIncomingCall ) {

		Intent intent = new Intent();
		intent.setAction( "MainIntentService.SEND_MISSED_CALL_MESSAGE" );
		intent.putExtra( "USERNAME", inWhoIsCalledUsername );
		intent.putExtra( VOIP_IS_INCOMING_CALL, inIsIncomingCall );

		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}

	private void sendOutgoingCallMessage( final String inWhoIsCalledUsername ) {

		Intent intent = new Intent();
		intent.setAction( "MainIntentService.SEND_OUTGOING_CALL_MESSAGE" );
		intent.putExtra( "USERNAME", inWhoIsCalledUsername );

		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}

	private void sendIncomingCallMessage( final String inCallerInfo ) {

		Intent intent = new Intent();
		intent.setAction( "MainIntentService.SEND_INCOMING_CALL_MESSAGE" );
		intent.putExtra( "CALLER_INFO", inCallerInfo );

		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}
	// endregion

	private IMSharpClient getMSharpClient() {
		IMSharpClient client;

		if( SessionData.getClient() != null ) {
			client = SessionData.getClient();
		} else {
			client = MSharpClientFactory.getClient( "rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH );
			SessionData.setMSharpClient( client );
		}

		return client;
	}

}
