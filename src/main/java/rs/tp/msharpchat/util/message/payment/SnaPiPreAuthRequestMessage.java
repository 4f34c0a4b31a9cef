/*
 * Builds the XML body of a pre-authorization request that carries merchant, order, card and
 * user-email values as thirteen child elements. The constructor stores the values. getXmlContent
 * then writes each value, escaped through the inherited createEscapeString, between tags made by
 * createTag and createEndTag, in a fixed order. The message name, namespace and Get type come from
 * constants and an enum value, and both sender and recipient are returned as null.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiPreAuthRequestMessage extends SystemMessage{

    /**
     * Returned unchanged by getMessageName and getMessageNameSpace. The two related classes use
     * their own pairs, which keeps the three formats apart by name.
     */
    private static final String MESSAGE_NAME = "preauthrequestmessage";
    private static final String NAMESPACE = "rs.tp.snapi.preauthrequestmessage";
    
    /**
     * Element names written by getXmlContent, each paired with one field below and spelled in
     * snake_case. The same thirteen names open the second variant's output.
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
    
    /**
     * These fields are private and assigned only in the constructor, so one instance always
     * produces the same XML.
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
    
    
	/**
	 * Stores every argument unchanged and without checks, so nulls and empty strings reach
	 * getXmlContent as given. The third variant instead encodes its card values on entry.
	 */
	public SnaPiPreAuthRequestMessage(String appName, String merchantId, String contactId, String transactionType, String orderId,
			String total, String currency, String purchaseItem, String shopName, String cardNo, String cardExpDate,
			String cardCvv2, String userEmail) {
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
	}

	
	@Override
	public String getXmlContent() {

		// Output order follows the blocks below. With appName "chat", the first block adds the
		// app_name start tag, the escaped text of chat and the app_name end tag, and the other
		// twelve elements follow in this sequence.
		StringBuffer buff = new StringBuffer();
		buff.append(createTag(APP_NAME_TAG));
		buff.append(createEscapeString(appName));
		buff.append(createEndTag(APP_NAME_TAG));
		
		buff.append(createTag(MERCHANT_ID_TAG));
		buff.append(createEscapeString(merchantId));
		buff.append(createEndTag(MERCHANT_ID_TAG));

		buff.append(createTag(CONTACT_ID_TAG));
		buff.append(createEscapeString(contactId));
		buff.append(createEndTag(CONTACT_ID_TAG));
		
		buff.append(createTag(TRANSACTION_TYPE_TAG));
		buff.append(createEscapeString(transactionType));
		buff.append(createEndTag(TRANSACTION_TYPE_TAG));

		buff.append(createTag(ORDER_ID_TAG));
		buff.append(createEscapeString(orderId));
		buff.append(createEndTag(ORDER_ID_TAG));

		buff.append(createTag(TOTAL_TAG));
		buff.append(createEscapeString(total));
		buff.append(createEndTag(TOTAL_TAG));

		buff.append(createTag(CURRENCY_TAG));
		buff.append(createEscapeString(currency));
		buff.append(createEndTag(CURRENCY_TAG));

		buff.append(createTag(PURCHASE_ITEM_TAG));
		buff.append(createEscapeString(purchaseItem));
		buff.append(createEndTag(PURCHASE_ITEM_TAG));

		buff.append(createTag(SHOP_NAME_TAG));
		buff.append(createEscapeString(shopName));
		buff.append(createEndTag(SHOP_NAME_TAG));

		buff.append(createTag(CARD_NO_TAG));
		buff.append(createEscapeString(cardNo));
		buff.append(createEndTag(CARD_NO_TAG));

		buff.append(createTag(CARD_EXP_DATE_TAG));
		buff.append(createEscapeString(cardExpDate));
		buff.append(createEndTag(CARD_EXP_DATE_TAG));

		buff.append(createTag(CARD_CVV2_TAG));
		buff.append(createEscapeString(cardCvv2));
		buff.append(createEndTag(CARD_CVV2_TAG));

		buff.append(createTag(USER_EMAIL_TAG));
		buff.append(createEscapeString(userEmail));
		buff.append(createEndTag(USER_EMAIL_TAG));
		
		return buff.toString();
	}

	@Override
	public void initMessage(List<IQChildElement> inData) {
		
	}

	@Override
	public String getMessageName() {
		return MESSAGE_NAME;
	}

	@Override
	public String getMessageNameSpace() {
		return NAMESPACE;
	}

	/**
	 * Reported as Get, as in the second variant, whereas the third variant reports Result.
	 */
	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Get;
	}

	/**
	 * Both addresses are null here, unlike the third variant, which takes them from contactId and
	 * connectorId.
	 */
	@Override
	public String getFrom() {
		return null;
	}

	@Override
	public String getTo() {
		return null;
	}
	 
}
