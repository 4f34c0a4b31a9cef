/*
 * Handles a sale response of the older message type by broadcasting it inside the app and then
 * passing it to the service for a notification. It skips the history database update that the
 * newer sale listener performs.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage;

public class SnaPiSaleResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPiSaleResponseListener";
    private MainIntentService intentService;

    public SnaPiSaleResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPiSaleResponseListener message arrive");
        try {
            // A message of another type throws ClassCastException and is logged by the catch, so
            // neither step runs; a null message is skipped.
            SnaPiSaleResponseMessage message = (SnaPiSaleResponseMessage) inMessage;

            if (message != null) {
                sendBroadcastMessage(message);
                // Still runs if the broadcast failed, because sendBroadcastMessage catches its own
                // exceptions.
                intentService.publishSnaPiNotification(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "SnaPiPreAuthResponse: " + e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPiSaleResponseListener message arrive");
    }

    private void sendBroadcastMessage(SnaPiSaleResponseMessage message) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_SALE_RESPONSE");
            // Receivers registered for this action read the message from the sale_response extra,
            // the same key the newer sale listener uses under another action.
            intent.putExtra("sale_response", message);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
