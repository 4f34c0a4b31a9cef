/*
 * Handles a sale response of the newer message type in the same sequence as the newer pre-auth
 * listener: a broadcast inside the app, an update of the stored history item for its order, then a
 * notification through the service. All three steps run inside one try block. An exception from
 * the database update therefore skips the notification. A broadcast failure is caught locally, and
 * the later steps still run.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage3;

public class SnaPi3SaleResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPi3PreAuthResponseListener";
    private MainIntentService intentService;
    /**
     * Reassigned from the DatabaseManager singleton on each update, with the service's application
     * context.
     */
    private DatabaseManager db;

    public SnaPi3SaleResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPi3SaleResponse message arrive");
        try {
            // A message of another type throws ClassCastException, which the catch logs; a null
            // input is skipped by the check.
            SnaPiSaleResponseMessage3 message = (SnaPiSaleResponseMessage3) inMessage;

            if (message != null) {
                Log.d(TAG, message.getTransactionResponse());
                sendBroadcastMessage(message);
                updateHistoryItem(message);
                intentService.publishSnaPiNotification(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "SnaPi3PreAuthResponse: " + e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "onSendMessageFailed");
    }

    private void sendBroadcastMessage(SnaPiSaleResponseMessage3 message) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI3_SALE_RESPONSE");
            intent.putExtra("sale_response", message);
            // The sale_response extra key matches the older sale listener, but the action differs,
            // so the action alone distinguishes the two versions.
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateHistoryItem(SnaPiSaleResponseMessage3 message) {
        db = DatabaseManager.getInstance(intentService.getApplicationContext());
        long res = db.updateHistoryItem(
                message.getOrderId(),
                null,
                null,
                message.getTransactionType(),
                message.getTotal(),
                message.isSuccess() == true ? 1 : 0,
                message.getTransactionResponse(),
                message.getErrorMessage(),
                message.getTransactionAuthCode(),
                message.getTransactionHostRefNum(),
                message.getTransactionProcReturnCode(),
                message.getCompanyName(),
                message.getCompanyAddress(),
                message.getCompanyPib(),
                message.getTransactionId(),
                message.getTransactionDate(),
                message.getSagaId(),
                message.getConnectorId());
        // Only -1 is treated as not updated. The result is logged, and nothing else depends on it.
        if (res != -1)
            Log.d(TAG, "history item updated");
        else
            Log.d(TAG, "history item not updated");

    }
}
