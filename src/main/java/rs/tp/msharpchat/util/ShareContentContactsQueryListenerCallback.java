package rs.tp.msharpchat.util;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.ShareContentActivity;
import rs.tp.msharpchat.adapter.ShareContentAdapter;
import rs.tp.msharpchat.model.Contact;

/**
 * filteredContactList is the list returned by the activity and is cleared and refilled in place.
 * contactList is a copy taken at construction and is never refreshed afterwards.
 */
public class ShareContentContactsQueryListenerCallback implements IConversationsQueryListenerCallback {
    
    private List<Contact> contactList;
    private List<Contact> filteredContactList;
    ShareContentActivity activity;
    
    public ShareContentContactsQueryListenerCallback(ShareContentActivity inActivity) {
        activity = inActivity;
        filteredContactList = inActivity.getContactList();
        contactList = new ArrayList<Contact>(inActivity.getContactList());
    }
    @Override
    public void onQueryTextChangeCallback(String inFilter) {
        filterContactList(inFilter);
    }
    
    private void filterContactList(String filter) {
    
        if(contactList != null){
            filteredContactList.clear();
            for(Contact contact : contactList){
                // This is a case-insensitive substring match. An empty filter keeps every contact.
                if(contact.getDisplayName().toUpperCase().contains(filter.toUpperCase())){
                    filteredContactList.add(contact);
                }
            }
        
            // The adapter is notified through runOnUiThread after the list has already been
            // changed on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareContentAdapter combinedAdapter = (ShareContentAdapter)activity.getContactListView().getAdapter();
                    combinedAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    public void onCloseCallback() {
        // Do nothing
    }
    
    @Override
    public void onItemClickCallback(int inPosition){
        // Do nothing
    }
}
