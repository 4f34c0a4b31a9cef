/*
 * Callback without arguments, signalling that the system messages have changed.
 */
package com.tp.msharp.client.message;

public interface IMSharpSystemMessagesUpdatedListener {
  public void systemMessagesUpdated();
}
