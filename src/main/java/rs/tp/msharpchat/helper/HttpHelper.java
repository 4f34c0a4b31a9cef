/*
 * Holds the field names and XML tag strings used to build requests, and runs blocking HTTP calls
 * through OkHttp. The three request methods share one OkHttpClient per HttpHelper instance. They
 * call execute(), which waits on the calling thread for the whole exchange, so on Android they
 * must run off the main thread. Network and read failures are caught inside, logged, and returned
 * as null.
 */
package rs.tp.msharpchat.helper;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {

    public static final String XMPP_USER = "xmpp_user";
    public static final String ADDRESS = "address";
    public static final String PIB = "pib";
    public static final String NAME = "name";
    public static final String CLIENT_ID = "clientId";
    public static final String OLD_CLIENT_ID = "oldClientId";
    public static final String NEW_RECORD = "newRecord";
    public static final String TOKEN = "token";
    public static final String DATA = "DATA";
    public static final String KEY_STORE = "storeKey";
    public static final String GENERAL_TERMS_OF_PURCHASE_URL = "general_terms_of_purchase_url";
    public static final String TRANSACTION_TYPE = "type";
    public static final String RND = "rnd";
    public static final String HASH = "hash";
    public static final String ORDER_ID = "orderId";

    public static final String XML_BEGIN_TAG = "<?xml version='1.0' encoding='UTF-8'?>";
    /**
     * Each open tag below has a matching close tag in the next group, and a value goes between a
     * pair: TOTAL_OPEN_TAG + "10.00" + TOTAL_CLOSED_TAG gives "<Total>10.00</Total>".
     */
    public static final String CC5REQUEST_OPEN_TAG = "<CC5Request>";
    public static final String PASSWORD_OPEN_TAG = "<Password>";
    public static final String CLIENT_ID_OPEN_TAG = "<ClientId>";
    public static final String TYPE_OPEN_TAG = "<Type>";
    public static final String ORDER_ID_OPEN_TAG = "<OrderId>";
    public static final String NAME_OPEN_TAG = "<Name>";
    public static final String CARD_NO_OPEN_TAG = "<Number>";
    public static final String CARD_EXP_DATE_OPEN_TAG = "<Expires>";
    public static final String CARD_SECURITY_CODE_OPEN_TAG = "<Cvv2Val>";
    public static final String TOTAL_OPEN_TAG = "<Total>";
    public static final String CURRENCY_OPEN_TAG = "<Currency>";

    public static final String PASSWORD_CLOSED_TAG = "</Password>";
    public static final String CLIENT_ID_CLOSED_TAG = "</ClientId>";
    public static final String TYPE_CLOSED_TAG = "</Type>";
    public static final String ORDER_ID_CLOSED_TAG = "</OrderId>";
    public static final String NAME_CLOSED_TAG = "</Name>";
    public static final String CARD_NO_CLOSED_TAG = "</Number>";
    public static final String CARD_EXP_DATE_CLOSED_TAG = "</Expires>";
    public static final String CARD_SECURITY_CODE_CLOSED_TAG = "</Cvv2Val>";
    public static final String TOTAL_CLOSED_TAG = "</Total>";
    public static final String CURRENCY_CLOSED_TAG = "</Currency>";
    public static final String CC5REQUEST_CLOSED_TAG = "</CC5Request>";

    private static final String TAG = "HttpHelper";
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each HttpHelper builds its own client, so reusing one instance reuses its connection pool.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * This method executes post request using okhttp library
     *
     * @param url        request url
     * @param formBody   rest api parameters
     * @return           rest api response body, or null on failure
     */
    public String doPostRequest(String url, RequestBody formBody) throws IOException {
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, and because
        // this runs before the try, that exception reaches the caller.
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try {
            // OkHttp returns non-2xx responses normally, so an error page's body is returned just
            // like a success body; string() reads the whole body and closes it.
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * This method executes post request using okhttp library
     *
     * @param url        request url
     * @param formBody   rest api parameters
     * @return           rest api response, or null on failure
     */
    public Response createPostRequest(String url, RequestBody formBody) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try {
            // The caller receives the open Response and must close it or read its body to free the
            // connection.
            Response response = client.newCall(request).execute();
            return response;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * This method executes get request using okhttp library
     *
     * @param url        request url
     * @return           rest api response
     */
    public String doGetRequest(String url) throws IOException {
        // A builder with no method set sends GET.
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Escapes backslashes first and pipes second, so the backslashes added for pipes are not
     * doubled: a|b\c becomes a\|b\\c. A value escaped this way can be joined with "|", as
     * HashUtility.getHash(List) does, without its own pipe looking like a separator.
     */
    public static String escapeValue(String s){
       return s.replace("\\", "\\\\")
                .replace("|", "\\|");
    }

}
