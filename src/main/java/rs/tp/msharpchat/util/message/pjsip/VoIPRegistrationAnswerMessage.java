/*
 * Builds the Set acknowledgment for a call invite, carrying a fixed client id, the session user's
 * name, the caller's id and a registration result. Callers fill contactId and registered through
 * the setters before serializing; initMessage ignores its input, so nothing is parsed into this
 * object.
 */
package rs.tp.msharpchat.util.message.pjsip;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

import rs.tp.msharpchat.helper.SessionData;

public class VoIPRegistrationAnswerMessage extends SystemMessage {

	public static final String  MESSAGE_NAME = "sendfbvoipacknowledge";
	
	public static final String  NAMESPACE = "tp.rs.sendfbvoipacknowledge";
	
	public static final String  CLIENT_ID_TAG = "client_id";
	public static final String  USER_ID_TAG   = "user_id";
	public static final String  CALLER_ID_TAG = "caller_id";
	public static final String  REGISTRATION_RESULT_ID_TAG = "registration_result_id";
	
	private String contactId;
	/**
	 * Defaults to false, so the result element reads false unless setRegistered(true) was called.
	 */
	private boolean registered;

	public VoIPRegistrationAnswerMessage() {
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getXmlContent()
	 */
	@Override
	public String getXmlContent() {
		StringBuffer  strBuff = new StringBuffer();
		
		strBuff.append(createTag(CLIENT_ID_TAG));
		// The same fixed client id literal used by the other call messages.
		strBuff.append(createEscapeString("rs.tp.snapi.demo"));
		strBuff.append(createEndTag(CLIENT_ID_TAG));
		
		strBuff.append(createTag(USER_ID_TAG));
		// Read from SessionData when serializing; a session user must be present at that point.
		strBuff.append(createEscapeString(SessionData.getUser_2().getUserName()));
		strBuff.append(createEndTag(USER_ID_TAG));
		
		strBuff.append(createTag(CALLER_ID_TAG));
		// The value kept in contactId goes out under the caller_id tag, not under a contact tag.
		strBuff.append(createEscapeString(contactId));
		strBuff.append(createEndTag(CALLER_ID_TAG));
		
		strBuff.append(createTag(REGISTRATION_RESULT_ID_TAG));
		// The boolean is appended directly without createEscapeString; StringBuffer writes it as
		// true or false, which holds no characters needing escape.
		strBuff.append(registered);
		strBuff.append(createEndTag(REGISTRATION_RESULT_ID_TAG));
		
		return strBuff.toString();
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getMessageType()
	 */
	@Override
	public IMSharpSystemMessageType getMessageType() {
		return IMSharpSystemMessageType.Set;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean inRegistered) {
		this.registered = inRegistered;
	}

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
