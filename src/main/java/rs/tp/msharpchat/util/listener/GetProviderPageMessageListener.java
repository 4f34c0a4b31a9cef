/*
 * Fills a provider page screen from the reply to a page request. When a page message arrives, the
 * activity is told the request succeeded, and each page field is then pushed into its view. The
 * publication time is turned into text for the device locale. If sending the request fails, only
 * the failure callback runs and no views are touched.
 */
package rs.tp.msharpchat.util.listener;

import android.os.Build;
import android.text.format.DateFormat;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import rs.tp.msharpchat.ProviderPageActivity;
import rs.tp.msharpchat.model.CMSPage;
import rs.tp.msharpchat.util.message.GetCMSPageMessage;

/**
 * Holds the activity that owns every page view; each callback writes to it directly.
 */
public class GetProviderPageMessageListener implements IMSharpSystemMessageListener {
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    private ProviderPageActivity activity;

    public GetProviderPageMessageListener(ProviderPageActivity inAcivity) {
        this.activity = inAcivity;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        // Success is reported before the views are filled, so the activity's success handling runs
        // while the views still hold their old contents.
        activity.cmsRequestSucceeded();
        // The cast assumes the reply is a GetCMSPageMessage; any other message type throws
        // ClassCastException here.
        CMSPage page = ((GetCMSPageMessage) inMessage).getPage();
        activity.setPageImageView(page.getImageLink());
        activity.setPageTitleView(page.getTitle());
        activity.setPageTextView(page.getText());
        activity.setPageLinkView(page.getLink());
        // The raw page timestamp is replaced by formatted text before it reaches the activity.
        activity.setPageTimeView(getDate(page.getDate()));
        activity.setCommentsCountView(page.getCommentsCount());
        activity.setPreviewCommentsView(page.getPreviewComments());
        activity.setCommentsEnabled(page.getCommentsEnabled());
    }

    /**
     * Formats the timestamp as GMT text, rereads that text as GMT and formats it in the default
     * zone, so the shown time is the timestamp's local time. A date of 0 or less, or unparsable
     * text, yields the current time instead.
     */
    private String getDate(long date) {
        String format;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later the first of the configured locales is used; older releases read
            // the single locale field instead. Both build a pattern from the skeleton "dd/MM/yyyy
            // HH:mm:ss" that suits that locale.
            format = DateFormat.getBestDateTimePattern(activity.getResources().getConfiguration().getLocales().get(0), "dd/MM/yyyy HH:mm:ss");
        } else {
            format = DateFormat.getBestDateTimePattern(activity.getResources().getConfiguration().locale, "dd/MM/yyyy HH:mm:ss");
        }
        SimpleDateFormat formater = new SimpleDateFormat(format);
        formater.setTimeZone(TimeZone.getDefault());
        if (date > 0) {
            // The value is taken as milliseconds since the epoch.
            Date newDate = new Date(date * 1);
            SimpleDateFormat gmtSDF = new SimpleDateFormat(format);
            gmtSDF.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmtTime = gmtSDF.format(newDate);
            Date gmtDate;
            try {
                gmtDate = gmtSDF.parse(gmtTime);
                return formater.format(gmtDate);
            } catch (ParseException e) {
            }
        }
        // Reached when the date is not positive or when parsing threw, so the current time is
        // shown in both cases.
        return formater.format(new Date());
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        activity.cmsRequestFailed();
    }
}
