/*
 * Builds an outgoing request that carries a card's name, number and expiry date along with app,
 * device and user. All six values are fixed by the constructor and written by getXmlContent.
 * initMessage does nothing because the object is never filled from incoming data, and
 * getMessageType reports Get, like the other request classes here.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class PPCUpdateCardRequestMessage extends SystemMessage {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String CARD_NO_TAG = "card_no";
	private static final String CARD_EXP_DATE_TAG = "card_exp_date";

	/* tag value start here */

	private String user;
	private String appName;
	private String deviceName;
	private String cardName;
	private String cardNo;
	/**
	 * Holds the expiry date that is written under the card_exp_date tag. The field and its
	 * constructor parameter both carry the name carExpDate.
	 */
	private String carExpDate;

	/* message name separated tags */

	private static final String NAMESPACE = "tp.rs.ppcmupdatecardrequestmessage";

	private static final String MESSAGE_NAME = "ppcmupdatecardrequestmessage";

	/**
	 * The six String parameters come in the order app, device, user, card name, card number,
	 * expiry date. A caller that swaps two of them still compiles and sends the values under the
	 * wrong tags.
	 */
	public PPCUpdateCardRequestMessage(String appName, String deviceName,
			String user, String cardName, String cardNo, String carExpDate) {
		this.user = user;
		this.appName = appName;
		this.deviceName = deviceName;
		this.cardNo = cardNo;
		this.carExpDate = carExpDate;
		this.cardName = cardName;
	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Get;
	}

	@Override
	public String getXmlContent() {

		// The output order is app, device, user, card name, card number, expiry date. The last
		// three match the tag names the card lookup response parses.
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
		sb.append(this.createEscapeString(carExpDate));
		sb.append(this.createEndTag(CARD_EXP_DATE_TAG));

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
