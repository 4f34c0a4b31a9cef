package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.ProviderCommentsActivity;
import rs.tp.msharpchat.adapter.CommentsAdapter;
import rs.tp.msharpchat.util.message.GetCMSPageCommentsMessage;

public class GetProviderCommentsMessageListener implements IMSharpSystemMessageListener {
	private ProviderCommentsActivity activity;

	public GetProviderCommentsMessageListener(ProviderCommentsActivity inAcivity) {
		this.activity = inAcivity;
	}

	@Override
	public void systemMessageReceived(IMSharpSystemMessage inMessage) {
		// The list is replaced, not appended, so each response shows only its own comments.
		activity.getCommentsList().clear();

		GetCMSPageCommentsMessage message = (GetCMSPageCommentsMessage) inMessage;
		activity.getCommentsList().addAll(message.getComments());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter must be a CommentsAdapter, and it is notified on the UI thread after
				// the list has changed.
				CommentsAdapter adapter = (CommentsAdapter) activity.getCommentsView().getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSendMessageFailed(IMSharpSystemMessage inMessage) {

	}
}
