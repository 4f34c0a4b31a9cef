package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage;

/**
 * Forwards the result of an order email and address update to in-process receivers as an
 * SnaPiUpdateOrderEmailAndAddressResponseMessage, the updated order.
 */
public class SnaPiUpdateOrderEmailAndAddressResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPiUpdateOrderEmailAndAddressResponseListener";
    private MainIntentService intentService;

    public SnaPiUpdateOrderEmailAndAddressResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        try {
            Log.i(TAG, "SnaPiUpdateOrderEmailAndAddressResponseMessage arrive");
            SnaPiUpdateOrderEmailAndAddressResponseMessage response = (SnaPiUpdateOrderEmailAndAddressResponseMessage) inMessage;

            // Only a non-null, successful response is forwarded with its data. Otherwise receivers
            // get success false and no order, so the error code and message of a failed
            // response are not passed on.
            if (response != null && response.isSuccess() == true) {

                sendBroadcastMessage(response, true);

            } else {
                sendBroadcastMessage(null, false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "onSendMessageFailed");
    }

    /**
     * Receivers registered for this action read the "success" and
     * "update_order_email_address_response" keys. Errors while sending are only logged.
     */
    private void sendBroadcastMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder, boolean success) {
        Log.i(TAG, "sendBroadcastMessage");
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_UPDATE_ORDER_RESPONSE");
            intent.putExtra("success", success);
            intent.putExtra("update_order_email_address_response", updateOrder);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
