package rs.tp.msharpchat.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Timer for busy indicators: if no reply dismisses the indicator in time, the activity is told
 * that the request went unanswered.
 */
public class CustomDialog {

    public static Handler createBusyIndicatorDismissTimerTask(final IActivityWithBusyIndicator inActivity,
                                                              int inTimeoutMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inActivity.dismissBusyIndicatorForInactivity();
            }
        }, inTimeoutMillis);
        return handler;
    }

    public static void removeBusyIndicatorDismissTimerTask(Handler inHandler) {
        if (inHandler != null) {
            inHandler.removeCallbacksAndMessages(null);
        }
    }
}
