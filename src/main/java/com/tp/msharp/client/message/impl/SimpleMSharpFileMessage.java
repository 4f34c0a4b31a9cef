/*
 * File message that can describe its file through an open InputStream, a size, a name, a local
 * path, a URL or a base64 string, reported as FILE_MESSAGE. The fields are independent: setting
 * one neither fills nor checks the others.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.message.IMSharpFileMessage;

import java.io.InputStream;

public class SimpleMSharpFileMessage extends SimpleMSharpMessage implements IMSharpFileMessage {
  /**
   * The stream is only held here; nothing in this class reads or closes it.
   */
  private InputStream file;
  /**
   * The size is whatever the caller set; it is not derived from the stream and stays 0 until
   * setFileSize is called.
   */
  private long fileSize;
  private String fileName;
  private String filePath;
  private String fileUrl;
  private String base64Encoded;

  @Override
  public InputStream getFile() {
    return file;
  }

  @Override
  public void setFile(InputStream inFile) {
    file = inFile;
  }

  @Override
  public long getFileSize() {
    return fileSize;
  }

  @Override
  public void setFileSize(long inFileSize) {
    fileSize = inFileSize;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public void setFileName(String inFileName) {
    fileName = inFileName;
  }

  @Override
  public void setFilePath(String inFilePath) {
    filePath = inFilePath;
  }

  @Override
  public String getFilePath() {
    return filePath;
  }

  @Override
  public void setFileUrl(String inFileUrl) {
    fileUrl = inFileUrl;
  }

  @Override
  public String getFileUrl() {
    return fileUrl;
  }

  @Override
  public MSharpMessageType getMessageType() {
    return MSharpMessageType.FILE_MESSAGE;
  }

  @Override
  public void setBase64EncodedFile(String inBase64Encoded) {
    base64Encoded = inBase64Encoded;
  }

  @Override
  public String getBase64EncodedFile() {
    return base64Encoded;
  }

  /**
   * File messages have no call kind, so this returns null; getIsReSentMessage below always reads
   * false.
   */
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
