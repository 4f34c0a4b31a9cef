/*
 * Contract for a message carrying a file, which can be exposed as a stream, a size, a name, a
 * path, a URL and a base64-encoded string, each with its own getter and setter.
 */
package com.tp.msharp.client.message;

import java.io.InputStream;

public interface IMSharpFileMessage extends IMSharpMessage {
  public void setFile(InputStream inFile);
  public InputStream getFile();

  public void setFileSize(long inFileSize);
  public long getFileSize();

  public void setFileName(String inFileName);
  public String getFileName();

  public void setFilePath(String inFilePath);
  public String getFilePath();

  public void setFileUrl(String inFileUrl);
  public String getFileUrl();

	public void setBase64EncodedFile (String inBase64Encoded);
	public String getBase64EncodedFile();
}
