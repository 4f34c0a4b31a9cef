/*
 * Holds one chat message in app-side form. It is built either from an IMSharpMessage given by the
 * client library, or from plain values where enums arrive as names and dates as epoch
 * milliseconds. The first constructor copies only the fields that fit the message type (file
 * details, text or call kind). It takes the contact id and sender name from the session's
 * getUser_2() user for own messages, or from the sender otherwise. The second constructor turns
 * names back into enums and puts the current time in place of zero timestamps. Equality and
 * hashing look at the id alone.
 */
package rs.tp.msharpchat.model;

import android.net.Uri;

import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;

import java.util.Date;

import rs.tp.msharpchat.helper.SessionData;

public class Message
{
	//Message Fields
	private int id;
	private IMSharpMessage.MSharpMessageSource messageSource;
	private IMSharpMessage.MSharpMessageType messageType;
	private MSharpMessageStatus messageStatus;
	private String message;
	private Uri filePath;
	private String fileName;
	private long fileSize;
	private IMSharpMessage.MSharpCallMessageType callMessageType;
	private Date sendingDate;
	private Date receivingDate;
	private int contactId;
	private String senderName;
	private String originalId;
	private Date serverDate;

	/* Constructor. Creates a copy of an input IMSharpMessage object */
	public Message(int inId, IMSharpMessage inMSharpMessage, Date inReceivingDate)
	{
		this.id = inId;
		this.messageSource = inMSharpMessage.getMessageSource();
		this.messageType = inMSharpMessage.getMessageType();
		this.messageStatus = inMSharpMessage.getMessageStatus();
		// Each type check casts to the matching message interface, so a FILE_MESSAGE or
		// TEXT_MESSAGE object of another class throws ClassCastException; fields for the other
		// types stay null or 0.
		if(this.messageType == IMSharpMessage.MSharpMessageType.FILE_MESSAGE)
		{
			IMSharpFileMessage sharpFileMessage = (IMSharpFileMessage) inMSharpMessage;
			String filePath = sharpFileMessage.getFilePath();
			// A null path leaves filePath null instead of parsing it.
			if(filePath != null)
			{
				this.filePath = Uri.parse(filePath);
			}
			this.fileName = sharpFileMessage.getFileName();
			this.fileSize = sharpFileMessage.getFileSize();
		}
		if(this.messageType == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE)
		{
			IMSharpTextMessage sharpTextMessage = (IMSharpTextMessage) inMSharpMessage;
			this.message = sharpTextMessage.getMessage();
		}
		if(this.messageType == IMSharpMessage.MSharpMessageType.CALL_MESSAGE)
		{
			this.callMessageType = inMSharpMessage.getCallMessageType();
		}
		this.sendingDate = inMSharpMessage.getMessageDate();
		this.receivingDate = inReceivingDate;
		// Own messages need SessionData.getUser_2() to be set, since its id and user name are read
		// here.
		if(inMSharpMessage.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE)
		{
			this.contactId = SessionData.getUser_2().getId();
			this.senderName = SessionData.getUser_2().getUserName();
		}
		else
		{
			if(inMSharpMessage.getSender()!=null){
				// A missing sender, or a sender id of 0 or below, falls back to contact id 1; a
				// sender id of 7 stays 7.
				this.contactId = inMSharpMessage.getSender().getId() > 0 ? inMSharpMessage.getSender().getId() : 1;
			}else{
				this.contactId = 1;
			}

			this.senderName = inMSharpMessage.getSenderName();
		}
		this.originalId = inMSharpMessage.getServerId();
		this.serverDate = inMSharpMessage.getServerDate();
	}

