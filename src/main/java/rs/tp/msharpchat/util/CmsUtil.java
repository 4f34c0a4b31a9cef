/*
 * Decides whether a CMS content element should still be shown as new.
 */
package rs.tp.msharpchat.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import rs.tp.msharpchat.model.CMSContentElement;

public class CmsUtil {
    private static String TAG = "CmsUtil";

    /**
     * New means unread and dated no more than two days ago; a content date plus two days that
     * falls before now returns false. Example: content dated the 1st at 10:00 stops being new
     * after the 3rd at 10:00. Any exception leaves the default of true.
     */
    public static boolean isContentNew(CMSContentElement inCMSContentElement) {
        boolean isNew = true;

        try {
            if (inCMSContentElement.isRead()) {
                return false;
            }

            Date contentDate = inCMSContentElement.getDate();
            Calendar nowCal = Calendar.getInstance();
            Date now = nowCal.getTime();

            nowCal.setTime(contentDate);
            nowCal.add(Calendar.DATE, 2);

            if(nowCal.getTime().before(now)){
                return false;
            }
        } catch (Exception inEx){
            Log.e(TAG, inEx.getMessage());
        }

        return isNew;
    }
}
