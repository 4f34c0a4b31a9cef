/*
 * Holds the server's reply to a payment key request: app name, recipient, key type and the key
 * itself. initMessage reads these from the pkmresponsemessage child of an incoming reply.
 * getXmlContent can write the same four fields back out. The setters let a caller build or change
 * the fields directly, and all of them start as null.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class GetPaymentEncKeyResponseMessage extends SystemMessage
{
	public static final String NAMESPACE = "tp.rs.pkmresponsemessage";
	public static final String MESSAGE_NAME = "pkmresponsemessage";
	private static final String APP_NAME_TAG = "app_name";
	private static final String KEY_TYPE_TAG = "key_type";
	private static final String PI_KEY_TAG = "pi_key";
	private static final String MESSAGE_TO_TAG = "message_to";

	private String appName;
	private String messageTo;
	private String keyType;
	private String piKey;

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
		// Returns no message type, whereas the request classes here return Get or Set.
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
		// The output order differs from the order the fields are declared in: message_to comes
		// before key_type, and pi_key comes last.
		final StringBuffer buff = new StringBuffer().append(createTag(APP_NAME_TAG)).append(createEscapeString(appName))
				.append(createEndTag(APP_NAME_TAG)).append(createTag(MESSAGE_TO_TAG))
				.append(createEscapeString(messageTo)).append(createEndTag(MESSAGE_TO_TAG)).append(createTag(KEY_TYPE_TAG))
				.append(createEscapeString(keyType)).append(createEndTag(KEY_TYPE_TAG)).append(createTag(PI_KEY_TAG))
				.append(createEscapeString(piKey)).append(createEndTag(PI_KEY_TAG));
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
		// Null or empty input leaves every field as it was. Nothing is reset before parsing, so a
		// field missing from the reply keeps any earlier value.
		if(inData != null && inData.size() != 0)
		{
			for(final IQChildElement e : inData)
			{
				// Only children named pkmresponsemessage are parsed; other top-level elements are
				// skipped without logging.
				if(e.getName().equals(MESSAGE_NAME))
				{
					for(final IQChildElement ee : e.getChildren())
					{
						// Each child fills at most one field, and when a tag repeats, the last
						// value wins. Any other tag is only logged at debug level and does not
						// stop parsing.
						if(ee.getName().equals(APP_NAME_TAG))
						{
							this.appName = ee.getValue();
						}
						else if(ee.getName().equals(MESSAGE_TO_TAG))
						{
							this.messageTo = ee.getValue();
						}
						else if(ee.getName().equals(KEY_TYPE_TAG))
						{
							this.keyType = ee.getValue();
						}
						else if(ee.getName().equals(PI_KEY_TAG))
						{
							this.piKey = ee.getValue();
						}
						else
							Log.d("GPEKRM", "Unknown message tag: " + ee.toString());
					}
				}
			}
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(final String appName)
	{
		this.appName = appName;
	}

	public String getMessageTo()
	{
		return messageTo;
	}

	public void setMessageTo(final String messageTo)
	{
		this.messageTo = messageTo;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public void setKeyType(final String keyType)
	{
		this.keyType = keyType;
	}

	public String getPiKey()
	{
		return piKey;
	}

	public void setPiKey(final String piKey)
	{
		this.piKey = piKey;
	}
}
