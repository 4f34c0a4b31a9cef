/*
 * Handles the update-card reply only by logging the card name and result code. Unlike the add,
 * delete and get listeners, it sends no broadcast and changes no state.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.PPCUpdateCardResponseMessage;

public class PPCUpdateCardResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "PPCUpdateCardResponseListener";

    private MainIntentService intentService ;

    public PPCUpdateCardResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        // A message of another type fails the cast, and a null message fails at getCardName. The
        // catch only logs the exception.
        try{
            PPCUpdateCardResponseMessage ppcUpdateCardResponseMessage = (PPCUpdateCardResponseMessage) msg;
            Log.i(TAG, "Card: " + ppcUpdateCardResponseMessage.getCardName() +" ,result: " + ppcUpdateCardResponseMessage.getResultCode());
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "PPCUpdateCardResponseListener onSendMessageFailed");
    }
}
