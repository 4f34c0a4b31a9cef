/*
 * Relays the result of adding a contact to the contacts fragment. Success and failure each call a
 * fragment method, a duplicate is ignored, and the sequence id and exception are not passed on.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.utils.IMSharpContactAddedListener;

import rs.tp.msharpchat.ContactsFragment;

public class ContactAddedListener implements IMSharpContactAddedListener {
	ContactsFragment fragment;

	public ContactAddedListener(ContactsFragment inFragment) {
		this.fragment = inFragment;
	}

	@Override
	public void onAddSucceed(String inSequenceId) {
		this.fragment.succeededToRemoveContact();
	}

	@Override
	public void onAddFailed(String inSequenceId, Exception inException) {
		this.fragment.failedToRemoveContact();
	}

	@Override
	public void onContactDuplicated(String inSequenceId) {

	}
}
