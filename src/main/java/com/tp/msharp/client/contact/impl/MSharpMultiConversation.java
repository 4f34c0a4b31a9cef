/*
 * Group conversation backed by a Smack MultiUserChat. It holds its own list of member contacts and
 * a name fixed at construction, while the chat object is attached afterwards through setChat.
 * Until then hasChat reports false and getChat returns null.
 */
package com.tp.msharp.client.contact.impl;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.smack.impl.MSharpConversationsManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class MSharpMultiConversation  extends MSharpConversation {	
	protected 	MultiUserChat										multiChat;
	protected 	String												conversationName;
	
	public MSharpMultiConversation(List<IMSharpContact> inContacts, MSharpConversationsManager inConversationManager, String inConversationName) {
		super(inConversationManager);
		// Copies the given list, so later changes to the caller's list do not alter this
		// conversation's members.
		contacts = new ArrayList<IMSharpContact>(inContacts);
		conversationName = inConversationName;
	}
	
	public MSharpMultiConversation(IMSharpContact inContact, MSharpConversationsManager inConversationManager, String inConversationName) {
		super(inConversationManager);
		contacts = new ArrayList<IMSharpContact>();
		contacts.add(inContact);
		conversationName = inConversationName;
	}
	
	@Override
	public void addContact(IMSharpContact inAddedContact) {
		// Uses equals to skip a contact already present, keeping each member once.
		if (!contacts.contains(inAddedContact))
			contacts.add(inAddedContact);
	}
	
	@Override
	public void removeContact(IMSharpContact inRemovedContact) {
		// Removes the first equal contact; an absent one is ignored.
		if (contacts.contains(inRemovedContact))
			contacts.remove(inRemovedContact);
	}
	
	public MSharpConversationType getConversationType() {
		return MSharpConversationType.MULTI_CONVERSATION;
	}
	
	@Override
	public Object getChat() {
		return multiChat;
	}
	
	@Override
	public void setChat(Object inChat) {
		// Anything other than a MultiUserChat, null included, is ignored, so once a chat is set
		// this method cannot clear it and hasChat stays true.
		if (inChat instanceof MultiUserChat)
		multiChat = (MultiUserChat)inChat;
	}
	
	@Override
	public boolean hasChat() {
		return multiChat != null;
	}
	
	@Override
	public String getConversationName() {
		return conversationName;
	}
}
