/*
 * Rate-limits notifications and registers the notification channel before one is shown. Each call
 * to setNewNotificationAndCreateNotificationChannel either opens a new two-second window or marks
 * the call as locked if the last window is still open. Callers then ask
 * isPassEnoughTimeFromLastNotification whether to show it. The window start and the lock flag are
 * static volatile fields shared by every caller.
 */
package rs.tp.msharpchat.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Random;

public class NotificationUtil {
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "1001";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "MSharp Channel";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION = "Notification Description";
    /**
     * The length of one window, in milliseconds.
     */
    private static final long DEFAULT_TIME_BETWEEN_NOTIFICATION = 2000L;

    private static volatile boolean notificationLocked = false;
    /**
     * Starts at 0, so the first call always opens a window.
     */
    private static volatile long notificationArrivedTime = 0;

    public static void setNewNotificationAndCreateNotificationChannel(Context context, String channelName,
                                                                      String channelDescription, String channelId) {
        // Example: a window opens at 10000. A call at 11500 is locked because 11500 is below
        // 12000, and a call at 12000 opens a new window. Locked calls do not move the start, so
        // calls arriving every second alternate between open and locked.
        if (System.currentTimeMillis() >= notificationArrivedTime + DEFAULT_TIME_BETWEEN_NOTIFICATION) {
            notificationArrivedTime = System.currentTimeMillis();
            notificationLocked = false;
        } else {
            notificationLocked = true;
        }

        // The channel is created on every call, whether or not the call was locked.
        createNotificationChannel(context, channelName, channelDescription, channelId);
    }

    private static void createNotificationChannel(Context context, String channelName, String channelDescription,
                                                  String channelId) {
        Random mNumberGenerator = new Random();

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel uses high importance and the id, name and description given by the
            // caller.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            // Register the channel with the system;
            // you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * True before any call, and afterwards only when the latest call opened a new window.
     */
    public static boolean isPassEnoughTimeFromLastNotification() {
        return !notificationLocked;
    }

}
