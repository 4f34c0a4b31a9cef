/*
 * Receives push messages, turns their data payloads into local broadcasts for MainIntentService,
 * and shows any notification payload as a system notification. A data message is dropped first if
 * it is older than the allowed delay. That age is measured against the device clock when automatic
 * time is on, and against network time otherwise. A message that passes starts the background
 * service, and its body then picks the broadcast: ringing status, quick reconnect for an incoming
 * audio or video call, closing the call screen, or a reconnect if needed. A new push token is
 * stored in shared preferences and announced by broadcast.
 */
package rs.tp.msharpchat.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tp.msharp.client.message.IMSharpMessage;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.CallActivity;
import rs.tp.msharpchat.MainActivity;
import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.NotificationUtil;
import rs.tp.msharpchat.util.constants.IChatConstants;
import rs.tp.snapi.R;

public class PiFirebaseMessagingService extends FirebaseMessagingService {
    private static String LOG_TAG = "rs.tp.msharpchat.firebase.PiFirebaseMessagingService";
    /**
     * One fixed id, so each new notification replaces the one this service showed before.
     */
    public static final int FCM_NOTIFICATION_ID = 1096;
    /**
     * Values compared against the body entry of the data payload to choose which broadcast to
     * send.
     */
    private static String VOIP_REGISTRATION_AUDIO_CALL_REQUEST_BODY = "voip_registration_audio_call_request";
    private static String VOIP_REGISTRATION_VIDEO_CALL_REQUEST_BODY = "voip_registration_video_call_request";
    private static String VOIP_INACTIVE_CALL_END_REQUEST_BODY = "voip_inactive_call_end_request";
    private static String VOIP_REGISTRATION_ACK_BODY_FALSE = "voip_registration_ack_false";
    private static String VOIP_REGISTRATION_ACK_BODY_TRUE = "voip_registration_ack_true";
    private static int ALLOWED_FB_MESSAGE_DELAY_TIME = 12000; // messages older than this are ignored

    /**
     * Keeps the new push token where MainIntentService reads it and tells it to send the token to
     * the chat server.
     */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences(IChatConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().putString(IChatConstants.FIREBASE_TOKEN, token).apply();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(MainIntentService.FIREBASE_TOKEN_CHANGED));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // get message data and show notification or do new connection reconnect
        if (remoteMessage.getData().size() > 0) {

            if (isEnabledAutoSyncTime()){ // customer enables autoSyncTime - get device time
                // Age is local time minus the send time on the message: sent at T and handled at
                // T+15000 gives 15000, which is above 12000, so the message is dropped.
                if(System.currentTimeMillis() - remoteMessage.getSentTime() > ALLOWED_FB_MESSAGE_DELAY_TIME){
                    Log.i(LOG_TAG, "FB message is received too late");
                    return;
                }
            }else { // customer disables autoSyncTime, get ntp time from external server
                // The network lookup runs on this thread and can wait up to its timeout. If it
                // fails it returns 0, so the difference is negative and the message is kept.
                long ntpTime = getNtpTime();
                if(ntpTime - remoteMessage.getSentTime() > ALLOWED_FB_MESSAGE_DELAY_TIME){
                    Log.i(LOG_TAG, "FB message is received too late");
                    return;
                }
            }

            // make sure the background service is running
            BootIntentReceiver.startService(this);

            Log.i(LOG_TAG, "Message data payload: " + remoteMessage.getData().get("sender") + " ,Message body: " + remoteMessage.getData().get("body"));
            // manage all possible cases here as for sender code and for body code
            PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
            // Releases that cannot report idle state are treated as idle.
            boolean is_device_in_idle_mode = true; // default we are in idle mode for devices below Marshmallows
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){ // Marshmallow and above
                Log.i(LOG_TAG,"Version 23 or upper.");
                is_device_in_idle_mode = pm.isDeviceIdleMode();
            }
            Log.i(LOG_TAG,"Device is in idle mode, isDeviceIdleMode: " + is_device_in_idle_mode);

            // Stays null only for a negative registration ack, which then sends no broadcast.
            Intent intent = null; // intent destination
            String voip_requestBody = remoteMessage.getData().get("body");

