/*
 * Builds the XML body of an outgoing sale request as a fixed sequence of flat child elements, one
 * per field, and supplies the name, namespace and message type that the SystemMessage base pairs
 * with that body. Every value is set once in the constructor and read only by getXmlContent, which
 * wraps each one in an opening tag, an escaped value and an end tag using the helpers inherited
 * from SystemMessage. Incoming data is not parsed, and no sender or recipient is given here.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiSaleRequestMessage2 extends SystemMessage {
    /**
     * Returned unchanged by getMessageName and getMessageNameSpace, so changing either string
     * changes how the message is identified on the wire.
     */
    private static final String MESSAGE_NAME = "salerequestmessage2"; //$NON-NLS-1$
    private static final String NAMESPACE = "rs.tp.snapi2.salerequestmessage2"; //$NON-NLS-1$
    
    /**
     * Each tag constant is used for both the opening and the closing tag of one element in
     * getXmlContent, so renaming one changes the element name the receiver sees.
     */
    private static final String APP_NAME_TAG = "app_name";
    private static final String MERCHANT_ID_TAG = "merchant_id";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String TRANSACTION_TYPE_TAG = "transaction_type";
    private static final String ORDER_ID_TAG = "order_id";
    private static final String TOTAL_TAG = "total";
    private static final String CURRENCY_TAG = "currency";
    private static final String PURCHASE_ITEM_TAG = "purchase_item";
    private static final String SHOP_NAME_TAG = "shop_name";
    private static final String CARD_NO_TAG = "card_no";
    private static final String CARD_EXP_DATE_TAG = "card_exp_date";
    private static final String CARD_CVV2_TAG = "card_cvv2";
    private static final String USER_EMAIL_TAG = "user_email";
    private static final String SAGA_ID_TAG = "saga_id";
    private static final String CONNECTOR_ID_TAG = "connectorId";
    private static final String IS_PRODUCTION_TAG = "isproduction";
    
    /**
     * There are no setters, so these fields keep the values passed to the constructor for the life
     * of the instance.
     */
    private String appName;
    private String merchantId;
    private String contactId;
    private String transactionType;
    private String orderId;
    private String total;
    private String currency;
    private String purchaseItem;
    private String shopName;
    private String cardNo;
    private String cardExpDate;
    private String cardCvv2;
    private String userEmail;
    private String sagaId;
    private String connectorId;
    private boolean isProduction;

    /**
     * Stores every argument exactly as given, with no null check, trimming or encoding; the card
     * number, expiry date and CVV2 are therefore emitted in the form the caller passed.
     */
    public SnaPiSaleRequestMessage2(String appName, String merchantId, String contactId, String transactionType, String orderId, 
            String total, String currency, String purchaseItem, String shopName, String cardNo, String cardExpDate, String cardCvv2, 
            String userEmail, String sagaId, String connectorId, boolean isProduction) {
        this.appName = appName;
        this.merchantId = merchantId;
        this.contactId = contactId;
        this.transactionType = transactionType;
        this.orderId = orderId;
        this.total = total;
        this.currency = currency;
        this.purchaseItem = purchaseItem;
        this.shopName = shopName;
        this.cardNo = cardNo;
        this.cardExpDate = cardExpDate;
        this.cardCvv2 = cardCvv2;
        this.userEmail = userEmail;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.isProduction = isProduction;
    }

    @Override
    public String getXmlContent() {
        // The append order below is the element order in the output: sixteen elements, starting
        // with app_name and ending with isproduction; reordering these blocks reorders the body.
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
        sb.append(createTag(PURCHASE_ITEM_TAG))
                .append(createEscapeString(purchaseItem))
                .append(createEndTag(PURCHASE_ITEM_TAG));
        sb.append(createTag(SHOP_NAME_TAG))
                .append(createEscapeString(shopName))
                .append(createEndTag(SHOP_NAME_TAG));
        sb.append(createTag(CARD_NO_TAG))
                .append(createEscapeString(cardNo))
                .append(createEndTag(CARD_NO_TAG));
        sb.append(createTag(CARD_EXP_DATE_TAG))
                .append(createEscapeString(cardExpDate))
                .append(createEndTag(CARD_EXP_DATE_TAG));
        sb.append(createTag(CARD_CVV2_TAG))
        		  .append(createEscapeString(cardCvv2))
        		  .append(createEndTag(CARD_CVV2_TAG));
        sb.append(createTag(USER_EMAIL_TAG))
                .append(createEscapeString(userEmail))
                .append(createEndTag(USER_EMAIL_TAG));
        sb.append(createTag(SAGA_ID_TAG))
                .append(createEscapeString(sagaId))
                .append(createEndTag(SAGA_ID_TAG));
        sb.append(createTag(CONNECTOR_ID_TAG))
                .append(createEscapeString(connectorId))
                .append(createEndTag(CONNECTOR_ID_TAG));
        // String.valueOf turns the boolean into the text "true" or "false" before it goes through
        // the same escaping as the other values.
        sb.append(createTag(IS_PRODUCTION_TAG))
        		  .append(createEscapeString(String.valueOf(isProduction)))
        		  .append(createEndTag(IS_PRODUCTION_TAG));
        return sb.toString();
    }

    /**
     * The body is empty, so incoming child elements are ignored and the fields keep the values set
     * by the constructor.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        
    }

    /**
     * Marks this message with the Get type from IMSharpSystemMessageType; getFrom and getTo below
     * both return null, so this class supplies no addresses of its own.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return IMSharpSystemMessageType.Get;
    }

    @Override
    public String getFrom() {
        return null;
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
    public String getTo() {
        return null;
    }

}
