/*
 * Reads the server's answer to an add-card request from a ppcmaddcardresponsemessage element.
 * initMessage copies the app name, device name, user, card name and result code into fields. Those
 * fields are exposed only through getters; with no setters, only initMessage changes them.
 * getXmlContent writes the same five fields back in that order, so calling it before any parse
 * writes them with null values.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class PPCAddCardResponseMessage extends SystemMessage
{
	public static final String NAMESPACE = "tp.rs.ppcmaddcardresponsemessage";
	public static final String MESSAGE_NAME = "ppcmaddcardresponsemessage";
	private static final String APP_NAME_TAG = "app_name";
	private static final String DEVICE_NAME_TAG = "device_name";
	private static final String USER_TAG = "user";
	private static final String CARD_NAME_TAG = "card_name";
	private static final String RESULT_CODE_TAG = "result_code";

	private String appName;
	private String deviceName;
	private String user;
	private String cardName;
	private String resultCode;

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
		final StringBuffer buff =
				new StringBuffer().append(createTag(APP_NAME_TAG)).append(createEscapeString(appName))
						.append(createEndTag(APP_NAME_TAG)).append(createTag(DEVICE_NAME_TAG))
						.append(createEscapeString(deviceName)).append(createEndTag(DEVICE_NAME_TAG))
						.append(createTag(USER_TAG)).append(createEscapeString(user)).append(createEndTag(USER_TAG))
						.append(createTag(CARD_NAME_TAG)).append(createEscapeString(cardName))
						.append(createEndTag(CARD_NAME_TAG)).append(createTag(RESULT_CODE_TAG))
						.append(createEscapeString(resultCode)).append(createEndTag(RESULT_CODE_TAG));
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
		// Null or empty input leaves the fields unchanged. Fields are not cleared, so values from
		// an earlier call stay when a new reply leaves them out.
		if(inData != null && inData.size() != 0)
		{
			for(final IQChildElement e : inData)
			{
				// Only children named ppcmaddcardresponsemessage are read; any other top-level
				// element is ignored.
				if(e.getName().equals(MESSAGE_NAME))
				{
					for(final IQChildElement ee : e.getChildren())
					{
						if(ee.getName().equals(APP_NAME_TAG))
						{
							this.appName = ee.getValue();
						}
						else if(ee.getName().equals(DEVICE_NAME_TAG))
						{
							this.deviceName = ee.getValue();
						}
						else if(ee.getName().equals(USER_TAG))
						{
							this.user = ee.getValue();
						}
						else if(ee.getName().equals(CARD_NAME_TAG))
						{
							this.cardName = ee.getValue();
						}
						else if(ee.getName().equals(RESULT_CODE_TAG))
						{
							// The result code is kept as raw text; no number parsing or check
							// against known codes is done here.
							this.resultCode = ee.getValue();
						}
						else
						{
							// Unknown tags are logged at debug level under the tag GPEKRM and
							// otherwise ignored, so extra fields from the server do not stop the
							// loop.
							Log.d("GPEKRM", "Unknown message tag: " + ee.toString());
						}
					}
				}
			}
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getUser()
	{
		return user;
	}

	public String getCardName()
	{
		return cardName;
	}

	/**
	 * Returns null until initMessage has seen a result_code element.
	 */
	public String getResultCode()
	{
		return resultCode;
	}
}
