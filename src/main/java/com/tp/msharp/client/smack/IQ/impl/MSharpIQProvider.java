/*
 * Turns the XML inside a custom IQ into a tree of IQChildElement nodes and returns it in an
 * MSharpReceivingIQ that carries the element name and namespace given to the constructor. Start
 * tags open nodes, text sets their values, end tags climb back up, and the end tag named
 * elementName finishes the packet.
 */
package com.tp.msharp.client.smack.IQ.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MSharpIQProvider extends IQProvider<IQ> {
	
	private String elementName;
	private String namespace;
	
	public MSharpIQProvider(String inElementName, String inNamespace) {
		elementName = inElementName;
		namespace = inNamespace;
	}
	
	
	@Override
	public IQ parse(XmlPullParser inParser, int inDepth) throws XmlPullParserException, IOException, SmackException {
		MSharpReceivingIQ returnIQ = new MSharpReceivingIQ(elementName, namespace);
		// A start tag nests under currentElement and an end tag moves back to its parent, so a
		// null value means the next start tag becomes a top-level node.
		IQChildElement currentElement = null;
		List<IQChildElement> elements = new ArrayList<IQChildElement>();
		// Parsing starts from whatever event the parser is already on, so a start tag it is
		// sitting on becomes a node too.
		int eventType = inParser.getEventType();

        while (true) {
			if (eventType == inParser.START_TAG) {
				
				IQChildElement childElement = new IQChildElement(inParser.getName());
				
				if (currentElement == null)
					elements.add(childElement);
				else {
					childElement.setParent(currentElement);
					currentElement.addChildren(childElement);
				}
				currentElement = childElement;
				
			} else if (eventType == inParser.TEXT) {
				// Each text event replaces the value, so the last text seen inside an element
				// wins.
				if (currentElement != null)
					currentElement.setValue(inParser.getText());
			} else if (eventType == inParser.END_TAG && inParser.getName().equals(elementName)) {
				returnIQ.setData(elements);
				break;
			} else if (eventType == inParser.END_TAG) {
				currentElement = currentElement.getParent();
			}

			eventType = inParser.next();
		}

		return returnIQ;
	}
}
