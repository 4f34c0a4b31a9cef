/*
 * Callback given the conversation and the message that a status request arrived for.
 */
package com.tp.msharp.client.message;

import com.tp.msharp.client.contact.IMSharpConversation;

public interface IMSharpRequestMessageStatusReceivedListener {
  public void onRequestMessageStatusReceived(IMSharpConversation inConversation, IMSharpMessage inMessage);
}
