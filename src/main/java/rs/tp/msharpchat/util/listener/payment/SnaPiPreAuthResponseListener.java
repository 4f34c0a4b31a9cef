/*
 * Handles a pre-authorization response of the older message type by broadcasting it inside the app
 * and then passing it to the service for a notification. Unlike the newer pre-auth listener, it
 * writes nothing to the history database.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage;

public class SnaPiPreAuthResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPiPreAuthResponseListener";
    private MainIntentService intentService;

    public SnaPiPreAuthResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPiPreAuthResponse message arrive");
        try {
            // A message of another type throws ClassCastException, which is caught and logged
            // below, so neither the broadcast nor the notification happens; a null message is
            // skipped.
            SnaPiPreAuthResponseMessage message = (SnaPiPreAuthResponseMessage) inMessage;

            if (message != null) {
                Log.d(TAG, message.getTransactionResponse());
                sendBroadcastMessage(message);
                // Runs even when the broadcast failed, because sendBroadcastMessage catches its
                // own exceptions.
                intentService.publishSnaPiNotification(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "SnaPiPreAuthResponse: " + e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "onSendMessageFailed");
    }

    private void sendBroadcastMessage(SnaPiPreAuthResponseMessage message) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_PREAUTH_RESPONSE");
            // The preauth_response key is shared with the newer listener, but the action differs,
            // so the action alone distinguishes the two versions.
            intent.putExtra("preauth_response", message);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
