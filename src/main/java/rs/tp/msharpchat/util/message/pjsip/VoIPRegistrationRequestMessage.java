/*
 * Builds the Set invite that asks for a call with a contact, holding a fixed client id, the
 * session user's name, the contact id and a video flag. The caller sets contactId and, for video,
 * setIsVideoCall(true) before serializing; initMessage ignores its input and getTo and getFrom
 * return null.
 */
package rs.tp.msharpchat.util.message.pjsip;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

import rs.tp.msharpchat.helper.SessionData;

public class VoIPRegistrationRequestMessage extends SystemMessage {

	public static final String  MESSAGE_NAME = "sendfbvoipinvite";
	
	public static final String  NAMESPACE = "tp.rs.sendfbvoipinvite";
	
	public static final String  CLIENT_ID_TAG = "client_id";
	public static final String  USER_ID_TAG   = "user_id";
	public static final String  CONTACT_ID_TAG = "contact_id";
	public static final String  VIDEO_CALL_TAG = "video_call";
	
	private String contactId;
	/**
	 * Starts false, so an invite built without setIsVideoCall carries video_call false.
	 */
	private boolean isVideoCall = false;

	public VoIPRegistrationRequestMessage() {
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getXmlContent()
	 */
	@Override
	public String getXmlContent() {
		StringBuffer  strBuff = new StringBuffer();
		
		strBuff.append(createTag(CLIENT_ID_TAG));
		// Fixed client id literal, not taken from any field.
		strBuff.append(createEscapeString("rs.tp.snapi.demo"));
		strBuff.append(createEndTag(CLIENT_ID_TAG));
		
		strBuff.append(createTag(USER_ID_TAG));
		// Taken from SessionData when serializing, so the session user must be set by then.
		strBuff.append(createEscapeString(SessionData.getUser_2().getUserName()));
		strBuff.append(createEndTag(USER_ID_TAG));
		
		strBuff.append(createTag(CONTACT_ID_TAG));
		// contactId is passed as stored; no default is filled in.
		strBuff.append(createEscapeString(contactId));
		strBuff.append(createEndTag(CONTACT_ID_TAG));
		
		strBuff.append(createTag(VIDEO_CALL_TAG));
		// Unlike the answer message, the flag goes through String.valueOf and createEscapeString,
		// producing the text true or false.
		strBuff.append(createEscapeString(String.valueOf(isVideoCall)));
		strBuff.append(createEndTag(VIDEO_CALL_TAG));
		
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
	
	/**
	 * Must be called before getXmlContent for the flag to reach the output.
	 */
	public void setIsVideoCall(boolean isVideoCall){
		this.isVideoCall = isVideoCall;
	}
	
	public boolean getIsVideoCall(){
		return this.isVideoCall;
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
