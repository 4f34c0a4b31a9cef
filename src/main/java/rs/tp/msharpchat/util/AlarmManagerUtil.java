/*
 * Schedules two alarms that broadcast to receivers: a repeating keep-alive alarm for
 * AlarmIntentReceiver and a cancellable one-shot alarm for DisconnectClientIntentReceiver. A
 * static flag records whether the disconnect alarm was last created or cancelled in this process.
 * Each method logs any exception instead of propagating it.
 */
package rs.tp.msharpchat.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import rs.tp.msharpchat.AlarmIntentReceiver;
import rs.tp.msharpchat.DisconnectClientIntentReceiver;

public class AlarmManagerUtil {
    /**
     * 750000 ms, which is 12 * 60000 plus 30 * 1000.
     */
    private final static int EXECUTION_INTERVAL = 1000 * 60 * 12 + 1000 * 30; //12 minutes 30 seconds
    /**
     * 120000 ms.
     */
    private final static int EXECUTION_INTERVAL_DISCONNECT_CLIENT = 1000 * 60 * 2; //2 minutes
    /**
     * Set only by the create method and cleared only by cancel. It lives in memory and does not
     * change when the alarm fires.
     */
    private static boolean isDisconnectClientAlarmActive = false;

    /**
     * Uses RTC_WAKEUP wall-clock time, so the first broadcast comes one interval after the call
     * and then repeats every interval. A repeat call with the same request code and receiver
     * replaces the alarm already scheduled.
     */
    public static void createAlarmManagerKeepAliveServiceScheduledTask(Context inContext){
        try {
            Intent alarmIntent = new Intent(inContext, AlarmIntentReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(inContext, 2143658790, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) inContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + EXECUTION_INTERVAL, EXECUTION_INTERVAL, pendingIntent);

            Log.i("AMU.createAlarm", "Alarm is created!");
        } catch (Exception  inEx){
            Log.e("AMU.createAlarm", inEx.getMessage(), inEx);
        }
    }

    /**
     * Picks the most precise call the platform offers: setExactAndAllowWhileIdle from API 23 so
     * the alarm can fire in Doze idle, setExact from API 19, and plain set below that.
     */
    public static void createAlarmManagerDisconnectClientScheduledTask(Context inContext){
        try {
            Intent alarmIntent = new Intent(inContext, DisconnectClientIntentReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(inContext, 2143658791, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) inContext.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + EXECUTION_INTERVAL_DISCONNECT_CLIENT, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + EXECUTION_INTERVAL_DISCONNECT_CLIENT, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + EXECUTION_INTERVAL_DISCONNECT_CLIENT, pendingIntent);
            }

            AlarmManagerUtil.isDisconnectClientAlarmActive = true;
        } catch (Exception  inEx){
            Log.e("AMU.createAlarm", inEx.getMessage(), inEx);
        }
    }

    public static void cancelAlarmManagerDisconnectClientScheduledTask(Context inContext){
        try {
            Log.i("AMU.cancelAlarm", "Alarm is canceled!");
            // The receiver and request code match the ones used when creating the alarm, so this
            // PendingIntent identifies the scheduled alarm for cancel.
            Intent alarmIntent = new Intent(inContext, DisconnectClientIntentReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(inContext, 2143658791, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) inContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            AlarmManagerUtil.isDisconnectClientAlarmActive = false;
        } catch (Exception  inEx){
            Log.e("AMU.cancelAlarm", inEx.getMessage(), inEx);
        }
    }

    public static boolean isDisconnectClientScheduledTaskActive(){
        return AlarmManagerUtil.isDisconnectClientAlarmActive;
    }
}
