/*
 * systemMessageReceived casts the incoming message and calls sendBroadcastMessage exactly once. It
 * passes either the message with true, or null with false. sendBroadcastMessage builds an Intent
 * with the SNAPI_UPDATE_ORDER_RESPONSE2 action and sends it through the LocalBroadcastManager of
 * the MainIntentService given to the constructor.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage2;

/**
 * Turns the reply to an order email and address update into a local broadcast carrying an
 * SnaPiUpdateOrderEmailAndAddressResponseMessage2.
 */
public class SnaPi2UpdateOrderEmailAndAddressResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "SnaPi2UpdateOrderEmailAndAddressResponseListener";

    private MainIntentService intentService ;

    public SnaPi2UpdateOrderEmailAndAddressResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        try{
            Log.i(TAG, "SnaPiUpdateOrderEmailAndAddressResponseMessage arrive");
            // A message of another type throws here. It is only logged, and no broadcast is sent,
            // not even the false one below.
            SnaPiUpdateOrderEmailAndAddressResponseMessage2 snapiUpdateOrderEmailAndAddressResponseMessage = (SnaPiUpdateOrderEmailAndAddressResponseMessage2) msg;
            // The message is passed on only when it is non-null and isSuccess is true. Anything else
            // broadcasts success false with a null object, so receivers must check "success" first.
            if(snapiUpdateOrderEmailAndAddressResponseMessage!=null && snapiUpdateOrderEmailAndAddressResponseMessage.isSuccess()){
                sendBroadcastMessage(snapiUpdateOrderEmailAndAddressResponseMessage, true);
            }else{
                sendBroadcastMessage(null, false);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "onSendMessageFailed");
    }

    /**
     * The boolean is the value sent as "success", and updateOrder2 is null whenever it is false.
     */
    private void sendBroadcastMessage(SnaPiUpdateOrderEmailAndAddressResponseMessage2 updateOrder2, boolean updateOrderResponseMessageReceive) {
        Log.i(TAG, "sendBroadcastMessage");
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_UPDATE_ORDER_RESPONSE2");
            intent.putExtra("success", updateOrderResponseMessageReceive);
            // Receivers find the message object under this key. Its type must match an
            // Intent.putExtra overload such as Parcelable or Serializable.
            intent.putExtra("update_order_email_address_response", updateOrder2);
            // Errors from the send are logged here and do not reach the caller's catch.
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
