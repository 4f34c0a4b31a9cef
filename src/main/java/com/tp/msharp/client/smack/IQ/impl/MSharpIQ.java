package com.tp.msharp.client.smack.IQ.impl;

import org.jivesoftware.smack.packet.IQ;

/**
 * Base class of M# custom IQ packets.
 * All other IQ packet should inherit it
 */
public abstract class MSharpIQ extends IQ {
	
	/**
	 * constructor of IQ object, calls superclass's constructor
	 * @param inElementName
	 * @param inNameSpace
	 */
    public MSharpIQ(String inElementName, String inNameSpace) {
        super(inElementName, inNameSpace);
    }
}
