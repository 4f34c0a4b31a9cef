/*
 * Turns an incoming broadcast into a local "MainIntentService.DISCONNECT_CLIENT" broadcast, so
 * only receivers registered with LocalBroadcastManager in this app see the request.
 */
package rs.tp.msharpchat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the alarm intent and broadcasts a local request to disconnect the MSharpClient.
 */
public class DisconnectClientIntentReceiver extends WakefulBroadcastReceiver {

    public static final int REQUEST_CODE = 2143658791;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("DisconnectClientIntentReceiver", "DisconnectClientIntentReceiver");
        Intent i = new Intent();
        // Receivers listening for the disconnect request must register for this exact action
        // string.
        i.setAction("MainIntentService.DISCONNECT_CLIENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
