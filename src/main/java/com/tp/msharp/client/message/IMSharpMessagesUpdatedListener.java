/*
 * Callback for a changed message, passed together with an int state code.
 */
package com.tp.msharp.client.message;

public interface IMSharpMessagesUpdatedListener {
  public void onMessagesUpdated(IMSharpMessage inMessage, int inState);
}
