/*
 * Callbacks for an incoming file message and for turning a file name into a path string.
 */
package com.tp.msharp.client.message;

import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;

public interface IMSharpFileReceivedListener {
  public void onFileReceived(SimpleMSharpFileMessage inFileMessage);

  public String getFilePath(String inFileName);
}
