/*
 * Passes a contact refresh on to the main service by calling contactRefreshed. The refreshed list
 * is not forwarded, so the service receives no contacts from this call.
 */
package rs.tp.msharpchat.util.listener;

import java.util.List;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.util.IContactRefreshListener;

public class ContactRefreshListener implements IContactRefreshListener {
	private final Object lock = new Object();
	MainIntentService mainIntentService;

	public ContactRefreshListener(MainIntentService inMainIntentService) {
		this.mainIntentService = inMainIntentService;
	}

	@Override
	public void onContactRefresh(final List<Contact> fragmentList) {
		mainIntentService.contactRefreshed();
	}
}
