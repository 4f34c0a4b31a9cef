/*
 * Callbacks for a received system message and for one that failed to send.
 */
package com.tp.msharp.client.message;

public interface IMSharpSystemMessageListener {
  public void systemMessageReceived(IMSharpSystemMessage inMessage);

  public void onSendMessageFailed(IMSharpSystemMessage inMessage);
}
