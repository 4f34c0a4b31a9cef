/*
 * Turns each broadcast it receives into a "voip_incoming_call" command broadcast for VoIPService,
 * carrying along all of the original intent's extras.
 */
package rs.tp.msharpchat.voip.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import rs.tp.msharpchat.VoIPService;

public class MSharpIncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "--- M# VoIP ICR ---";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onCallReceived: sending command to service.");
        Intent i = VoIPService.buildCommand(context, "voip_incoming_call");
        // Copies every extra of the received intent, so the service gets the same data the sender
        // delivered.
        i.putExtras(intent);
        context.sendBroadcast(i);
    }
}
