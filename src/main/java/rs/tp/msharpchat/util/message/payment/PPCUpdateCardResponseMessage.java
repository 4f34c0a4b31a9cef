/*
 * Holds the server's reply to a card update, with the same five string fields and the same element
 * layout as the delete response. initMessage is the only writer: it copies the values out of the
 * children of the element named MESSAGE_NAME. The getters and getXmlContent then expose those
 * values. Before parsing, every field is null.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.Iterator;
import java.util.List;

public class PPCUpdateCardResponseMessage extends SystemMessage {

	/* tag name starts here */

	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String RESULT_CODE_TAG = "result_code";

	/* tag value start here */

	private String appName;
	private String deviceName;
	private String user;
	private String cardName;
	private String resultCode;

	/* message name separated tags */

	public static final String NAMESPACE = "tp.rs.ppcmupdatecardresponsemessage";

	public static final String MESSAGE_NAME = "ppcmupdatecardresponsemessage";

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return null;
	}

	@Override
	public String getXmlContent() {

		// Writes app name, device name, user, card name and result code in that fixed order, each
		// wrapped in its tag with the value escaped.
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

		sb.append(this.createTag(RESULT_CODE_TAG));
		sb.append(this.createEscapeString(resultCode));
		sb.append(this.createEndTag(RESULT_CODE_TAG));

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

		// Empty or null input is not an error: the method returns and every field keeps its value.
		if (inData == null || inData.size() == 0) {
			return;
		}

		Iterator<IQChildElement> iterator = inData.iterator();

		while (iterator.hasNext()) {

			IQChildElement iqChildElement = iterator.next();

			// Elements under any other name are ignored. If there are several matching elements,
			// their children are applied one after another, and the last value wins.
			if (iqChildElement.getName().equals(MESSAGE_NAME)) {

				List<IQChildElement> message = iqChildElement.getChildren();

				for (IQChildElement messageTag : message) {

					// Matching is exact and case-sensitive, so an element named "App_Name" would
					// not set appName and would be logged as unknown instead.
					if (messageTag.getName().equals(APP_NAME_TAG)) {
						this.appName = messageTag.getValue();
					} else if (messageTag.getName().equals(DEVICE_NAME_TAG)) {
						this.deviceName = messageTag.getValue();
					} else if (messageTag.getName().equals(USER_TAG)) {
						this.user = messageTag.getValue();
					} else if (messageTag.getName().equals(CARD_NAME_TAG)) {
						this.cardName = messageTag.getValue();
					} else if (messageTag.getName().equals(RESULT_CODE_TAG)) {
						this.resultCode = messageTag.getValue();
					} else {
						// This log tag is the same one the delete response uses, so log lines from
						// the two classes cannot be told apart by tag alone.
						Log.d("PPCUCRM", "Unknown message tag: "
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

	public String getResultCode() {
		return resultCode;
	}

}
