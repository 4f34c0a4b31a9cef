/*
 * Waits for the conversation created for a forwarded message. When a changed conversation's name
 * starts with the expected multi-chat name, the activity opens that conversation on the UI thread.
 * The expected name is cleared on the first match, so later change events do not open it again.
 * Deletions are ignored.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.contact.IMSharpConversationsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversationsList;

import rs.tp.msharpchat.ForwardMessageActivity;

public class ForwardMessageCreatedListener implements IMSharpConversationsChangedListener {
	private ForwardMessageActivity activity;
	private String multiChatName;

	public ForwardMessageCreatedListener(ForwardMessageActivity inActivity, String inMultiChatName) {
		this.activity = inActivity;
		this.multiChatName = inMultiChatName;
	}

	@Override
	public void conversationsChanged(IMSharpConversationsList inConversations, final IMSharpConversation
			inMSharpConversation) {

		if(inMSharpConversation.getConversationName() != null && multiChatName != null &&
				inMSharpConversation.getConversationName().startsWith(multiChatName)) {
			multiChatName = null;
			// runOnUiThread runs the call at once if this is already the UI thread, and otherwise
			// posts it to that thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.createAndOpenForwardedMessageConversation(inMSharpConversation);
				}
			});

		}
	}

	@Override
	public void conversationDeleted(IMSharpConversationsList inConversations, IMSharpConversation inConversation) {}
}
