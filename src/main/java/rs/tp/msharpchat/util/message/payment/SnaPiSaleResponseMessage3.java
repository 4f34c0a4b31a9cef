/*
 * Holds a sale result in the camelCase tag format as string fields plus a success flag, parsed
 * from XML child elements and written back out as tags. initMessage reads the children of the
 * element named MESSAGE_NAME into fields, accepting an extras element without keeping its content.
 * getXmlContent emits the stored fields in a fixed order, and that order does not include extras.
 * Getters expose the values, and nothing changes them after parsing. Most tag names differ from
 * the snake_case response-2 format, such as errMsg, authCode and transId; only shared names like
 * total, currency, success, product and connectorId are read by both parsers.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

/**
 * No constructor is declared, so every String field is null and success is false until initMessage
 * fills them.
 */
public class SnaPiSaleResponseMessage3 extends SystemMessage implements Serializable {

    /**
     * Returned by getMessageNameSpace and getMessageName; MESSAGE_NAME is also the element
     * initMessage looks for.
     */
    public static final String NAMESPACE = "rs.tp.snapi3.saleresponse3";
    public static final String MESSAGE_NAME = "saleresponse3";

    private static final String CLIENT_ID_TAG = "clientId";
    private static final String TRANSACTION_RESPONSE_TAG = "transactionResponse";
    private static final String TRANSACTION_TYPE_TAG = "transactionType";
    private static final String ORDER_ID_TAG = "orderId";
    private static final String TOTAL_TAG = "total";
    private static final String CURRENCY_TAG = "currency";
    private static final String SUCCESS_TAG = "success";
    /**
     * The tags for error, auth code, host reference, return code and transaction id are shorter
     * than the fields they fill, so they can't be found by searching for the field name.
     */
    private static final String ERROR_MESSAGE_TAG = "errMsg";
    private static final String TRANS_AUTH_CODE_TAG = "authCode";
    private static final String TRANS_HOST_REF_NUM_TAG = "hostRefNum";
    private static final String TRANS_PROC_RETURN_CODE_TAG = "procReturnCode";
    private static final String PRODUCT_TAG = "product";
    private static final String COMPANY_NAME_TAG = "companyName";
    private static final String COMPANY_ADDRESS_TAG = "companyAddress";
    private static final String COMPANY_PIB_TAG = "companyPib";
    private static final String TRANSACTION_ID_TAG = "transId";
    private static final String TRANSACTION_DATE_TAG = "transactionDate";
    private static final String SAGA_ID_TAG = "sagaId";
    /**
     * Recognised by initMessage but never written by getXmlContent, so extras do not survive a
     * parse followed by re-serialising.
     */
    private static final String EXTRAS_TAG = "extras";
    private static final String CONNECTOR_ID_TAG = "connectorId";
    /**
     * The images tag fills thumb_images, which getThumbImages returns.
     */
    private static final String THUMB_IMAGES_TAG = "images";

