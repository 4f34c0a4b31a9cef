/*
 * Models a one-to-one conversation whose contact list holds only the parent contact and which
 * wraps one Smack Chat. Adding a contact leaves this conversation as it is: the current contacts
 * plus the new one go to the conversations manager, which creates a multi-user conversation from
 * them. Removing a contact is not supported.
 */
package com.tp.msharp.client.contact.impl;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.smack.impl.MSharpConversationsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;

public class MSharpSingleConversation extends MSharpConversation {
  protected Chat chat;

  public MSharpSingleConversation(MSharpContact inParentContact, MSharpConversationsManager inConversationManager) {
    super(inConversationManager);
    contacts = Arrays.asList((IMSharpContact)inParentContact);
  }

  @Override
  public void addContact(IMSharpContact inContact) {
    // The new contact goes into a fresh ArrayList because the inherited contacts list comes from
    // Arrays.asList, which is fixed-size.
    List<IMSharpContact> tempListOfContacts = new ArrayList<>();

    tempListOfContacts.addAll(contacts);
    tempListOfContacts.add(inContact);

    conversationsManager.createMultiConversation(tempListOfContacts);
  }

  @Override
  public void removeContact(IMSharpContact inContact) {
    throw new UnsupportedOperationException();
  }

  @Override
  public MSharpConversationType getConversationType() {
    return MSharpConversationType.SINGLE_CONVERSATION;
  }

  @Override
  public Object getChat() {
    return chat;
  }

  @Override
  public void setChat(Object inChat) {
    // Anything that is not a Chat, null included, is ignored, so once a chat is set it cannot be
    // cleared here and hasChat stays true.
    if(inChat instanceof Chat)
      chat = (Chat)inChat;
  }

  @Override
  public boolean hasChat() {
    return chat != null;
  }
}
