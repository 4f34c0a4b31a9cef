/*
 * Turns a delete-card reply into a local broadcast for other components of the app.
 * systemMessageReceived casts the message, logs it, reduces its result code to a success flag and
 * passes the card, app and device names to sendBroadcastMessage. sendBroadcastMessage sends them
 * as Intent extras through the LocalBroadcastManager of the MainIntentService from the
 * constructor.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.PPCDeleteCardResponseMessage;

public class PPCDeleteCardResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "PPCDeleteCardResponseListener";

    private MainIntentService intentService ;

    public PPCDeleteCardResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        // A message of another type fails the cast, and a null message or result code fails at the
        // first getter. Either way the exception is logged and nothing is broadcast.
        try{
            PPCDeleteCardResponseMessage ppcDeleteCardResponseMessage = (PPCDeleteCardResponseMessage) msg;
            Log.i(TAG, "Card: " + ppcDeleteCardResponseMessage.getCardName() +" ,result: " + ppcDeleteCardResponseMessage.getResultCode());
            // The comparison ignores case, so "ok" and "OK" both count as success.
            boolean success = ppcDeleteCardResponseMessage.getResultCode().toLowerCase().equals("ok");
            // The action name says REMOVE rather than DELETE, so receivers must register for
            // exactly this string. The extra keys are the same ones the add-card broadcast uses.
            sendBroadcastMessage("MainIntentService.PPC_REMOVE_CARD_RESPONSE", ppcDeleteCardResponseMessage.getCardName(), ppcDeleteCardResponseMessage.getAppName(), ppcDeleteCardResponseMessage.getDeviceName() , success);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    private void sendBroadcastMessage(String action, String cardName, String appName, String deviceName, boolean isSuccess) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("app_name", appName);
        intent.putExtra("device_name", deviceName);
        intent.putExtra("card_name", cardName);
        intent.putExtra("success", isSuccess);
        LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "PPCDeleteCardResponseListener onSendMessageFailed");
    }
}
