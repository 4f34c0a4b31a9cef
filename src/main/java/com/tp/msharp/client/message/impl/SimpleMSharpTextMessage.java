/*
 * Text message holding a single string body, reported as TEXT_MESSAGE. It has no call kind, so
 * getCallMessageType returns null, and its resent flag always reads false.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.message.IMSharpTextMessage;

public class SimpleMSharpTextMessage extends SimpleMSharpMessage implements IMSharpTextMessage {
  private String message;

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public void setMessage(String inMessage) {
    message = inMessage;
  }

  @Override
  public MSharpMessageType getMessageType() {
    return MSharpMessageType.TEXT_MESSAGE;
  }

  @Override
  public MSharpCallMessageType getCallMessageType() {
    return null;
  }

  @Override
  public boolean getIsReSentMessage() {
    return false;
  }

  @Override
  public void setIsReSentMessage(boolean inReSentMessage) {

  }

  @Override
  public void setCallMessageType(MSharpCallMessageType inCallMessageType) {

  }
}
