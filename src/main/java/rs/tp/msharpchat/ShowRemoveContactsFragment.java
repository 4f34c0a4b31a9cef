/*
 * Confirmation dialog for deleting the contact selected on a ContactsFragment, which must be set
 * through setContactFragment before the dialog is created. Confirming asks the client to remove
 * the contact, drops it from the fragment's list, clears the selection, leaves delete mode and
 * refreshes the list; cancelling only leaves delete mode.
 */
package rs.tp.msharpchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import rs.tp.msharpchat.adapter.RecyclerContactAdapter;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.util.listener.ContactAddedListener;
import rs.tp.snapi.R;

public class ShowRemoveContactsFragment extends DialogFragment{
	
	private ContactsFragment fragment;
	
	public void setContactFragment(ContactsFragment inFragment){
		fragment = inFragment;
	}
	
	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
		// Brought back by the system after a rotation, the dialog has no contacts page to delete
		// from, so it closes.
		if (fragment == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle inSavedInstanceState) {
		// The only list item is the selected contact's username; tapping it does nothing.
		CharSequence[] itemsList = new CharSequence[] {fragment.getSelectedContact().getUserName()};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.delete_contact_dialog)
			   .setItems(itemsList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface inDialog, int inWhich) {
					}
				})
				.setPositiveButton(R.string.delete_contact, 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface inDialog, int inPosition) {
						// The local list is updated right after the removal request, without
						// waiting for the result passed to the listener.
						SessionData.getClient().removeContact(fragment.getSelectedContact().getUserName(), new ContactAddedListener(fragment));
						fragment.getContactList().remove(fragment.getSelectedContact());
						fragment.setSelectedContact(null);
						fragment.cancelDeleteContact();
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								((RecyclerContactAdapter)fragment.getContactListView().getAdapter()).notifyDataSetChanged();								
							}
						});
					};
				})
				.setNegativeButton(R.string.cancel_deleteing_contact, 
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface inDialog, int inId) {
							fragment.cancelDeleteContact();	
						}
					});
		
		return builder.create();
	}
}
