package rs.tp.msharpchat.util.listener;

import android.view.View;

import rs.tp.msharpchat.ChatActivity;

/**
 * Class is a listener for long clicked on messages in chat.
 */
public class ChatMessageListener implements View.OnLongClickListener {
	private ChatActivity chatActivity;

	public ChatMessageListener(ChatActivity inChatActivity) {
		this.chatActivity = inChatActivity;
	}

	@Override
	public boolean onLongClick(View inV) {
		this.chatActivity.createEditMessagesDialog();
		// Returning true consumes the long click, so no further long-click handling, such as a
		// context menu, runs for this view.
		return true;
	}
}
