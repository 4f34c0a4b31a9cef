/*
 * Carries the result of a pre-authorization exchange under the name preauthresponse3, in both
 * directions. initMessage fills the fields from the children of a parsed element whose name
 * matches MESSAGE_NAME. getXmlContent writes the same fields back out as sibling elements, and the
 * getters expose them. Reading and writing use one shared set of tag constants, so a value written
 * under a tag is read back into the same field. Every field is a String except success, which is
 * parsed to a boolean.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

public class SnaPiPreAuthResponseMessage3 extends SystemMessage implements Serializable{
    
    public static final String MESSAGE_NAME = "preauthresponse3";
    /**
     * Built by concatenation, so the namespace is "rs.tp.snapi3.preauthresponse3"; changing
     * MESSAGE_NAME changes both this value and the element name that initMessage looks for.
     */
    public static final String NAMESPACE = "rs.tp.snapi3." + MESSAGE_NAME;

    /**
     * Each tag constant is used both to emit an element in getXmlContent and to recognize it in
     * initMessage, so renaming one changes both the wire name and what is parsed.
     */
    private static final String CLIENT_ID_TAG = "clientId";
    private static final String TRANSACTION_RESPONSE_TAG = "transactionResponse";
    private static final String TRANSACTION_TYPE_TAG = "transactionType";
    private static final String ORDER_ID_TAG = "orderId";
    private static final String TOTAL_TAG = "total";
    private static final String CURRENCY_TAG = "currency";
    private static final String SUCCESS_TAG = "success";
    private static final String ERROR_MESSAGE_TAG = "errMsg";
    private static final String TRANS_AUTH_CODE_TAG = "authCode";
    private static final String TRANS_HOST_REF_NUM_TAG ="hostRefNum";
    private static final String TRANS_PROC_RETURN_CODE_TAG = "procReturnCode";
    private static final String PRODUCT_TAG = "product";
    private static final String COMPANY_NAME_TAG = "companyName";
    private static final String COMPANY_ADDRESS_TAG = "companyAddress";
    private static final String COMPANY_PIB_TAG = "companyPib";
    private static final String TRANSACTION_ID_TAG = "transId";
    private static final String TRANSACTION_DATE_TAG = "transactionDate";
    private static final String EXTRAS_TAG = "extras";
    private static final String SAGA_ID_TAG = "sagaId";
    private static final String CONNECTOR_ID_TAG ="connectorId";
    private static final String THUMB_IMAGES_TAG = "images";

    /**
     * A primitive, so it is false on a fresh object and stays false until a success element is
     * read.
     */
    private boolean success;    
    private String clientId;    
    private String transactionId;    
    private String total;    
    private String orderId;    
    private String transactionResponse;    
    private String transactionProcReturnCode; 
    private String errorMessage;    
    private String currency;    
    private String product;    
    private String companyName;    
    private String companyAddress;    
    private String companyPib;    
    private String transactionHostRefNum;    
    private String transactionDate;
    private String transactionAuthCode;
    /**
     * Holds the text of the images element as one undivided string; nothing here splits it into
     * separate images.
     */
    private String thumb_images;
    private String transactionType;
    private String sagaId;
    private String connectorId;
    
    
    
    @Override
    public String getXmlContent() {
        
        // Each field becomes an opening tag, its value passed through createEscapeString, and a
        // closing tag. The result is a flat run of sibling elements with no wrapping element of
        // its own.
        StringBuffer returnString = new StringBuffer();
        returnString.append(createTag(CLIENT_ID_TAG)).append(createEscapeString(clientId)).append(createEndTag(CLIENT_ID_TAG));
        returnString.append(createTag(TRANSACTION_RESPONSE_TAG)).append(createEscapeString(transactionResponse)).append(createEndTag(TRANSACTION_RESPONSE_TAG));
        returnString.append(createTag(TRANSACTION_TYPE_TAG)).append(createEscapeString(transactionType)).append(createEndTag(TRANSACTION_TYPE_TAG));
        returnString.append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG));
        returnString.append(createTag(TOTAL_TAG)).append(createEscapeString(total)).append(createEndTag(TOTAL_TAG));
        returnString.append(createTag(CURRENCY_TAG)).append(createEscapeString(currency)).append(createEndTag(CURRENCY_TAG));
        // String.valueOf turns the boolean into "true" or "false", which Boolean.valueOf in
        // initMessage reads back to the same value.
        returnString.append(createTag(SUCCESS_TAG)).append(createEscapeString(String.valueOf(success))).append(createEndTag(SUCCESS_TAG));
        returnString.append(createTag(ERROR_MESSAGE_TAG)).append(createEscapeString(errorMessage)).append(createEndTag(ERROR_MESSAGE_TAG));
        returnString.append(createTag(TRANS_AUTH_CODE_TAG)).append(createEscapeString(transactionAuthCode)).append(createEndTag(TRANS_AUTH_CODE_TAG));
        returnString.append(createTag(TRANS_HOST_REF_NUM_TAG)).append(createEscapeString(transactionHostRefNum)).append(createEndTag(TRANS_HOST_REF_NUM_TAG));
        returnString.append(createTag(TRANS_PROC_RETURN_CODE_TAG)).append(createEscapeString(transactionProcReturnCode)).append(createEndTag(TRANS_PROC_RETURN_CODE_TAG));
        returnString.append(createTag(PRODUCT_TAG)).append(createEscapeString(product)).append(createEndTag(PRODUCT_TAG));
        returnString.append(createTag(COMPANY_NAME_TAG)).append(createEscapeString(companyName)).append(createEndTag(COMPANY_NAME_TAG));
        returnString.append(createTag(COMPANY_ADDRESS_TAG)).append(createEscapeString(companyAddress)).append(createEndTag(COMPANY_ADDRESS_TAG));
        returnString.append(createTag(COMPANY_PIB_TAG)).append(createEscapeString(companyPib)).append(createEndTag(COMPANY_PIB_TAG));
        returnString.append(createTag(TRANSACTION_ID_TAG)).append(createEscapeString(transactionId)).append(createEndTag(TRANSACTION_ID_TAG));
        returnString.append(createTag(TRANSACTION_DATE_TAG)).append(createEscapeString(transactionDate)).append(createEndTag(TRANSACTION_DATE_TAG));
             returnString.append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG));
                  returnString.append(createTag(CONNECTOR_ID_TAG)).append(createEscapeString(connectorId)).append(createEndTag(CONNECTOR_ID_TAG));
        // The images element is written last, but initMessage matches children by name, so reading
        // back does not depend on this order.
        returnString.append(createTag(THUMB_IMAGES_TAG)).append(createEscapeString(thumb_images)).append(createEndTag(THUMB_IMAGES_TAG));
        return returnString.toString();
    }

    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    @Override
    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {
        
        // Null or empty input returns at once and leaves every field as it was.
        if (inData == null || inData.size() == 0) {
                return;
        }
        
        // Only top-level elements named exactly MESSAGE_NAME are read and all others are skipped.
        // If several match, each is read in turn and later values overwrite earlier ones.
        for (IQChildElement element : inData) {
            if (element.getName().equals(MESSAGE_NAME)) {
                // Names are compared with equals, so matching is exact and case-sensitive. A
                // repeated tag keeps its last value, and a tag that never appears leaves its field
                // unchanged (null on a new object).
                for (IQChildElement childElement : element.getChildren()) {
                    if (childElement.getName().equals(CLIENT_ID_TAG)) {
                        this.clientId = childElement.getValue();
                    } else if (childElement.getName().equals(TRANSACTION_RESPONSE_TAG)) {
                        this.transactionResponse = childElement.getValue();
                    } else if (childElement.getName().equals(TRANSACTION_TYPE_TAG)) {
                        this.transactionType = childElement.getValue();
                    } else if (childElement.getName().equals(ORDER_ID_TAG)) {
                        this.orderId = childElement.getValue();
                    } else if (childElement.getName().equals(TOTAL_TAG)) {
                        this.total = childElement.getValue();
                    } else if (childElement.getName().equals(CURRENCY_TAG)) {
                        this.currency = childElement.getValue();
                    } else if (childElement.getName().equals(SUCCESS_TAG)) {
                        // Boolean.valueOf yields true only for "true" in any letter case. For
                        // example, "TRUE" gives true, while "yes", "1" or a null value give false.
                        this.success = Boolean.valueOf(childElement.getValue());
                    } else if (childElement.getName().equals(ERROR_MESSAGE_TAG)) {
                        this.errorMessage = childElement.getValue();
                    } else if (childElement.getName().equals(TRANS_AUTH_CODE_TAG)) {
                        this.transactionAuthCode = childElement.getValue();
                    } else if (childElement.getName().equals(TRANS_HOST_REF_NUM_TAG)) {
                        this.transactionHostRefNum = childElement.getValue();
                    } else if (childElement.getName().equals(TRANS_PROC_RETURN_CODE_TAG)) {
                        this.transactionProcReturnCode = childElement.getValue();
                    } else if (childElement.getName().equals(PRODUCT_TAG)) {
                        this.product = childElement.getValue();
                    } else if (childElement.getName().equals(COMPANY_NAME_TAG)) {
                        this.companyName = childElement.getValue();
                    } else if (childElement.getName().equals(COMPANY_ADDRESS_TAG)) {
                        this.companyAddress = childElement.getValue();
                    } else if (childElement.getName().equals(COMPANY_PIB_TAG)) {
                        this.companyPib = childElement.getValue();
                    } else if (childElement.getName().equals(TRANSACTION_ID_TAG)) {
                        this.transactionId = childElement.getValue();
                    } else if (childElement.getName().equals(TRANSACTION_DATE_TAG)) {
                        this.transactionDate = childElement.getValue();
                    } else if (childElement.getName().equals(EXTRAS_TAG)) {
                        for (IQChildElement extraChildElement : childElement.getChildren()) {
                        }
                    } else if (childElement.getName().equals(SAGA_ID_TAG)) {
                        this.sagaId = childElement.getValue();
                    } else if (childElement.getName().equals(CONNECTOR_ID_TAG)) {
                        this.connectorId = childElement.getValue();
                    } else if (childElement.getName().equals(THUMB_IMAGES_TAG)) {
                        this.thumb_images = childElement.getValue();
                    } else {
                        // An unrecognized child is only logged at debug level. The loop continues,
                        // so one unexpected tag does not stop the other fields from being read.
                        Log.d("GPEKRM", "Unknown message tag: " + childElement.toString());
                    }
                }
            }
        }
        
        
    }

    @Override
    public String getTo() {
        // Returns null, so this message supplies no recipient of its own.
        return null;
    }

    @Override
    public String getFrom() {
        return null;
    }

    /**
     * The getters return the raw strings as parsed: null for any tag that was never received.
     * isSuccess instead returns false in that case.
     */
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

    public String getThumbImages() {
        return thumb_images;
    }
}
