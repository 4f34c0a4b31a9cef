/*
 * Sends a comment on a CMS content element as a setcmspagecomment message of type Set. The caller
 * sets the provider id, the id of the commented element and the comment text. getXmlContent then
 * nests them as a provider element holding its id, followed by an element block that holds its own
 * id and the comment. initMessage is empty, so nothing is read back from a reply.
 */
package rs.tp.msharpchat.util.message;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SetCMSPageCommentMessage extends SystemMessage
{
	public final static String NAMESPACE      = "tp.rs.setcmspagecomment";
	public final static String MESSAGE_NAME   = "setcmspagecomment";
	public final static String PROVIDER_TAG  = "provider";
	public final static String PROVIDER_ID_TAG = "id";

	public final static String ELEMENT_TAG = "element";
	/**
	 * This tag has the same text, id, as PROVIDER_ID_TAG. The two are told apart only by nesting:
	 * one sits directly under provider and the other under element.
	 */
	public final static String ELEMENT_ID_TAG = "id";
	public final static String COMMENT_TEXT_TAG = "comment";

	/**
	 * Id of the page element being commented on, written inside the nested id element.
	 */
	private String contentElement;
	private String comment;
	private String provider;

	public SetCMSPageCommentMessage() {
	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Set;
	}

	public String getContentElement() {
		return contentElement;
	}

	public void setContentElement(String contentElement) {
		this.contentElement = contentElement;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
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
		buff.append(createTag(PROVIDER_TAG));
		buff.append(createTag(PROVIDER_ID_TAG));
		buff.append(createEscapeString(provider));
		buff.append(createEndTag(PROVIDER_ID_TAG));
		// The element block opens inside provider and closes before it, so the end tags must stay
		// in the order element, then provider.
		buff.append(createTag(ELEMENT_TAG));
		buff.append(createTag(ELEMENT_ID_TAG));
		buff.append(createEscapeString(contentElement));
		buff.append(createEndTag(ELEMENT_ID_TAG));
		buff.append(createTag(COMMENT_TEXT_TAG));
		buff.append(createEscapeString(comment));
		buff.append(createEndTag(COMMENT_TEXT_TAG));
		buff.append(createEndTag(ELEMENT_TAG));
		buff.append(createEndTag(PROVIDER_TAG));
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
	}
}
