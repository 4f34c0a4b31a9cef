/*
 * Filters the contact list of a multi-chat activity as the search text changes. At construction it
 * keeps a copy of the activity's contacts as the source. It also holds the activity's own list as
 * the target, which is cleared and refilled with the matches on each text change. The adapter of
 * the contact list view is then refreshed on the UI thread. The close and item-click callbacks do
 * nothing.
 */
package rs.tp.msharpchat.util;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.StartMultiChatActivity;
import rs.tp.msharpchat.adapter.MultiChatContactAdapter;
import rs.tp.msharpchat.model.Contact;

public class MultiChatQueryListenerCallback implements IConversationsQueryListenerCallback {

    StartMultiChatActivity activity;
    private List<Contact> contactList;
    private List<Contact> filteredContactList;

    public MultiChatQueryListenerCallback(StartMultiChatActivity inMultiChatActivity) {
        this.activity = inMultiChatActivity;
        // Holds whatever getContactList returns, and this list is cleared and refilled in place by
        // filterContactList.
        filteredContactList = inMultiChatActivity.getContactList();

        // A separate copy, so every search starts again from all contacts present at construction,
        // not from the previous result.
        contactList = new ArrayList<>(inMultiChatActivity.getContactList());
    }

    @Override
    public void onCloseCallback() {

    }

    @Override
    public void onQueryTextChangeCallback(String newText) {
        filterContactList(newText);
    }

    @Override
    public void onItemClickCallback(int inPosition) {

    }

    private void filterContactList(String query) {
        if (contactList != null) {
            filteredContactList.clear();
            String contactDisplayName;
            for (Contact contact : contactList) {
                contactDisplayName = contact.getDisplayName();
                // The match is a case-insensitive substring test, done by upper-casing both sides.
                // For example, "an" matches "Ana" and "Dan", and an empty query keeps every
                // contact.
                if (contactDisplayName.toUpperCase().contains(query.toUpperCase())) {
                    filteredContactList.add(contact);
                }
            }

            // The filtering may run on any thread, but the adapter refresh is posted to the
            // activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MultiChatContactAdapter)activity.getContactListView().getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }
}
