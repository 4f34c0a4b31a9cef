/*
 * Builds an outgoing request that names one card by app, device, user and card name. The
 * constructor fixes all four values, and getXmlContent turns them into child elements. initMessage
 * is empty because the object is only built and sent, never parsed. The name and namespace
 * constants are private to the class.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class PPCGetCardRequestMessage extends SystemMessage {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";

	/* tag value start here */

	private String user;
	private String appName;
	private String deviceName;
	private String cardName;

	/* message name separated tags */

	private static final String NAMESPACE = "tp.rs.ppcmgetcardrequestmessage";

	private static final String MESSAGE_NAME = "ppcmgetcardrequestmessage";

	/**
	 * The parameters run app name, device name, user, card name, which is not the order the fields
	 * are declared in. Callers must follow this parameter order, because all four are Strings and
	 * a swap would still compile.
	 */
	public PPCGetCardRequestMessage(String appName, String deviceName,
			String user, String cardName) {
		this.user = user;
		this.appName = appName;
		this.deviceName = deviceName;
		this.cardName = cardName;
	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Get;
	}

	@Override
	public String getXmlContent() {

		// The output order is app name, device name, user, card name. This is the same order in
		// which the delete and update responses write those four fields.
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
