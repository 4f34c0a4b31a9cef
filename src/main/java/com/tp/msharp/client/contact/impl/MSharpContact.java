/*
 * Mutable contact record whose fields start unset and are filled through setters. The constructor
 * creates an MSharpSingleConversation pointing back at this contact, so each contact owns a
 * one-to-one conversation from the start; setConversation can later swap it.
 */
package com.tp.msharp.client.contact.impl;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.smack.impl.MSharpConversationsManager;

import java.util.Objects;

public class MSharpContact implements IMSharpContact {
	private 	String										userName;
	private 	String										name;
	private 	IMSharpContact.PresenceStatus presenceStatus;
	private	String										presenceMessage;
	private	IMSharpConversation    		conversation;
	/**
	 * Protected rather than private, so subclasses can read and set the id directly.
	 */
	protected 	int											id;
	private 	String										fullJID;

	public MSharpContact(MSharpConversationsManager conversations) {
		// The conversation receives this contact before any setter has run, so the contact's user
		// name is still null at that point.
		conversation = new MSharpSingleConversation(this, conversations);
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getShortUserName() {
		// Cuts at the first '@': "user1@host/res" gives "user1", a name without '@' comes back
		// whole, and a null user name throws NullPointerException.
		int indexOfAt = userName.indexOf('@');
		if (indexOfAt >= 0) {
			return userName.substring(0, indexOfAt);
		}
		
		return userName;
	}
	
	@Override
	public void setUserName(String aUserName) {
		userName = aUserName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String aName) {
		name = aName;
	}

	@Override
	public String getPresenceMessage() {
		return presenceMessage;
	}

	@Override
	public void setPresenceMessage(String aPresenceMessage) {
		presenceMessage = aPresenceMessage;
	}

	@Override
	public IMSharpContact.PresenceStatus getPresenceStatus() {
		return presenceStatus;
	}

	@Override
	public void setPresenceStatus(IMSharpContact.PresenceStatus aPresenceStatus) {
		presenceStatus = aPresenceStatus;
	}

	@Override
	public IMSharpConversation getConversation() {
		return conversation;
	}

	@Override
	public void setConversation(IMSharpConversation aConversation) {
		conversation = aConversation;
	}

	@Override
	public String getFullJID() {
		return fullJID;
	}

	@Override
	public void setFullJID(String aFullJID) {
		fullJID = aFullJID;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int aId) {
		id = aId;
	}

	@Override
	public int getCustomHashCode() {
		// Objects.hash accepts null fields; only id, user name and presence status count, so a
		// presence change alters the value while name, message or JID changes leave it the same.
		return Objects.hash(id, userName, presenceStatus);
	}
}
