/*
 * Models one chat thread, either one-to-one or group as reported by getConversationType. It sends
 * and holds IMSharpMessage objects, counts unread messages and accepts
 * IMSharpMessagesUpdatedListener registrations.
 */
package com.tp.msharp.client.contact;

import com.tp.msharp.client.group.IMSharpGroupMember;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpMessagesUpdatedListener;

import java.util.List;

/**
 * Conversation model object.
 */
public interface IMSharpConversation {
    /**
     * MSharpMultiConversation always reports MULTI_CONVERSATION; isSingleConversation gives the
     * other case as a boolean.
     */
    public enum MSharpConversationType {
        SINGLE_CONVERSATION, MULTI_CONVERSATION
    }

    public void addMessagesUpdatedListener(IMSharpMessagesUpdatedListener listener);

    public void removeMessagesUpdatedListener(IMSharpMessagesUpdatedListener listener);

    public void sendMessage(IMSharpMessage aMessage);

    public void sendStatusMessage(IMSharpMessage aMessage);

    public void sendMessageLocallyOnly(IMSharpMessage aMessage);

    public List<IMSharpMessage> getAllMessages();

    public List<IMSharpContact> getContacts();

    public abstract String getConversationName();

    public void setReadStatusToAllMessages();

    public int getId();

    public void setId(int aId);

    public IMSharpMessage getLastMessage();

    public int getUnreadMessagesCount();

    public MSharpConversationType getConversationType();

    public boolean isSingleConversation();

    public void addContact(IMSharpContact aAddedContact);

    public void removeContact(IMSharpContact aRemovedContact);

    /**
     * Group members are a list of their own, kept through separate methods from the IMSharpContact
     * list returned by getContacts.
     */
    public void addGroupMember(IMSharpGroupMember aGroupMember);

    public List<IMSharpGroupMember> getGroupMembers();
}
