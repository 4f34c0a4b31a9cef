/*
 * Builds an outgoing post-authorisation request that identifies a transaction by app name,
 * merchant id, contact id, transaction type and order id. The constructor sets all five values,
 * and getXmlContent serialises them in that order. initMessage is empty because the object is only
 * sent. The request reports the Get message type.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiPostAuthRequestMessage extends SystemMessage {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String MERCHANT_ID_TAG = "merchant_id";
	private static final String CONTACT_ID_TAG = "contact_id";
	private static final String TRANSACTION_TYPE_TAG = "transaction_type";
	private static final String ORDER_ID_TAG = "order_id";

	/* tag value start here */

	private String appName;
	private String merchantId;
	private String contactId;
	private String transactionType;
	private String orderId;

	/* message name separated tags */

	private static final String NAMESPACE = "rs.tp.snapi.postauthrequestmessage";

	private static final String MESSAGE_NAME = "postauthrequestmessage";

	/**
	 * The arguments map one to one onto the fields in declaration order. No value is checked or
	 * defaulted, so whatever the caller passes is what getXmlContent writes.
	 */
	public SnaPiPostAuthRequestMessage(String appName, String merchantId,
			String contactId, String transactionType, String orderId) {

		this.appName = appName;
		this.merchantId = merchantId;
		this.contactId = contactId;
		this.transactionType = transactionType;
		this.orderId = orderId;
	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		// Reports Get, the same type the card request classes in this package return.
		return IMSharpSystemMessageType.Get;
	}

	@Override
	public String getXmlContent() {

		// Five elements in a fixed order: app name, merchant id, contact id, transaction type,
		// order id. The response class writes these same five tags, in the same order, among its
		// own.
		StringBuffer sb = new StringBuffer();

		sb.append(this.createTag(APP_NAME_TAG));
		sb.append(this.createEscapeString(appName));
		sb.append(this.createEndTag(APP_NAME_TAG));

		sb.append(this.createTag(MERCHANT_ID_TAG));
		sb.append(this.createEscapeString(this.merchantId));
		sb.append(this.createEndTag(MERCHANT_ID_TAG));

		sb.append(this.createTag(CONTACT_ID_TAG));
		sb.append(this.createEscapeString(this.contactId));
		sb.append(this.createEndTag(CONTACT_ID_TAG));

		sb.append(this.createTag(TRANSACTION_TYPE_TAG));
		sb.append(this.createEscapeString(this.transactionType));
		sb.append(this.createEndTag(TRANSACTION_TYPE_TAG));

		sb.append(this.createTag(ORDER_ID_TAG));
		sb.append(this.createEscapeString(this.orderId));
		sb.append(this.createEndTag(ORDER_ID_TAG));

		return sb.toString();
	}

	@Override
	public String getTo() {
		return null;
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

	/**
	 * This method creates and initialize appropirate message field form the
	 * specified xml content
	 * 
	 * @param inData
	 */
	@Override
	public void initMessage(List<IQChildElement> inData) {

		// not aplyed for this case
	}

}
