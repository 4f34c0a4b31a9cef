/*
 * Service that starts the main service through BootIntentReceiver.startService both whenever it is
 * started and when it is destroyed. As a result, the main service gets another start request each
 * time this one goes away. It offers no binding, and start failures are only logged.
 */
package rs.tp.msharpchat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class KeepAliveService extends Service {
    /**
     * One minute: 1000 ms × 60 × 1 = 60000 ms, the repeat interval of the periodic restart task.
     */
    private final int NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE = 1000 * 60 * 1;

    public KeepAliveService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startMainIntentService();
        } catch (Exception ex) {
            Log.e("KAS.onStartCommand", ex.toString(), ex);
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        try {
            // The restart is attempted while this service is being torn down, and any error is
            // logged so teardown still completes.
            startMainIntentService();
        } catch (Exception ex) {
            Log.e("KAS.onDestroy", ex.toString(), ex);
        }
    }

    private void startMainIntentService() {
        BootIntentReceiver.startService(this);
    }

    private void isServiceIsRunningCheckTask() {
        final Handler elapsedIntervalTimerTickHandler = new Handler();
        elapsedIntervalTimerTickHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startMainIntentService();
                elapsedIntervalTimerTickHandler.postDelayed(this, NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE);
            }
        }, NUMBER_OF_MILLISECONDS_TO_CHECK_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
