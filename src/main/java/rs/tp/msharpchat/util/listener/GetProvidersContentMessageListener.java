/*
 * Rebuilds the conversations screen's provider and content lists from a preview reply. It flattens
 * every provider's content into one list, writes both lists to the database and refreshes the
 * screen. If sending the request fails, both lists are emptied and only the view is refreshed.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.ConversationsFragment;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.util.message.GetCMSPreviewMessage;

public class GetProvidersContentMessageListener implements IMSharpSystemMessageListener{

    /**
     * Serializes list rebuilds made through this listener instance; it does not guard other code
     * that touches the fragment's lists.
     */
    private final Object lock = new Object();
    private ConversationsFragment fragment;

    public GetProvidersContentMessageListener(ConversationsFragment inConversationsFragment) {
        this.fragment = inConversationsFragment;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        synchronized (lock) {
            // Both lists are cleared first so entries from an earlier reply don't remain. The
            // content list ends up in provider order: providers P1 with [a, b] and P2 with [c]
            // give [a, b, c].
            fragment.getContentList().clear();
            fragment.getProviderList().clear();
            GetCMSPreviewMessage cmsPreviewMessage =  (GetCMSPreviewMessage) inMessage;
            fragment.getProviderList().addAll(cmsPreviewMessage.getCMSProviders());
            for (CMSProvider provider : cmsPreviewMessage.getCMSProviders()) {
                fragment.getContentList().addAll(provider.getContent());
            }
        }
        // Persisting and refreshing run outside the lock, after both lists are complete.
        DatabaseManager dbm = SessionData.getDatabaseManager();
        dbm.updateCMSProviders(fragment.getProviderList());
        dbm.updateCMSContent(fragment.getContentList());
        // Conversations are refreshed before the view, with false as the argument.
        fragment.refreshConversations(false);
        fragment.refreshView();
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        synchronized (lock) {
            fragment.getContentList().clear();
            fragment.getProviderList().clear();
        }
        this.fragment.refreshView();
    }
}
