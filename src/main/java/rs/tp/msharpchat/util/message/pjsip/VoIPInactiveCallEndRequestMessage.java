/*
 * Builds an outgoing Set request naming a contact, whose body holds a fixed client id, the session
 * user's name and the contact id. The caller sets contactId before the message is serialized;
 * nothing is read back, since initMessage ignores its input and getTo and getFrom return null.
 */
package rs.tp.msharpchat.util.message.pjsip;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

import rs.tp.msharpchat.helper.SessionData;

public class VoIPInactiveCallEndRequestMessage extends SystemMessage {

	public static final String  MESSAGE_NAME = "inactivecallend";
	
	public static final String  NAMESPACE = "tp.rs.inactivecallend";
	
	public static final String  CLIENT_ID_TAG = "client_id";
	public static final String  USER_ID_TAG   = "user_id";
	public static final String  CONTACT_ID_TAG = "contact_id";
	
	/**
	 * The only caller-supplied value; null until setContactId is called.
	 */
	private String contactId;

	public VoIPInactiveCallEndRequestMessage() {
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getXmlContent()
	 */
	@Override
	public String getXmlContent() {
		StringBuffer  strBuff = new StringBuffer();
		
		strBuff.append(createTag(CLIENT_ID_TAG));
		// The client id is a fixed literal, the same in every message.
		strBuff.append(createEscapeString("rs.tp.snapi.demo"));
		strBuff.append(createEndTag(CLIENT_ID_TAG));
		
		strBuff.append(createTag(USER_ID_TAG));
		// The user name is read from SessionData at the moment of serializing, so a session user
		// must exist when getXmlContent runs; a null from getUser_2 would throw a
		// NullPointerException here.
		strBuff.append(createEscapeString(SessionData.getUser_2().getUserName()));
		strBuff.append(createEndTag(USER_ID_TAG));
		
		strBuff.append(createTag(CONTACT_ID_TAG));
		strBuff.append(createEscapeString(contactId));
		strBuff.append(createEndTag(CONTACT_ID_TAG));
		
		return strBuff.toString();
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getMessageType()
	 */
	@Override
	public IMSharpSystemMessageType getMessageType() {
		// Marks the message as a Set, as the other two call messages do.
		return IMSharpSystemMessageType.Set;
	}

	public String getContactId() {
		return contactId;
	}

	/**
	 * Must be called before getXmlContent, or the contact element is built from null.
	 */
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getMessageName()
	 */
	@Override
	public String getMessageName() {
		return MESSAGE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getMessageNameSpace()
	 */
	@Override
	public String getMessageNameSpace() {
		return NAMESPACE;
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#initMessage(java.util.List)
	 */
	@Override
	public void initMessage(List<IQChildElement> inData) {
		
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getTo()
	 */
	@Override
	public String getTo() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getFrom()
	 */
	@Override
	public String getFrom() {
		return null;
	}
	
}
