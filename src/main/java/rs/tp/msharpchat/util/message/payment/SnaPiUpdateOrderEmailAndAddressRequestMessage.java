/*
 * Builds an outgoing request to update the email and address of an order. It carries an app name,
 * contact id, order id, email, address and client id, all set once by the constructor.
 * getXmlContent is the only method that reads these fields and writes them as six sibling
 * elements. initMessage does nothing and there are no setters, so the constructor is the only
 * source of values. The message is typed Get and has null sender and recipient.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiUpdateOrderEmailAndAddressRequestMessage extends SystemMessage {

    // PRIVATE PART //

    public static final String CONTACT_INFO_TAG = "contact_info";
    /**
     * getMessageName and getMessageNameSpace return these two strings; the numbered variants in
     * this package use different ones.
     */
    private static final String MESSAGE_NAME = "updateorderemailandaddressrequestmessage";
    private static final String NAMESPACE = "rs.tp.snapi.updateorderemailandaddressrequestmessage";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String APP_NAME_TAG = "app_name";
    private static final String CLIENT_ID_TAG = "client_id";
    private static final String USER_EMAIL_TAG = "email";
    private static final String USER_ADDRESS_TAG = "address";
    private static final String CUSTOMER_EMAIL_TAG = "customer_email";
    private static final String CUSTOMER_ADDRESS_TAG = "customer_address";

    private String appName;
    private String contactId;
    private String orderId;
    private String clientId;
    private String email;
    private String address;
    private String customerEmail;
    private String customerAddress;


    /**
     * Constructor
     */
    public SnaPiUpdateOrderEmailAndAddressRequestMessage(
            String appName, String userId, String orderId, String email, String address, String clientId) {
        this.appName = appName;
        // The userId argument is stored as contactId and sent under the contact_id tag.
        this.contactId = userId;
        this.orderId = orderId;
        this.email = email;
        this.address = address;
        this.clientId = clientId;
    }

    /**
     * provide xml formated string (inner message part not outer).
     */
    @Override
    public String getXmlContent() {

        // Writes app_name, contact_id, order_id, email, address and client_id in that order. Each
        // constructor argument is passed as given to createEscapeString between its opening and
        // closing tags.
        return new StringBuffer().
                append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG)).
                append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG)).
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag(USER_EMAIL_TAG)).append(createEscapeString(email)).append(createEndTag(USER_EMAIL_TAG)).
                append(createTag(USER_ADDRESS_TAG)).append(createEscapeString(address)).append(createEndTag(USER_ADDRESS_TAG)).
                append(createTag(CLIENT_ID_TAG)).append(createEscapeString(clientId)).append(createEndTag(CLIENT_ID_TAG)).
                toString();
    }

    /**
     * Init message fileds.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        //This message wont be recived.
    }

    /**
     * Return Messages type
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        // Sent with the Get type, unlike the third variant in this package, which uses Result.
        return IMSharpSystemMessageType.Get;
    }

    /**
     * Returns message from.
     */
    @Override
    public String getFrom() {
        // No sender is set on the message itself.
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
        // No recipient is set on the message itself.
        return null;
    }
}
