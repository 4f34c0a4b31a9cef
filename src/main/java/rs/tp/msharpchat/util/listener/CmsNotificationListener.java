/*
 * Turns a system message about new content pages into notifications. The message is cast to
 * CMSNotificationMessage, and one CMSNotification is built per new page, with the provider's id,
 * name and category copied onto each. The service then shows the whole batch, and a failed send is
 * ignored.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.model.CMSNotification;
import rs.tp.msharpchat.model.CMSPage;
import rs.tp.msharpchat.util.message.CMSNotificationMessage;

/**
 * Class is a listener for sending notifications for changed content in providers.
 */
public class CmsNotificationListener implements IMSharpSystemMessageListener {
	private MainIntentService service;

	public CmsNotificationListener(MainIntentService inService) {
		this.service = inService;
	}

	@Override
	public void systemMessageReceived(IMSharpSystemMessage inMessage) {
		// The cast throws ClassCastException if any other kind of system message reaches this
		// listener.
		CMSNotificationMessage message = (CMSNotificationMessage) inMessage;

		List<CMSNotification> notificationList = new ArrayList<>();
		for(CMSPage page: message.getNewPages()) {
			CMSNotification cmsNotification = new CMSNotification();
			// String concatenation turns the numeric provider id into the String the setter takes.
			cmsNotification.setProviderId(message.getCmsId()+"");
			cmsNotification.setProviderName(message.getCmsName());
			cmsNotification.setProviderCategory(message.getCmsCategory());
			cmsNotification.setPageId(page.getId());
			cmsNotification.setPageName(page.getTitle());
			cmsNotification.setPageCategory(page.getCategory());
			notificationList.add(cmsNotification);
		}
		// A message with no new pages shows nothing.
		if(notificationList.size() > 0)
			service.displayCMSNotification(notificationList);
	}

	@Override
	public void onSendMessageFailed(IMSharpSystemMessage inMessage) {}
}
