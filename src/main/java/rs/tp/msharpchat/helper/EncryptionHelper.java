/*
 * Encrypts strings with AES in ECB mode and PKCS5 padding under a key the caller supplies,
 * decrypts them back, and converts byte arrays to and from Base64 text. Ciphertext from encrypt
 * can be Base64-encoded for storage or transfer and must be decoded back to bytes before decrypt.
 * Both cipher methods log failures and return null instead of throwing, and both read and write
 * the text as UTF-8.
 */
package rs.tp.msharpchat.helper;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";
    public static byte[] encrypt(String message, SecretKey secret) {
        Cipher cipher;
        byte[] data;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] messageInBytes = message.getBytes("UTF-8");
            data = cipher.doFinal(messageInBytes);
            return data;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static String decrypt(byte[] data, SecretKey secret) {
        Cipher cipher;
        byte[] decryptionBytes;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            decryptionBytes = cipher.doFinal(data);
            String strData = new String(decryptionBytes, "UTF-8");

            return strData;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks, and decoding with the same flag ignores
     * them, so the two methods round-trip.
     */
    public static String getBase64StringFromByteArray(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] getByteArrayFromBase64String(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
