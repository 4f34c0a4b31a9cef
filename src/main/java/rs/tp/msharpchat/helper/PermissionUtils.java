/*
 * Checks whether a runtime permission is granted and holds request codes for permission prompts, 0
 * and 5000 to 5010.
 */
package rs.tp.msharpchat.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static final int PERMISSION_REQUEST_CALL_PHONE = 0;
    public static final int PERMISSION_REQUEST_CAMERA = 5000;
    public static final int PERMISSION_REQUEST_MIC_FOR_AUDIO_CALL = 5001;
    public static final int PERMISSION_REQUEST_MIC_FOR_VIDEO_CALL = 5002;
    public static final int PERMISSIONS_REQUEST_CAMERA_AND_MIC = 5003;
    public static final int PERMISSION_REQUEST_STORAGE = 5004;
    public static final int PERMISSION_REQUEST_MIC_FOR_CONFERENCE_CALL = 5010;

    public static boolean isPermissionGranted(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so the check is skipped and the
        // method returns true.
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true for any context, including null.
     */
    public static boolean isAppStartGranted(Context context){
        return true;
    }

}
