/*
 * Call record message with a duration and a call kind, reported as CALL_MESSAGE.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.message.IMSharpCallMessage;

public class SimpleMSharpCallMessage extends SimpleMSharpMessage implements IMSharpCallMessage {
  /**
   * The duration starts at 0 and the call kind at MISSED_CALL, so a call message never updated
   * through the setters reads as a missed call of no length.
   */
  int duration = 0;
  MSharpCallMessageType mSharpCallMessageType = MSharpCallMessageType.MISSED_CALL;

  @Override
  public void setDuration(int inDuration) {
    duration = inDuration;
  }

  @Override
  public int getDuration() {
    return duration;
  }

  @Override
  public MSharpMessageType getMessageType() {
    return MSharpMessageType.CALL_MESSAGE;
  }

  @Override
  public boolean getIsReSentMessage() {
    return false;
  }

  @Override
  public void setIsReSentMessage(boolean inReSentMessage) {

  }

  @Override
  public MSharpCallMessageType getCallMessageType() {
    return mSharpCallMessageType;
  }

  @Override
  public void setCallMessageType(MSharpCallMessageType inCallMessageType) {
    mSharpCallMessageType = inCallMessageType;
  }
}
