/*
 * Carries the second variant of the order email and address update reply. Its app name, contact
 * id, order id, email, address, success flag and connector id are filled only by initMessage,
 * which copies the matching child elements of a message with this name. getXmlContent writes the
 * seven fields back out in a fixed order, and the getters read them. There is no error code or
 * error message, so success is the only outcome signal. getMessageType, getFrom and getTo return
 * null.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

public class SnaPiUpdateOrderEmailAndAddressResponseMessage2 extends SystemMessage implements Serializable {

    // PRIVATE PART //

    public static final String MESSAGE_NAME = "updateorderemailandaddressresponse2";
    /**
     * initMessage reads only children whose name equals MESSAGE_NAME, so a child carrying the
     * first reply's name, which ends in responsemessage, is skipped here.
     */
    public static final String NAMESPACE = "rs.tp.snapi2.updateorderemailandaddressresponse2";

    private static final String APP_NAME_TAG = "app_name";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String USER_EMAIL_TAG = "email";
    private static final String USER_ADDRESS_TAG = "address";
    private static final String SUCCESS_TAG = "success";
    /**
     * The only camelCase tag in this class, matching the tag used by the second request variant.
     */
    private static final String CONNECTOR_ID_TAG = "connectorId";

    private String appName;
    private String contactId;
    private String orderId;
    private String email;
    private String address;
    private boolean success;
    private String connectorId;

    /**
     * The only constructor, and there are no setters, so every field stays null or false until
     * initMessage fills it.
     */
    public SnaPiUpdateOrderEmailAndAddressResponseMessage2() {
    }

    /**
     * provide xml formated string (inner message part not outer).
     */
    @Override
    public String getXmlContent() {

        // Writes app_name, contact_id, order_id, email, address, success and connectorId in that
        // order. Unlike the other fields, connectorId goes through String.valueOf, so a null value
        // is written as the text null. initMessage would read that back as those four letters
        // rather than as null.
        return new StringBuffer().
                append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG)).
                append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG)).
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag(USER_EMAIL_TAG)).append(createEscapeString(email)).append(createEndTag(USER_EMAIL_TAG)).
                append(createTag(USER_ADDRESS_TAG)).append(createEscapeString(address)).append(createEndTag(USER_ADDRESS_TAG)).
                append(createTag((SUCCESS_TAG))).append(createEscapeString(String.valueOf(success))).append(createEndTag(SUCCESS_TAG)).
                append(createTag(CONNECTOR_ID_TAG)).append(createEscapeString(String.valueOf(connectorId))).append(createEndTag(CONNECTOR_ID_TAG)).
                toString();
    }

    /**
     * Init message fileds.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {

        // A null or empty list returns at once and leaves all fields unchanged.
        if(inData == null || inData.size() == 0)
            return;

        // Several children with the message name are read one after another, so the last value
        // seen for each tag wins.
        for(IQChildElement child : inData){
            if(!child.getName().equals(MESSAGE_NAME))
                continue;

            for(IQChildElement grandchild : child.getChildren()){

                // Tags are matched exactly and case-sensitively. success becomes true only for the
                // text true ignoring case. Unknown tags are logged at debug level under the same
                // log tag as the first reply, and absent tags leave their fields as they were.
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
                else if(grandchild.getName().equals(CONNECTOR_ID_TAG))
                    this.connectorId = grandchild.getValue();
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
        // No type is given, as in the first reply.
        return null;
    }

    /**
     * Returns message from.
     */
    @Override
    public String getFrom() {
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

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns the text of the last connectorId element read, or null if none was read.
     */
    public String getConnectorId() {
        return connectorId;
    }
}
