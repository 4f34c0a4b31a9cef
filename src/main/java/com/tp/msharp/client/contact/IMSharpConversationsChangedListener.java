/*
 * Receives the whole conversations list together with the single conversation that changed or was
 * deleted.
 */
package com.tp.msharp.client.contact;

/**
 * Interface for handling conversation changes
 * 
 *
 */
public interface IMSharpConversationsChangedListener {
	public void conversationsChanged(IMSharpConversationsList aConversations, IMSharpConversation aConversation);
	
	public void conversationDeleted(IMSharpConversationsList aConversationss, IMSharpConversation aConversation);
}