            // Only a positive ack leads to a ringing-status broadcast.
            if (voip_requestBody.equals(VOIP_REGISTRATION_ACK_BODY_TRUE) || voip_requestBody.equals(VOIP_REGISTRATION_ACK_BODY_FALSE)){ // CASE - voip registration ok // CASE - voip registration not ok
                if(voip_requestBody.equals(VOIP_REGISTRATION_ACK_BODY_TRUE)){
                    intent = new Intent();
                    intent.setAction("MainIntentService.CHANGE_RINGING_STATUS");
                }

            } else if (voip_requestBody.equals(VOIP_REGISTRATION_AUDIO_CALL_REQUEST_BODY)) { // CASE - incoming voip AUDIO call request

                // If a call screen is already open, a second incoming call is dropped without any
                // broadcast.
                if(CallActivity.isActive){
                    Log.i(LOG_TAG,"CallActivity is active, we rejecting call");
                    return;
                }

                // The audio and video branches build the same quick-reconnect intent and differ
                // only in video_call. Each is stamped with the local time taken after the age
                // check passed.
                String caller_id = (String) remoteMessage.getData().get("sender");
                intent = new Intent();
                intent.setAction("MainIntentService.RECONNECT_QUICK_FOR_CALL");
                intent.putExtra("init_voip_registration", "init_voip_registration");
                intent.putExtra("callerId", caller_id); // put here sender
                intent.putExtra("video_call",false);
                intent.putExtra("voip_reg_message_arrived_time",System.currentTimeMillis());
                intent.putExtra("MainIntentService.DEVICE_IDLE_MODE",is_device_in_idle_mode);


            }else  if (voip_requestBody.equals(VOIP_REGISTRATION_VIDEO_CALL_REQUEST_BODY)) { // CASE - incoming voip VIDEO call request

                if(CallActivity.isActive){
                    Log.i(LOG_TAG,"CallActivity is active, we rejecting call");
                    return;
                }

                String caller_id = (String) remoteMessage.getData().get("sender");
                intent = new Intent();
                intent.setAction("MainIntentService.RECONNECT_QUICK_FOR_CALL");
                intent.putExtra("init_voip_registration", "init_voip_registration");
                intent.putExtra("callerId", caller_id); // put here sender
                intent.putExtra("video_call",true);
                intent.putExtra("voip_reg_message_arrived_time",System.currentTimeMillis());
                intent.putExtra("MainIntentService.DEVICE_IDLE_MODE",is_device_in_idle_mode);

            } else if (voip_requestBody.equals(VOIP_INACTIVE_CALL_END_REQUEST_BODY)) { // CASE - inactive voip call end request
                // There is no CallActivity check here, so the end request is forwarded whether or
                // not a call screen is open.
                String caller_id = (String) remoteMessage.getData().get("sender");
                intent = new Intent();
                intent.setAction("MainIntentService.CLOSE_CALL_ACTIVITY");
                intent.putExtra("callerId", caller_id); // put here sender

            } else if (voip_requestBody.equals(IMSharpMessage.MSharpCallMessageType.MISSED_CALL.toString()))  {
                intent = new Intent();
                intent.setAction("MainIntentService.RECONNECT_IF_NEED");
                intent.putExtra("MainIntentService.DEVICE_IDLE_MODE",is_device_in_idle_mode);

            } else { // reconnect to server if needed
                intent = new Intent();
                intent.setAction("MainIntentService.RECONNECT_IF_NEED");
                intent.putExtra("MainIntentService.DEVICE_IDLE_MODE",is_device_in_idle_mode);
            }

            if(intent != null){
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        // get received notification message
        if ((remoteMessage.getNotification() != null)) {
            Log.i(LOG_TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.i(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Asks a public NTP pool server for its transmit time in milliseconds, reusing the 12000 ms
     * delay limit as the socket timeout. Any failure is logged and yields 0, and the client is
     * closed in every case.
     */
    private long getNtpTime() {
        long returnTime = 0;
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(ALLOWED_FB_MESSAGE_DELAY_TIME);
        try {
            InetAddress inetAddress = InetAddress.getByName("0.europe.pool.ntp.org");
            TimeInfo timeInfo = client.getTime(inetAddress);
            long returnTimeMillis = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
            returnTime = returnTimeMillis;
            Date time = new Date(returnTimeMillis);
            Log.d(LOG_TAG, "Time from " + "0.europe.pool.ntp.org" + ": " + time);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            client.close();
        }

        return returnTime;
    }

    /**
     * True when the global automatic-time setting is nonzero. A missing setting or any other error
     * counts as off, which sends the caller to the network clock.
     */
    private boolean isEnabledAutoSyncTime(){
        try {
            return Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) != 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOG_TAG,e.getMessage());
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private void showNotification(String title, String messageBody) {
        // Tapping the notification opens MainActivity with its task cleared.
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 3 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with that
        // code, so only the latest tap target stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String notificationChannelId="1001";
        // NotificationUtil is called with the same channel id that the builder below uses.
        NotificationUtil.setNewNotificationAndCreateNotificationChannel(this, "MSharp Channel","Notification Description",notificationChannelId);
        // setOnlyAlertOnce is true unless NotificationUtil.isPassEnoughTimeFromLastNotification()
        // returns true, so replacing a shown notification plays sound and lights again only in
        // that case.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,notificationChannelId)
                        .setTicker(getResources().getString(R.string.content_notification_ticker))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(!NotificationUtil.isPassEnoughTimeFromLastNotification())
                        .setLights(0xFF00FF00,3000,3000)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        int notificationId = FCM_NOTIFICATION_ID;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());

    }


}
