/*
 * Forwards conversation-search events to a callback. Each text change calls
 * onQueryTextChangeCallback with the new text, and closing the search calls onCloseCallback. Every
 * handler returns false, so the SearchView still runs its default handling.
 */
package rs.tp.msharpchat.util.listener;

import androidx.appcompat.widget.SearchView;

import java.util.List;

import rs.tp.msharpchat.model.IConversationContentItem;
import rs.tp.msharpchat.util.IConversationsQueryListenerCallback;

public class ConversationQueryListener implements SearchView.OnQueryTextListener {

    private List<IConversationContentItem> conversationList;
    private List<IConversationContentItem> filteredConversationList;
    IConversationsQueryListenerCallback callback;

    public ConversationQueryListener(IConversationsQueryListenerCallback inCallback) {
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


    /**
     * Each call returns a new inner listener, which reaches the callback through this outer
     * instance.
     */
    public SearchView.OnCloseListener getContactSearchCloseListener(){
        return new ConversationSearchCloseListener();
    }


    private class ConversationSearchCloseListener implements SearchView.OnCloseListener {
        @Override
        public boolean onClose() {
            callback.onCloseCallback();
            return false;
        }
    }
}
