/*
 * Builds an outgoing request that carries a payment status for an order. The constructor takes all
 * five values, and getXmlContent writes them as snake_case tags in a fixed order. The message
 * reports type Get. Its namespace and element name are private and exposed only through
 * getMessageNameSpace and getMessageName.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiSendPaymentStatusRequestMessage extends SystemMessage {

    private static final String NAMESPACE = "rs.tp.snapi.sendpaymentstatusrequestmessage";
    private static final String MESSAGE_NAME = "sendpaymentstatusrequestmessage";

    private static final String APP_NAME_TAG = "app_name";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String PAYMENT_STATUS_TAG = "payment_status";
    private static final String SAGA_ID_TAG = "saga_id";

    /**
     * These fields are set only by the constructor and have no getters or setters, so each
     * instance sends exactly the values it was built with.
     */
    private String appName;
    private String contactId;
    private String orderId;
    private String paymentStatus;
    private String sagaId;

    /**
     * No argument is checked, so null values reach getXmlContent unchanged.
     */
    public SnaPiSendPaymentStatusRequestMessage(String appName, String contactId, String orderId, String paymentStatus, String sagaId) {
        this.appName = appName;
        this.contactId = contactId;
        this.orderId = orderId;
        this.paymentStatus = paymentStatus;
        this.sagaId = sagaId;
    }

    @Override
    public IMSharpSystemMessageType getMessageType() {
        return IMSharpSystemMessageType.Get;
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
     * Emits app_name, contact_id, order_id, payment_status and saga_id in that order, each value
     * passed through createEscapeString.
     */
    @Override
    public String getXmlContent() {
        StringBuffer content = new StringBuffer();

        content.append(createTag(APP_NAME_TAG) + createEscapeString(appName) + createEndTag(APP_NAME_TAG));
        content.append(createTag(CONTACT_ID_TAG) + createEscapeString(contactId) + createEndTag(CONTACT_ID_TAG));
        content.append(createTag(ORDER_ID_TAG) + createEscapeString(orderId) + createEndTag(ORDER_ID_TAG));
        content.append(createTag(PAYMENT_STATUS_TAG) + createEscapeString(paymentStatus) + createEndTag(PAYMENT_STATUS_TAG));
        content.append(createTag(SAGA_ID_TAG) + createEscapeString(sagaId) + createEndTag(SAGA_ID_TAG));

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

    @Override
    public void initMessage(List<IQChildElement> inData) {

    }
}
