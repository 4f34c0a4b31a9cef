/*
 * Shows a two-column grid of the contacts that have exchanged messages with the current user,
 * ordered by message count, and keeps it current. onCreateView and GetContactsThatHaveMessagesTask
 * both load those contacts from the database, attach each one's MSharp contact from the phone book
 * list (or the db list when that is empty), and hand them to resortContacts, which refills the
 * shared contactList that the adapter receives copies of. Local broadcasts, visibility changes and
 * returning from a chat trigger reloads, throttled per conversation and gated by
 * isFragmentVisible. Tapping a contact loads its conversation in the background, stores it in
 * SessionData and starts ChatActivity. The call methods check microphone and camera permissions,
 * then broadcast a VoIP command.
 */
package rs.tp.msharpchat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.tp.msharpchat.adapter.RecyclerContactAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.PermissionUtils;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CallContact;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.IContactsChangedFragment;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

/**
 * The adapter is built with this fragment, and the interface callbacks (openChat,
 * showRemoveContactOption, cancelDeleteContact, getContactList) are its way back into the
 * fragment.
 */
public class ContactsFragment extends Fragment implements IContactsChangedFragment {

    private RecyclerView contactListView;
    private RecyclerContactAdapter recyclerAdapter;

    /**
     * Sorted list of contacts with at least one message, cleared and refilled by resortContacts;
     * the adapter only ever gets copies, so a change here shows on screen only after
     * setContactList, and the copy-on-write list lets readers iterate while it is rebuilt.
     */
    private CopyOnWriteArrayList<Contact> contactList = new CopyOnWriteArrayList<>();
    private Contact selectedContact;

    private View selectedContactView;

    /**
     * Presence per contact id, captured whenever the adapter last received a list; onPostExecute
     * compares it with current presence to decide whether to redraw, and only contacts with a
     * non-null MSharp contact get an entry.
     */
    private HashMap<Integer, IMSharpContact.PresenceStatus> contactIdAndLastStatus = new HashMap<>();

    /**
     * True from showRemoveContactOption until cancelDeleteContact, and exposed through
     * toDeleteContact() for code that rebuilds the options menu after invalidateActionBar.
     */
    private boolean toDeleteContact = false;

    /**
     * Set at the end of onCreateView; updatePage is only started when this is true, because its
     * task ends up touching recyclerAdapter.
     */
    private boolean viewCreated = false;

    /**
     * Updated by the visibility hint and menu visibility, cleared while a chat is being opened and
     * set again in onActivityResult; broadcast handling and the delayed reload both check it.
     */
    private boolean isFragmentVisible = false;

    private IMSharpClient client;
    private final Object lock = new Object();

    //used for checking conversationID
    private int lastBroadcastReceivedConversationId = 0;
    /**
     * Starts at construction time, so with the last id at 0 a broadcast for conversation 0
     * arriving within two seconds of construction is treated as a repeat.
     */
    private long lastBroadcastReceivedConversationIdReceivedDate = System.currentTimeMillis();
    /**
     * Compared with whole seconds from integer division: a gap of 1999 ms gives 1, which is below
     * 2 and suppresses; a gap of 2000 ms gives 2 and allows.
     */
    private final int NUMBER_OF_SECONDS_TO_WAIT_FOR_REFRESH = 2;

