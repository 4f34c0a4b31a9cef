/*
 * Contract for system messages: a namespace, an element name, a Get, Set or Result kind, a sender,
 * a recipient and XML content, filled through initMessage from IQChildElement entries.
 */
package com.tp.msharp.client.message;

import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public interface IMSharpSystemMessage {

  public String getMessageNameSpace();

  public String getMessageName();

  public IMSharpSystemMessageType getMessageType();

  public String getFrom();

  public String getTo();

  public String getXmlContent();

  void initMessage(List<IQChildElement> inChildElements);
}
