/*
 * Message whose content is a single text string.
 */
package com.tp.msharp.client.message;

public interface IMSharpTextMessage extends IMSharpMessage {
  public void setMessage(String inMessage);
  public String getMessage();

  public void setServerId(String inId);
}
