/*
 * Builds the second variant of the outgoing order email and address update request. It adds a saga
 * id and a connector id to the app name, contact id, order id, email, address and client id of the
 * first variant. The constructor sets all eight fields, and getXmlContent is the only reader,
 * writing them as eight sibling elements. initMessage does nothing and there are no setters. The
 * message is typed Get, and getFrom and getTo return null.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiUpdateOrderEmailAndAddressRequestMessage2 extends SystemMessage {

    // PRIVATE PART //

    public static final String CONTACT_INFO_TAG = "contact_info";
    /**
     * Both the name and the namespace carry a 2 suffix or snapi2 prefix, so this variant is told
     * apart from the first only by these strings.
     */
    private static final String MESSAGE_NAME = "updateorderemailandaddressrequestmessage2";
    private static final String NAMESPACE = "rs.tp.snapi2.updateorderemailandaddressrequestmessage2";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String APP_NAME_TAG = "app_name";
    private static final String CLIENT_ID_TAG = "client_id";
    private static final String USER_EMAIL_TAG = "email";
    private static final String USER_ADDRESS_TAG = "address";
    /**
     * The only camelCase tag in this class; every other tag uses underscores.
     */
    private static final String CONNECTOR_ID_TAG = "connectorId";
    private static final String SAGA_ID_TAG = "saga_id";

    private String appName;
    private String contactId;
    private String orderId;
    private String clientId;
    private String email;
    private String address;
    private String sagaId;
    private String connectorId;

    /**
     * Constructor
     */
    public SnaPiUpdateOrderEmailAndAddressRequestMessage2(String appName, String userId, String orderId, String email, String address, String clientId, String sagaId, String connectorId) {
        // userId is stored as contactId. sagaId and connectorId are the two fields this variant
        // adds to the first.
        this.appName = appName;
        this.contactId = userId;
        this.orderId = orderId;
        this.email = email;
        this.address = address;
        this.clientId = clientId;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
    }

    /**
     * provide xml formated string (inner message part not outer).
     */
    @Override
    public String getXmlContent() {

        // The first six elements match the first variant in order. saga_id and connectorId follow
        // client_id, so the content ends with the two added fields.
        return new StringBuffer().
                append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG)).
                append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG)).
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag(USER_EMAIL_TAG)).append(createEscapeString(email)).append(createEndTag(USER_EMAIL_TAG)).
                append(createTag(USER_ADDRESS_TAG)).append(createEscapeString(address)).append(createEndTag(USER_ADDRESS_TAG)).
                append(createTag(CLIENT_ID_TAG)).append(createEscapeString(clientId)).append(createEndTag(CLIENT_ID_TAG)).
                append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG)).
                append(createTag(CONNECTOR_ID_TAG)).append(createEscapeString(connectorId)).append(createEndTag(CONNECTOR_ID_TAG)).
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
        // Sent with the Get type, the same as the first variant.
        return IMSharpSystemMessageType.Get;
    }

    /**
     * Returns message from.
     */
    @Override
    public String getFrom() {
        // No sender is set, although contactId is present in the content.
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
        // No recipient is set, although connectorId is present in the content.
        return null;
    }
}
