package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

/**
 * Requests a key, sent as a Get message. All three values are fixed in the constructor, and there
 * are no setters.
 */
public class GetPaymentEncKeyRequestMessage extends SystemMessage
{
	/**
	 * These constants are private, unlike the public NAMESPACE and MESSAGE_NAME of the response
	 * classes, so nothing outside can match on them.
	 */
	private static final String NAMESPACE = "tp.rs.pikeymanagermessage";
	private static final String MESSAGE_NAME = "pikeymanagermessage";
	private static final String SENDER_TAG = "sender";
	private static final String KEY_TYPE_TAG = "key_type";
	private static final String APP_NAME_TAG = "app_name";

	private String sender;
	private String appName;
	private String keyType;

	public GetPaymentEncKeyRequestMessage(final String sender, final String appName, final String keyType)
	{
		this.sender = sender;
		this.appName = appName;
		this.keyType = keyType;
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
		// The output order is app_name, sender, key_type, which differs from the constructor order
		// (sender, appName, keyType).
		final StringBuffer buff =
				new StringBuffer().append(createTag(APP_NAME_TAG)).append(createEscapeString(appName))
						.append(createEndTag(APP_NAME_TAG)).append(createTag(SENDER_TAG))
						.append(createEscapeString(sender)).append(createEndTag(SENDER_TAG))
						.append(createTag(KEY_TYPE_TAG)).append(createEscapeString(keyType))
						.append(createEndTag(KEY_TYPE_TAG));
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
