package rs.tp.msharpchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.tp.msharpchat.adapter.RecyclerConversationAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.IConversationContentItem;
import rs.tp.msharpchat.util.ConversationsQueryListenerCallback;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.listener.ConversationQueryListener;
import rs.tp.msharpchat.util.listener.GetProvidersContentMessageListener;
import rs.tp.msharpchat.util.message.GetCMSPreviewMessage;
import rs.tp.snapi.R;

/**
 * Page with the user's conversations mixed with the latest CMS content of the providers, newest
 * first. Conversations come from the database; content comes from the getcmspreview reply.
 */
public class ConversationsFragment extends Fragment {

    /**
     * Four is the most previews a row shows (MOST_IMPORTANT).
     */
    private static final int NUMBER_OF_PREVIEW_MESSAGES = 4;
    private static final int NUMBER_OF_PREVIEW_CONTENT_ELEMENTS = 3;

    private RecyclerView conversationListView;
    private RecyclerConversationAdapter recyclerAdapter;
    private SearchView searchView;

    private CopyOnWriteArrayList<IConversationContentItem> itemList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Conversation> conversationList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<CMSContentElement> contentList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<CMSProvider> providerList = new CopyOnWriteArrayList<>();

    private Conversation selectedConversation;
    private View selectedConversationView;
    private boolean toDeleteConversation = false;

    private boolean viewCreated = false;
    private boolean isFragmentVisible = false;
    private boolean messageListenerAdded = false;

    private IMSharpClient client;
    private GetProvidersContentMessageListener contentListener;
    private long lastContentUpdateTimestamp;
    private long contentUpdateInterval = 5 * 60 * 1000;

