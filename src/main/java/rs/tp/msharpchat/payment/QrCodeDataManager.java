/*
 * Turns a scanned Base64 QR payload back into payment data. Both public methods decode through
 * HashUtility, drop the last character, split the text into entries at ';' and each entry into key
 * and value at '&'. isQrCodeDynamic only looks for an "oid" key, while getPaymentData copies each
 * of the eighteen keys that QRCodePreviewActivity writes into a PaymentRequest, PaymentInfoItem,
 * MerchantInfo or local and packs them into one QrCodeTransferObject.
 */
package rs.tp.msharpchat.payment;

import android.util.Log;

import rs.tp.msharpchat.helper.HashUtility;
import rs.tp.msharpchat.payment.model.MerchantInfo;
import rs.tp.msharpchat.payment.model.PaymentInfoItem;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;

public class QrCodeDataManager {

    private static String TAG = "QrCodeDataManager";
    private HashUtility hashUtility = new HashUtility();

    /**
     * True as soon as an entry's key is exactly "oid", whatever its value: decoded
     * "clientid&7;oid&42;" trims to "clientid&7;oid&42", splits into two entries, and the second
     * has key "oid".
     */
    public boolean isQrCodeDynamic(String data) {

        try {
            String qrCodeData = hashUtility.decodeBase64(data);

            int lastIndexOfSemicolon = qrCodeData.lastIndexOf(';');
            // The last character (trailing separator) is always dropped
            qrCodeData = qrCodeData.substring(0, qrCodeData.length() - 1);

            String[] parts = qrCodeData.split(";");
            for (int i = 0; i < parts.length; i++) {
                String[] innerParts = parts[i].split("&");
                String tag = innerParts[0];
                if (tag.equals("oid")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any failure, such as an empty decoded string making substring(0, -1) throw, is
            // logged and the method returns false.
            Log.e(TAG, ex.getMessage());
        }

        return false;
    }

    public QrCodeTransferObject getPaymentData(String data) {
        PaymentRequest paymentRequest = new PaymentRequest();
        PaymentInfoItem paymentInfoItem = new PaymentInfoItem();
        MerchantInfo merchantInfo = new MerchantInfo();
        QrCodeTransferObject qrCodeTransferObject = null;

        // Decoding and trimming sit outside the try, so their exceptions reach the caller instead
        // of yielding null.
        String qrCodeData = hashUtility.decodeBase64(data);
        Log.i(TAG, qrCodeData);

        int lastIndexOfSemicolon = qrCodeData.lastIndexOf(';');
        // The last character (trailing separator) is always dropped
        qrCodeData = qrCodeData.substring(0, qrCodeData.length() - 1);

        try {
            String xmppUser = null;
            String hash = null;

            // split drops trailing empty strings, but an empty entry in the middle, as in
            // "a&1;;b&2", stays and makes innerParts[1] throw.
            String[] parts = qrCodeData.split(";");
            for (int i = 0; i < parts.length; i++) {
                // The entry is split at its first '&' only, so a value may contain '&'. A
                // value containing ';' breaks its entry apart. An entry with no '&', e.g.
                // "oid", gives one piece, so innerParts[1] throws and the result is null.
                String[] innerParts = parts[i].split("&", 2);
                String tag = innerParts[0];
                String content = innerParts[1];
                // Unknown keys are ignored; a repeated key overwrites the earlier value, so the
                // last one wins.
                switch (tag) {
                    case "clientid":
                        paymentRequest.setClientCode(content);
                        break;
                    case "storetype":
                        paymentRequest.setStoreType(content);
                        break;
                    case "trantype":
                        paymentRequest.setTransactionType(content);
                        break;
                    case "amount":
                        // The amount is the one value written to two objects.
                        paymentRequest.setAmount(content);
                        paymentInfoItem.setAmount(content);
                        break;
                    case "currency":
                        // Currency and oid must be decimal integers; a value such as "abc" throws
                        // NumberFormatException and the method returns null.
                        paymentRequest.setCurrency(Integer.parseInt(content));
                        break;
                    case "oid":
                        paymentRequest.setOid(Integer.parseInt(content));
                        break;
                    case "okUrl":
                        paymentRequest.setSuccessUrl(content);
                        break;
                    case "failUrl":
                        paymentRequest.setFailureUrl(content);
                        break;
                    case "lang":
                        paymentRequest.setLang(content);
                        break;
                    case "rnd":
                        paymentRequest.setRnd(content);
                        break;
                    case "shopurl":
                        paymentRequest.setShopUrl(content);
                        break;
                    case "encoding":
                        paymentRequest.setEncoding(content);
                        break;
                    case "hashAlgorithm":
                        paymentRequest.setHashAlgorithmVersion(content);
                        break;
                    case "payment_item":
                        paymentInfoItem.setItem(content);
                        break;
                    case "xmpp_user":
                        xmppUser = content;
                        break;
                    case "general_terms_of_purchase_url":
                        merchantInfo.setGeneralTermsOfPurchaseUrl(content);
                        break;
                    case "source":
                        merchantInfo.setQrCodeGenerationSource(content);
                        break;
                    case "hash":
                        hash = content;
                        break;
                }

            }
            // Built only after every entry parsed, so one bad entry yields no object; absent keys
            // leave xmppUser and hash null.
            qrCodeTransferObject = new QrCodeTransferObject(paymentRequest,
                    paymentInfoItem, merchantInfo, xmppUser, hash);

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // Null when any entry failed, so callers must check before use.
        return qrCodeTransferObject;
    }
}
