/*
 * Turns a username into the form used elsewhere: either unchanged or as a lowercase hexadecimal
 * MD5 digest, chosen by the HASH_TYPE constant.
 */
package rs.tp.msharpchat.helper;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UsernameHash
{
    /**
     * Equal to HASH_TYPE_NONE, so getHashFromUsername takes its default branch and returns the
     * input unchanged.
     */
    public static final int HASH_TYPE = 0;
    public static final int HASH_TYPE_MD5 = 1;
    public static final int HASH_TYPE_NONE = 0;

    public static String getHashFromUsername(String inUsername)
    {
        switch(HASH_TYPE)
        {
            case HASH_TYPE_MD5:
                return md5(inUsername);
            default: return inUsername;
        }
    }

    private static String md5(final String inText)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(inText.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF stops sign extension: byte -1 becomes 255 and gives "ff"
                // instead of "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);

                // Pads single-digit values, so byte 10 gives "0a" and each byte yields exactly two
                // characters, 32 in all.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("UH.md5", e.getMessage(), e);
        }
        // Reached only when MD5 is unavailable, after the error is logged.
        return "";
    }
}
