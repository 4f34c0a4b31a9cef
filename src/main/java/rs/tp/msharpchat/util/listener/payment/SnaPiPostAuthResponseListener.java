/*
 * Forwards a post-authorization response to receivers inside the app as a local broadcast and does
 * nothing else with it. Unlike the sale and pre-auth listeners, it makes no history update and
 * publishes no notification.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthResponseMessage;

public class SnaPiPostAuthResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPiPostAuthResponseListener";
    private MainIntentService intentService;

    public SnaPiPostAuthResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPiPostAuthResponseListener message arrive");
        try {
            // A message of another type throws ClassCastException, which the catch logs, so
            // nothing is broadcast for it; a null message is skipped silently.
            SnaPiPostAuthResponseMessage message = (SnaPiPostAuthResponseMessage) inMessage;

            if (message != null) {
                sendBroadcastMessage(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "SnaPiPreAuthResponse: " + e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        // Only logged; a failed send is neither retried nor reported to receivers.
        Log.i(TAG, "onSendMessageFailed");
    }

    private void sendBroadcastMessage(SnaPiPostAuthResponseMessage message) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_POSTAUTH_RESPONSE");
            // Receivers registered for this action read the message from the postauth_response
            // extra.
            intent.putExtra("postauth_response", message);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
