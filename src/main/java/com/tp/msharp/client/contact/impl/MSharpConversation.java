package com.tp.msharp.client.contact.impl;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.group.IMSharpGroupMember;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpMessagesUpdatedListener;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.message.impl.SimpleMSharpStatusMessage;
import com.tp.msharp.client.smack.impl.MSharpConversationsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base for single and multi conversations. It holds the message list and its listeners; sending is
 * delegated to the conversations manager.
 */
public abstract class MSharpConversation
		implements IMSharpConversation {
	
	protected	int					id;
	protected	List<IMSharpContact>	contacts;
	protected	MSharpConversationsManager conversationsManager;
	protected	List<IMSharpGroupMember>		groupMembers = new ArrayList<>();
	protected	List<IMSharpMessagesUpdatedListener>			messageListeners = new ArrayList<>();
	protected	List<IMSharpMessage>			messages = new ArrayList<>();

	public MSharpConversation(MSharpConversationsManager inConversationManager) {
		conversationsManager = inConversationManager;
	}
	
	@Override
	public void addMessagesUpdatedListener(IMSharpMessagesUpdatedListener listener)
	{
		// Listeners are kept unique, so each one is notified once per update.
		if (!messageListeners.contains(listener))
			messageListeners.add(listener);
	}
	
	@Override
	public void removeMessagesUpdatedListener(IMSharpMessagesUpdatedListener listener)
	{
		if (messageListeners.contains(listener))
			messageListeners.remove(listener);
	}
	
	@Override
	public void sendMessage(IMSharpMessage inMessage) {
		conversationsManager.sendMessage(this, inMessage);
	}
	
	@Override
	public void sendStatusMessage(IMSharpMessage inMessage) {
		// The cast requires a SimpleMSharpStatusMessage; any other type throws ClassCastException.
		conversationsManager.sendStatusMessage((SimpleMSharpStatusMessage)inMessage, this);
	}
	
	@Override
	public void sendMessageLocallyOnly(IMSharpMessage inMessage) {
		conversationsManager.sendMessageLocallyOnly(this, inMessage);
	}
	
	public abstract void setChat(Object chat);
	
	public abstract Object getChat();
	
	public abstract boolean hasChat();
	
	/**
	 * Synchronized so that status updates and message appends do not interleave on the list.
	 */
	public synchronized void addMessage(IMSharpMessage inMessage) {
		// Status messages are never stored; they only update the status of a stored text, file or
		// call message.
		if (inMessage.getMessageType().equals(IMSharpMessage.MSharpMessageType.STATUS_MESSAGE)) {
			// A status message updates the status of the matching content message
			for (IMSharpMessage message : messages)
			{
				if (message.getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE ||
						message.getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE ||
						message.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE)
				{
					// The incoming server id must be non-null, otherwise this throws
					// NullPointerException. Only the first match is updated.
					if (inMessage.getServerId().equals(message.getServerId()))
					{
						message.setMessageStatus(inMessage.getMessageStatus());
						// Once the matched message reaches RECEIVED, the status is passed back out
						// through the manager.
						if (message.getMessageStatus() == MSharpMessageStatus.RECEIVED)
							conversationsManager.sendStatusMessage((SimpleMSharpStatusMessage)inMessage, this);
						break;
					}
				}
			}
		}
		else
		{
			// Uses equals, so a message already stored is not added twice.
			if (!messages.contains(inMessage))
				messages.add(inMessage);
		}
	}
	
	/**
	 * Runs on the caller's thread. Listeners must not add or remove listeners while being
	 * notified, or the iteration throws ConcurrentModificationException.
	 */
	public void messagesUpdated(IMSharpMessage inMessage, int inConversationId)
	{
		for (IMSharpMessagesUpdatedListener listener : messageListeners)
		{
			listener.onMessagesUpdated(inMessage, inConversationId);
		}
	}
	
	@Override
	public List<IMSharpMessage> getAllMessages() {
		return messages;
	}
	
	/**
	 * Base conversations have no name, so getElementWithName never finds them.
	 */
	public String getConversationName() {
		return null;
	}
	
	@Override
	public List<IMSharpContact> getContacts() {
		return contacts;
	}

	@Override
	public synchronized void setReadStatusToAllMessages() {
		// Marks nothing here itself; the conversations manager decides how reads are recorded.
		conversationsManager.notifyMessageRead(this);
	}

	@Override
	public IMSharpMessage getLastMessage() {
		// Sorts the shared list in place, oldest first, so getAllMessages sees the new order. A
		// null date compares equal to every message, so undated messages have no fixed position.
		Collections.sort(messages, new Comparator<IMSharpMessage>() {
			@Override
			public int compare(IMSharpMessage message1, IMSharpMessage message2) {
				if (message1.getMessageDate() != null && message2.getMessageDate() != null)
					return message1.getMessageDate().compareTo(message2.getMessageDate());
				return 0;
			}
		});

		// Newest message that is not a duplicate
		int i = 1;
		IMSharpMessage message = null;
		// Walks backwards from the newest message. With [A, B, C(DUPLICATE)] it returns B; an
		// empty list or one holding only duplicates returns null.
		while (i <= messages.size())
		{
			if (messages.get(messages.size() - i).getMessageStatus() != MSharpMessageStatus.DUPLICATE)
			{
				message = messages.get(messages.size() - i);
				break;
			}
			i++;
		}
		
		return message;
	}
	
	@Override
	public int getUnreadMessagesCount() {
		int	unreadMessagesCount = 0;
		
		for (IMSharpMessage message : messages)
		{
			// Only incoming messages still in RECEIVED or RECEIVING count as unread; messages this
			// client sent never count.
			if (message.getMessageSource() == IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE &&
					(message.getMessageStatus() == MSharpMessageStatus.RECEIVED ||
							message.getMessageStatus() == MSharpMessageStatus.RECEIVING))
				unreadMessagesCount++;
		}
		
		return unreadMessagesCount;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int inId) {
		id = inId;
	}

	@Override
    public boolean isSingleConversation() {
		return getConversationType() == MSharpConversationType.SINGLE_CONVERSATION;
    }
	
	@Override
	public void addGroupMember(IMSharpGroupMember inGroupMember) {
		boolean	result = true;
		
		for (IMSharpGroupMember member : groupMembers)
		{
			// A member is a duplicate if its full JID matches, or if both names are non-null and
			// equal. A member whose full JID is null is always added.
			if (inGroupMember.getFullJID() != null && (inGroupMember.getFullJID().equals(member.getFullJID()) ||
					inGroupMember.getName() != null && member.getName() != null && inGroupMember.getName().equals(member.getName())))
			{
				result = false;
				break;
			}
		}
		
		if (result)
			groupMembers.add(inGroupMember);
	}
	
	@Override
	public List<IMSharpGroupMember>	getGroupMembers() {
		return groupMembers;
	}
}
