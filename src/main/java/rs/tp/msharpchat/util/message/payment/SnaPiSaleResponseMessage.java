/*
 * Holds the result of a sale, filled in by parsing the XML child elements passed to initMessage
 * and readable through getters. initMessage looks for top-level elements named MESSAGE_NAME and
 * copies each recognized child into the field with the matching tag; unrecognized children are
 * logged and skipped. getXmlContent writes the same twenty fields back out in the order that
 * initMessage tests them, so parsing and serializing use one shared set of tag constants. Fields
 * start out null, or false for success, and stay that way until a matching tag is parsed. The only
 * setter is the one for sagaId.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable; every instance field is a String or a boolean, which Java serialization
 * can write directly.
 */
public class SnaPiSaleResponseMessage extends SystemMessage implements Serializable {

    /**
     * The message name and namespace are public here, so code outside the class can read the exact
     * strings this class matches and returns.
     */
    public static final String MESSAGE_NAME = "saleresponsemessage"; //$NON-NLS-1$
    public static final String NAMESPACE = "rs.tp.snapi.saleresponsemessage"; //$NON-NLS-1$

    /**
     * Each tag constant is used twice: by getXmlContent to write an element and by initMessage to
     * recognize it, so changing one changes both directions at once.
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
     * There is no constructor that sets these fields; they stay null until initMessage assigns
     * them from a child element with the matching tag.
     */
    private String appName;
    private String merchantId;
    private String contactId;
    private String transactionResponse;
    private String transactionType;
    private String orderId;
    private String total;
    private String currency;
    /**
     * success defaults to false, so a response with no success element reads as unsuccessful.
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

    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    @Override
    public String getXmlContent() {
        // Writes twenty elements in the same order as the name checks in initMessage; any field
        // that was never parsed is passed to createEscapeString as null.
        StringBuffer sb = new StringBuffer();
        sb.append(createTag(APP_NAME_TAG))
                .append(createEscapeString(appName))
                .append(createEndTag(APP_NAME_TAG));
        sb.append(createTag(MERCHANT_ID_TAG))
                .append(createEscapeString(merchantId))
                .append(createEndTag(MERCHANT_ID_TAG));
        sb.append(createTag(CONTACT_ID_TAG))
                .append(createEscapeString(contactId))
                .append(createEndTag(CONTACT_ID_TAG));
        sb.append(createTag(TRANSACTION_RESPONSE_TAG))
                .append(createEscapeString(transactionResponse))
                .append(createEndTag(TRANSACTION_RESPONSE_TAG));
        sb.append(createTag(TRANSACTION_TYPE_TAG))
                .append(createEscapeString(transactionType))
                .append(createEndTag(TRANSACTION_TYPE_TAG));
        sb.append(createTag(ORDER_ID_TAG))
                .append(createEscapeString(orderId))
                .append(createEndTag(ORDER_ID_TAG));
        sb.append(createTag(TOTAL_TAG))
                .append(createEscapeString(total))
                .append(createEndTag(TOTAL_TAG));
        sb.append(createTag(CURRENCY_TAG))
                .append(createEscapeString(currency))
                .append(createEndTag(CURRENCY_TAG));
        // The boolean is written as "true" or "false", which Boolean.valueOf in initMessage reads
        // back as the same value.
        sb.append(createTag(SUCCESS_TAG))
                .append(createEscapeString(String.valueOf(success)))
                .append(createEndTag(SUCCESS_TAG));
        sb.append(createTag(ERROR_MESSAGE_TAG))
                .append(createEscapeString(errorMessage))
                .append(createEndTag(ERROR_MESSAGE_TAG));
        sb.append(createTag(TRANS_AUTH_CODE_TAG))
                .append(createEscapeString(transactionAuthCode))
                .append(createEndTag(TRANS_AUTH_CODE_TAG));
        sb.append(createTag(TRANS_HOST_REF_NUM_TAG))
                .append(createEscapeString(transactionHostRefNum))
                .append(createEndTag(TRANS_HOST_REF_NUM_TAG));
        sb.append(createTag(TRANS_PROC_RETURN_CODE_TAG))
                .append(createEscapeString(transactionProcReturnCode))
                .append(createEndTag(TRANS_PROC_RETURN_CODE_TAG));
        sb.append(createTag(PRODUCT_TAG))
                .append(createEscapeString(product))
                .append(createEndTag(PRODUCT_TAG));
        sb.append(createTag(MERCHANT_NAME_TAG))
                .append(createEscapeString(merchantName))
                .append(createEndTag(MERCHANT_NAME_TAG));
        sb.append(createTag(MERCHANT_ADDRESS_TAG))
                .append(createEscapeString(merchantAddress))
                .append(createEndTag(MERCHANT_ADDRESS_TAG));
        sb.append(createTag(MERCHANT_PIB_TAG))
                .append(createEscapeString(merchantPib))
                .append(createEndTag(MERCHANT_PIB_TAG));
        sb.append(createTag(TRANSACTION_ID_TAG))
                .append(createEscapeString(transactionId))
                .append(createEndTag(TRANSACTION_ID_TAG));
        sb.append(createTag(TRANSACTION_DATE_TAG))
                .append(createEscapeString(transactionDate))
                .append(createEndTag(TRANSACTION_DATE_TAG));
        sb.append(createTag(SAGA_ID_TAG))
                .append(createEscapeString(sagaId))
                .append(createEndTag(SAGA_ID_TAG));
        
        return sb.toString();
    }

    /**
     * Unlike the request messages, this class returns null as its message type.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {
        // A null or empty list returns immediately and leaves every field unchanged, including
        // values from any earlier call.
        if (inData == null || inData.size() == 0)
            return;
        // Only top-level elements whose name equals MESSAGE_NAME are read; any other element is
        // skipped without logging. If several elements match, their children are processed in list
        // order, so later values overwrite earlier ones.
        for (IQChildElement element : inData) {
            if (element.getName().equals(MESSAGE_NAME)) {
                // Each child name is tested against the tags in turn, and the first match assigns
                // one field. A repeated child tag overwrites the earlier value, and a child
                // matching no tag is logged at debug level with its toString output.
                for (IQChildElement dataElement : element.getChildren()) {
                    // success is parsed with Boolean.valueOf, which returns true only when the
                    // text is "true" in any letter case. For example, "TRUE" gives true, while
                    // "yes", "1" and null all give false.
                    if (dataElement.getName().equals(APP_NAME_TAG))
                        appName = dataElement.getValue();
                    else if (dataElement.getName().equals(MERCHANT_ID_TAG))
                        merchantId = dataElement.getValue();
                    else if (dataElement.getName().equals(CONTACT_ID_TAG))
                        contactId = dataElement.getValue();  
                    else if (dataElement.getName().equals(TRANSACTION_RESPONSE_TAG))
                        transactionResponse = dataElement.getValue();  
                    else if (dataElement.getName().equals(TRANSACTION_TYPE_TAG))
                        transactionType = dataElement.getValue();  
                    else if (dataElement.getName().equals(ORDER_ID_TAG))
                        orderId = dataElement.getValue();  
                    else if (dataElement.getName().equals(TOTAL_TAG))
                        total = dataElement.getValue();
                    else if (dataElement.getName().equals(CURRENCY_TAG))
                        currency = dataElement.getValue();  
                    else if (dataElement.getName().equals(SUCCESS_TAG))
                        success = Boolean.valueOf(dataElement.getValue());  
                    else if (dataElement.getName().equals(ERROR_MESSAGE_TAG))
                        errorMessage = dataElement.getValue();
                    else if (dataElement.getName().equals(TRANS_AUTH_CODE_TAG))
                        transactionAuthCode = dataElement.getValue();  
                    else if (dataElement.getName().equals(TRANS_HOST_REF_NUM_TAG))
                        transactionHostRefNum = dataElement.getValue();  
                    else if (dataElement.getName().equals(TRANS_PROC_RETURN_CODE_TAG))
                        transactionProcReturnCode = dataElement.getValue();  
                    else if (dataElement.getName().equals(PRODUCT_TAG))
                        product = dataElement.getValue();
                    else if (dataElement.getName().equals(MERCHANT_NAME_TAG))
                        merchantName = dataElement.getValue();  
                    else if (dataElement.getName().equals(MERCHANT_ADDRESS_TAG))
                        merchantAddress = dataElement.getValue();  
                    else if (dataElement.getName().equals(MERCHANT_PIB_TAG))
                        merchantPib = dataElement.getValue();  
                    else if (dataElement.getName().equals(TRANSACTION_ID_TAG))
                        transactionId = dataElement.getValue();
                    else if (dataElement.getName().equals(TRANSACTION_DATE_TAG))
                        transactionDate = dataElement.getValue();  
                    else if (dataElement.getName().equals(SAGA_ID_TAG))
                        sagaId = dataElement.getValue();
                    else
                        Log.d("GPEKRM", "Unknown message tag: " + dataElement.toString());
                }
            }
        }
    }

    /**
     * Each getter returns the field as parsed, or null if its tag was absent or initMessage has
     * not been called.
     */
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
     * Both getFrom and getTo return null, so this class names no sender or recipient.
     */
    @Override
    public String getFrom() {
        return null;
    }

    @Override
    public String getTo() {
        return null;
    }

    /**
     * Returns false when the success element was absent, was not "true" in any letter case, or has
     * not been parsed yet.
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
     * sagaId is the only field with a setter; a value set here is written out by getXmlContent and
     * replaced if a later initMessage call parses a saga_id element.
     */
    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }

}
