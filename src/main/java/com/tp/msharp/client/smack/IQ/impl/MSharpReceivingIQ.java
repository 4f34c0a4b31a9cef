package com.tp.msharp.client.smack.IQ.impl;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * M# custom implementation of IQ packet:
 * this class holds the parsed child elements of a received packet
 */
public class MSharpReceivingIQ extends MSharpIQ {
	
	private List<IQChildElement> data;
	
	public MSharpReceivingIQ(String inElementName, String inNameSpace) {
		super(inElementName, inNameSpace);

	}

	public List<IQChildElement> getData() {
		return data;
	}

	public void setData(List<IQChildElement> inData) {
		data = inData;
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder inXmlBuilder) {
		return inXmlBuilder;
	}

}
