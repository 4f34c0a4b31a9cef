/*
 * Counts started activities to tell when the app goes to the background or comes back. When the
 * count drops to zero, a disconnect-client alarm task is scheduled; when the first activity starts
 * again and that task is active, it is cancelled.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import rs.tp.msharpchat.util.AlarmManagerUtil;

class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Started-minus-stopped count; zero means no activity is visible.
     */
    private int numStarted = 0;
    private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        numStarted++;

        Log.i("App.onActivityStarted", "Num of started activity " + numStarted);

        Log.i("App.onActivityStarted", "isDisconnectClientScheduledTaskActive: " + AlarmManagerUtil.isDisconnectClientScheduledTaskActive());

        // Checked only on the step from zero to one, so switching between activities does not
        // touch the alarm.
        if ((numStarted == 1) && AlarmManagerUtil.isDisconnectClientScheduledTaskActive()) {
            AlarmManagerUtil.cancelAlarmManagerDisconnectClientScheduledTask(activity); // Application is open. Cancel the schedule task.
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        numStarted--;

        Log.i("App.onActivityStopped", "Num of started activity " + numStarted);

        // Reached when the last visible activity stops; that activity is passed as the context for
        // scheduling.
        if (numStarted == 0) {

            AlarmManagerUtil.createAlarmManagerDisconnectClientScheduledTask(activity); // Application is in background. Create the schedule task.
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
