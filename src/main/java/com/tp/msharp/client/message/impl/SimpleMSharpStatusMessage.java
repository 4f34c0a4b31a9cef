/*
 * Message that carries only a server id, a status and a resent flag, reported as STATUS_MESSAGE.
 * Because the status field starts as null, the constructors store the given status directly,
 * without resolution.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.message.MSharpMessageStatus;

public class SimpleMSharpStatusMessage extends SimpleMSharpMessage {
  /**
   * Unlike the text, file and call messages, this type keeps the resent flag it is given; the flag
   * defaults to false.
   */
  private boolean isReSentMessage = false;

  public SimpleMSharpStatusMessage(String inServerId, MSharpMessageStatus inStatus){
    this.setServerId(inServerId);
    this.setMessageStatus(inStatus);
  }

  public SimpleMSharpStatusMessage(String inServerId, MSharpMessageStatus inStatus, boolean inIsReSentMessage){
    this.setServerId(inServerId);
    this.setMessageStatus(inStatus);
    isReSentMessage = inIsReSentMessage;
  }

  @Override
  public MSharpMessageType getMessageType() {
    return MSharpMessageType.STATUS_MESSAGE;
  }

  @Override
  public void setIsReSentMessage(boolean inIsReSentMessage) {
    isReSentMessage = inIsReSentMessage;
  }

  @Override
  public boolean getIsReSentMessage() {
    return isReSentMessage;
  }

  @Override
  public MSharpCallMessageType getCallMessageType() {
    return null;
  }

  @Override
  public void setCallMessageType(MSharpCallMessageType inCallMessageType) {

  }
}
