package com.tp.msharp.client.contact;

/**
 * This is a list of all conversations initiated by the aClient.
 * 
 * This interface also serves as the model object of the list that is to be used with lists in UI.
 * 
 *
 */
public interface IMSharpConversationsList extends java.lang.Iterable<IMSharpConversation> {
	/**
	 * Positions in this list follow the order kept by the implementation; MSharpConversationsList
	 * keeps the most recently updated conversation at index 0.
	 */
	public int getSize();
	
	public IMSharpConversation getElementAt(int aPosition);
	
	public void update(IMSharpConversation aConversation);
}
