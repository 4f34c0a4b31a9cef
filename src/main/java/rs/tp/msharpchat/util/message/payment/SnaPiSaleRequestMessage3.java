/*
 * Builds the XML body of an outgoing sale request that carries product, variant and client
 * identifiers. The constructor stores the values and passes the card number, expiry date and CVV
 * through EncryptionHelper before storing them; getXmlContent then writes sixteen escaped elements
 * with camelCase tag names. contactId is not written to the body: it is returned as the sender by
 * getFrom, while connectorId is both written to the body and returned as the recipient by getTo.
 * The message is typed Result, and incoming data is not parsed.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

import rs.tp.msharpchat.helper.EncryptionHelper;

public class SnaPiSaleRequestMessage3 extends SystemMessage {
    /**
     * These values are returned by getMessageName and getMessageNameSpace and identify the element
     * that wraps the body built by getXmlContent.
     */
    private static final String MESSAGE_NAME = "salerequest3"; //$NON-NLS-1$
    private static final String NAMESPACE = "rs.tp.snapi3.salerequest3"; //$NON-NLS-1$
    
    /**
     * The tag names here are camelCase, and each constant supplies both the opening and the
     * closing tag of one element, so renaming one changes the wire format.
     */
    private static final String MERCHANT_ID_TAG = "merchantId";
    private static final String TRANSACTION_TYPE_TAG = "transactionType";
    private static final String ORDER_ID_TAG = "orderId";
    private static final String TOTAL_TAG = "total";
    private static final String CURRENCY_TAG = "currency";
    private static final String PURCHASE_ITEM_TAG = "purchaseItem";
    private static final String CARD_NO_TAG = "cardNumber";
    private static final String CARD_EXP_DATE_TAG = "cardExpDate";
    private static final String CARD_CVV2_TAG = "cardCvv";
    private static final String USER_EMAIL_TAG = "userEmail";
    private static final String SAGA_ID_TAG = "sagaId";
    private static final String CONNECTOR_ID_TAG = "connectorId";
    private static final String IS_PRODUCTION_TAG = "isProduction";
    private static final String VARIANT_ID_TAG = "variantId";
    private static final String CLIENT_ID_TAG = "clientId";
    private static final String PRODUCT_ID_TAG = "productId";
    
    /**
     * contactId is used only by getFrom and never appears in the XML body, while connectorId
     * appears in the body and is also returned by getTo.
     */
    private String merchantId;
    private String contactId;
    private String transactionType;
    private String orderId;
    private String total;
    private String currency;
    private String purchaseItem;
    private String cardNo;
    private String cardExpDate;
    private String cardCvv2;
    private String userEmail;
    private String sagaId;
    private String connectorId;
    private boolean isProduction;
    private String selectedVariantId;
    private String clientId;
    private String productId;

    /**
     * Arguments are stored as given except the three card fields, which are transformed below; the
     * parameter order must match the callers exactly, because most parameters are Strings and
     * swapped arguments would still compile.
     */
    public SnaPiSaleRequestMessage3(String merchantId, String contactId, String transactionType, String orderId, String total, String currency, 
            String purchaseItem, String cardNo, String cardExpDate, String cardCvv2, String userEmail, String sagaId, String connectorId, boolean isProduction, 
            String selectedVariantId, String clientId, String productId) {
        this.merchantId = merchantId;
        this.contactId = contactId;
        this.transactionType = transactionType;
        this.orderId = orderId;
        this.total = total;
        this.currency = currency;
        this.purchaseItem = purchaseItem;
        // Each card field follows the same rule: null or "" becomes "", and any other value is
        // converted with getBytes, which uses the platform default charset, then passed through
        // EncryptionHelper.getBase64StringFromByteArray. For example, a null cardCvv2 is stored as
        // "". As a result, the three card fields are never null after construction.
        this.cardNo = (cardNo != null && !cardNo.isEmpty()) ? EncryptionHelper.getBase64StringFromByteArray(cardNo.getBytes()) : "";
        this.cardExpDate = (cardExpDate != null && !cardExpDate.isEmpty()) ? EncryptionHelper.getBase64StringFromByteArray(cardExpDate.getBytes()) : "";
        this.cardCvv2 = (cardCvv2 != null && !cardCvv2.isEmpty()) ? EncryptionHelper.getBase64StringFromByteArray(cardCvv2.getBytes()) : "";
        this.userEmail = userEmail;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.isProduction = isProduction;
        this.selectedVariantId = selectedVariantId;
        this.clientId = clientId;
        this.productId = productId;
    }

    @Override
    public String getXmlContent() {
        // Sixteen elements are emitted in this fixed order, from merchantId to productId; each
        // value is passed through createEscapeString before it is appended.
        StringBuffer sb = new StringBuffer();
        sb.append(createTag(MERCHANT_ID_TAG))
                .append(createEscapeString(merchantId))
                .append(createEndTag(MERCHANT_ID_TAG));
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
        // cardNo, cardExpDate and cardCvv2 already hold the values converted in the constructor,
        // so the body carries the converted text, or an empty element value when the input was
        // null or empty.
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
        // The boolean is written as the text "true" or "false".
        sb.append(createTag(IS_PRODUCTION_TAG))
        		  .append(createEscapeString(String.valueOf(isProduction)))
        		  .append(createEndTag(IS_PRODUCTION_TAG));
        sb.append(createTag(VARIANT_ID_TAG))
                  .append(createEscapeString(selectedVariantId))
                  .append(createEndTag(VARIANT_ID_TAG));
        sb.append(createTag(CLIENT_ID_TAG))
                  .append(createEscapeString(clientId))
                  .append(createEndTag(CLIENT_ID_TAG));
        sb.append(createTag(PRODUCT_ID_TAG))
                  .append(createEscapeString(productId))
                  .append(createEndTag(PRODUCT_ID_TAG));
        return sb.toString();
    }

    /**
     * The body is empty, so incoming child elements are not read into any field.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        
    }

    /**
     * This message is typed Result, not Get.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return IMSharpSystemMessageType.Result;
    }

    /**
     * The recipient is the connectorId passed to the constructor, the same value written into the
     * connectorId element.
     */
    @Override
    public String getTo() {
        return connectorId;
    }

    /**
     * The sender is the constructor's contactId, which is carried only here and not in the XML
     * body.
     */
    @Override
    public String getFrom() {
        return contactId;
    }

    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }

}
