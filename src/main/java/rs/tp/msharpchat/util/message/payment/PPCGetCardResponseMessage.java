/*
 * Holds the server's reply to a card lookup: identity fields, the card's number, expiry date, type
 * and result code, plus a 3-D authentication flag. initMessage copies values from the children of
 * the matching element, the getters expose them, and getXmlContent writes all nine back out. Eight
 * fields are Strings that stay null until a tag sets them. The flag is a primitive boolean, so it
 * reads false by default. Parsing must happen before the getters are used.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.Iterator;
import java.util.List;

public class PPCGetCardResponseMessage extends SystemMessage {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String CARD_NO_TAG = "card_no";
	private static final String CARD_EXP_DATE_TAG = "card_exp_date";
	private static final String RESULT_CODE_TAG = "result_code";
	private static final String CARD_TYPE_TAG = "card_type";
	/**
	 * Both initMessage and getXmlContent use this exact spelling. An element spelled any other way
	 * falls through to the unknown-tag log, and the flag is left unchanged.
	 */
	private static final String CARD_IS_3D_AUTHENTICATED_TAG = "card_is_3d_autenticated";

	/* tag value start here */

	private String appName;
	private String deviceName;
	private String user;
	private String cardName;
	private String cardNo;
	private String cardExpDate;
	private String resultCode;
	private String cardType;
	/**
	 * Because this is a primitive, a reply that omits the tag and one that sends "false" both
	 * leave the flag false, and the two cannot be told apart afterwards.
	 */
	private boolean isCard3dAuthenticated;

	/* message name separated tags */

	public static final String NAMESPACE = "tp.rs.ppcmgetcardresponsemessage";

	public static final String MESSAGE_NAME = "ppcmgetcardresponsemessage";

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return null;
	}

	@Override
	public String getXmlContent() {

		// Nine elements are written in a fixed order: app, device, user, card name, card number,
		// expiry date, result code, card type and the 3-D flag last.
		StringBuffer sb = new StringBuffer();


		sb.append(this.createTag(APP_NAME_TAG));
		sb.append(this.createEscapeString(appName));
		sb.append(this.createEndTag(APP_NAME_TAG));


		sb.append(this.createTag(DEVICE_NAME_TAG));
		sb.append(this.createEscapeString(deviceName));
		sb.append(this.createEndTag(DEVICE_NAME_TAG));


		sb.append(this.createTag(USER_TAG));
		sb.append(this.createEscapeString(user));
		sb.append(this.createEndTag(USER_TAG));

		sb.append(this.createTag(CARD_NAME_TAG));
		sb.append(this.createEscapeString(cardName));
		sb.append(this.createEndTag(CARD_NAME_TAG));

		sb.append(this.createTag(CARD_NO_TAG));
		sb.append(this.createEscapeString(cardNo));
		sb.append(this.createEndTag(CARD_NO_TAG));

		sb.append(this.createTag(CARD_EXP_DATE_TAG));
		sb.append(this.createEscapeString(cardExpDate));
		sb.append(this.createEndTag(CARD_EXP_DATE_TAG));
		
		sb.append(this.createTag(RESULT_CODE_TAG));
		sb.append(this.createEscapeString(resultCode));
		sb.append(this.createEndTag(RESULT_CODE_TAG));
		
		sb.append(this.createTag(CARD_TYPE_TAG));
		sb.append(this.createEscapeString(cardType));
		sb.append(this.createEndTag(CARD_TYPE_TAG));

		
		sb.append(this.createTag(CARD_IS_3D_AUTHENTICATED_TAG));
		// String.valueOf writes "true" or "false", the same literal initMessage tests for, so
		// serialising and then parsing keeps the flag's value.
		sb.append(this.createEscapeString(String.valueOf(isCard3dAuthenticated)));
		sb.append(this.createEndTag(CARD_IS_3D_AUTHENTICATED_TAG));
		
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

		// A null or empty list leaves every field at its current value and returns without
		// logging.
		if (inData == null || inData.size() == 0) {
			return;
		}

		Iterator<IQChildElement> iterator = inData.iterator();

		while (iterator.hasNext()) {

			IQChildElement iqChildElement = iterator.next();

			// Children are read only from top-level elements named MESSAGE_NAME. Siblings with
			// other names are passed over silently.
			if (iqChildElement.getName().equals(MESSAGE_NAME)) {

				List<IQChildElement> message = iqChildElement.getChildren();

				for (IQChildElement messageTag : message) {

					// The tags are tested in a fixed chain and each sets one field. A repeated tag
					// overwrites the earlier value, and a missing tag leaves its field unchanged.
					if (messageTag.getName().equals(APP_NAME_TAG)) {
						this.appName = messageTag.getValue();
					} else if (messageTag.getName().equals(DEVICE_NAME_TAG)) {
						this.deviceName = messageTag.getValue();
					} else if (messageTag.getName().equals(USER_TAG)) {
						this.user = messageTag.getValue();
					} else if (messageTag.getName().equals(CARD_NAME_TAG)) {
						this.cardName = messageTag.getValue();
					} else if (messageTag.getName().equals(CARD_NO_TAG)) {
						this.cardNo = messageTag.getValue();
					} else if (messageTag.getName().equals(CARD_EXP_DATE_TAG)) {
						this.cardExpDate = messageTag.getValue();
					} else if (messageTag.getName().equals(RESULT_CODE_TAG)) {
						this.resultCode = messageTag.getValue();
					} else if (messageTag.getName().equals(CARD_TYPE_TAG)) {
						this.cardType = messageTag.getValue();
					}else if (messageTag.getName().equals(CARD_IS_3D_AUTHENTICATED_TAG)) {
						// Only the exact text "true" sets the flag, so "TRUE", "True" or "1" all
						// give false. The value must not be null here, because equals is called on
						// it.
						this.isCard3dAuthenticated = messageTag.getValue().equals("true")?true:false;
					}else {
						// An unknown tag is logged with its whole element and skipped. Parsing
						// goes on with the next child.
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

	public String getDeviceName() {
		return deviceName;
	}

	public String getUser() {
		return user;
	}

	public String getCardName() {
		return cardName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCardExpDate() {
		return cardExpDate;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getCardType() {
		return cardType;
	}

	/**
	 * Reads false until initMessage has seen the 3-D tag with the value "true".
	 */
	public boolean isCard3dAuthenticated() {
		return isCard3dAuthenticated;
	}

}