    public ConversationsFragment() {
        try {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            contentListener = new GetProvidersContentMessageListener(this);
        } catch (Exception e) {
            Log.e("ConversationsFragment", e.toString(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentUpdateInterval();
    }

    private void getContentUpdateInterval() {
        try {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("mSharpChatSharedPrefs",
                    Context.MODE_PRIVATE);
            int contentUpdateIntervalInMinutes = Integer
                    .parseInt(sharedPref.getString("contentUpdateInterval", "5"));
            contentUpdateInterval = contentUpdateIntervalInMinutes * 60 * 1000;
        } catch (Exception e) {
            Log.e("ConversationsFragment", "onCreate - " + e.toString(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View rootView = inInflater.inflate(R.layout.fragment_conversations, inContainer, false);

        conversationListView = (RecyclerView) rootView.findViewById(R.id.conversationItemsRecyclerView);
        searchView = (SearchView) rootView.findViewById(R.id.conversationSearchView);

        recyclerAdapter = new RecyclerConversationAdapter(this, itemList);
        conversationListView.setLayoutManager(new LinearLayoutManager(getContext()));
        conversationListView.setAdapter(recyclerAdapter);

        ConversationQueryListener queryListener =
                new ConversationQueryListener(new ConversationsQueryListenerCallback(this));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnCloseListener(queryListener.getContactSearchCloseListener());

        IntentFilter filter = new IntentFilter();
        filter.addAction("MainIntentService.CONVERSATION_CHANGED");
        filter.addAction("MainIntentService.REFRESH_AFTER_LOGIN");
        filter.addAction("MainIntentService.NEW_CONTENT_AVAILABLE");
        filter.addAction("MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);

        // The system-message type and its listener are registered once per fragment instance.
        if (!messageListenerAdded) {
            try {
                client.registerSystemMessage(GetCMSPreviewMessage.class, GetCMSPreviewMessage.MESSAGE_NAME,
                        GetCMSPreviewMessage.NAMESPACE);
                client.addSystemMessageReceivedListener(contentListener, GetCMSPreviewMessage.NAMESPACE);
                messageListenerAdded = true;
            } catch (Exception e) {
                Log.e("CONF.onCreateView", e.toString(), e);
            }
        }

        viewCreated = true;
        refreshConversations(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentVisible) {
            requestContentIfNeeded();
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (messageListenerAdded) {
            client.removeSystemMessageReceivedListener(contentListener, GetCMSPreviewMessage.NAMESPACE);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean inIsVisibleToUser) {
        super.setUserVisibleHint(inIsVisibleToUser);
        isFragmentVisible = inIsVisibleToUser;
        if (inIsVisibleToUser && viewCreated) {
            refreshConversations(true);
            requestContentIfNeeded();
        } else if (!inIsVisibleToUser) {
            cancelDeleteConversation();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();
            if (action.equals("MainIntentService.CONVERSATION_CHANGED")) {
                if (isFragmentVisible) {
                    refreshConversations(true);
                }
            } else if (action.equals("MainIntentService.CONTENT_UPDATE_INTERVAL_CHANGED")) {
                getContentUpdateInterval();
            } else if (isFragmentVisible) {
                // after login and on new content the preview is asked again
                requestContent();
            }
        }
    };

    private void requestContentIfNeeded() {
        if ((System.currentTimeMillis() - lastContentUpdateTimestamp) > contentUpdateInterval
                || contentList.isEmpty()) {
            requestContent();
        }
    }

    private void requestContent() {
        if (client != null && client.isConnected()) {
            lastContentUpdateTimestamp = System.currentTimeMillis();
            GetCMSPreviewMessage message = new GetCMSPreviewMessage(NUMBER_OF_PREVIEW_CONTENT_ELEMENTS);
            message.setClientId("YOUR_CLIENT_ID");
            client.sendSystemMessage(message);
        }
    }

    public List<IConversationContentItem> getItemList() {
        return itemList;
    }

    public List<CMSContentElement> getContentList() {
        return contentList;
    }

    public List<CMSProvider> getProviderList() {
        return providerList;
    }

    public RecyclerView getConversationListView() {
        return conversationListView;
    }

    /**
     * With inReloadConversations the conversations are read again from the database; otherwise
     * the list is rebuilt from the loaded conversations and the current content.
     */
    public void refreshConversations(boolean inReloadConversations) {
        if (inReloadConversations) {
            if (SessionData.getUser_2() != null && SessionData.getDatabaseManager() != null) {
                new GetConversationsTask().execute();
            }
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebuildItems();
                }
            });
        }
    }

    public void refreshView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setConversationContentItems(itemList, searchView);
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /* runs on the UI thread, so the adapter never sees the list half rebuilt */
    private void rebuildItems() {
        List<IConversationContentItem> items = new ArrayList<>();
        items.addAll(conversationList);
        items.addAll(contentList);
        Collections.sort(items, new Comparator<IConversationContentItem>() {
            @Override
            public int compare(IConversationContentItem o1, IConversationContentItem o2) {
                Date d1 = o1.getDate();
                Date d2 = o2.getDate();
                if (d1 == null || d2 == null) {
                    return (d1 == null) ? ((d2 == null) ? 0 : 1) : -1;
                }
                return d2.compareTo(d1);
            }
        });
        itemList.clear();
        itemList.addAll(items);
        if (recyclerAdapter != null) {
            recyclerAdapter.setConversationContentItems(itemList, searchView);
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Active conversations of the user, each with its last messages as the preview.
     */
    private class GetConversationsTask extends AsyncTask<Void, Integer, List<Conversation>> {
        @Override
        protected List<Conversation> doInBackground(Void... inParams) {
            List<Conversation> conversations = new ArrayList<>();
            try {
                DatabaseManager dbm = SessionData.getDatabaseManager();
                for (Conversation c : dbm.getConversations(SessionData.getUser_2().getId())) {
                    if (c.getActive()) {
                        c.setMessages(dbm.getLastMessagesInConversationByConversationId(c.getId(),
                                NUMBER_OF_PREVIEW_MESSAGES));
                        c.setNumberOfUnreadMessages(dbm.getNumberOfUnreadMessages(c.getId()));
                        c.setTotalNumberOfMessages(dbm.getTotalNumberOfMessagesInConversation(c.getId()));
                        conversations.add(c);
                    }
                }
            } catch (Exception e) {
                Log.e("CONF.GetConversations", e.toString(), e);
            }
            return conversations;
        }

        @Override
        protected void onPostExecute(List<Conversation> inConversations) {
            conversationList.clear();
            conversationList.addAll(inConversations);
            rebuildItems();
            cancelDeleteConversation();
        }
    }

    public void hideSearchView() {
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        refreshView();
    }

    /* open the chat of the selected conversation */
    public void openChat(Conversation inConversation) {
        try {
            SessionData.setIsOpeningChat(getActivity().getApplication(), true);
            Contact contact = null;
            if (inConversation.isSingleConversation()) {
                contact = inConversation.getContacts().get(0);
                if (client != null) {
                    contact.setMSharpContact(client.getContact(contact.getUserName()));
                }
            } else if (client != null && client.getConversations() != null) {
                // the live group conversation carries the same id as the stored one
                for (IMSharpConversation mSharpConversation : client.getConversations()) {
                    if (mSharpConversation.getId() == inConversation.getId()) {
                        inConversation.setMSharpConversation(mSharpConversation);
                    }
                }
            }
            SessionData.setSelectedContact(contact);
            SessionData.setOwner(PhoneBookManager.getInstance().getOwner());
            SessionData.setSelectedConversation(inConversation);

            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ChatActivity.class);
            intent.putExtra("FROM", String.valueOf(13));
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            Log.e("CONF.openChat", e.toString(), e);
            SessionData.setIsOpeningChat(getActivity().getApplication(), false);
        }
    }

    public void openContent(CMSContentElement inContentElement) {
        try {
            inContentElement.setRead(true);
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ProviderPageActivity.class);
            intent.putExtra("providerName", inContentElement.getProviderName());
            intent.putExtra("providerID", inContentElement.getContentProviderId());
            intent.putExtra("pageID", inContentElement.getId());
            startActivityForResult(intent, 7);
            refreshView();
        } catch (Exception e) {
            Log.e("CONF.openContent", e.toString(), e);
        }
    }

    public void openProvider(CMSContentElement inContentElement) {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), ProviderContentActivity.class);
            intent.putExtra("providerName", inContentElement.getProviderName());
            intent.putExtra("providerID", inContentElement.getContentProviderId());
            startActivityForResult(intent, 6);
        } catch (Exception e) {
            Log.e("CONF.openProvider", e.toString(), e);
        }
    }

    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        if (inRequestCode == 3 && viewCreated) {
            refreshConversations(true);
        }
    }

    public void setToDeleteConversation(Conversation inConversation, View inSelectedView, boolean inToDelete) {
        if (!inToDelete) {
            cancelDeleteConversation();
            return;
        }
        if (selectedConversationView != null) {
            selectedConversationView.setSelected(false);
        }
        selectedConversation = inConversation;
        selectedConversationView = inSelectedView;
        inSelectedView.setSelected(true);
        toDeleteConversation = true;
    }

    public void cancelDeleteConversation() {
        if (selectedConversationView != null) {
            selectedConversationView.setSelected(false);
            selectedConversationView = null;
        }
        if (toDeleteConversation) {
            toDeleteConversation = false;
            invalidateActionBar();
        }
    }

    public boolean toDeleteConversation() {
        return toDeleteConversation;
    }

    /**
     * After confirmation a group is left; the conversation is then deactivated and disappears
     * from the list. A 1:1 contact's next message starts a new conversation.
     */
    public void deleteSelectedConversation() {
        final Conversation conversation = selectedConversation;
        if (conversation == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.delete_conversation_question, conversation.getName()))
                .setPositiveButton(R.string.delete_conversation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface inDialog, int inWhich) {
                        try {
                            if (!conversation.isSingleConversation()) {
                                client.leaveGroup(conversation.getNameForApplication(), false);
                            }
                            SessionData.getDatabaseManager().deactivateConversation(conversation.getId());
                            if (conversation.isSingleConversation()) {
                                // the contact gets a new live conversation: its next message is stored in a new one
                                client.removeConversation(client.getContact(conversation.getContacts().get(0).getUserName()).getConversation());
                            }
                        } catch (Exception e) {
                            Log.e("CONF.deleteConversation", e.toString(), e);
                        }
                        selectedConversation = null;
                        refreshConversations(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface inDialog, int inWhich) {
                        cancelDeleteConversation();
                    }
                })
                .show();
    }

    public void invalidateActionBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }
}
