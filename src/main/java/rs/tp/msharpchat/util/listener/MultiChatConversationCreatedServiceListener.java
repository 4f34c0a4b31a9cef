/*
 * Waits for a conversation whose name starts with the application-side name of a given model
 * conversation. On the first match it attaches the library conversation to that model and hands
 * the model to the listener. Unlike the activity variant, the handoff runs on the notifying
 * thread.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;

import rs.tp.msharpchat.ICreateOrOpenMultiChat;
import rs.tp.msharpchat.model.Conversation;

public class MultiChatConversationCreatedServiceListener implements IMSharpConversationsChangedListener {

    private ICreateOrOpenMultiChat createOrOpenMultiChatListener;
    private String multiChatName;
    private Conversation conversation;

    public MultiChatConversationCreatedServiceListener(ICreateOrOpenMultiChat inListener, Conversation inConversation) {
        this.createOrOpenMultiChatListener = inListener;
        // The prefix comes from the model conversation's application name at construction time;
        // later changes to that name are not seen.
        this.multiChatName = inConversation.getNameForApplication();
        this.conversation = inConversation;
    }

    @Override
    public void conversationsChanged(IMSharpConversationsList InConversations, IMSharpConversation inConversation) {
        if (inConversation.getConversationName() != null &&
                this.multiChatName != null &&
                inConversation.getConversationName().startsWith(this.multiChatName)) {
            // One-shot: once cleared, the null check above rejects every later event.
            this.multiChatName = null;
            // The library conversation is attached before the handoff, so the receiver gets a
            // model already linked to it.
            this.conversation.setMSharpConversation(inConversation);
            this.createOrOpenMultiChatListener.createAndOpenMultiChat(this.conversation);
        }
    }

    @Override
    public void conversationDeleted(IMSharpConversationsList inConversations, IMSharpConversation inConversation) {

    }
}
