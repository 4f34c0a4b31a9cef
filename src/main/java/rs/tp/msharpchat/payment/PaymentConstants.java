package rs.tp.msharpchat.payment;

/**
 * Shared payment values: transaction types, intent extra keys, the merchant token of this session,
 * and the addresses of the payment web API and of the bank's payment gate.
 */
public class PaymentConstants {

    /** Intent extra holding the QrCodeTransferObject or StaticQrCodeTransferObject to pay for. */
    public static final String QRCODE_TRANSFER_OBJECT_EXTRA = "qr_code_transfer_object";

    /**
     * Transaction types. PREAUTH and SALE are the bank gate's trantype values that the server sends
     * as transaction_type; callers compare them ignoring case. PREAUTH2 and PREAUTH3 only tell the
     * result screen which reply version it is given.
     */
    public static final String TRANSACTION_TYPE_PREAUTH = "PreAuth";
    public static final String TRANSACTION_TYPE_PREAUTH2 = "PreAuth2";
    public static final String TRANSACTION_TYPE_PREAUTH3 = "PreAuth3";
    public static final String TRANSACTION_TYPE_SALE = "Auth";

    /** Token of the demo merchant, fetched once per process and kept here. */
    public static String MERCHANT_TOKEN;

    /** Set (e.g. -Dmsharp.server.host=127.0.0.1) to point the payment servers below at another machine. */
    public static final String PAYMENT_HOST = System.getProperty("msharp.server.host", "pay.example");
    /** The stand-in on this machine (stubs/prosody) serves plain HTTP. */
    private static final String PAYMENT_SERVER = (System.getProperty("msharp.server.host") != null ? "http://" : "https://") + PAYMENT_HOST + ":3550";

    public static final String API_PAYMENT_ENDPOINT = PAYMENT_SERVER + "/api/";
    public static final String GET_USER_TOKEN = "getUserToken";
    public static final String INSERT_OR_UPDATE_MERCHANT = "insertOrUpdateMerchant";
    public static final String GET_NEW_ORDER_ID = "getNewOrderId";
    public static final String API_WEB_NOTIFY_USER_ENDPOINT = PAYMENT_SERVER + "/api/notifyUser";

    public static final String PAYMENT_ENDPOINT_URL = PAYMENT_SERVER + "/fim/est3Dgate";
    public static final String PAYMENT_TEST_ENDPOINT_URL = PAYMENT_SERVER + "/test/fim/est3Dgate";
    public static final String API_BANK_PAYMENT_ENDPOINT = PAYMENT_SERVER + "/fim/api";

    /** Pages the card and bank logos link to. */
    public static final String VERIFIED_BY_VISA_URL = "https://www.visa.com/";
    public static final String MASTER_CARD_SECURE_CODE_URL = "https://www.mastercard.com/";
    public static final String INTESA_BANK_URL = "https://www.bancaintesa.rs/";

    /** Joins a name to its value, in form data and in QR code entries. */
    public static String getAndCharacter() {
        return "&";
    }

    /** Ends each entry of the QR code text. */
    public static String getPipeSeparator() {
        return ";";
    }
}
