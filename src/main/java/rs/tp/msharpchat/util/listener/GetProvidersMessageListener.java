/*
 * Rebuilds the contact screen's provider list from a providers reply and refreshes that screen.
 * Each provider either enters the list as it is or, when it has categories, is wrapped once per
 * category. A failed request leaves the list empty. Both paths end with refreshView(true).
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.AlphabeticalContactContentFragment;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.CMSProviderWithCategory;
import rs.tp.msharpchat.model.ProviderCategory;
import rs.tp.msharpchat.util.message.GetCMSProvidersMessage;

public class GetProvidersMessageListener implements IMSharpSystemMessageListener {

    /**
     * Serializes list rebuilds made through this listener instance only.
     */
    private final Object lock = new Object();
    private AlphabeticalContactContentFragment fragment;
    
    public GetProvidersMessageListener(AlphabeticalContactContentFragment inFragment) {
        this.fragment = inFragment;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        synchronized (lock) {
            // Cleared first, so the list holds only the latest reply.
            fragment.getProvidersList().clear();
            GetCMSProvidersMessage cmsProvidersMEssage =  (GetCMSProvidersMessage) inMessage;
            for (CMSProvider provider : cmsProvidersMEssage.getCMSProviders()) {
                // A provider with categories is listed once per category.
                if (provider.getCategories().isEmpty()) {
                    // A provider with categories is never added on its own. A provider with
                    // categories A and B yields two wrapped entries and no plain one.
                    fragment.getProvidersList().add(provider);
                }
                for (ProviderCategory category : provider.getCategories()) {
                    fragment.getProvidersList().add(new CMSProviderWithCategory(provider, category));
                }
            }
        }
        // Refreshing runs after the lock is released.
        fragment.refreshView(true);
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        synchronized (lock) {
            // On failure the list is emptied, so the refreshed screen shows no providers.
            fragment.getProvidersList().clear();
        }
        fragment.refreshView(true);
    }
}
