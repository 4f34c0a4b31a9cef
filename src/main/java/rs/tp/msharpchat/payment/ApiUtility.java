/*
 * Talks to the payment web service and the bank gateway with form-encoded HTTP POSTs. The token
 * and merchant calls sign their request. They put the XMPP address (the session user name plus "@"
 * plus ServerInfo.SERVICE), a fresh random value and a key into a list, hash that list with
 * HashUtility, and send hash, rnd and xmpp_user with the other fields. apiGetNewOrderId sends no
 * hash; it forwards a clientId, xmpp user and token supplied by its caller. Bank requests are
 * CC5Request XML posted in a single DATA field. Each api method catches every exception, logs it
 * and returns a default value.
 */
package rs.tp.msharpchat.payment;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONObject;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.HashUtility;
import rs.tp.msharpchat.helper.HttpHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.model.ApiOrderResult;
import rs.tp.msharpchat.payment.model.ApiResult;
import rs.tp.msharpchat.payment.model.CC5PostAuthorizationRequest;
import rs.tp.msharpchat.payment.model.CC5PreAuthorizationRequest;
import rs.tp.msharpchat.payment.model.Merchant;
import rs.tp.msharpchat.payment.model.Token;

public class ApiUtility {

    /**
     * JSON keys read from the token response in apiGetToken.
     */
    public static final String XMPP_USER = "xmppUser";
    public static final String ERROR = "error";
    public static final String TOKEN = "token";
    public static final String SUCCESS = "success";
    private static final String TAG = "ApiUtility";

    public Token apiGetToken(Context context) {
        // Stays null if anything throws: a null merchant, a failed request, or a response missing
        // any of the four keys, since JSONObject.getString and getBoolean throw for an absent key.
        Token token = null;
        HttpHelper httpHelper = new HttpHelper();
        HashUtility hashUtility = new HashUtility();
        DatabaseManager db = DatabaseManager.getInstance(context);

        try {

            Merchant merchant = db.getFirstMerchant();
            String xmpp_user = SessionData.getClient().getUserName() + "@" + ServerInfo.SERVICE;
            String rnd = hashUtility.getRnd();

            List<String> data = new ArrayList<String>();
            data.add(xmpp_user);
            data.add(rnd);
            // The list order is user, rnd, store key. The store key itself is never sent; only the
            // hash and rnd are.
            data.add(merchant.getKeyStore());

            String hash = hashUtility.getHash(data);

            FormBody body = new FormBody.Builder().add("clientId", merchant.getClientId())
                    .add("xmpp_user", xmpp_user)
                    .add("rnd", rnd)
                    .add("hash", hash)
                    .build();
            String response = httpHelper.doPostRequest(PaymentConstants.API_PAYMENT_ENDPOINT + PaymentConstants.GET_USER_TOKEN, body);
            JSONObject jsonObject = new JSONObject(response);
            //Response object
            String xmpUserStr = jsonObject.getString(XMPP_USER);
            String errorStr = jsonObject.getString(ERROR);
            String tokenStr = jsonObject.getString(TOKEN);
            boolean successBool = jsonObject.getBoolean(SUCCESS);

            // Maps the success, token, error and xmppUser fields into a Token.
            token = new Token(successBool, tokenStr, errorStr, xmpUserStr);


        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }

        return token;
    }

