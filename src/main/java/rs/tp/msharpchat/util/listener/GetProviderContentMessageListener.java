/*
 * Links content requests to the provider content activity. A received message is cast to
 * GetCMSContentMessage and passed to cmsRequestSucceeded, and a failed send calls
 * cmsRequestFailed. An inner item-click listener opens the page at the clicked position. Both
 * message callbacks call the activity directly, on whichever thread delivers them.
 */
package rs.tp.msharpchat.util.listener;

import android.view.View;
import android.widget.AdapterView;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.ProviderContentActivity;
import rs.tp.msharpchat.util.message.GetCMSContentMessage;

/**
 * Class is a listener for getting received contents for providers.
 */
public class GetProviderContentMessageListener implements IMSharpSystemMessageListener {
	private ProviderContentActivity activity;

	public GetProviderContentMessageListener(ProviderContentActivity inAcivity) {
		this.activity = inAcivity;
	}

	public AdapterView.OnItemClickListener getOnItemClickListener() {
		return new ContentItemClickListener();
	}

	@Override
	public void systemMessageReceived(IMSharpSystemMessage inMessage) {
		GetCMSContentMessage message = (GetCMSContentMessage) inMessage;
		activity.cmsRequestSucceeded(message);
	}

	@Override
	public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
		activity.cmsRequestFailed();
	}

	private class ContentItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the clicked position is passed on; the row view and the item id are not used.
			activity.openPage(position);
		}
	}
}
