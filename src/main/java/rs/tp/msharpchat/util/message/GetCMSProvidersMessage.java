/*
 * Builds a listcmsproviders system message and turns the server's reply into a list of CMSProvider
 * objects. On the way out, getXmlContent writes only an optional client element, whose value comes
 * from setClientId. On the way in, initMessage walks the reply's child elements and fills the
 * provider list that getCMSProviders returns. Both calls share that one list field, so each
 * initMessage call replaces whatever an earlier call stored.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.ProviderCategory;

public class GetCMSProvidersMessage extends SystemMessage
{
	public final static String NAMESPACE      = "tp.rs.listcmsproviders";
	public final static String MESSAGE_NAME   = "listcmsproviders";
	public final static String PROVIDER_TAG  = "provider";
	public final static String CLIENT_ID_TAG = "client";

	public final static String PROVIDER_IMAGE_TAG        = "imagelink";
	public final static String PROVIDER_NAME_TAG         = "name";
	public final static String PROVIDER_ID_TAG           = "id";
	public final static String PROVIDER_ENCODED_FILE_TAG = "encoded_file";
	public final static String PROVIDER_CATEGORY_TAG     = "category";

	/**
	 * Only initMessage fills this list. getCMSProviders returns this same list object, so a caller
	 * holding it sees the contents change when a later reply is parsed.
	 */
	private ArrayList<CMSProvider> CMSProviders = new ArrayList<>();
	private String                 mClientId;


	public GetCMSProvidersMessage() {
	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return GET_MESSAGE;
	}

	public ArrayList<CMSProvider> getCMSProviders() {
		return CMSProviders;
	}

	@Override
	public String getFrom() {
		return null;
	}

	@Override
	public String getTo() {
		return null;
	}

	/**
	 * Message namespace
	 *
	 * @return - namespace as string
	 */
	@Override
	public  String getMessageNameSpace()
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
		final StringBuffer buff = new StringBuffer();
		// A null or empty client id gives an empty payload, so no client element is sent at all.
		if(mClientId != null && !mClientId.isEmpty())
		{
			buff.append(createTag(CLIENT_ID_TAG));
			buff.append(createEscapeString(mClientId));
			buff.append(createEndTag(CLIENT_ID_TAG));
		}
		return buff.toString();
	}

	/**
	 * Init message contents.
	 *
	 * @param inData - collection with children elements
	 */
	@Override
	public void initMessage(List<IQChildElement> inData)
	{
		// The list is cleared first so that a reused message never mixes providers from two
		// replies.
		CMSProviders.clear();
		if(inData != null && inData.size() > 0)
		{
			for(IQChildElement e : inData)
			{
				// Only children named listcmsproviders are searched, so provider elements sitting
				// directly at the top level are ignored.
				if(e.getName().equals(MESSAGE_NAME))
				{
					for(IQChildElement ee : e.getChildren())
					{
						if(ee.getName().equals(PROVIDER_TAG))
						{
							// Each provider element yields one CMSProvider, even if none of its
							// children match a known tag. The tag tests are separate ifs, so an
							// unknown child is skipped and parsing goes on.
							CMSProvider provider = new CMSProvider();
							for(IQChildElement eee : ee.getChildren())
							{
								if(eee.getName().equals(PROVIDER_IMAGE_TAG))
								{
									provider.setImageLink(eee.getValue());
								}
								if(eee.getName().equals(PROVIDER_NAME_TAG))
								{
									provider.setName(eee.getValue());
								}
								if(eee.getName().equals(PROVIDER_ID_TAG))
								{
									provider.setId(eee.getValue());
								}
								if(eee.getName().equals(PROVIDER_ENCODED_FILE_TAG))
								{
									provider.setEncodedImage(eee.getValue());
								}
								if(eee.getName().equals(PROVIDER_CATEGORY_TAG))
								{
									if(eee.getValue()!=null)
									{
										// Category text is a comma-separated list. For example,
										// "news, sport" splits into "news" and " sport", and trim
										// turns the second into "sport", giving two
										// ProviderCategory entries. A middle empty piece, as in
										// "a,,b", is still added as an empty category.
										ArrayList<String> categories = new ArrayList<>(Arrays.asList(eee.getValue().split(",")));
										for (String category : categories){
											provider.addCategory(new ProviderCategory(category.trim()));
										}
									}
								}
							}

							CMSProviders.add(provider);
						}
					}
				}
			}
		}
	}

	public String getClientId() {
		return mClientId;
	}

	public void setClientId(final String clientId) {
		mClientId = clientId;
	}
}
