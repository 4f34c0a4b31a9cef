package rs.tp.msharpchat.util;

import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Sets the app icon badge count using a launcher-specific mechanism chosen from the current home
 * package name. Home packages that are not listed do nothing.
 */
public class ShortcutBadger {
    private enum PhoneManufacturer {
        UNKNOWN(0), SAMSUNG(1), HTC(2), HUAWEI(3), LG(4), SONY(5);
    
        private int manufacturerCode;
    
        private PhoneManufacturer(int inManufacturerCode) {
            manufacturerCode = inManufacturerCode;
        }
    
        public int getManufacturerCode() {
            return manufacturerCode;
        }
    }
    
    private static final String LOG_TAG = ShortcutBadger.class.getName();
    
    /**
     * These must be exact package names. A null or unlisted home package resolves to UNKNOWN.
     */
    private static final List<String> SAMSUNG_SUPPORT_LAUNCHERS = Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");
    private static final List<String> HTC_SUPPORT_LAUNCHERS = Arrays.asList("com.htc.launcher");
    private static final List<String> HUAWEI_SUPPORT_LAUNCHERS = Arrays.asList("com.huawei.android.launcher");
    private static final List<String> LG_SUPPORT_LAUNCHERS = Arrays.asList("com.lge.launcher", "com.lge.launcher2");
    private static final List<String> SONY_SUPPORT_LAUNCHERS = Arrays.asList("com.sonyericsson.home");
    
    // Intent extras for the badge count update broadcast.
    private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
    private static final String INTENT_EXTRA_PACKAGE_NAME = "badge_count_package_name";
    private static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";
    
    /**
     * Exceptions from the HUAWEI path are not caught and propagate to the caller.
     */
    public void createBadge(Context inContext, ComponentName inActivity, int inBadgeCount, String inCurrentHomePackage) throws Exception {
        PhoneManufacturer currentManufacturer = getPhoneManufacturer(inCurrentHomePackage);
    
        switch(currentManufacturer){
            case SAMSUNG: createSamsungBadge(inContext, inActivity, inBadgeCount); break;
            case HTC: createHtcBadge(inContext, inActivity, inBadgeCount); break;
            case HUAWEI: createHuaweiBadge(inContext, inActivity, inBadgeCount); break;
            case LG: createLgBadge(inContext, inActivity, inBadgeCount); break;
            case SONY: createSonyBadge(inContext, inActivity, inBadgeCount); break;
            default: break;
        }
    }
    
    /**
     * Uses the content provider when it resolves, and falls back to the broadcast otherwise.
     */
    private void createSonyBadge(Context inContext, ComponentName inActivity, int inBadgeCount){
        if(sonyBadgeContentProviderExists(inContext)){
            executeBadgeByContentProvider(inContext, inActivity, inBadgeCount);
            
        } else {
            executeBadgeByBroadcast(inContext, inActivity, inBadgeCount);
        }
    }
    
    private static boolean sonyBadgeContentProviderExists(Context inContext) {
        ProviderInfo providerInfo = inContext.getPackageManager().resolveContentProvider("com.sonymobile.home.resourceprovider", 0);
        return providerInfo != null;
    }
    
    private void executeBadgeByContentProvider(Context inContext, ComponentName inActivity, int inBadgeCount) {
        // Negative counts are ignored on the provider path only. The broadcast path still sends
        // them, with SHOW_MESSAGE set to false.
        if (inBadgeCount < 0) {
            return;
        }
        
        // AsyncQueryHandler is abstract, hence the empty subclass. As a Handler it needs a thread
        // with a Looper. The insert runs off the calling thread and its result is not observed.
        AsyncQueryHandler mQueryHandler = new AsyncQueryHandler(inContext.getApplicationContext().getContentResolver()) {
        };
        ContentValues contentValues=new ContentValues();
        contentValues.put("badge_count", inBadgeCount);
        contentValues.put("package_name", inActivity.getPackageName());
        contentValues.put("activity_name", inActivity.getClassName());
        Uri uri=Uri.parse("content://com.sonymobile.home.resourceprovider/badge");
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        
        mQueryHandler.startInsert(0,null,uri,contentValues);
    }
    