	/* Constructor. Creates a new Message object using input Message parameters */
	public Message(int inId, String inMessageSource, String inMessageType,
				   String inMessageStatus, String inMessage, String inFileName,
				   String inFilePath, long inFileSize, long inSendingDate,
				   long inReceivingDate, int inSenderContactId, String inSenderName,
				   String inOriginalId, long inServerDate, String callMessageType)
	{
		this.id = inId;
		// valueOf needs exact enum names: an unknown name throws IllegalArgumentException and null
		// throws NullPointerException, so source, type and status must all be given.
		this.messageSource = IMSharpMessage.MSharpMessageSource.valueOf(inMessageSource);
		this.messageType = IMSharpMessage.MSharpMessageType.valueOf(inMessageType);
		this.messageStatus = MSharpMessageStatus.valueOf(inMessageStatus);
		this.message = inMessage;
		this.filePath = inFilePath == null ? null : Uri.parse(inFilePath);
		// Zero stands for an unset time and becomes the current time at construction, while 1000
		// becomes new Date(1000). Receiving and server dates follow the same rule.
		this.sendingDate = inSendingDate == 0 ? (new Date(System.currentTimeMillis())) : (new Date(inSendingDate));
		this.receivingDate = inReceivingDate == 0 ? (new Date(System.currentTimeMillis())) : (new Date(inReceivingDate));
		this.fileName = inFileName;
		this.fileSize = inFileSize;
		this.contactId = inSenderContactId;
		this.senderName = inSenderName;
		this.originalId = inOriginalId;
		this.serverDate = (inServerDate==0) ? (new Date(System.currentTimeMillis())) : (new Date(inServerDate));
		// The call kind is optional here, unlike the three enums above: null stays null.
		this.callMessageType = callMessageType != null ? IMSharpMessage.MSharpCallMessageType.valueOf(callMessageType) :null;
	}

	/* Getters and Setters */
	public int getId()
	{
		return id;
	}
	public void setId(int inId)
	{
		this.id = inId;
	}
	public IMSharpMessage.MSharpMessageSource getMessageSource()
	{
		return messageSource;
	}
	public void setMessageSource(IMSharpMessage.MSharpMessageSource inMessageSource)
	{
		this.messageSource = inMessageSource;
	}
	public IMSharpMessage.MSharpMessageType getMessageType() {
		return messageType;
	}

	public IMSharpMessage.MSharpCallMessageType getCallMessageType() {
		return callMessageType;
	}

	public void setMessageType(IMSharpMessage.MSharpMessageType inMessageType)
	{
		this.messageType = inMessageType;
	}
	public MSharpMessageStatus getMessageStatus()
	{
		return messageStatus;
	}
	public void setMessageStatus(MSharpMessageStatus inMessageStatus)
	{
		this.messageStatus = inMessageStatus;
	}
	public String getMessage()
	{
		return message;
	}
	public void setMessage(String inMessage)
	{
		this.message = inMessage;
	}
	public Uri getFilePath()
	{
		return filePath;
	}
	public void setFilePath(Uri inFilePath)
	{
		this.filePath = inFilePath;
	}
	public String getFileName()
	{
		return fileName;
	}
	public void setFileName(String inFileName)
	{
		this.fileName = inFileName;
	}
	public long getFileSize()
	{
		return fileSize;
	}
	public void setFileSize(long inFileSize)
	{
		this.fileSize = inFileSize;
	}
	public Date getReceivingDate()
	{
		return receivingDate;
	}
	public void setReceivingDate(Date inReceivingDate)
	{
		this.receivingDate = inReceivingDate;
	}
	public Date getSendingDate()
	{
		return sendingDate;
	}
	public void setSendingDate(Date inSendingDate)
	{
		this.sendingDate = inSendingDate;
	}
	public int getContactId() {
		return contactId;
	}
	public void setSenderName(String inUserName ){
		this.senderName = inUserName;
	}
	public String getSenderName(){
		return  this.senderName;
	}
	public void setOriginalId(String inOriginalId){ this.originalId = inOriginalId;}
	public String getOriginalId(){return originalId;}
	public Date getServerDate(){return serverDate;}
	public void setServerDate(Date inServerDate){this.serverDate=inServerDate;}

	/* Returns the part of the sender name between the last '+' and the last '@', without the "_snbd" suffix */
	public String getDisplaySenderName(){
		if(senderName==null || senderName.equals("")){
			return null;
		}
		try {
			// The result starts at the last '+' and stops before the last '@', so "x+bob_snbd@y"
			// gives "+bob_snbd" and then "+bob". If either character is missing, or '@' comes
			// before '+', substring throws and null is returned.
			String name= senderName.substring(senderName.lastIndexOf("+"), senderName.lastIndexOf("@"));
			if(name.endsWith("_snbd")){
				name=name.substring(0,name.length()-5);
			}
			return name;
		}catch (Exception e){
			return null;
		}
	}
	/* Overridden "equals" method */
	@Override
	public boolean equals(Object inObject)
	{
		// An id of 0 on either side makes the result false, even for the same object compared with
		// itself; otherwise equal ids mean equal messages.
		boolean isEqual = (inObject instanceof Message) &&
				(this.getId() != 0) && (((Message)inObject).getId() != 0) &&
				 this.getId() == ((Message)inObject).getId();
		return isEqual;
	}

	@Override
	public int hashCode()
	{
		// Matches equals, which only holds for objects with the same id.
		return id;
	}
}
