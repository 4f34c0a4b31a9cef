/*
 * Stores the payment encryption key that arrives in a key-response message into SessionData, where
 * other code can read it. systemMessageReceived casts the message and writes the key only while
 * SessionData holds none, so the first key received in a session is kept.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.util.message.payment.GetPaymentEncKeyResponseMessage;

public class PkmKeyResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "PkmKeyResponseListener";

    private MainIntentService intentService ;

    public PkmKeyResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        try{
            GetPaymentEncKeyResponseMessage pkmKeyResponseMessage = (GetPaymentEncKeyResponseMessage) msg;
            // A fixed text is logged instead of the key value.
            Log.i(TAG, "PiKey received");
            // The first key wins. If SessionData already holds a non-empty key, later replies are
            // ignored. A null or empty stored value lets the new key be written.
            if(pkmKeyResponseMessage != null && (SessionData.getPiEncKey() ==null || SessionData.getPiEncKey().isEmpty())){
                // If the slot is empty, whatever getPiKey returns is stored, including null. The
                // next reply then gets a chance to fill the slot.
                SessionData.setPiEncKey(pkmKeyResponseMessage.getPiKey());
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "PkmKeyResponseListener onSendMessageFailed");
    }

    private void demoEncryptionDecryption(String txtToEncrypt, String key){
        try{
            SecretKeySpec aesKey = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(key), "AES");
            byte[] encryptedData = EncryptionHelper.encrypt(txtToEncrypt, aesKey);
            String encodedText = EncryptionHelper.getBase64StringFromByteArray(encryptedData);
            byte[] dataToDecrypt = encryptedData;
            String decryptedText = EncryptionHelper.decrypt(dataToDecrypt,aesKey);
            Log.i(TAG, "Decrypted tekst:" + decryptedText);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }
}
