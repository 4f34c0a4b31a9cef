/*
 * Application class that registers, once at startup, a receiver for connectivity changes and keeps
 * the latest network type in a static field read through getNetworkType. It also installs the
 * lifecycle tracker that watches whether any activity is visible. The receiver is unregistered in
 * onTerminate only if registration happened.
 */
package rs.tp.msharpchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.msharpchat.util.network.NetworkType;

public class App extends MultiDexApplication {

    private static String LOG_TAG = "rs.tp.msharpchat.App";

    /**
     * Static so other classes can read it without the instance; null until the first connectivity
     * broadcast arrives.
     */
    private static NetworkType mNetworkType;
    private boolean mBroadcastReceiverIsRegistered;

    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);

        Log.i(LOG_TAG, "onTrimMemory: Level - " + level);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastReceiverIsRegistered = false;

        registerReceiver();

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    @Override
    public void onTerminate() {

        if (mBroadcastReceiverIsRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        }

        super.onTerminate();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only connectivity broadcasts update the type, matching the filter set in
            // registerReceiver.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mNetworkType = NetworkInfoUtil.getConnectivityStatus(context);
            }
        }
    };

    /**
     * Synchronized together with the flag check so the receiver cannot be registered twice.
     */
    private synchronized void registerReceiver()
    {
        if (!mBroadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mBroadcastReceiver, intentFilter);
            mBroadcastReceiverIsRegistered = true;
        }
    }

    public static NetworkType getNetworkType() {
        return mNetworkType;
    }

}
