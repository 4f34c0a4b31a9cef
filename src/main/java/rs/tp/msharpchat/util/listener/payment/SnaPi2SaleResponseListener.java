/*
 * Handles a sale reply by broadcasting the whole message locally under SNAPI2_SALE_RESPONSE, then
 * asking MainIntentService to publish a notification about the transaction. Unlike the
 * pre-authorisation listener, it does not touch the history database.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleResponseMessage2;

public class SnaPi2SaleResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "SnaPiSaleResponseListener";

    private MainIntentService intentService ;

    public SnaPi2SaleResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        Log.i(TAG, "SnaPi2SaleResponseListener message arrive");
        try{
            SnaPiSaleResponseMessage2 snaPiSaleResponseMessage = (SnaPiSaleResponseMessage2) msg;
            // A null message passes the cast and is dropped here without a broadcast or a
            // notification.
            if(snaPiSaleResponseMessage!=null){
                // Errors inside sendBroadcastMessage are caught there, so the notification below
                // is still published when the broadcast fails.
                sendBroadcastMessage(snaPiSaleResponseMessage);
                //Objavim lokalnu notifikaciju o statusu transakcije
                intentService.publishSnaPiNotification(snaPiSaleResponseMessage);
            }
        } catch(Exception ex){
            Log.e(TAG, "SnaPiPreAuthResponse: " + ex.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "SnaPiSaleResponseListener message arrive");
    }

    private void sendBroadcastMessage(SnaPiSaleResponseMessage2 msg) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI2_SALE_RESPONSE");
            // Receivers read the full message object under "sale_response". Its type must match an
            // Intent.putExtra overload such as Parcelable or Serializable.
            intent.putExtra("sale_response", msg);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