    private String clientId;
    private String transactionResponse;
    private String transactionType;
    private String orderId;
    private String total;
    private String currency;
    private boolean success;
    private String errorMessage;
    private String transactionAuthCode;
    private String transactionHostRefNum;
    private String transactionProcReturnCode;
    private String product;
    private String companyName;
    private String companyAddress;
    private String companyPib;
    private String transactionId;
    private String transactionDate;
    private String sagaId;
    private String connectorId;
    /**
     * Stored as the single text value of the images element, with no splitting into separate
     * entries.
     */
    private String thumb_images;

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
     * Appends one start tag, escaped value and end tag per field in declaration order, ending with
     * images. The output has no enclosing MESSAGE_NAME element, and null fields are passed to
     * createEscapeString as they are.
     */
    @Override
    public String getXmlContent() {
        StringBuffer content = new StringBuffer();

        content.append(createTag(CLIENT_ID_TAG) + createEscapeString(clientId) + createEndTag(CLIENT_ID_TAG));
        content.append(createTag(TRANSACTION_RESPONSE_TAG) + createEscapeString(transactionResponse) + createEndTag(TRANSACTION_RESPONSE_TAG));
        content.append(createTag(TRANSACTION_TYPE_TAG) + createEscapeString(transactionType) + createEndTag(TRANSACTION_TYPE_TAG));
        content.append(createTag(ORDER_ID_TAG) + createEscapeString(orderId) + createEndTag(ORDER_ID_TAG));
        content.append(createTag(TOTAL_TAG) + createEscapeString(total) + createEndTag(TOTAL_TAG));
        content.append(createTag(CURRENCY_TAG) + createEscapeString(currency) + createEndTag(CURRENCY_TAG));
        // success is written as the text true or false, which initMessage reads back unchanged
        // through Boolean.valueOf.
        content.append(createTag(SUCCESS_TAG) + createEscapeString(String.valueOf(success)) + createEndTag(SUCCESS_TAG));
        content.append(createTag(ERROR_MESSAGE_TAG) + createEscapeString(errorMessage) + createEndTag(ERROR_MESSAGE_TAG));
        content.append(createTag(TRANS_AUTH_CODE_TAG) + createEscapeString(transactionAuthCode) + createEndTag(TRANS_AUTH_CODE_TAG));
        content.append(createTag(TRANS_HOST_REF_NUM_TAG) + createEscapeString(transactionHostRefNum) + createEndTag(TRANS_HOST_REF_NUM_TAG));
        content.append(createTag(TRANS_PROC_RETURN_CODE_TAG) + createEscapeString(transactionProcReturnCode) + createEndTag(TRANS_PROC_RETURN_CODE_TAG));
        content.append(createTag(PRODUCT_TAG) + createEscapeString(product) + createEndTag(PRODUCT_TAG));
        content.append(createTag(COMPANY_NAME_TAG) + createEscapeString(companyName) + createEndTag(COMPANY_NAME_TAG));
        content.append(createTag(COMPANY_ADDRESS_TAG) + createEscapeString(companyAddress) + createEndTag(COMPANY_ADDRESS_TAG));
        content.append(createTag(COMPANY_PIB_TAG) + createEscapeString(companyPib) + createEndTag(COMPANY_PIB_TAG));
        content.append(createTag(TRANSACTION_ID_TAG) + createEscapeString(transactionId) + createEndTag(TRANSACTION_ID_TAG));
        content.append(createTag(TRANSACTION_DATE_TAG) + createEscapeString(transactionDate) + createEndTag(TRANSACTION_DATE_TAG));
        content.append(createTag(SAGA_ID_TAG) + createEscapeString(sagaId) + createEndTag(SAGA_ID_TAG));
        content.append(createTag(CONNECTOR_ID_TAG) + createEscapeString(connectorId) + createEndTag(CONNECTOR_ID_TAG));
        content.append(createTag(THUMB_IMAGES_TAG) + createEscapeString(thumb_images) + createEndTag(THUMB_IMAGES_TAG));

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
     * Returns with no change for a null or empty list and skips top-level elements not named
     * MESSAGE_NAME. Fields without a matching child keep their current values. A repeated child
     * overwrites the earlier value, so the last occurrence wins.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        if(inData == null || inData.size() == 0) {
            return;
        }

        for(IQChildElement data : inData) {
            if(data.getName().equals(MESSAGE_NAME)) {
                for(IQChildElement info : data.getChildren()) {
                    if(info.getName().equals(CLIENT_ID_TAG)) {
                        clientId = info.getValue();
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
                        // Only the text true, in any letter case, gives true; a missing value, "1"
                        // or "yes" leaves success false.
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
                    } else if(info.getName().equals(COMPANY_NAME_TAG)) {
                        companyName = info.getValue();
                    } else if(info.getName().equals(COMPANY_ADDRESS_TAG)) {
                        companyAddress = info.getValue();
                    } else if(info.getName().equals(COMPANY_PIB_TAG)) {
                        companyPib = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_ID_TAG)) {
                        transactionId = info.getValue();
                    } else if(info.getName().equals(TRANSACTION_DATE_TAG)) {
                        transactionDate = info.getValue();
                    } else if(info.getName().equals(EXTRAS_TAG)) {
                        // extras are accepted but not stored
                        for(IQChildElement childElement1 : info.getChildren()) {
                        }
                    } else if(info.getName().equals(SAGA_ID_TAG)) {
                        sagaId = info.getValue();
                    } else if(info.getName().equals(CONNECTOR_ID_TAG)) {
                        connectorId = info.getValue();
                    } else if(info.getName().equals(THUMB_IMAGES_TAG)) {
                        // The images text is kept whole, exactly as getValue returns it.
                        thumb_images = info.getValue();
                    } else {
                        // Unknown children are logged at debug level and otherwise ignored, so
                        // their fields stay unset. This includes snake_case tags from the
                        // response-2 format such as order_id.
                        Log.d("GPEKRM", "Unknown message tag: " + info.toString());
                    }
                }
            }
        }
    }

    public String getClientId() {
        return clientId;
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
     * Returns false both for a failed sale and when no success tag arrived.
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

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public String getCompanyPib() {
        return companyPib;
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

    public String getConnectorId() {
        return connectorId;
    }

    /**
     * Returns the raw images text, or null when no images tag was parsed.
     */
    public String getThumbImages() {
        return thumb_images;
    }
}
