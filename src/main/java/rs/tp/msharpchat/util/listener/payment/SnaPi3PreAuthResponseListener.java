/*
 * Handles a pre-authorization response of the newer message type in three steps: it broadcasts the
 * message inside the app, writes its result into the stored history item for its order, and passes
 * it to the service for a notification. The three steps run in that order inside one try block. An
 * exception from the database update therefore skips the notification. A broadcast failure is
 * caught inside sendBroadcastMessage and does not stop the later steps.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage3;

public class SnaPi3PreAuthResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPi3PreAuthResponseListener";
    private MainIntentService intentService;
    /**
     * Reassigned from the DatabaseManager singleton on every update, using the service's
     * application context.
     */
    private DatabaseManager db;

    public SnaPi3PreAuthResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPi3PreAuthResponse message arrive");
        try {
            // A message of another type throws ClassCastException, which the catch below logs; a
            // null input casts to null and is skipped by the check.
            SnaPiPreAuthResponseMessage3 message = (SnaPiPreAuthResponseMessage3) inMessage;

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

    private void sendBroadcastMessage(SnaPiPreAuthResponseMessage3 message) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI3_PREAUTH_RESPONSE");
            intent.putExtra("preauth_response", message);
            // LocalBroadcastManager delivers this only to receivers in this process registered for
            // this action. The older pre-auth listener uses the same preauth_response extra key
            // under a different action.
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateHistoryItem(SnaPiPreAuthResponseMessage3 message) {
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
        // Only -1 counts as not updated, and either outcome is just logged. The success flag was
        // stored as 1 for true and 0 for false.
        if (res != -1)
            Log.d(TAG, "history item updated");
        else
            Log.d(TAG, "history item not updated");

    }

}
