/*
 * Host contract: open a multi-chat from either conversation type, and run actions on the UI
 * thread.
 */
package rs.tp.msharpchat;

import com.tp.msharp.client.contact.IMSharpConversation;

import rs.tp.msharpchat.model.Conversation;

public interface ICreateOrOpenMultiChat {
    void createAndOpenMultiChat(Conversation conversation);

    void createAndOpenMultiChat(IMSharpConversation inMSharpConversation);
    
    void runOnUiThread(Runnable action);
}
