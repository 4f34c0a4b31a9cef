/*
 * Turns a get-card reply into a local broadcast carrying the card name, number, expiry date, a
 * success flag and a 3-D authentication flag. systemMessageReceived casts and logs the message,
 * derives success from the result code and replaces missing text fields before calling
 * sendBroadcastMessage. sendBroadcastMessage sends the Intent through the LocalBroadcastManager of
 * the MainIntentService from the constructor.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.PPCGetCardResponseMessage;

public class PPCGetCardResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "PPCGetCardResponseListener";

    private MainIntentService intentService ;

    public PPCGetCardResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        try{
            // A message of another type throws here. The catch below logs the exception, and no
            // broadcast follows.
            PPCGetCardResponseMessage ppcGetCardResponseMessage = (PPCGetCardResponseMessage) msg;
            Log.i(TAG, "Card info: " + ppcGetCardResponseMessage.getCardName() +" ," + ppcGetCardResponseMessage.isCard3dAuthenticated());
            // Success is a case-insensitive match against "ok". A null result code throws, so
            // nothing is broadcast.
            boolean success = ppcGetCardResponseMessage.getResultCode().toLowerCase().equals("ok");
            // A null name, number or expiry date becomes "", so receivers read empty strings
            // instead of null extras.
            sendBroadcastMessage("MainIntentService.PPC_GET_CARD_RESPONSE",
                    ppcGetCardResponseMessage != null && ppcGetCardResponseMessage.getCardName() != null ? ppcGetCardResponseMessage.getCardName() : "",
                    ppcGetCardResponseMessage != null && ppcGetCardResponseMessage.getCardNo()!=null ? ppcGetCardResponseMessage.getCardNo() : "",
                    ppcGetCardResponseMessage != null && ppcGetCardResponseMessage.getCardExpDate()!=null ? ppcGetCardResponseMessage.getCardExpDate() : "",
                    success, ppcGetCardResponseMessage.isCard3dAuthenticated());
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "PPCGetCardResponseListener onSendMessageFailed");
    }

    private void sendBroadcastMessage(String action, String cardName, String cardNo, String cardExpDate, boolean isSuccess, boolean card3dAuthenticated) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("card_name", cardName);
        intent.putExtra("card_no", cardNo);
        intent.putExtra("card_exp_date", cardExpDate);
        intent.putExtra("success", isSuccess);
        // Receivers must read this extra under exactly the key "card_is_3d_autenticated", spelled
        // as written here.
        intent.putExtra("card_is_3d_autenticated", card3dAuthenticated);
        LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
    }
}
