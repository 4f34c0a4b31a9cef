/*
 * Builds the third variant of the order email and address message as a Result-typed message. It
 * holds an order id, email, address, client id and saga id in the content. It also holds a contact
 * id and a connector id, which travel as the sender and recipient rather than as elements. The
 * constructor sets all seven fields. getXmlContent and the getFrom and getTo methods are the only
 * readers, and initMessage does nothing.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiUpdateOrderEmailAndAddressRequestMessage3 extends SystemMessage {

    // PRIVATE PART //
    private static final String MESSAGE_NAME = "updateorderemailandaddressresponse3";
    /**
     * getMessageName and getMessageNameSpace return these values; both end in response3, under
     * snapi3.
     */
    private static final String NAMESPACE = "rs.tp.snapi3.updateorderemailandaddressresponse3";
    /**
     * Every tag in this variant is camelCase, and email and address are sent as customerEmail and
     * customerAddress. There is no app name tag.
     */
    private static final String ORDER_ID_TAG = "orderId";
    private static final String USER_EMAIL_TAG = "customerEmail";
    private static final String USER_ADDRESS_TAG = "customerAddress";
    private static final String CLIENT_ID_TAG = "clientId";
    private static final String SAGA_ID_TAG = "sagaId";

    private String orderId;
    private String clientId;
    private String email;
    private String address;
    private String contactId;
    private String connectorId;
    private String sagaId;



    /**
     * Constructor
     */
    public SnaPiUpdateOrderEmailAndAddressRequestMessage3(String userId, String orderId, String email, String address, String clientId, String sagaId, String connectorId) {
        // contactId and connectorId are kept out of getXmlContent; getFrom and getTo return them
        // instead.
        this.orderId = orderId;
        this.email = email;
        this.address = address;
        this.clientId = clientId;
        this.contactId = userId;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
    }

    /**
     * provide xml formated string (inner message part not outer).
     */
    @Override
    public String getXmlContent() {

        // Writes five elements in the order orderId, customerEmail, customerAddress, clientId,
        // sagaId.
        return new StringBuffer().
                append(createTag(ORDER_ID_TAG)).append(createEscapeString(orderId)).append(createEndTag(ORDER_ID_TAG)).
                append(createTag(USER_EMAIL_TAG)).append(createEscapeString(email)).append(createEndTag(USER_EMAIL_TAG)).
                append(createTag(USER_ADDRESS_TAG)).append(createEscapeString(address)).append(createEndTag(USER_ADDRESS_TAG)).
                append(createTag(CLIENT_ID_TAG)).append(createEscapeString(clientId)).append(createEndTag(CLIENT_ID_TAG)).
                append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG)).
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
        // Result type, where the first two variants use Get.
        return IMSharpSystemMessageType.Result;
    }

    /**
     * Returns message from.
     */
    @Override
    public String getFrom() {
        // The userId given to the constructor becomes the sender.
        return contactId;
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
        // The connectorId given to the constructor becomes the recipient.
        return connectorId;
    }
}
