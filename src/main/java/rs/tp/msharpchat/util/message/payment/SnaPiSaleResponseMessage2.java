/*
 * Holds the result of a sale as a flat set of string fields plus one success flag, and converts
 * between those fields and XML child elements. initMessage fills the fields from a parsed list of
 * elements: it finds the element whose name equals MESSAGE_NAME and copies each known child's
 * value into the matching field. getXmlContent writes the same fields back out as tags in a fixed
 * order. The getters expose the parsed values, and setSagaId is the one way to change a field
 * after parsing. Tag names here are snake_case apart from connectorId, and they must match the
 * sender exactly, since every comparison is case-sensitive.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

/**
 * No constructor is declared, so every String field starts null and success starts false until
 * initMessage runs.
 */
public class SnaPiSaleResponseMessage2 extends SystemMessage implements Serializable {

    /**
     * Public, and returned unchanged by getMessageNameSpace and getMessageName; MESSAGE_NAME is
     * also the element name initMessage looks for.
     */
    public static final String NAMESPACE = "rs.tp.snapi2.saleresponsemessage2";
    public static final String MESSAGE_NAME = "saleresponsemessage2";

    /**
     * Each tag constant is used twice: as the element name written by getXmlContent and as the
     * name compared in initMessage. Renaming one changes both the output and what is accepted.
     */
    private static final String APP_NAME_TAG = "app_name";
    private static final String MERCHANT_ID_TAG = "merchant_id";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String TRANSACTION_RESPONSE_TAG = "transaction_response";
    private static final String TRANSACTION_TYPE_TAG = "transaction_type";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String TOTAL_TAG = "total";
    private static final String CURRENCY_TAG = "currency";
    private static final String SUCCESS_TAG = "success";
    private static final String ERROR_MESSAGE_TAG = "error";
    private static final String TRANS_AUTH_CODE_TAG = "trans_auth_code";
    private static final String TRANS_HOST_REF_NUM_TAG = "trans_host_ref_num";
    private static final String TRANS_PROC_RETURN_CODE_TAG = "trans_proc_return_code";
    private static final String PRODUCT_TAG = "product";
    private static final String MERCHANT_NAME_TAG = "merchant_name";
    private static final String MERCHANT_ADDRESS_TAG = "merchant_address";
    private static final String MERCHANT_PIB_TAG = "merchant_pib";
    private static final String TRANSACTION_ID_TAG = "transaction_id";
    private static final String TRANSACTION_DATE_TAG = "transaction_date";
    private static final String SAGA_ID_TAG = "saga_id";
    /**
     * The only tag in this class written in camelCase; every other tag uses snake_case.
     */
    private static final String CONNECTOR_ID_TAG = "connectorId";

    private String appName;
    private String merchantId;
    private String contactId;
    private String transactionResponse;
    private String transactionType;
    private String orderId;
    private String total;
    private String currency;
    /**
     * A primitive, so an absent or unrecognised success tag leaves it false rather than null.
     */
    private boolean success;
    private String errorMessage;
    private String transactionAuthCode;
    private String transactionHostRefNum;
    private String transactionProcReturnCode;
    private String product;
    private String merchantName;
    private String merchantAddress;
    private String merchantPib;
    private String transactionId;
    private String transactionDate;
    private String sagaId;
    private String connectorId;

