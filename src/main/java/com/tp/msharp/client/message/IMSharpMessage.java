/*
 * Common contract for chat messages. Each reports its kind and call subtype, a local date and a
 * server date, a delivery status, whether it is mine or received, a string server id and an int
 * client id, its sender and a resent flag.
 */
package com.tp.msharp.client.message;

import com.tp.msharp.client.contact.IMSharpContact;

import java.util.Date;

public interface IMSharpMessage {
  public enum MSharpMessageSource {MY_MESSAGE, RECEIVED_MESSAGE};
  /**
   * STATUS_MESSAGE marks a message that carries only a server id and a status, as
   * SimpleMSharpStatusMessage does.
   */
  public enum MSharpMessageType {TEXT_MESSAGE, FILE_MESSAGE, STATUS_MESSAGE, CALL_MESSAGE};
  public enum MSharpCallMessageType {OUTGOING_CALL, INCOMING_CALL, MISSED_CALL, CANCELED_CALL, REJECTED_CALL};

  public MSharpMessageType getMessageType();
  public MSharpCallMessageType getCallMessageType();
  public void setCallMessageType(MSharpCallMessageType inCallMessageType);

  public Date getMessageDate();
  public void setMessageDate(Date inSendingDate);

  public Date getServerDate();
  public void setServerDate(Date inServerDate);

  public MSharpMessageStatus getMessageStatus();
  /**
   * In SimpleMSharpMessage the new status is resolved against the current one instead of simply
   * overwriting it.
   */
  public void setMessageStatus(MSharpMessageStatus inMessageStatus);

  public MSharpMessageSource getMessageSource();
  public void setMessageSource(MSharpMessageSource inMessageSource);

  public void setServerId(String inId);
  public String getServerId();

  public void setClientId(int inId);
  public int getClientId();

  public void setSender(IMSharpContact inSender);
  public IMSharpContact getSender();

  public void setSenderName(String inSenderName);
  public String getSenderName();

  public boolean getIsReSentMessage();
  public void setIsReSentMessage(boolean inReSentMessage);
}
