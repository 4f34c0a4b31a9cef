/*
 * Passes contact changes from the connection on to the phone book and the main service. Each
 * change is applied on a new background thread, and the service is then told the contacts changed.
 * Once the contact list is initialized, pending contact requests are added and groups are joined,
 * but only after the phone book build is complete.
 */
package rs.tp.msharpchat.util.listener;

import android.util.Log;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;

import java.util.Map;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.util.GroupManager;
import rs.tp.msharpchat.util.PhoneBookManager;

public class ServiceContactsChangedListener implements IMSharpContactsChangedListener {

    private MainIntentService mainIntentService;

    public ServiceContactsChangedListener(MainIntentService inMainIntentService) {
        this.mainIntentService = inMainIntentService;
    }

    @Override
    public void contactsChanged(Map<String, IMSharpContact> inContacts) {
        updateContacts(inContacts);
    }

    /**
     * Public, so callers can push a contact map directly as well as through contactsChanged.
     */
    public void updateContacts(final Map<String, IMSharpContact> inContacts) {
        // No update starts while SessionData.getUser_2() returns null.
        if (SessionData.getUser_2() == null) {
            return;
        }
        // A new thread per change keeps the phone book update off the calling thread. The service
        // is notified only after updateContact returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhoneBookManager.getInstance().updateContact(inContacts);
                mainIntentService.contactIsChanged();
            }
        }).start();
    }

    @Override
    public void contactsListInitialized() {
        // Contact requests are added and groups joined only once the phone book build is done.
        // The service is notified in either case.
        if (PhoneBookManager.getInstance().isPhoneBookBuildIsDone()) {
            Log.d("ServiceCCListener", " - contactsListInitialized");
            // Both calls use the service's application context.
            PhoneBookManager.getInstance().addContactRequests(this.mainIntentService.getApplicationContext());
            GroupManager.getInstance().joinGroups(SessionData.getClient(), this.mainIntentService.getApplicationContext());
        }
        mainIntentService.onContactsInitialized();
    }
}