    /**
     * Updates or inserts merchant.
     */
    public ApiResult apiSaveOrUpdateMerchant(Context context, Merchant inMerchant, boolean insertRecord) {
        HttpHelper httpHelper = new HttpHelper();
        HashUtility hashUtility = new HashUtility();
        // Starts as failure with an empty error. If an exception is thrown after setSuccess, the
        // success flag keeps its new value while error keeps its default.
        ApiResult result = new ApiResult(false, new String());
        String response;

        try {
            String xmpUser = SessionData.getClient().getUserName() + "@" + ServerInfo.SERVICE;
            String rnd = hashUtility.getRnd();

            List<String> data = new ArrayList<String>();
            data.add(xmpUser);
            data.add(rnd);
            // Unlike apiGetToken, the third hashed value is the MD5 of a fixed service key rather
            // than a merchant's store key.
            data.add(hashUtility.getMD5("SERVICE_KEY_PLACEHOLDER"));

            String hash = hashUtility.getHash(data);

            // newRecord is "1" when insertRecord is true (insert) and "0" otherwise (update). The
            // pib is sent as its string form.
            FormBody body = new FormBody.Builder()
                    .add("hash", hash)
                    .add("clientId", inMerchant.getClientId())
                    .add("name", inMerchant.getName())
                    .add("address", inMerchant.getAddress())
                    .add("pib", String.valueOf(inMerchant.getPib()))
                    .add("storeKey", inMerchant.getKeyStore())
                    .add("newRecord", insertRecord ? "1" : "0")
                    .add("xmpp_user", SessionData.getClient().getUserName() + "@" + ServerInfo.SERVICE)
                    .add("rnd", rnd)
                    .add("general_terms_of_purchase_url", inMerchant.getGeneralTermsOfPurchaseUrl())
                    .build();
            response = httpHelper.doPostRequest(PaymentConstants.API_PAYMENT_ENDPOINT + PaymentConstants.INSERT_OR_UPDATE_MERCHANT, body);

            Log.i(TAG, "response: " + response);
            JSONObject jsonObject = new JSONObject(response);
            result.setSuccess(jsonObject.getBoolean("success"));
            result.setError(jsonObject.getString("error"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }

        return result;
    }

    /**
     * Gets new order id.
     */
    public ApiOrderResult apiGetNewOrderId(Context context, String clientId, String xmppUser, String token) {
        HttpHelper httpHelper = new HttpHelper();
        // Defaults to failure with order id -1, and it only becomes success once a parsed oid
        // differs from -1.
        ApiOrderResult result = new ApiOrderResult(false, "", -1);
        String response;

        try {
            FormBody body = new FormBody.Builder().add("clientId", clientId)
                    .add("xmpp_user", xmppUser)
                    .add("token", token)
                    .build();
            response = httpHelper.doPostRequest(PaymentConstants.API_PAYMENT_ENDPOINT + PaymentConstants.GET_NEW_ORDER_ID, body);

            JSONObject jsonObject = new JSONObject(response);
            // oid is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which is caught below and leaves the default result. For
            // example, "123" gives success with order id 123, while "-1" stays a failure.
            int oid = Integer.parseInt(jsonObject.getString("oid"));

            if (oid != -1) {
                result.setOrderId(oid);
                result.setSuccess(true);
            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Creates pre-authorization new order creditCard
     */
    public String apiCreatePreAuthRequest(Context context, CC5PreAuthorizationRequest inRequest) {
        StringBuilder sb = new StringBuilder();
        String response;

        try {
            // Every value goes through escapeXml, so characters such as & or < in a field cannot
            // break the XML structure. The card number, expiry and security code are included.
            sb.append("<?xml version='1.0' encoding='UTF-8'?>");
            sb.append("<CC5Request>");
            sb.append("<Name>" + escapeXml(inRequest.getName()) + "</Name>");
            sb.append("<Password>" + escapeXml(inRequest.getPassword()) + "</Password>");
            sb.append("<ClientId>" + escapeXml(inRequest.getClientId()) + "</ClientId>");
            sb.append("<Type>" + escapeXml(inRequest.getAuthType()) + "</Type>");
            sb.append("<OrderId>" + escapeXml(inRequest.getOrderId()) + "</OrderId>");
            sb.append("<Total>" + escapeXml(inRequest.getTotal()) + "</Total>");
            sb.append("<Currency>" + escapeXml(inRequest.getCurrency()) + "</Currency>");
            sb.append("<Number>" + escapeXml(inRequest.getCardNo()) + "</Number>");
            sb.append("<Expires>" + escapeXml(inRequest.getCardExpDate()) + "</Expires>");
            sb.append("<Cvv2Val>" + escapeXml(inRequest.getCardSecurityCode()) + "</Cvv2Val>");
            sb.append("</CC5Request>");

            HttpHelper httpHelper = new HttpHelper();
            FormBody body = new FormBody.Builder().add("DATA", sb.toString())
                    .build();
            // Returns the gateway's raw response text, or null on any exception. Parsing the reply
            // is left to the caller.
            response = httpHelper.doPostRequest(PaymentConstants.API_BANK_PAYMENT_ENDPOINT, body);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            response = null;
        }

        return response;
    }

    /**
     * Creates post-authorization existing order creditCard
     */
    public String apiCreatePostAuthRequest(Context context, CC5PostAuthorizationRequest inRequest) {
        StringBuilder sb = new StringBuilder();
        String response;

        try {
            // Sends no amount, currency or card fields; the request names the order only by
            // OrderId, together with the credentials and type.
            sb.append("<?xml version='1.0' encoding='UTF-8'?>");
            sb.append("<CC5Request>");
            sb.append("<Name>" + escapeXml(inRequest.getName()) + "</Name>");
            sb.append("<Password>" + escapeXml(inRequest.getPassword()) + "</Password>");
            sb.append("<ClientId>" + escapeXml(inRequest.getClientId()) + "</ClientId>");
            sb.append("<Type>" + escapeXml(inRequest.getAuthType()) + "</Type>");
            sb.append("<OrderId>" + escapeXml(inRequest.getOrderId()) + "</OrderId>");
            sb.append("</CC5Request>");

            HttpHelper httpHelper = new HttpHelper();
            FormBody body = new FormBody.Builder().add("DATA", sb.toString())
                    .build();
            response = httpHelper.doPostRequest(PaymentConstants.API_BANK_PAYMENT_ENDPOINT, body);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            response = null;
        }

        return response;
    }

    public boolean apiNotifyWebPartThatTransactionStarted(String type, String orderId) {
        boolean success = false;
        HttpHelper httpHelper = new HttpHelper();

        try {
            FormBody body = new FormBody.Builder()
                    .add("orderId", orderId)
                    .add("type", type)
                    .build();

            // createPostRequest returns the Response object. Success here means non-null with a
            // 2xx status, and the body is not read.
            Response response = httpHelper.createPostRequest(PaymentConstants.API_WEB_NOTIFY_USER_ENDPOINT, body);
            if (response != null && response.isSuccessful())
                success = true;

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }

        return success;
    }

    // Escapes XML special characters in values placed into the bank request
    private static String escapeXml(Object value) {
        // & is replaced first so the ampersands of entities added by later replacements are not
        // escaped again: A&B<1> becomes A&amp;B&lt;1&gt;. String.valueOf turns a null value into
        // the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