    /**
     * Returns null for the message type, and getTo and getFrom below also return null, so this
     * class supplies no type or addressing of its own.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

    @Override
    public String getTo() {
        return null;
    }

    @Override
    public String getFrom() {
        return null;
    }

    /**
     * Builds the body as one start tag, escaped value and end tag per field, in the same order the
     * fields are declared. The output holds only these child tags, with no enclosing element named
     * MESSAGE_NAME. A null field is passed to createEscapeString as it is.
     */
    @Override
    public String getXmlContent() {
        StringBuffer content = new StringBuffer();

        content.append(createTag(APP_NAME_TAG) + createEscapeString(appName) + createEndTag(APP_NAME_TAG));
        content.append(createTag(MERCHANT_ID_TAG) + createEscapeString(merchantId) + createEndTag(MERCHANT_ID_TAG));
        content.append(createTag(CONTACT_ID_TAG) + createEscapeString(contactId) + createEndTag(CONTACT_ID_TAG));
        content.append(createTag(TRANSACTION_RESPONSE_TAG) + createEscapeString(transactionResponse) + createEndTag(TRANSACTION_RESPONSE_TAG));
        content.append(createTag(TRANSACTION_TYPE_TAG) + createEscapeString(transactionType) + createEndTag(TRANSACTION_TYPE_TAG));
        content.append(createTag(ORDER_ID_TAG) + createEscapeString(orderId) + createEndTag(ORDER_ID_TAG));
        content.append(createTag(TOTAL_TAG) + createEscapeString(total) + createEndTag(TOTAL_TAG));
        content.append(createTag(CURRENCY_TAG) + createEscapeString(currency) + createEndTag(CURRENCY_TAG));
        // The boolean becomes the text true or false before escaping, and Boolean.valueOf in
        // initMessage reads that text back to the same value.
        content.append(createTag(SUCCESS_TAG) + createEscapeString(String.valueOf(success)) + createEndTag(SUCCESS_TAG));
        content.append(createTag(ERROR_MESSAGE_TAG) + createEscapeString(errorMessage) + createEndTag(ERROR_MESSAGE_TAG));
        content.append(createTag(TRANS_AUTH_CODE_TAG) + createEscapeString(transactionAuthCode) + createEndTag(TRANS_AUTH_CODE_TAG));
        content.append(createTag(TRANS_HOST_REF_NUM_TAG) + createEscapeString(transactionHostRefNum) + createEndTag(TRANS_HOST_REF_NUM_TAG));
        content.append(createTag(TRANS_PROC_RETURN_CODE_TAG) + createEscapeString(transactionProcReturnCode) + createEndTag(TRANS_PROC_RETURN_CODE_TAG));
        content.append(createTag(PRODUCT_TAG) + createEscapeString(product) + createEndTag(PRODUCT_TAG));
        content.append(createTag(MERCHANT_NAME_TAG) + createEscapeString(merchantName) + createEndTag(MERCHANT_NAME_TAG));
        content.append(createTag(MERCHANT_ADDRESS_TAG) + createEscapeString(merchantAddress) + createEndTag(MERCHANT_ADDRESS_TAG));
        content.append(createTag(MERCHANT_PIB_TAG) + createEscapeString(merchantPib) + createEndTag(MERCHANT_PIB_TAG));
        content.append(createTag(TRANSACTION_ID_TAG) + createEscapeString(transactionId) + createEndTag(TRANSACTION_ID_TAG));
        content.append(createTag(TRANSACTION_DATE_TAG) + createEscapeString(transactionDate) + createEndTag(TRANSACTION_DATE_TAG));
        content.append(createTag(SAGA_ID_TAG) + createEscapeString(sagaId) + createEndTag(SAGA_ID_TAG));
        content.append(createTag(CONNECTOR_ID_TAG) + createEscapeString(connectorId) + createEndTag(CONNECTOR_ID_TAG));

        return content.toString();
    }

    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    /**
     * Fills the fields from parsed elements and does nothing when the list is null or empty.
     * Top-level elements not named MESSAGE_NAME are skipped without logging. A field whose tag is
     * absent keeps its current value, so a second call merges into the first instead of resetting
     * it.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        if(inData == null || inData.size() == 0) {
            return;
        }

        for(IQChildElement data : inData) {
            // The match is exact and case-sensitive, so an element named SaleResponseMessage2
            // would be skipped.
            if(data.getName().equals(MESSAGE_NAME)) {
                // When a tag occurs more than once among the children, each match overwrites the
                // field, so the last occurrence wins.
                for(IQChildElement info : data.getChildren()) {
                    if(info.getName().equals(APP_NAME_TAG)) {
                        appName = info.getValue();
                    } else if(info.getName().equals(MERCHANT_ID_TAG)) {
                        merchantId = info.getValue();
                    } else if(info.getName().equals(CONTACT_ID_TAG)) {
                        contactId = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_RESPONSE_TAG)) {
                        transactionResponse = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_TYPE_TAG)) {
                        transactionType = info.getValue();
                    } else if(info.getName().equals(ORDER_ID_TAG)) {
                        orderId = info.getValue();
                    } else if(info.getName().equals(TOTAL_TAG)) {
                        total = info.getValue();
                    } else if(info.getName().equals(CURRENCY_TAG)) {
                        currency = info.getValue();
                    } else if(info.getName().equals(SUCCESS_TAG)) {
                        // Boolean.valueOf yields true only for the text true in any letter case;
                        // null, "1" or "yes" all give false.
                        success = Boolean.valueOf(info.getValue());
                    } else if(info.getName().equals(ERROR_MESSAGE_TAG)) {
                        errorMessage = info.getValue();
                    } else if(info.getName().equals(TRANS_AUTH_CODE_TAG)) {
                        transactionAuthCode = info.getValue();
                    } else if(info.getName().equals(TRANS_HOST_REF_NUM_TAG)) {
                        transactionHostRefNum = info.getValue();
                    } else if(info.getName().equals(TRANS_PROC_RETURN_CODE_TAG)) {
                        transactionProcReturnCode = info.getValue();
                    } else if(info.getName().equals(PRODUCT_TAG)) {
                        product = info.getValue();
                    } else if(info.getName().equals(MERCHANT_NAME_TAG)) {
                        merchantName = info.getValue();
                    } else if(info.getName().equals(MERCHANT_ADDRESS_TAG)) {
                        merchantAddress = info.getValue();
                    } else if(info.getName().equals(MERCHANT_PIB_TAG)) {
                        merchantPib = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_ID_TAG)) {
                        transactionId = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_DATE_TAG)) {
                        transactionDate = info.getValue();
                    } else if(info.getName().equals(SAGA_ID_TAG)) {
                        sagaId = info.getValue();
                    } else if(info.getName().equals(CONNECTOR_ID_TAG)) {
                        connectorId = info.getValue();
                    } else {
                        // Unrecognised children are only logged at debug level. A sender using
                        // other tag names, such as the camelCase names of the response-3 format,
                        // therefore leaves those fields unset without any error.
                        Log.d("GPEKRM", "Unknown message tag: " + info.toString());
                    }
                }
            }
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns false both for a failed sale and when no success tag was parsed.
     */
    public boolean isSuccess() {
        return success;
    }

    public String getTransactionResponse() {
        return transactionResponse;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTransactionAuthCode() {
        return transactionAuthCode;
    }

    public String getTransactionHostRefNum() {
        return transactionHostRefNum;
    }

    public String getTransactionProcReturnCode() {
        return transactionProcReturnCode;
    }

    public String getProduct() {
        return product;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public String getMerchantPib() {
        return merchantPib;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getSagaId() {
        return sagaId;
    }

    /**
     * The only setter. A saga id set here is what getXmlContent writes afterwards, and a later
     * initMessage containing saga_id overwrites it.
     */
    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }

    public String getConnectorId() {
        return connectorId;
    }
}