    /**
     * Public constructor
     */
    public ContactsFragment() {
        // A failure here is only logged and client stays null, which getClient then returns; the
        // call paths use getMSharpClient instead, which can recreate it.
        try {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE
            , ServerInfo.CONFERENCE, ServerInfo.SEARCH);
        } catch (Exception e) {
            Log.e("ContactsFragment", e.toString(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer,
                             Bundle inSavedInstanceState) {
        //inflating layout
        View rootView = inInflater.inflate(R.layout.fragment_contacts, inContainer, false);
        try {

            //finding all visual controls
            initializeControls(rootView);

            // Registered for both actions the receiver handles and unregistered in onDestroyView,
            // so broadcasts are only handled while the view exists.
            IntentFilter filter = new IntentFilter();
            filter.addAction("MainIntentService.CONTACT_IS_CHANGED");
            filter.addAction("MainIntentService.CONVERSATION_CHANGED");
            LocalBroadcastManager.getInstance(this.getContext())
                    .registerReceiver(contactsInfoReceiver, filter);

            // The same loading as GetContactsThatHaveMessagesTask.doInBackground, but run
            // synchronously here so the first list is ready before the adapter is built.
            List<Contact> contactsThatHaveMessagesList = SessionData.getDatabaseManager()
                    .getContactsThatHaveMessages(SessionData.getUser_2().getId());

            // copy the MSharp contact of each matching contact from the phone book (or db) list
            List<Contact> source = SessionData.getPhoneBookContactList() != null
                    && !SessionData.getPhoneBookContactList().isEmpty() ?
                    SessionData.getPhoneBookContactList() : SessionData.getDbContactList();

            // For each loaded contact, every source contact with the same id is checked, so with
            // duplicate ids the last match wins; a loaded contact with no match keeps whatever
            // MSharp contact it already had.
            for(int i = 0; i < contactsThatHaveMessagesList.size(); i++) {
                for(Contact c : source) {
                    if(c.getId() == contactsThatHaveMessagesList.get(i).getId()) {
                        contactsThatHaveMessagesList.get(i).setMSharpContact(c.getMSharpContact());
                    }
                }
            }

            // contacts are sorted by number of messages in conversations
            resortContacts(contactsThatHaveMessagesList);

            // The adapter gets a copy of contactList, so later calls to resortContacts do not
            // change what it shows until setContactList is called.
            recyclerAdapter = new RecyclerContactAdapter(this,
                    new ArrayList<Contact>(contactList));

            // Takes the presence snapshot to match the list just given to the adapter, which the
            // first reload compares against.
            setLastContactsStatus(contactList);
            recyclerAdapter.setHasStableIds(true);
            // Two spans, and orientation 1 is StaggeredGridLayoutManager.VERTICAL, giving two
            // columns that scroll vertically.
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, 1);
            contactListView.setLayoutManager(manager);
            contactListView.setItemAnimator(new DefaultItemAnimator());
            contactListView.setAdapter(recyclerAdapter);

            contactListView.setItemViewCacheSize(12);
            contactListView.setDrawingCacheEnabled(true);
            contactListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // Set only after the adapter exists; if anything above throws, it stays false and no
            // delayed reload is started.
            viewCreated = true;
        } catch (Exception  e) {
            Log.e("CF.onCreateView", e.toString());
            // The exception is logged and then rethrown, so view creation fails rather than
            // showing a half-built list.
            throw e;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(this.getContext())
                .unregisterReceiver(contactsInfoReceiver);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean inIsVisibleToUser) {
        super.setUserVisibleHint(inIsVisibleToUser);
        isFragmentVisible = inIsVisibleToUser;

        // Reloads only once the view and adapter exist; a hint that arrives before onCreateView
        // just records the visibility.
        if(inIsVisibleToUser && viewCreated) {
            updatePage();
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Menu visibility also feeds the flag, so whichever of the two callbacks runs last decides
        // whether broadcasts are handled.
        isFragmentVisible = visible;
    }

    /* handle mSharp service broadcasts */
    private BroadcastReceiver contactsInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            final String action = inIntent.getAction();
            if(action.equals("MainIntentService.CONVERSATION_CHANGED")) {
                if(isFragmentVisible && getActivity() != null) {
                    // The extra equals 1 when the user left or deleted the conversation; a missing
                    // extra defaults to -1 and counts as not leaving.
                    boolean isLeave = (inIntent.getIntExtra("conversationDeleted", -1) == 1) ? true : false;
                    // A missing id becomes -1, which isNewConversation treats as not new.
                    int conversationId = inIntent.getIntExtra("conversationID", -1);
                    // isActionAllowed records this id and the current time even when it refuses,
                    // so a burst of broadcasts for one conversation keeps being suppressed while
                    // they arrive less than two seconds apart.
                    if(isActionAllowed(conversationId)) {
                        Log.i("CF.onReceive", "onReceive isNewConversation, conversation id: "
                                + conversationId);
                        boolean isNewConversation = isNewConversation(conversationId);

                        // A full reload is needed only when the set of contacts may change: the
                        // conversation got its first message or was left; otherwise the existing
                        // items are only redrawn.
                        if(isLeave || isNewConversation) {
                            Log.i("CF.onReceive", "refreshContacts");
                            refreshContacts();
                        } else {
                            // existing conversation changed: only redraw the current items
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("CF.onReceive", "notifyDataSetChanged");
                                    recyclerAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            } else if(action.equals("MainIntentService.CONTACT_IS_CHANGED")) {
                // Contact changes reload without the per-conversation throttle, but only while
                // visible, and refreshContacts further requires the phone book list to be
                // non-null.
                if (isFragmentVisible) {
                    refreshContacts();
                }
            }
        }
    };

    /**
     * Returns the client made in the constructor, which is null if that creation failed.
     */
    public IMSharpClient getClient() {
        return this.client;
    }

    /* open selected contact chat */
    @Override
    public void openChat(Contact inContact) {
        try {
            // Cleared so broadcasts and the delayed reload are ignored while the chat opens;
            // onActivityResult sets it again, and the catch below restores it at once on failure.
            isFragmentVisible = false;
            SessionData.setIsOpeningChat(getActivity().getApplication(), true);
            Log.i("CF.openChat", "Open chat starts.");
            //user clicked on contact. the conversation is retrieved on a bg thread.
            selectedContact = inContact;
            // The selected contact is passed to the task as well as kept in selectedContact, so
            // the task does not depend on the field staying unchanged.
            new GetConversationTask().execute(selectedContact);
        } catch(Exception e) {
            Log.e("CF.OpenChat", e.toString());
            SessionData.setIsOpeningChat(getActivity().getApplication(), false);
            isFragmentVisible = true;
        }
    }

    /* after conversation is retrieved, it is set to SessionData class so that chat activity can be drawn */
    private class GetConversationTask extends AsyncTask<Contact, Integer, Conversation> {

        @Override
        protected Conversation doInBackground(Contact... inContact) {
            // Runs off the main thread: looks up the conversation for this contact and the current
            // user and stores contact, owner and conversation in SessionData before onPostExecute
            // starts the chat.
            Contact c = inContact[0];
            OwnerEntry o = PhoneBookManager.getInstance().getOwner();
            Conversation cc = SessionData.getDatabaseManager()
                    .getSingleConversationWithoutMessagesByContactId(
                            c.getId(), SessionData.getUser_2().getId());
            SessionData.setSelectedContact(c);
            SessionData.setOwner(o);
            SessionData.setSelectedConversation(cc);
            return cc;
        }

        @Override
        protected void onPostExecute(Conversation inConversation) {
            // The returned conversation is not used here; the chat screen gets its data from what
            // doInBackground put into SessionData.
            openChatActivity();
        }

    }

    private void openChatActivity() {
        Log.i("CF.openChatActivity", "Open chat activity starts.");
        // The fragment can be detached by the time the background task finishes; then no chat is
        // opened.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ChatActivity.class);
        intent.putExtra("FROM", String.valueOf(12));
        // Request code 3 is what onActivityResult matches to know the chat has closed.
        startActivityForResult(intent, 3);
    }

    @Override
    public void showRemoveContactOption(Contact inContact, View inSelectedView) {
        try {
            // Kept so cancelDeleteContact can clear the selected state of this same view.
            selectedContactView = inSelectedView;
            inSelectedView.setSelected(true);

            selectedContact = inContact;
            toDeleteContact = true;

            // Makes the activity rebuild its options menu now that a contact is marked for
            // removal.
            invalidateActionBar();
        } catch(Exception e) {
            Log.e("CF.showRemoveConOption", e.toString(), e);
        }
    }

    /* reloads the contacts after a delay, if this fragment is visible */
    public void updatePage() {
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // with one, such as the main thread; visibility is checked again when the four seconds are
        // up, so switching away in that time cancels the reload.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(isFragmentVisible) {
                        new GetContactsThatHaveMessagesTask().execute();
                    }
                } catch (Exception e) {
                    Log.e("ACCF.updatePage", e.toString(), e);
                }
            }
        }, 4000l);
    }

    public boolean toDeleteContact() {
        return this.toDeleteContact;
    }

    public void deleteSelectedContact() {
        // Only shows the confirmation dialog; the dialog gets a reference to this fragment so it
        // can call back into it.
        showRemoveContactDialog();
    }

    @Override
    public List<Contact> getContactList() {
        // Returns the live list, not a copy, so callers see each clear and refill done by
        // resortContacts.
        return this.contactList;
    }

    public RecyclerView getContactListView() {
        return contactListView;
    }

    public Contact getSelectedContact() {
        return this.selectedContact;
    }

    public void setSelectedContact(Contact inSelectedContact) {
        this.selectedContact = inSelectedContact;
    }

    /*Initializing and binding all visual controls */
    private void initializeControls(View rootView) {

        contactListView = (RecyclerView) rootView.findViewById(R.id.contactItemsGridView);
    }

    /* opens dialog for removing contact */
    private void showRemoveContactDialog() {
        try {
            ShowRemoveContactsFragment df = new ShowRemoveContactsFragment();
            df.setContactFragment(this);
            df.show(getFragmentManager(), "delete_contact");
        } catch(Exception e) {
            Log.e("CF.showRemoveConDialog", e.toString(), e);
        }
    }

    private void invalidateActionBar() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Needs the phone book list to be non-null, even though the task itself falls back to the db
     * list when it is empty.
     */
    private synchronized void refreshContacts() {
        if(SessionData.getPhoneBookContactList() != null) {
            new GetContactsThatHaveMessagesTask().execute();
        }
    }

    /* cancel functionality (in case user selected wrong contact to remove)*/
    @Override
    public void cancelDeleteContact() {
        // Also called at the end of every reload, so any contact marked for removal is unmarked
        // whenever the list is refreshed.
        try {
            if (selectedContactView != null) {
                selectedContactView.setSelected(false);
                selectedContactView = null;
            }
            toDeleteContact = false;

            invalidateActionBar();
        } catch(Exception e) {
            Log.e("CF.CancelDeleteContact", e.toString(), e);
        }
    }

    /* called when the contact was successfully removed, shows the success message */
    public void succeededToRemoveContact() {
        try {
            ShowAlertFragment alertFragment = new ShowAlertFragment();
            alertFragment.setAllertMessage(getResources().getString(R.string.delete_contact_success));
            alertFragment.show(getFragmentManager(), "delete_contact_success");
        } catch(Resources.NotFoundException e) {
            Log.e("CF.sdToRCon NFException", e.toString(), e);
        } catch(Exception e) {
            Log.e("CF.sdToRemoveContact", e.toString());
        }
    }

    /* in case of failure to remove contact the failure message is displayed */
    public void failedToRemoveContact() {
        try {
            ShowAlertFragment alertFragment = new ShowAlertFragment();
            alertFragment.setAllertMessage(getResources().getString(R.string.delete_contact_fail));
            // Uses the same dialog tag as the success message.
            alertFragment.show(getFragmentManager(), "delete_contact_success");
        } catch( Resources.NotFoundException e) {
            Log.e("CF.fToRCon NFException", e.toString(), e);
        } catch(Exception e) {
            Log.e("CF.fToRCon", e.toString());
        }
    }

    /* After chat activity finishes, getting back to this fragment (contacts) */
    @Override
    public void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        if(inRequestCode == 3) {
            try {
                // The chat started with request code 3 has closed, so the fragment handles
                // broadcasts again and schedules a reload if its view exists.
                isFragmentVisible = true;
                if (viewCreated) {
                    updatePage();
                }
            } catch(Exception e) { Log.e("CF.onActivityResult", e.toString()); }
        }
    }

    /* no need to refresh if last operation with this same CID was less than x seconds ago */
    private boolean isActionAllowed(int inConversationId) {
        boolean isAllowed;
        // Example: conversation 7 at 0 s is allowed when the last id differs; at 1.5 s the gap is
        // 1, below 2, so it is suppressed and the time moves to 1.5 s; at 3.0 s the gap from 1.5 s
        // is again 1, so it is still suppressed.
        long currentDate = System.currentTimeMillis();
        long diff = currentDate - lastBroadcastReceivedConversationIdReceivedDate;
        int numberOfSecondsAfterLastBroadcastReceived = (int) (diff / 1000);

        if(inConversationId == lastBroadcastReceivedConversationId &&
                numberOfSecondsAfterLastBroadcastReceived < NUMBER_OF_SECONDS_TO_WAIT_FOR_REFRESH) {
            isAllowed = false;
        } else {
            isAllowed = true;
        }
        lastBroadcastReceivedConversationId = inConversationId;
        lastBroadcastReceivedConversationIdReceivedDate = System.currentTimeMillis();
        return isAllowed;
    }

    private boolean isNewConversation(int inConversationId) {
        boolean isNewConversationEvent;
        // -1 is the default when the broadcast carried no conversation id.
        if(inConversationId == -1) {
            isNewConversationEvent = false;
            return isNewConversationEvent;
        }

        Conversation conversation = DatabaseManager.getInstance(getActivity())
                .getConversationWithoutMessagesByConversationId(inConversationId);
        if(conversation != null) {
            int numberOfMessagesInConversation = DatabaseManager.getInstance(getActivity())
                    .getTotalNumberOfMessagesInConversation(inConversationId);
            // A conversation counts as new only when exactly one message is stored, i.e. the
            // broadcast was for its first message; zero or several messages, or no stored
            // conversation, give false.
            isNewConversationEvent = (numberOfMessagesInConversation == 1) ? true : false;
        } else {
            isNewConversationEvent = false;
        }
        return isNewConversationEvent;
    }

    private void setLastContactsStatus(CopyOnWriteArrayList<Contact> inContacts) {

        // Rebuilt from scratch, so ids no longer in the list drop out; contacts without an MSharp
        // contact get no entry, which makes the map smaller than the list and forces a full update
        // at the next reload.
        contactIdAndLastStatus.clear();
        for (Contact c : inContacts) {
            if (c.getMSharpContact() != null) {
                contactIdAndLastStatus.put(c.getId(), c.getMSharpContact().getPresenceStatus());
            }
        }
    }

    /**
     * Synchronized so the clear-and-refill of contactList from the initial load and from reloads
     * cannot interleave; the input is copied so the caller's list is neither filtered nor
     * reordered.
     */
    public synchronized void resortContacts(List<Contact> inContacts) {

        contactList.clear();
        List<Contact> contactsCopy = new ArrayList<>(inContacts);

        List<Contact> tempList = new ArrayList<>();

        for(Contact c : contactsCopy) {
            // Contacts with zero messages are dropped; e.g. loaded counts 5, 0 and 12 leave two
            // contacts, ordered by Contact.ContactComparatorNumberOfMessage.
            if(c.getTotalNumberOfMessages() != 0) {
                tempList.add(c);
            }
        }

        Contact[] array = tempList.toArray(new Contact[tempList.size()]);

        Arrays.sort(array, Contact.ContactComparatorNumberOfMessage);

        // Writes the sorted array back over tempList position by position; both have the same
        // length, so every slot is replaced.
        for (int i = 0; i < array.length; i++) {
            tempList.set(i, array[i]);
        }

        contactList.addAll(tempList);
        // Hands SessionData the live contactList, not a copy, so the next resortContacts changes
        // what it holds too.
        SessionData.setFrequentlyUsedContacts(contactList);
    }


    /* loads the contacts that have messages and updates the changed adapter items */
    private class GetContactsThatHaveMessagesTask extends AsyncTask<Void, Integer, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(Void... inVoid) {
            // Runs on a background thread and does the same lookup and MSharp contact copy as
            // onCreateView.
            List<Contact> contactsThatHaveMessagesList = SessionData.getDatabaseManager()
                    .getContactsThatHaveMessages(SessionData.getUser_2().getId());

            // copy the MSharp contact of each matching contact from the phone book (or db) list
            List<Contact> source = SessionData.getPhoneBookContactList() != null
                    && !SessionData.getPhoneBookContactList().isEmpty() ?
                    SessionData.getPhoneBookContactList() : SessionData.getDbContactList();

            for(int i = 0; i < contactsThatHaveMessagesList.size(); i++) {
                for(Contact c : source) {
                    if(c.getId() == contactsThatHaveMessagesList.get(i).getId()) {
                        contactsThatHaveMessagesList.get(i).setMSharpContact(c.getMSharpContact());
                    }
                }
            }

            return contactsThatHaveMessagesList;
        }

        @Override
        protected void onPostExecute(List<Contact> inContacts) {
            Log.i("CF.GetContactsThatHaveMessagesTask", "Start.");

            // contactList is now sorted and filtered, while inContacts is still the full unsorted
            // load including zero-message contacts, so one zero-message contact makes the size
            // check below fail and triggers a full update.
            resortContacts(inContacts);

            if(recyclerAdapter != null) {
                boolean anyItemChanged = false;
                // Items are compared one by one only when the adapter, the presence snapshot and
                // the load all have the same size; any mismatch means a full update.
                if (inContacts.size() == recyclerAdapter.getItemCount()
                        && contactIdAndLastStatus.size() == inContacts.size()) {
                    for (int i = 0; i < recyclerAdapter.getItemCount(); i++) {
                        Contact recyclerAdapterContact = recyclerAdapter.getContactItem(i);
                        // An adapter item without an MSharp contact has no presence to compare, so
                        // the whole list is replaced and scanning stops.
                        if(recyclerAdapterContact.getMSharpContact() == null ) {
                            updateContactList();
                            break;
                        } else {
                            // Finds the snapshot entry with this item's id; an item whose id has
                            // no entry is not counted as changed.
                            for(Map.Entry<Integer, IMSharpContact.PresenceStatus> entry : contactIdAndLastStatus.entrySet()) {
                                if(recyclerAdapterContact.getId() == entry.getKey()) {
                                    // An item counts as changed if its presence differs from the
                                    // snapshot taken at the last adapter update, or if its message
                                    // count differs from the freshly loaded contact with the same
                                    // id, or no such contact was loaded.
                                    if(recyclerAdapterContact.getMSharpContact().getPresenceStatus() != entry.getValue()
                                            || checkIfTotalNumberOfMessagesIsChanged(recyclerAdapterContact,
                                            inContacts)) {
                                        anyItemChanged = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Nothing is redrawn when every presence and message count still matches.
                    if (anyItemChanged) {
                        recyclerAdapter.setContactList(new ArrayList<>(contactList));
                        setLastContactsStatus(contactList);
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    updateContactList();
                }
            }
            // A reload ends any pending removal selection, since the selected view may no longer
            // show the same contact.
            cancelDeleteContact();
            Log.i("CF.GetContactsThatHaveMessagesTask", "End.");
        }
    }

    private void updateContactList() {
        // Gives the adapter a fresh copy, retakes the presence snapshot from that same list, then
        // redraws, keeping snapshot and adapter in step.
        recyclerAdapter.setContactList(new ArrayList<>(contactList));
        setLastContactsStatus(contactList);
        recyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the contact is not found in inContacts.
     */
    private boolean checkIfTotalNumberOfMessagesIsChanged(Contact inContactToFind,
                                                          List<Contact> inContacts) {

        // Starts as true so a contact missing from inContacts counts as changed; e.g. adapter id 5
        // with 3 messages gives false if the load has id 5 with 3 and true if it has 4 or no id 5.
        boolean isTotalNumberOfMessagesChanged = true;

        for(Contact c : inContacts) {
            if(c.getId() == inContactToFind.getId()) {
                isTotalNumberOfMessagesChanged =
                        c.getTotalNumberOfMessages() != inContactToFind.getTotalNumberOfMessages();
                break;
            }
        }
        return isTotalNumberOfMessagesChanged;
    }

    public void cleanup() {
    }



    /**
     * @param inContact contact to make the audio call to.
     */
    public void makeAudioCallToContact(Contact inContact) {
        try {
            Log.i("CF.makeAudioCallToContact", "Starts...");
            // Only one call at a time: while CallActivity is active the user gets a toast and
            // nothing else happens.
            if(CallActivity.isActive) {
                Toast.makeText( getContext(), R.string.call_in_progress, Toast.LENGTH_SHORT).show();
                return;
            }

            // Prefers the client in SessionData and creates and stores one otherwise; if it ends
            // up null, the method returns without any message.
            IMSharpClient client = getMSharpClient();

            if (inContact != null) {
                if (NetworkInfoUtil.isNetworkAvailable(getContext())) {
                    if (client != null) {
                        // Stored before any permission request because makeAudioCall, possibly run
                        // later from onRequestPermissionsResult, reads the contact from
                        // SessionData rather than from a parameter.
                        SessionData.setActiveChatContact(inContact);

                        if (!PermissionUtils.isPermissionGranted(getContext(),
                                Manifest.permission.RECORD_AUDIO)) {
                            // Request code 5001 leads onRequestPermissionsResult to place the
                            // audio call once the microphone is granted.
                            askMicrophonePermissionForAudioCall();
                        } else {
                            makeAudioCall();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            } else {
                Log.i("CA", "makeCall contact is NULL!!! This is FATAL ERROR " +
                        "and shouldn't appear here in any circumstances");
            }
        } catch (Exception e) {
            Log.e("ContactsFragment", e.getMessage());
        }

    }

    private void makeAudioCall() {
        // Reads the contact stored by makeAudioCallToContact and sends a local broadcast VoIP
        // command carrying the current time and a CallContact built from it.
        Contact selectedContact = SessionData.getActiveChatContact();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                VoIPService.buildCommand (
                        getActivity(),
                        "voip_check_self_registration_audio_call" )
                        .putExtra("voip_self_reg_start_time", System.currentTimeMillis())
                        .putExtra("voip_extra_call_contact", new CallContact(selectedContact))
        );

    }

    private void askMicrophonePermissionForAudioCall() {
        // Request codes: 5000 camera for video, 5001 microphone for audio, 5002 microphone for
        // video, 5003 both for video; onRequestPermissionsResult uses them to pick which call to
        // place.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5001);
    }

    private void askMicrophonePermissionForVideoCall() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5002);
    }

    private void askMicrophoneAndCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 5003);
    }

    private void askCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 5000);
    }

    /**
     * @param inContact contact to make the video call to.
     */
    public void makeVideoCallToContact(Contact inContact) {

        try {
            Log.i("CF.makeAudioCallToContact", "Starts...");
            if(CallActivity.isActive) {
                Toast.makeText(getContext(), R.string.call_in_progress, Toast.LENGTH_SHORT).show();
                return;
            }
            IMSharpClient client = getMSharpClient();
            if (inContact != null) {
                if (NetworkInfoUtil.isNetworkAvailable(getContext())) {
                    if (client != null) {
                        SessionData.setActiveChatContact(inContact);

                        // Covers the four permission states: neither granted asks for both (5003),
                        // only microphone asks for camera (5000), only camera asks for microphone
                        // (5002), and both granted calls at once.
                        if (!PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.CAMERA)
                                && !PermissionUtils.isPermissionGranted(getActivity(),
                                Manifest.permission.RECORD_AUDIO)) {
                            askMicrophoneAndCameraPermission();
                        } else if (!PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.CAMERA)
                                && PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                            askCameraPermission();
                        } else if (PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.CAMERA)
                                && !PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                            askMicrophonePermissionForVideoCall();
                        } else {
                            makeVideoCall();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.i("CA", "makeCall contact is NULL!!! This is FATAL ERROR " +
                        "and shouldn't appear here in any circumstances");
            }
        } catch (Exception e) {
            Log.e("ContactsFragment", e.getMessage());
        }
    }

    private void makeVideoCall() {
        // Same as makeAudioCall but with the video action, so the contact also comes from
        // SessionData.
        Contact selectedContact = SessionData.getActiveChatContact();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                VoIPService.buildCommand (
                        getActivity(),
                        "voip_check_self_registration_video_call" )
                        .putExtra("voip_self_reg_start_time", System.currentTimeMillis())
                        .putExtra("voip_extra_call_contact", new CallContact(selectedContact))
        );

    }


    /**
     * Call back for the results from the microphone and camera permission requests.
     *
     * @param inRequestCode  request code
     * @param inPermissions  permissions
     * @param inGrantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults) {

        // The single-permission codes check only the first result; 5003 places the video call only
        // if no entry in the results is denied.
        switch (inRequestCode) {
            case 5000:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeVideoCall();
                }
                break;
            case 5001:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeAudioCall();
                }
                break;
            case 5002:
                if (inGrantResults.length > 0 && inGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeVideoCall();
                }
                break;
            case 5003: {
                boolean cameraAndMicrophonePermissionGranted = true;
                for (int i=0; i<inGrantResults.length; i++) {
                    if (inGrantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        cameraAndMicrophonePermissionGranted = false;
                    }
                }
                if (cameraAndMicrophonePermissionGranted) {
                    makeVideoCall();
                }

                break;
            }
        }
    }

    private IMSharpClient getMSharpClient() {
        IMSharpClient client = null;
        // Reuses the session client when there is one; otherwise creates it with the same
        // arguments as the constructor and stores it in SessionData, so later calls reuse it, and
        // a factory exception reaches the caller's catch.
        if(SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE
                    , ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }
        return client;
    }

}
