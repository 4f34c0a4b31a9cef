/*
 * Base for system messages that builds their XML by joining strings: opening and closing tags,
 * tags with attributes, and XML escaping of text values. Subclasses combine these helpers with the
 * Get and Set shortcuts to produce their content.
 */
package com.tp.msharp.client.message.impl;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageType;

import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public abstract class SystemMessage implements IMSharpSystemMessage {
  protected static IMSharpSystemMessageType GET_MESSAGE = IMSharpSystemMessageType.Get;
  protected static IMSharpSystemMessageType SET_MESSAGE = IMSharpSystemMessageType.Set;

  protected String createTag(String tagName){
    return "<" + tagName + ">";
  }

  protected String createEndTag(String tagName){
    return "</" + tagName + ">";
  }

  /**
   * Attributes are written as name=value with spaces between them, in the map's key order, and
   * values appended as given. For example, tag item with {id=5} gives "<item id=5 >", and an empty
   * map gives "<item >".
   */
  protected String createTagWithAttributes(String tagName, Map<String, String> attributes){
    StringBuffer buffer = new StringBuffer();

    buffer.append("<").append(tagName).append(" ");
    for(String s: attributes.keySet()){
      buffer.append(s).append("=").append(attributes.get(s)).append(" ");
    }
    return buffer.append(">").toString();
  }

  /**
   * Null input yields an empty string instead of failing; other text is escaped with Smack's
   * escapeForXml.
   */
  protected String createEscapeString(String inputString){
    if(inputString != null)
      return StringUtils.escapeForXml(inputString).toString();
    else
      return "";
  }
}
