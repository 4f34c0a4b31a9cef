/*
 * Handles an alarm broadcast by only starting the background service through BootIntentReceiver,
 * using the application context.
 */
package rs.tp.msharpchat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmIntentReceiver extends WakefulBroadcastReceiver {

    public static final int REQUEST_CODE = 2143658790;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AIR.onReceive", "Alarm triggered events: startService only.");

		BootIntentReceiver.startService(context.getApplicationContext());

	}
}
