/*
 * Builds a request to add a payment card for a user on a given app and device, sent as a
 * ppcmaddcardrequestmessage. The constructor fixes all seven values and there are no setters, so
 * each instance describes exactly one card. getXmlContent writes the values as sibling elements.
 * initMessage is empty, so reply data is never stored on this object.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class PPCAddCardRequestMessage extends SystemMessage
{
	private static final String NAMESPACE = "tp.rs.ppcmaddcardrequestmessage";
	private static final String MESSAGE_NAME = "ppcmaddcardrequestmessage";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String CARD_NO_TAG = "card_no";
	private static final String CARD_EXP_DATE_TAG = "card_exp_date";
	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String CARD_TYPE_TAG = "card_type";

	private String appName;
	private String deviceName;
	private String user;
	private String cardName;
	private String cardType;
	private String cardNo;
	private String carExpDate;

	/**
	 * The parameter order differs from the field order: appName, deviceName, user, cardName,
	 * cardNo, carExpDate, cardType. Every parameter is a String, so swapping cardName and cardNo
	 * still compiles but puts each value in the other's element.
	 */
	public PPCAddCardRequestMessage(final String appName, final String deviceName, final String user,
			final String cardName, final String cardNo, final String carExpDate, final String cardType)
	{
		this.user = user;
		this.appName = appName;
		this.deviceName = deviceName;
		this.cardNo = cardNo;
		this.carExpDate = carExpDate;
		this.cardName = cardName;
		this.cardType = cardType;
	}

	@Override
	public String getFrom()
	{
		return null;
	}

	@Override
	public String getTo()
	{
		return null;
	}

	@Override
	public IMSharpSystemMessageType getMessageType()
	{
		return IMSharpSystemMessageType.Get;
	}

	/**
	 * Message namespace
	 *
	 * @return - namespace as string
	 */
	@Override
	public String getMessageNameSpace()
	{
		return NAMESPACE;
	}

	/**
	 * Message name
	 *
	 * @return string with message name.
	 */
	@Override
	public String getMessageName()
	{
		return MESSAGE_NAME;
	}

	/**
	 * Returning xml content as string (content is xml text between iq tag)
	 *
	 * @return xml content of the message as string without <xml-version..> tag
	 */
	@Override
	public String getXmlContent()
	{
		// Elements appear in the order app_name, device_name, user, card_name, card_no,
		// card_exp_date, card_type, and each value passes through createEscapeString. No element
		// is left out, whatever its value.
		final StringBuffer buff =
				new StringBuffer().append(createTag(APP_NAME_TAG)).append(createEscapeString(appName))
						.append(createEndTag(APP_NAME_TAG)).append(createTag(DEVICE_NAME_TAG))
						.append(createEscapeString(deviceName)).append(createEndTag(DEVICE_NAME_TAG))
						.append(createTag(USER_TAG)).append(createEscapeString(user)).append(createEndTag(USER_TAG))
						.append(createTag(CARD_NAME_TAG)).append(createEscapeString(cardName))
						.append(createEndTag(CARD_NAME_TAG)).append(createTag(CARD_NO_TAG))
						.append(createEscapeString(cardNo)).append(createEndTag(CARD_NO_TAG))
						.append(createTag(CARD_EXP_DATE_TAG)).append(createEscapeString(carExpDate))
						.append(createEndTag(CARD_EXP_DATE_TAG)).append(createTag(CARD_TYPE_TAG))
						.append(createEscapeString(cardType)).append(createEndTag(CARD_TYPE_TAG));
		return buff.toString();
	}

	/**
	 * Init message contents.
	 *
	 * @param inData - collection with children elements
	 */
	@Override
	public void initMessage(final List<IQChildElement> inData)
	{

	}
}
