/*
 * Handles a pre-authorisation reply in three steps. It broadcasts the whole message locally,
 * updates the matching purchase-history row in the database, and asks MainIntentService to publish
 * a notification. All three steps run on the thread that delivers systemMessageReceived. The
 * service given to the constructor provides both the broadcast Context and the application Context
 * for DatabaseManager.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;

public class SnaPi2PreAuthResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "SnaPi2PreAuthResponseListener";

    private MainIntentService intentService ;
    /**
     * Assigned on every history update rather than in the constructor.
     */
    private DatabaseManager db;

    public SnaPi2PreAuthResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        Log.i(TAG, "SnaPi2PreAuthResponse message arrive");
        try{
            SnaPiPreAuthResponseMessage2 snaPiPreAuthResponseMessage = (SnaPiPreAuthResponseMessage2) msg;
            // Casting null succeeds, so this guard is what stops a null message. A message of
            // another type throws instead and lands in the catch.
            if(snaPiPreAuthResponseMessage!=null){
                Log.d(TAG, snaPiPreAuthResponseMessage.getTransactionResponse());
                //Objavim lokalnu notifikaciju o statusu transakcije
                sendBroadcastMessage(snaPiPreAuthResponseMessage);
                // sendBroadcastMessage catches its own errors, so the broadcast has already gone
                // out even if this update throws. If it does throw, the outer catch skips
                // publishSnaPiNotification.
                updateHistoryItem(snaPiPreAuthResponseMessage);
                intentService.publishSnaPiNotification(snaPiPreAuthResponseMessage);
            }
        } catch(Exception ex){
            Log.e(TAG, "SnaPiPreAuthResponse: " + ex.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "onSendMessageFailed");
    }

    private void sendBroadcastMessage(SnaPiPreAuthResponseMessage2 msg) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI2_PREAUTH_RESPONSE");
            // The whole message object goes in as a single extra. Its type must therefore match
            // one of Intent.putExtra's overloads, such as Parcelable or Serializable.
            intent.putExtra("preauth_response", msg);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateHistoryItem(SnaPiPreAuthResponseMessage2 ppcPreauthResponseMessage) {
        db = DatabaseManager.getInstance(intentService.getApplicationContext());
        // Finds the row by order id and passes null for two of the columns. The boolean isSuccess
        // is stored as 1 or 0.
        long result = db.updateHistoryItem(ppcPreauthResponseMessage.getOrderId(), null, null,ppcPreauthResponseMessage.getTransactionType(),ppcPreauthResponseMessage.getTotal(), ppcPreauthResponseMessage.isSuccess() ? 1 :0, ppcPreauthResponseMessage.getTransactionResponse(), ppcPreauthResponseMessage.getErrorMessage(), ppcPreauthResponseMessage.getTransactionAuthCode(), ppcPreauthResponseMessage.getTransactionHostRefNum(), ppcPreauthResponseMessage.getTransactionProcReturnCode(), ppcPreauthResponseMessage.getMerchantName(), ppcPreauthResponseMessage.getMerchantAddress(), ppcPreauthResponseMessage.getMerchantPib(), ppcPreauthResponseMessage.getTransactionId(), ppcPreauthResponseMessage.getTransactionDate(), ppcPreauthResponseMessage.getSagaId(), ppcPreauthResponseMessage.getConnectorId());
        // A result of -1 is treated as a failed update. It is only logged, and the notification
        // step still runs afterwards.
        if(result!=-1){
            Log.d(TAG, "history item updated");
        }else{
            Log.d(TAG, "history item not updated");
        }
    }
}
