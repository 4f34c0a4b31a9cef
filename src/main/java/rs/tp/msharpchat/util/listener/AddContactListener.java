/*
 * Passes the result of adding a contact to the activity. Success, failure and duplicate each call
 * their matching activity method, and the contact name and exception passed in are not used.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.utils.IMSharpContactAddedListener;

import rs.tp.msharpchat.AddContactActivity;

/**
 * Class is a listener for the result of adding a contact.
 */
public class AddContactListener implements IMSharpContactAddedListener {
	AddContactActivity activity;

	public AddContactListener(AddContactActivity inActivity) {
		this.activity = inActivity;
	}

	@Override
	public void onAddSucceed(String inContactName) {
		this.activity.succeededToAddContact();
	}

	@Override
	public void onAddFailed(String inContactName, Exception inException) {
		this.activity.failedToAddContact();
	}

	@Override
	public void onContactDuplicated(String inContactName) {
		this.activity.duplicatedContact();
	}
}
