/*
 * Builds an outgoing custom IQ whose type follows the wrapped system message and whose child
 * element body is that message's XML content.
 */
package com.tp.msharp.client.smack.IQ.impl;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageType;

import org.jivesoftware.smack.packet.IQ;

/**
 * M# custom implementation of IQ packet:
 * this class will be used by Smack for generate send packet
 */
public class MSharpSendingIQ extends MSharpIQ {

	private IMSharpSystemMessage message;

	public MSharpSendingIQ(String inElementName, String inNameSpace, IMSharpSystemMessage inMessage) {
		super(inElementName, inNameSpace);
		
		if (inMessage != null) {
		this.message = inMessage;
        // Result maps to result, Get to get, and any other message type to set; a null message
        // leaves the type as IQ sets it.
        if (message.getMessageType() == IMSharpSystemMessageType.Result) {
        	this.setType(Type.result);
        }
        else if (message.getMessageType() == IMSharpSystemMessageType.Get) {
        	this.setType(Type.get);
        }
        else {
        	this.setType(Type.set);
        }
		}
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder inXmlBuilder) {
		
		// Closes the child's opening tag so the message XML is written inside it verbatim.
		inXmlBuilder.rightAngleBracket();
        if (message != null)
            inXmlBuilder.append(message.getXmlContent());
		return inXmlBuilder; 
	}
}
