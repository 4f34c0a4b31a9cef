/*
 * Carries the outcome of an order email and address update. It holds an app name, contact id,
 * order id, email, address, success flag, error code and error message. Values come either from
 * initMessage, which copies matching child elements, or from the six-argument constructor.
 * getXmlContent writes all eight fields back out, and the getters read them. getMessageType,
 * getFrom and getTo return null, so only the name and namespace identify the message.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

/**
 * Incoming response to the order email and address request. The no-argument constructor sets
 * nothing, so every field stays at its default until initMessage reads it. It is also the
 * updated order handed to the result screen (an intent extra, saved with Gson).
 */
public class SnaPiUpdateOrderEmailAndAddressResponseMessage extends SystemMessage implements Serializable {

    // PRIVATE PART //

    public static final String MESSAGE_NAME = "updateorderemailandaddressresponsemessage";
    public static final String NAMESPACE = "rs.tp.snapi.updateorderemailandaddressresponsemessage";

    private static final String APP_NAME_TAG = "app_name";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String USER_EMAIL_TAG = "email";
    private static final String USER_ADDRESS_TAG = "address";
    private static final String SUCCESS_TAG = "success";
    private static final String ERROR_CODE_TAG = "error_code";
    /**
     * This reply names its error text error_message, while the payment status reply reads a tag
     * named error.
     */
    private static final String ERROR_MESSAGE_TAG = "error_message";

    private String appName;
    private String contactId;
    private String orderId;
    private String email;
    private String address;
    /**
     * Stays false unless a success element reading true in any letter case is parsed or true is
     * passed to the constructor.
     */
    private boolean success;
    private String errorCode;
    private String errorMessage;

    public SnaPiUpdateOrderEmailAndAddressResponseMessage() {
    }

    /**
     * The order as updated on this side, with no reply behind it. appName and contactId stay null.
     */
    public SnaPiUpdateOrderEmailAndAddressResponseMessage(String orderId, String email, String address, String errorCode, String errorMessage, boolean success) {
        // errorCode and errorMessage are stored as given, including null, and getXmlContent passes
        // them on unchanged to createEscapeString.
        this.orderId = orderId;
        this.email = email;
        this.address = address;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.success = success;
    }

    /**
     * provide xml formated string (inner message part not outer).
     */
    @Override
    public String getXmlContent() {

        // Writes app_name, contact_id, order_id, email, address, success, error_code and
        // error_message in that order. success is written as the text true or false. After the
        // six-argument constructor, the app name and contact id go out as null values.
        return new StringBuffer().
                append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG)).
                append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG)).
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag(USER_EMAIL_TAG)).append(createEscapeString(email)).append(createEndTag(USER_EMAIL_TAG)).
                append(createTag(USER_ADDRESS_TAG)).append(createEscapeString(address)).append(createEndTag(USER_ADDRESS_TAG)).
                append(createTag((SUCCESS_TAG))).append(createEscapeString(String.valueOf(success))).append(createEndTag(SUCCESS_TAG)).
                append(createTag((ERROR_CODE_TAG))).append(createEscapeString(errorCode)).append(createEndTag(ERROR_CODE_TAG)).
                append(createTag((ERROR_MESSAGE_TAG))).append(createEscapeString(errorMessage)).append(createEndTag(ERROR_MESSAGE_TAG)).
                toString();
    }

    /**
     * Init message fileds.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {

        // A null or empty list returns at once, so a no-argument instance keeps every field null
        // or false.
        if(inData == null || inData.size() == 0)
            return;

        // Only children named MESSAGE_NAME are read. If several match, each is processed in turn,
        // and later values overwrite earlier ones.
        for(IQChildElement child : inData){
            if(!child.getName().equals(MESSAGE_NAME))
                continue;

            for(IQChildElement grandchild : child.getChildren()){

                // Tag names must match exactly. parseBoolean gives true only for the text true
                // ignoring case, so 1, yes or a null value set success to false. Unrecognised tags
                // are logged at debug level and skipped, and absent tags leave their fields
                // unchanged.
                if (grandchild.getName().equals(APP_NAME_TAG))
                    this.appName = grandchild.getValue();
                else if(grandchild.getName().equals(CONTACT_ID_TAG))
                    this.contactId = grandchild.getValue();
                else if (grandchild.getName().equals(ORDER_ID_TAG))
                    this.orderId = grandchild.getValue();
                else if (grandchild.getName().equals(USER_EMAIL_TAG))
                    this.email = grandchild.getValue();
                else if (grandchild.getName().equals(USER_ADDRESS_TAG))
                    this.address = grandchild.getValue();
                else if(grandchild.getName().equals(SUCCESS_TAG))
                    this.success = Boolean.parseBoolean(grandchild.getValue());
                else if(grandchild.getName().equals(ERROR_CODE_TAG))
                    this.errorCode = grandchild.getValue();
                else if(grandchild.getName().equals(ERROR_MESSAGE_TAG))
                    this.errorMessage = grandchild.getValue();
                else
                    Log.d("SUOEAARM","Unknown message tag: " + grandchild.toString());
            }
        }
    }

    /**
     * Return Messages type
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        // No type is given, unlike the request variants, which use Get or Result.
        return null;
    }

    /**
     * Returns message from.
     */
    @Override
    public String getFrom() {
        // No sender is set; contactId is reached through getContactId.
        return null;
    }

    /**
     * Return Messages name, same as top xml tag.
     */
    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    /**
     * Returns message namespace,
     */
    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }

    /**
     * Returns message  Recepient.
     */
    @Override
    public String getTo() {
        // No recipient is set on this message.
        return null;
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

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    /**
     * false when nothing set the flag, which is the same result as an explicit failure.
     */
    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
