/*
 * Holds a payment status reply made of an app name, contact id, order id, success flag, error text
 * and saga id. initMessage copies these from the parsed child elements of a message with the
 * expected name. getXmlContent writes them back as six sibling elements in a fixed order, and the
 * getters read them. setSagaId is the only way to change a field after parsing. getMessageType,
 * getFrom and getTo return null, so only the name and namespace identify this message.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiSendPaymentStatusResponseMessage extends SystemMessage {

    /**
     * initMessage compares each top-level child name with this exact string, so any child with
     * another name is skipped along with everything inside it.
     */
    public static final String MESSAGE_NAME = "sendpaymentstatusresponsemessage";

    public static final String NAMESPACE = "rs.tp.snapi.sendpaymentstatusresponsemessage";

    private static final String APP_NAME_TAG = "app_name";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String SUCCESS_TAG = "success";
    private static final String ERROR_MESSAGE_TAG = "error";
    private static final String SAGA_ID_TAG = "saga_id";

    private String appName;
    private String contactId;
    private String orderId;
    /**
     * Stays false unless a success element is parsed whose text is true, in any letter case.
     */
    private boolean success;
    private String errorMessage;
    private String sagaId;

    /**
     * Writes the fields in the order app_name, contact_id, order_id, success, error, saga_id, each
     * between an opening and closing tag of its own name. success is first turned into the text
     * true or false.
     */
    public String getXmlContent() {

        return new StringBuffer().
                append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG)).
                append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG)).
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag((SUCCESS_TAG))).append(createEscapeString(String.valueOf(success))).append(createEndTag(SUCCESS_TAG)).
                append(createTag(ERROR_MESSAGE_TAG)).append(createEscapeString(errorMessage)).append(createEndTag(ERROR_MESSAGE_TAG)).
                append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG)).
                toString();
    }

    public void initMessage(List<IQChildElement> inData) {

        // A null or empty list returns at once and leaves every field as it was.
        if(inData == null || inData.size() == 0)
            return;

        // If several children carry the message name, each is read in turn, so a value from a
        // later one overwrites the same field from an earlier one.
        for(IQChildElement child : inData){
            if(!child.getName().equals(MESSAGE_NAME))
                continue;

            for(IQChildElement grandchild : child.getChildren()){

                // Tag names are matched exactly and case-sensitively, and a field whose tag is
                // absent keeps its previous value. For success, Boolean.valueOf gives true only
                // for the text true ignoring case, so 1, yes or a null value all give false.
                // Unknown tags are only logged at debug level, and the loop goes on.
                if(grandchild.getName().equals(APP_NAME_TAG))
                    this.appName = grandchild.getValue();
                else if(grandchild.getName().equals(CONTACT_ID_TAG))
                    this.contactId = grandchild.getValue();
                else if(grandchild.getName().equals(ORDER_ID_TAG))
                    this.orderId = grandchild.getValue();
                else if(grandchild.getName().equals(SUCCESS_TAG))
                    this.success = Boolean.valueOf(grandchild.getValue());
                else if(grandchild.getName().equals(ERROR_MESSAGE_TAG))
                    this.errorMessage = grandchild.getValue();
                else if (grandchild.getName().equals(SAGA_ID_TAG))
                    this.sagaId = grandchild.getValue();
                else
                    Log.d("SSPSRM","Unknown message tag: " + grandchild.toString());
            }
        }
    }

    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

    public String getFrom(){
        return null;
    }

    public String getTo(){
        return null;
    }

    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    public String getMessageName() {
        return MESSAGE_NAME;
    }

    public String getAppName() {
        return appName;
    }

    public String getContactId() {
        return contactId;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSagaId() {
        return sagaId;
    }

    /**
     * Replaces the parsed saga id; a later getXmlContent call writes this new value.
     */
    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }
}
