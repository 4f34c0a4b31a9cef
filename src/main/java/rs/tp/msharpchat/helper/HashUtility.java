/*
 * Builds random tokens, SHA-512 and MD5 digests, and Base64 text from strings. getHash(List) joins
 * its values with "|", passes the result to getHash(String), then strips the whitespace that
 * Base64.DEFAULT adds. Failures are logged or swallowed and end in null, or in an empty string for
 * MD5. The static ENCODE_FLAG sets the Base64 flags of getBase64 and decodeBase64 for every
 * instance.
 */
package rs.tp.msharpchat.helper;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

public class HashUtility {
    public static int ENCODE_FLAG;
    private static String TAG = "HASH_UTILITY";

    /**
     * Returns 20 characters, each drawn uniformly from the 36 digits and uppercase letters.
     */
    public String getRnd() {
        StringBuilder builder = new StringBuilder();
        Random rnd = new Random();
        final String chars = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM";

        for (int i = 0; i < 20; i++) {
            builder.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public String getHash(String message) {
        String decodedSHA512HashBase64 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(message.getBytes());

            byte SHA512Hash[] = digest.digest();
            // Base64.DEFAULT adds a line break after 76 characters and at the end, so the
            // 88-character encoding of the 64-byte digest comes back with newlines in it.
            byte[] SHA512HashBase64 = Base64.encode(SHA512Hash, Base64.DEFAULT);

            decodedSHA512HashBase64 = new String(SHA512HashBase64, "UTF-8");
        } catch (Exception e) {
        }
        return decodedSHA512HashBase64;
    }

    public String getHash(List<String> hashVal) {
        try {
            StringBuilder hashval = new StringBuilder();
            // Null and empty entries add only a separator: ["a", null, "b"] builds "a||b|", and
            // the substring below drops the trailing "|" to give "a||b".
            for (int i = 0; i < hashVal.size(); i++) {
                if (hashVal.get(i) != null && !hashVal.get(i).isEmpty()) {
                    hashval.append(hashVal.get(i) + "|");
                } else {
                    hashval.append("|");
                }
            }
            // An empty list leaves an empty builder, so the end index is -1 and substring throws;
            // the catch then logs and returns null.
            String hash = hashval.substring(0, hashval.toString().length() - 1);
            return getHash(hash).trim().replaceAll("\\s+", "");

        } catch (Exception e) {
            Log.e(TAG, "getHash " + e.getMessage());
        }
        return null;
    }

    public String getMD5(String message) {
        String decodedMd5HashBase64 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(message.getBytes());

            byte[] MD5Hash = digest.digest();

            StringBuffer sb = new StringBuffer();
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, which gives 32
            // characters for the 16-byte digest.
            for (byte b : MD5Hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            decodedMd5HashBase64 = sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "getHash " + e.getMessage());
        }
        return decodedMd5HashBase64;
    }

    private String getSHA512(String message) {
        String sHash512base64 = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.reset();
            digest.update(message.getBytes("utf8"));

            sHash512base64 = String.format("%040x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return (sHash512base64);
    }

    public String getBase64(String input) {
        byte[] encoded = null;
        try {
            encoded = Base64.encode(input.getBytes(), ENCODE_FLAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return new String(encoded);
    }

    public String decodeBase64(String inBase64) {
        byte[] decoded = null;
        try {
            decoded = Base64.decode(inBase64.getBytes(), ENCODE_FLAG);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return new String(decoded);
    }
}
