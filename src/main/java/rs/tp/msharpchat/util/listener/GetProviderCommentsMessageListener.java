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
		final GetCMSPageCommentsMessage message = (GetCMSPageCommentsMessage) inMessage;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list is replaced, not appended, so each response shows only its own comments.
				activity.getCommentsList().clear();
				activity.getCommentsList().addAll(message.getComments());
				// The adapter must be a CommentsAdapter. The list changes on the UI thread, just
				// before the adapter is notified, so no layout pass sees it changed in between.
				CommentsAdapter adapter = (CommentsAdapter) activity.getCommentsView().getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSendMessageFailed(IMSharpSystemMessage inMessage) {

	}
}