    private static void executeBadgeByBroadcast(Context inContext, ComponentName inActivity, int inBadgeCount) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", inActivity.getPackageName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", inActivity.getClassName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(inBadgeCount));
        // The badge is shown only for counts above zero. The message carries the count as text.
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", inBadgeCount > 0);
        inContext.sendBroadcast(intent);
    }
    
    private void createLgBadge(Context inContext, ComponentName inActivity, int inBadgeCount) {
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(INTENT_EXTRA_BADGE_COUNT, inBadgeCount);
        intent.putExtra(INTENT_EXTRA_PACKAGE_NAME, inActivity.getPackageName());
        intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, inActivity.getClassName());
    
        // Sent only when some receiver is registered. Otherwise an error is logged and nothing is
        // sent.
        boolean isResolvable = canResolveBroadcast(inContext, intent);
            if (isResolvable) {
                inContext.sendBroadcast(intent);
            } else {
                Log.e(LOG_TAG, "createLgBadge - Unable to resolve intent: " + intent.toString());
            }
    }
    
    private void createHuaweiBadge(Context inContext, ComponentName inActivity, int inBadgeCount) {
        String mainActivityName = inActivity.getClassName();
    
        // Returns without setting a badge when there is no class name.
        if(mainActivityName == null){
            Log.d(LOG_TAG, "createHuaweiBadge - Main activity is null");
            return;
        }
    
    
        Bundle localBundle = new Bundle();
        // Uses the context's own package rather than the package of inActivity.
        localBundle.putString("package", inContext.getPackageName());
        localBundle.putString("class", mainActivityName);
        localBundle.putInt("badgenumber", inBadgeCount);
    
        Uri uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            inContext.grantUriPermission("rs.tp.snapi.demo", uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        inContext.getContentResolver().call(uri, "change_badge", null, localBundle);
    }
    
    private void createHtcBadge(Context inContext, ComponentName inActivity, int inBadgeCount) {
        // Newer devices
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        intent.putExtra("com.htc.launcher.extra.COMPONENT", inActivity.flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", inBadgeCount);
    
        // Older devices
        Intent intent2 = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intent2.putExtra("packagename", inActivity.getPackageName());
        intent2.putExtra("count", inBadgeCount);
    
        // Both intents are sent when either one resolves. The log shows only the older intent.
        if(canResolveBroadcast(inContext, intent) || canResolveBroadcast(inContext, intent2)) {
            inContext.sendBroadcast(intent);
            inContext.sendBroadcast(intent2);
        } else {
            Log.e(LOG_TAG, "createHtcBadge - Unable to resolve intent: " + intent2.toString());
        }
    }
    
    private void createSamsungBadge(Context inContext, ComponentName inActivity, int inBadgeCount) {
        // LOLLIPOP and later use the generic BADGE_COUNT_UPDATE broadcast. The provider query runs
        // only on earlier releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createDefaultBadge(inContext, inActivity, inBadgeCount);
        }
        else {
            Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps?notify=true");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inContext.grantUriPermission("rs.tp.snapi.demo", CONTENT_URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                inContext.grantUriPermission("rs.tp.snapi.demo", CONTENT_URI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                inContext.grantUriPermission("rs.tp.snapi.demo", CONTENT_URI, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            ContentResolver contentResolver = inContext.getContentResolver();
            Cursor cursor = null;
            try {
                String[] projection = new String[] {"_id", "class"};
                String selection = "package=?";
                String[] args = new String[] {inActivity.getPackageName()};
                cursor = contentResolver.query(CONTENT_URI, projection, selection, args, null);
                if (cursor != null) {
                    String entryActivityName = inActivity.getClassName();
                    boolean entryActivityExist = false;
    
                    // Every existing row for the package gets the new count, not only the row for
                    // the entry activity. A row is inserted only when no row's class equals the
                    // entry activity.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        ContentValues contentValues = getContentValues(inActivity, inBadgeCount, false);
                        contentResolver.update(CONTENT_URI, contentValues, "_id=?", new String[] {String.valueOf(id)});
    
                        String currentActivityName = cursor.getString(cursor.getColumnIndex("class"));
                        if (entryActivityName.equals(currentActivityName)) {
                            entryActivityExist = true;
                        }
                    }
    
                    if (!entryActivityExist) {
                        ContentValues contentValues = getContentValues(inActivity, inBadgeCount, true);
                        contentResolver.insert(CONTENT_URI, contentValues);
                    }
                }
            }
            catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }
    
    private void createDefaultBadge(Context inContext, ComponentName inActivity, int inBadgeCount){
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(INTENT_EXTRA_BADGE_COUNT, inBadgeCount);
        intent.putExtra(INTENT_EXTRA_PACKAGE_NAME, inActivity.getPackageName());
        intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, inActivity.getClassName());
        // Does nothing when no receiver resolves, and unlike the LG path it logs nothing.
        boolean isResolvable = canResolveBroadcast(inContext, intent);
        if (isResolvable) {
            inContext.sendBroadcast(intent);
        }
    }
    
    /**
     * Updates write only badgecount. Inserts also set package and class so the new row can be
     * matched on later queries.
     */
    private ContentValues getContentValues(ComponentName componentName, int badgeCount, boolean isInsert) {
        ContentValues contentValues = new ContentValues();
        if (isInsert) {
            contentValues.put("package", componentName.getPackageName());
            contentValues.put("class", componentName.getClassName());
        }
        contentValues.put("badgecount", badgeCount);
        return contentValues;
    }
    
    private PhoneManufacturer getPhoneManufacturer(String inCurrentHomePackage){
        
        if(SAMSUNG_SUPPORT_LAUNCHERS.contains(inCurrentHomePackage)) {
            return PhoneManufacturer.SAMSUNG;
        } else if(HTC_SUPPORT_LAUNCHERS.contains(inCurrentHomePackage)){
            return PhoneManufacturer.HTC;
        } else if(HUAWEI_SUPPORT_LAUNCHERS.contains(inCurrentHomePackage)){
            return PhoneManufacturer.HUAWEI;
        } else if(LG_SUPPORT_LAUNCHERS.contains(inCurrentHomePackage)) {
            return PhoneManufacturer.LG;
        } else if(SONY_SUPPORT_LAUNCHERS.contains(inCurrentHomePackage)) {
            return PhoneManufacturer.SONY;
        }
        
        return PhoneManufacturer.UNKNOWN;
    }
    
    /**
     * Returns true only when at least one receiver matches the intent.
     */
    private static boolean canResolveBroadcast(Context inContext, Intent inIntent) {
        PackageManager packageManager = inContext.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(inIntent, 0);
        return receivers != null && receivers.size() > 0;
    }
}
