/*
 * Forwards call-state changes to the VoIP service as local broadcasts. Both the off-hook and idle
 * states send the same "voip_hold_call" command built by VoIPService.buildCommand, while ringing
 * sends nothing.
 */
package rs.tp.msharpchat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rs.tp.msharpchat.VoIPService;

public class PhoneStateReceiver extends BroadcastReceiver {

    public PhoneStateReceiver() {

    }

    @Override
    public void onReceive(Context inContext, Intent inIntent) {
        // An intent without this extra gives null, and the equals calls below then throw.
        String state = inIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            //phone ringing
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            //busy or in call
            LocalBroadcastManager.getInstance(inContext).sendBroadcast(VoIPService.buildCommand(
                    inContext, "voip_hold_call"));
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            //not in call
            LocalBroadcastManager.getInstance(inContext).sendBroadcast(VoIPService.buildCommand(
                    inContext, "voip_hold_call"));
        }
    }
}
