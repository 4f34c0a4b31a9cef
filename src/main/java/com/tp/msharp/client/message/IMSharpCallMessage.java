/*
 * Message that also carries a call duration as an int.
 */
package com.tp.msharp.client.message;

public interface IMSharpCallMessage extends IMSharpMessage {
  public void setDuration(int inDuration);

  public int getDuration();
}
