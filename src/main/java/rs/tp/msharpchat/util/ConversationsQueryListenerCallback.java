/*
 * Filters the conversation list of a ConversationsFragment for its search box. It keeps the
 * fragment's list as the source plus a separate filtered list. A query change rebuilds the
 * filtered list by name and pushes it to the RecyclerConversationAdapter on the UI thread. Closing
 * hides the search view, and an item click reloads the source from the fragment.
 */
package rs.tp.msharpchat.util;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.ConversationsFragment;
import rs.tp.msharpchat.adapter.RecyclerConversationAdapter;
import rs.tp.msharpchat.model.IConversationContentItem;

public class ConversationsQueryListenerCallback implements IConversationsQueryListenerCallback {
    ConversationsFragment fragment;
    /**
     * Source list, held by reference to the list it was given; it is only read here.
     */
    private List<IConversationContentItem> contentList;
    /**
     * A copy that is cleared and refilled, and is the list handed to the adapter.
     */
    private List<IConversationContentItem> filteredContentList;

    public ConversationsQueryListenerCallback(ConversationsFragment inFragment){
        super();
        this.fragment = inFragment;
        this.contentList = inFragment.getItemList();
        this.filteredContentList = new ArrayList<>(fragment.getItemList());
    }

    /**
     * Replaces the source and resets the filtered list to all of its items, so an active query no
     * longer applies until the next text change.
     */
    public void refreshConversationList(final List<IConversationContentItem> inConversationList){
        this.contentList = inConversationList;

        if (this.filteredContentList == null){
            this.filteredContentList = new ArrayList<>();
        }
        this.filteredContentList.clear();
        for (IConversationContentItem content : contentList){
            this.filteredContentList.add(content);
        }
    }

    @Override
    public void onCloseCallback() {
        fragment.hideSearchView();
    }

    @Override
    public void onQueryTextChangeCallback(String inQuery) {
        filterContactList(inQuery);
    }

    /**
     * Case-insensitive substring match on the name. Items with a null name are left out, and an
     * empty query keeps every named item. Example: "an" matches "Ana" and "Johan". Does nothing
     * while the source is null.
     */
    private void filterContactList(String inQuery){
        if (contentList != null){
            filteredContentList.clear();

            for (IConversationContentItem item : contentList){
                if (item.getName() != null && item.getName().toUpperCase().contains(inQuery.toUpperCase())){
                    filteredContentList.add(item);
                }
            }

            // The adapter is updated through the activity's UI thread because the view must be
            // changed there.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecyclerConversationAdapter conversationAdapter = (RecyclerConversationAdapter) fragment.getConversationListView().getAdapter();
                    if (conversationAdapter != null){
                        conversationAdapter.setConversationContentItems(filteredContentList, null);
                        conversationAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClickCallback(int inPosition) {
        // The position is not used; the source is simply reloaded from the fragment.
        refreshConversationList(fragment.getItemList());
    }
}
