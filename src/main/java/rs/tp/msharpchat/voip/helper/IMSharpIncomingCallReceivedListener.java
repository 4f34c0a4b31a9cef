/*
 * Callback that is handed the context and intent of an incoming call.
 */
package rs.tp.msharpchat.voip.helper;

import android.content.Context;
import android.content.Intent;

public interface IMSharpIncomingCallReceivedListener {
    void onCallReceived(Context context, Intent intent);
}
