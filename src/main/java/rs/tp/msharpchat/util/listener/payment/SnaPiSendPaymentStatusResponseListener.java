/*
 * Receives a payment-status response and only logs it. The message is cast to
 * SnaPiSendPaymentStatusResponseMessage, but nothing is broadcast, stored or published.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.SnaPiSendPaymentStatusResponseMessage;

public class SnaPiSendPaymentStatusResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "SnaPiSendPaymentStatusResponseListener";
    private MainIntentService intentService;

    public SnaPiSendPaymentStatusResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "SnaPiSendPaymentStatusResponse message arrive");
        try {
            // The cast's only effect is that a message of another type throws ClassCastException,
            // which is caught and logged; a null message passes without effect.
            SnaPiSendPaymentStatusResponseMessage message = (SnaPiSendPaymentStatusResponseMessage) inMessage;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "onSendMessageFailed");
    }
}
