/*
 * Registers a user's Firebase push token with the server through a setfbtoken message of type Set.
 * Setters fill in the user id and the token. getXmlContent writes them as two sibling elements,
 * user_id followed by fb_token.
 */
package rs.tp.msharpchat.util.message.firebase;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SetFirebaseTokenMessage extends SystemMessage
{
	public final static String NAMESPACE             = "tp.rs.setfbtoken";
	public final static String MESSAGE_NAME          = "setfbtoken";
	public final static String USER_ID_TAG           = "user_id";
	public final static String FIREBASE_TOKEN_TAG   = "fb_token";

	private String userId;
	private String firebaseToken;

	public SetFirebaseTokenMessage()
	{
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
		final StringBuffer buff = new StringBuffer();

		// Both elements are written on every call, in this order, even if a setter was never
		// called.
		buff.append(createTag(USER_ID_TAG));
		buff.append(createEscapeString(userId));
		buff.append(createEndTag(USER_ID_TAG));
		buff.append(createTag(FIREBASE_TOKEN_TAG));
		buff.append(createEscapeString(firebaseToken));
		buff.append(createEndTag(FIREBASE_TOKEN_TAG));

		return buff.toString();
	}

	/**
	 * This method is empty, so a reply leaves userId and firebaseToken exactly as the setters left
	 * them.
	 */
	@Override
	public void initMessage(List<IQChildElement> inData)
	{

	}

	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Set;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String inUserId) {
		userId = inUserId;
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setFirebaseToken(String inFirebaseToken) {
		firebaseToken = inFirebaseToken;
	}
}
