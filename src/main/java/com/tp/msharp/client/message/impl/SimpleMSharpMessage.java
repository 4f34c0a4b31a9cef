/*
 * Shared base for the text, file, call and status messages, storing dates, status, source, ids and
 * sender. Status updates go through MSharpMessageStatus, so setMessageStatus never moves a message
 * backward within its kind. Two messages count as equal when their server ids match.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;

import java.util.Date;

public abstract class SimpleMSharpMessage implements IMSharpMessage {
  private Date messageDate;
  private Date serverDate;
  private MSharpMessageStatus messageStatus;
  private MSharpMessageSource messageSource;
  private String serverId;
  private int clientId;

  private IMSharpContact sender;
  private String senderName;

  @Override
  public abstract MSharpMessageType getMessageType();

  @Override
  public Date getMessageDate() {
    return messageDate;
  }

  @Override
  public void setMessageDate(Date inSendingDate) {
    messageDate = inSendingDate;
  }

  @Override
  public Date getServerDate() {
    return serverDate;
  }

  @Override
  public void setServerDate(Date inServerDate) {
    serverDate = inServerDate;
  }

  @Override
  public MSharpMessageSource getMessageSource() {
    return messageSource;
  }

  @Override
  public void setMessageSource(MSharpMessageSource inMessageSource) {
    messageSource = inMessageSource;
  }

  @Override
  public MSharpMessageStatus getMessageStatus() {
    return messageStatus;
  }

  /**
   * The first status is stored as given, and later ones are resolved against it. Example: a stored
   * SENT followed by DELIVERED_TO_CONTACT becomes DELIVERED_TO_CONTACT. A following SENDING keeps
   * DELIVERED_TO_CONTACT, and CANCELED replaces any state.
   */
  @Override
  public void setMessageStatus(MSharpMessageStatus inMessageStatus) {
    if(messageStatus != null)
      messageStatus = messageStatus.getResolvedStatus(inMessageStatus);
    else
      messageStatus = inMessageStatus;
  }

  @Override
  public String getServerId() {
    return serverId;
  }

  @Override
  public void setServerId(String inID) {
    serverId = inID;
  }

  @Override
  public int getClientId() {
    return clientId;
  }

  @Override
  public void setClientId(int inId) {
    clientId = inId;
  }

  @Override
  public IMSharpContact getSender() {
    return sender;
  }

  @Override
  public void setSender(IMSharpContact inSender) {
    sender = inSender;
  }

  @Override
  public String getSenderName() {
    return senderName;
  }

  @Override
  public void setSenderName(String inSenderName) {
    senderName = inSenderName;
  }

  /**
   * Equality uses only the server id and ignores type and content, so a status message and a text
   * message with the same server id are equal. hashCode hashes that same id, using 0 for null, to
   * stay consistent with this.
   */
  @Override
  public boolean equals(Object o) {
    if(o instanceof SimpleMSharpMessage){
      SimpleMSharpMessage msg = (SimpleMSharpMessage)o;
      return getServerId().equals(msg.getServerId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    String id = getServerId();
    return id == null ? 0 : id.hashCode();
  }
}
