/*
 * Splits a card number string into its last four characters and the rest, and joins the two parts
 * back together. Both methods log and return null on any exception, such as a null argument.
 */
package rs.tp.msharpchat.payment.helper;

import android.util.Log;

import rs.tp.msharpchat.payment.model.CardNo;

public class CardHelper {
    private static String TAG = "CardHelper";

    public CardNo splitCardNo(String cardNo) {
        try {
            int cardNoLength = cardNo.length();
            int region = 4;
            // For "1234567812345678", remote is "123456781234" and local is "5678". A string
            // shorter than four characters gives a negative index, which throws, so null is
            // returned.
            String remotePart = cardNo.substring(0, cardNoLength - region);
            String localPart = cardNo.substring(cardNoLength - region);
            return new CardNo(localPart, remotePart);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public String mergeCardNo(CardNo cardNo) {
        try {
            return cardNo.getRemoteCardPart() + cardNo.getLocalCardPart();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
}
