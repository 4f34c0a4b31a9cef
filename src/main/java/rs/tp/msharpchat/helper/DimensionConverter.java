package rs.tp.msharpchat.helper;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * This class is used for converting dp to px and px to dp.
 */

public class DimensionConverter {

    public static float convertPixelsToDp(float px){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return Math.round(dp);
    }

    public static float convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }
}
