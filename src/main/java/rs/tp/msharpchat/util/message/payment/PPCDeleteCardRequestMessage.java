package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

/**
 * Requests deleting a card, sent with the Get type. The card is identified by its name together
 * with app, device and user; no card number is sent.
 */
public class PPCDeleteCardRequestMessage extends SystemMessage
{
	private static final String NAMESPACE = "tp.rs.ppcmdeletecardrequestmessage";
	private static final String MESSAGE_NAME = "ppcmdeletecardrequestmessage";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";

	private String user;
	private String appName;
	private String deviceName;
	private String cardName;

	/**
	 * The parameters match the output order (appName, deviceName, user, cardName). They are all
	 * Strings, so swapped arguments still compile.
	 */
	public PPCDeleteCardRequestMessage(final String appName, final String deviceName,
			final String user, final String cardName)
	{
		this.user = user;
		this.appName = appName;
		this.deviceName = deviceName;
		this.cardName = cardName;
	}

	@Override
	public IMSharpSystemMessageType getMessageType()
	{
		return IMSharpSystemMessageType.Get;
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
		// The output order is app_name, device_name, user, card_name.
		final StringBuffer buff =
				new StringBuffer().append(createTag(APP_NAME_TAG)).append(createEscapeString(appName))
						.append(createEndTag(APP_NAME_TAG)).append(createTag(DEVICE_NAME_TAG))
						.append(createEscapeString(deviceName)).append(createEndTag(DEVICE_NAME_TAG))
						.append(createTag(USER_TAG)).append(createEscapeString(user)).append(createEndTag(USER_TAG))
						.append(createTag(CARD_NAME_TAG)).append(createEscapeString(cardName))
						.append(createEndTag(CARD_NAME_TAG));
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
