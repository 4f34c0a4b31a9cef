package rs.tp.msharpchat.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Handles the wakelock device state to enable and disable device sleep.
 */
public class WakelockManager {
    
    /**
     * A single process-wide lock. Acquiring again first releases the previous lock, so this class
     * holds at most one lock at a time.
     */
    private static PowerManager.WakeLock wakeLock;
    
    public static void acquireWakeLock(final Context inContext) {
        try {
            if(wakeLock != null){
                wakeLock.release();
            }
    
            PowerManager pm = (PowerManager) inContext.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen may turn off. It is acquired
            // with no timeout and is held until releaseWakeLock is called.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appWakelock");
    
            wakeLock.acquire();
        }
        catch (Exception e) {
            Log.e("WM.acquireWakeLock", e.getMessage());
        }
    }
    
    public static void releaseWakeLock(){
        try {
            if(wakeLock != null){
                wakeLock.release();
                // Cleared so that repeated release calls do nothing.
                wakeLock = null;
            }
        }
        catch (Exception e) {
            Log.e("WM.releaseWakeLock", e.getMessage());
        }
    }
}
