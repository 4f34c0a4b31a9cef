/*
 * Holds the reply to a post-authorisation request. It echoes the request's five identifiers and
 * adds the transaction response text, a success flag and an error message. initMessage fills the
 * fields from the children of the element named MESSAGE_NAME, the getters expose them, and
 * getXmlContent writes all eight back out. The class is also marked Serializable, so instances can
 * go through Java object serialisation. Every field is empty (null or false) until initMessage
 * runs.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * All of the class's own fields are Strings or a boolean, which Java serialisation handles
 * directly.
 */
public class SnaPiPostAuthResponseMessage extends SystemMessage implements
		Serializable {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String MERCHANT_ID_TAG = "merchant_id";
	private static final String CONTACT_ID_TAG = "contact_id";
	private static final String TRANSACTION_RESPONSE_TAG = "transaction_response";
	private static final String TRANSACTION_TYPE_TAG = "transaction_type";
	private static final String ORDER_ID_TAG = "order_id";
	private static final String SUCCESS_TAG = "success";
	private static final String ERROR_MESSAGE_TAG = "error";

	/* tag value start here */

	private String appName;
	private String merchantId;
	private String contactId;
	private String transactionResponse;
	private String transactionType;
	private String orderId;
	/**
	 * A primitive, so it is false until a success tag is parsed. A reply with no such tag
	 * therefore reads as unsuccessful.
	 */
	private boolean success;
	private String errorMessage;

	/* message name separated tags */

	public static final String NAMESPACE = "rs.tp.snapi.postauthresponsemessage";

	public static final String MESSAGE_NAME = "postauthresponsemessage";

	/**
	 * The no-argument constructor sets nothing. Values arrive only through initMessage.
	 */
	public SnaPiPostAuthResponseMessage() {

	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return null;
	}

	@Override
	public String getXmlContent() {

		// Eight elements in a fixed order: app, merchant, contact, transaction response,
		// transaction type, order id, success, error. Transaction response sits between contact
		// and type.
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

		sb.append(this.createTag(TRANSACTION_RESPONSE_TAG));
		sb.append(this.createEscapeString(this.transactionResponse));
		sb.append(this.createEndTag(TRANSACTION_RESPONSE_TAG));

		sb.append(this.createTag(TRANSACTION_TYPE_TAG));
		sb.append(this.createEscapeString(this.transactionType));
		sb.append(this.createEndTag(TRANSACTION_TYPE_TAG));

		sb.append(this.createTag(ORDER_ID_TAG));
		sb.append(this.createEscapeString(this.orderId));
		sb.append(this.createEndTag(ORDER_ID_TAG));

		sb.append(this.createTag(SUCCESS_TAG));
		// String.valueOf writes "true" or "false", and initMessage reads either of these back to
		// the same flag.
		sb.append(this.createEscapeString(String.valueOf(this.success)));
		sb.append(this.createEndTag(SUCCESS_TAG));

		sb.append(this.createTag(ERROR_MESSAGE_TAG));
		sb.append(this.createEscapeString(this.errorMessage));
		sb.append(this.createEndTag(ERROR_MESSAGE_TAG));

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

		// A null or empty list returns at once, so every String stays null and success stays
		// false.
		if (inData == null || inData.size() == 0) {
			return;
		}

		Iterator<IQChildElement> iterator = inData.iterator();

		while (iterator.hasNext()) {

			IQChildElement iqChildElement = iterator.next();

			// Only children of top-level elements named MESSAGE_NAME are read. Any other element
			// is skipped without logging.
			if (iqChildElement.getName().equals(MESSAGE_NAME)) {

				List<IQChildElement> message = iqChildElement.getChildren();

				for (IQChildElement messageTag : message) {

					// Each branch sets one field by exact name. A repeated tag overwrites the
					// earlier value, and an absent tag leaves its field unchanged.
					if (messageTag.getName().equals(APP_NAME_TAG)) {
						this.appName = messageTag.getValue();
					} else if (messageTag.getName().equals(MERCHANT_ID_TAG)) {
						this.merchantId = messageTag.getValue();
					} else if (messageTag.getName().equals(CONTACT_ID_TAG)) {
						this.contactId = messageTag.getValue();
					} else if (messageTag.getName().equals(
							TRANSACTION_RESPONSE_TAG)) {
						this.transactionResponse = messageTag.getValue();
					} else if (messageTag.getName().equals(TRANSACTION_TYPE_TAG)) {
						this.transactionType = messageTag.getValue();
					} else if (messageTag.getName().equals(ORDER_ID_TAG)) {
						this.orderId = messageTag.getValue();
					} else if (messageTag.getName().equals(SUCCESS_TAG)) {
						// Boolean.valueOf ignores case, so "TRUE" also gives true, while "yes",
						// "1" or null all give false. No exception is thrown for any value.
						this.success = Boolean.valueOf(messageTag.getValue());
					} else if (messageTag.getName().equals(ERROR_MESSAGE_TAG)) {
						this.errorMessage = messageTag.getValue();
					} else {
						// An unknown tag is logged with its whole element and skipped. Parsing
						// then carries on with the next child.
						Log.d("GPEKRM", "Unknown message tag: "
								+ messageTag.toString());
					}

				}
			}

		}
	}

	public String getAppName() {
		return appName;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getContactId() {
		return contactId;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * False both when the reply reports failure and when it carries no success tag at all.
	 */
	public boolean isSuccess() {
		return success;
	}

	public String getTransactionResponse() {
		return transactionResponse;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
