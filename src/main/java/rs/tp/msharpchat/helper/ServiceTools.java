/*
 * Tells whether a given service class has a live process by scanning the running services that
 * ActivityManager reports.
 */
package rs.tp.msharpchat.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class ServiceTools {
    private static String LOG_TAG = "rs.tp.msharpchat.helper.ServiceTools";

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry, but from API 26 the list holds only the caller's
        // own services. If no entry matches, the method returns false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                int aVersion = Build.VERSION.SDK_INT;
                // The first matching entry decides; a zero pid means the service is not alive
                return service.pid != 0;
            }
        }
        return false;
    }
}
