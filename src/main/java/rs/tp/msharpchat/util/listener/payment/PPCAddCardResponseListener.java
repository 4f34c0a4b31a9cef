/*
 * Turns an add-card reply into a local broadcast that other components of the app can receive.
 * systemMessageReceived casts the incoming message, logs it, derives a success flag from its
 * result code and passes the card, app and device names to sendBroadcastMessage.
 * sendBroadcastMessage packs these into an Intent and sends it through the LocalBroadcastManager
 * of the MainIntentService given to the constructor.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.util.message.payment.PPCAddCardResponseMessage;

public class PPCAddCardResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "PPCAddCardResponseListener";

    /**
     * Used only as the Context for LocalBroadcastManager.getInstance.
     */
    private MainIntentService intentService ;

    public PPCAddCardResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        // Any exception ends handling with a log entry and no broadcast. This includes a
        // ClassCastException when another message type arrives, and a null message or null result
        // code.
        try{
            PPCAddCardResponseMessage ppcAddCardResponseMessage = (PPCAddCardResponseMessage) msg;
            Log.i(TAG, "Card: " + ppcAddCardResponseMessage.getCardName() +" ,result: " + ppcAddCardResponseMessage.getResultCode());
            // The match ignores case, so "OK" or "Ok" gives true and any other code, such as
            // "FAILED", gives false.
            boolean success = ppcAddCardResponseMessage.getResultCode().toLowerCase().equals("ok");
            sendBroadcastMessage("MainIntentService.PPC_ADD_CARD_RESPONSE", ppcAddCardResponseMessage.getCardName(), ppcAddCardResponseMessage.getAppName() , ppcAddCardResponseMessage.getDeviceName(), success);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "PPCAddCardResponseListener onSendMessageFailed");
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
}
