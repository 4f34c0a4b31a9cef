/*
 * Keeps conversations in a LinkedList with the most recently added or updated one at the front,
 * for display in lists. Lookups and removals compare with equals and scan the list in order.
 */
package com.tp.msharp.client.contact.impl;

import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsList;

import java.util.Iterator;
import java.util.LinkedList;

public class MSharpConversationsList implements IMSharpConversationsList {
	private	LinkedList<IMSharpConversation>	conversationsList = new LinkedList<IMSharpConversation>();
	
	@Override
	public Iterator<IMSharpConversation> iterator() {
		return conversationsList.iterator();
	}

	@Override
	public int getSize() {
		return conversationsList.size();
	}

	@Override
	public IMSharpConversation getElementAt(int inPosition) {
		// LinkedList.get walks the list, and a position outside 0..size-1 throws
		// IndexOutOfBoundsException.
		return conversationsList.get(inPosition);
	}

	/**
	 * Returns the first conversation whose non-null name equals the argument; null names are
	 * skipped, and a null argument matches nothing.
	 */
	public IMSharpConversation getElementWithName(String inElementName) {
		for (IMSharpConversation conversation : conversationsList)
		{
			if (conversation.getConversationName() != null)
			{
				if (conversation.getConversationName().equals(inElementName))
					return conversation;
			}
		}
		
		return null;
	}

	public void add(IMSharpConversation inConversation)
	{
		// No duplicate check is made here, so the same conversation can be added twice.
		conversationsList.addFirst(inConversation);
	}

	public void update(IMSharpConversation inConversation) {
		// The addFirst runs whether or not the conversation was already present: [A, B, C] updated
		// with C becomes [C, A, B], and [A, B] updated with D becomes [D, A, B].
		if (conversationsList.contains(inConversation))
			conversationsList.remove(inConversation);
			conversationsList.addFirst(inConversation);		
	}
	
	public boolean contains(Object inConversation){
		return conversationsList.contains(inConversation);
	}

	/**
	 * Drops only the first equal entry; an absent conversation leaves the list unchanged.
	 */
	public void updateOnDeleteOrLeave(IMSharpConversation inConversation) {
		if (conversationsList.contains(inConversation))
			conversationsList.remove(inConversation);	
	}
}
