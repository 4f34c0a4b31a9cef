/*
 * Forwards search-view events to a callback. Each text change calls onQueryTextChangeCallback with
 * the new text, and closing the search calls onCloseCallback through an inner close listener.
 * Every handler returns false, so the SearchView also runs its default handling, including on
 * submit.
 */
package rs.tp.msharpchat.util.listener;

import androidx.appcompat.widget.SearchView;

import rs.tp.msharpchat.util.IConversationsQueryListenerCallback;

public class ContactsQueryListener implements SearchView.OnQueryTextListener {

    IConversationsQueryListenerCallback callback;

    public ContactsQueryListener(IConversationsQueryListenerCallback inCallback) {
        this.callback = inCallback;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        callback.onQueryTextChangeCallback(newText);
        return false;
    }


    public SearchView.OnCloseListener getContactSearchCloseListener() {
        return new ContactSearchCloseListener();
    }


    private class ContactSearchCloseListener implements SearchView.OnCloseListener {
        @Override
        public boolean onClose() {
            callback.onCloseCallback();
            return false;
        }
    }
}
