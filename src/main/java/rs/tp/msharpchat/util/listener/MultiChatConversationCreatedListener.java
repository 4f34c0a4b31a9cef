/*
 * Waits for a conversation whose name starts with a given multi-chat name, then has the activity
 * create and open it on the UI thread. The match fires at most once per listener. Deleted
 * conversations are ignored.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;

import rs.tp.msharpchat.ICreateOrOpenMultiChat;

public class MultiChatConversationCreatedListener implements IMSharpConversationsChangedListener {

    private ICreateOrOpenMultiChat activity;
    /**
     * Prefix to match. It is cleared after the first match, so later change events are skipped.
     * For example, "team" matches a conversation named "team-1".
     */
    private String multiChatName;

    public MultiChatConversationCreatedListener(ICreateOrOpenMultiChat inActivity, String inMultiChat) {
        this.activity = inActivity;
        this.multiChatName = inMultiChat;
    }

    @Override
    public void conversationsChanged(IMSharpConversationsList InConversations, final IMSharpConversation conversation) {
        if (conversation.getConversationName() != null && this.multiChatName != null
                && conversation.getConversationName().startsWith(this.multiChatName)) {
            // The name is cleared before the UI work is posted, so a second matching event
            // arriving meanwhile is already rejected.
            this.multiChatName = null;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.createAndOpenMultiChat(conversation);
                }
            });
        }
    }

    @Override
    public void conversationDeleted(IMSharpConversationsList inConversations, IMSharpConversation inConversation) {

    }
}
