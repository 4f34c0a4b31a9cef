/*
 * Lets the user pick a contact to receive content shared from another app through ACTION_SEND,
 * then hands the share to MainActivity. onCreate opens a read-only descriptor for non-text shares
 * and loads contacts from the phone book when connected or from the database when offline. If no
 * user is in the session, it forwards the share to MainActivity at once. A contact chosen from the
 * list, or preset through a "contact_id" extra checked in onStart, is stored in SessionData with
 * its conversation, the share intent and the descriptor before MainActivity starts. Client
 * contact-change callbacks and a local "CONTACT_IS_CHANGED" broadcast both rewrite the same
 * contactList that backs the adapter.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rs.tp.msharpchat.adapter.ShareContentAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.FileManipulation;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.ConnectionUtil;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.ShareContentContactsQueryListenerCallback;
import rs.tp.msharpchat.util.listener.ContactsQueryListener;
import rs.tp.snapi.R;

public class ShareContentActivity extends Activity {
	
	private ListView shareContentContactListView;
	/**
	 * Backing list of the adapter; updates clear and refill this object rather than reassign it,
	 * so the adapter keeps seeing them.
	 */
	private List<Contact> contactList = new ArrayList<>();
	private SearchView contactSearchView;
    private ShareContentAdapter adapter;
    private TextView shareContentTitle;
    private Intent sharedClipDataIntent;
    /**
     * Owned here until it is handed to SessionData, which sets this to null so onDestroy does not
     * close a descriptor now in use elsewhere.
     */
    private ParcelFileDescriptor inputPFD;
	private IMSharpClient client;
	private IMSharpContactsChangedListener listener = null;
	/**
	 * Guards the copy of the database list and the clear/addAll of contactList against adapter
	 * notifications running at the same time.
	 */
	private final Object lock = new Object();
	private DatabaseManager databaseManager;
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_share_content);
		
		try {
			
			client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE,
					ServerInfo.SEARCH);	
			databaseManager = SessionData.getDatabaseManager();
			IntentFilter messageFilter = new IntentFilter();
			messageFilter.addAction("MainIntentService.CONTACT_IS_CHANGED");
			// Unregistered in onDestroy; delivers the contact-change action that refreshContacts
			// handles.
			LocalBroadcastManager.getInstance(this)
			        .registerReceiver(broadcastReceiver, messageFilter);
			
	        //Get data from intent

			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			Bundle extras = intent.getExtras();
			
			if (Intent.ACTION_SEND.equals(action)&& type != null){
				sharedClipDataIntent = intent;
				// Plain text arrives in extras, so only other types with a URI on the first clip
				// item get a descriptor.
				if (!type.equals("text/plain") && sharedClipDataIntent.getClipData().getItemAt(0).getUri()!=null){
					inputPFD = getContentResolver().openFileDescriptor(
							sharedClipDataIntent.getClipData().getItemAt(0).getUri(), "r");
				}
			}
			
			// No user in the session: the share's action, type and clip data are copied onto a
			// MainActivity intent and this activity closes.
			if (SessionData.getUser_2()==null){
				Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
				startIntent.setFlags(startIntent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startIntent.setAction(action);
				startIntent.setType(type);
				startIntent.setClipData(intent.getClipData());
				startActivity(startIntent);
				finish();
			}
			else {
				if (ConnectionUtil.isConnected()){
					// Assigned before initializeControls, so the adapter is built over whichever
					// list is chosen here.
					contactList = SessionData.getPhoneBookContactList();
				}
				else {
					contactList = SessionData.getDbContactList();
				}
				
				initializeControls();
				
				
				ContactsQueryListener lQueryListener = new ContactsQueryListener(new ShareContentContactsQueryListenerCallback(this));
				contactSearchView.setOnQueryTextListener(lQueryListener);
				shareContentContactListView.setOnItemClickListener(new ContactOnItemClickListener());
				
				listener = new IMSharpContactsChangedListener() {
					
					@Override
					public void contactsListInitialized() {
						
					}
					
					@Override
					public void contactsChanged(final Map<String, IMSharpContact> inContactsChanged) {
						//Refresh only if something has changed
						if (inContactsChanged.size() > 0) {
							
							// The shown list is replaced by only the contacts in this change set,
							// each enriched from the database list.
							final List<Contact> latestContactList = new ArrayList<>();
							
							for (Map.Entry<String, IMSharpContact> entry : inContactsChanged
							        .entrySet()) {
							    final IMSharpContact lChangedContact = entry.getValue();
							    final Contact contact = new Contact(lChangedContact);
							    final List<Contact> contacts;
							    synchronized (lock) {
							    	List<Contact> dbContacts = SessionData.getDbContactList();
							    	// Copied under the lock so the lookups below run on a
							    	// snapshot, unaffected by later changes to the session list.
							    	contacts = dbContacts != null ? new ArrayList<>(dbContacts) : null;
							    }
							    
							    if (contacts!=null && contacts.size()>0){
							    	String lName = "";
							    	Uri lImageUri = null;
							    	
									// Matching uses Contact.equals; on a match the display name,
									// image URI and phone book id come from the database entry.
									if (contacts.contains(contact)) {
							    		int index = contacts.indexOf(contact);
							    		lName = contacts.get(index).getDisplayName();
							    		lImageUri = contacts.get(index).getImageUri();
							    		
							    		contact.setDisplayName(lName);
										contact.setImageUri(lImageUri);
										Contact lContact = contacts.get(index);
										String phonebookId = lContact.getPhonebookContactId();
										contact.setPhonebookContactId(phonebookId);
							    	}
							    }
								
								
								
								// Two changed entries equal to the same contact add it once.
								if (!latestContactList.contains(contact)) {
									latestContactList.add(contact);
								}
							    
							}
							Collections.sort(latestContactList);
							// List edits and adapter notification must run on the UI thread; the
							// lock keeps refreshView from notifying halfway through the
							// clear/addAll.
							runOnUiThread(new Runnable() {
								
								public void run() {
									synchronized (lock) {
									getContactList().clear();
									getContactList().addAll(latestContactList);
									}
									((ShareContentAdapter) getContactListView().getAdapter()).notifyDataSetChanged();
									
								}
							});
						}
					}
				};
				
				client.addContactsChangedListener(listener);
			}
			
			
		} catch (Exception e) {
			// Any exception in setup is logged and onCreate returns with whatever state was
			// reached.
			Log.e("SCA.onCreate", e.toString());
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Intent intent = getIntent();
		if (intent == null) return ;
		// -1 means no preset contact; getContact then returns null and the picker stays on screen.
		int contactId = intent.getIntExtra("contact_id", -1);
		Contact currentContact = getContact(contactId);
		if (currentContact == null) return;
		
		OwnerEntry lOwner = PhoneBookManager.getInstance().getOwner();
		// The conversation is looked up by the contact's id and the session user's id.
		Conversation lConversation = SessionData.getDatabaseManager().getSingleConversationWithoutMessagesByContactId(currentContact.getId(),
																																										SessionData.getUser_2().getId());

		SessionData.setSelectedContact(currentContact);
		SessionData.setOwner(lOwner);
		SessionData.setSelectedConversation(lConversation);
		SessionData.setSharedClipDataIntent(intent);
		
		if (inputPFD != null) {
			SessionData.setParcelableFD(inputPFD);
			SessionData.setSharedFilename(FileManipulation.getFileName(this, intent.getClipData().getItemAt(0).getUri()));
			// Ownership of the descriptor moves to SessionData here.
			inputPFD = null;
		}
		Intent chatIntent = new Intent(getApplicationContext(), MainActivity.class);
		chatIntent.setFlags(chatIntent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(chatIntent);
		finish();
	}
	
	private void initializeControls(){
		shareContentContactListView = (ListView)findViewById(R.id.shareContentContactList);
		contactSearchView = (SearchView)findViewById(R.id.contactSearchView);
		shareContentTitle = (TextView)findViewById(R.id.share_content_title);

		// Created once, over the current contactList object.
		if (adapter == null) {
			adapter = new ShareContentAdapter(this, contactList);
		}
		
		shareContentContactListView.setAdapter( adapter);
	}
	
	public ListView getContactListView(){
		return shareContentContactListView;
	}
	
	public List<Contact> getContactList(){
		return contactList;
	}

	@Override
	protected void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		// The listener is non-null only when onCreate took the logged-in path.
		if (listener != null)
			SessionData.getClient().removeContactsChangedListener(listener);
		if (inputPFD != null) {
			try {
				inputPFD.close();
			} catch (IOException e) {
				Log.e("SCA.onDestroy", e.toString());
			}
			inputPFD = null;
		}
	}
	
	@Override
	public void onBackPressed(){
		// A first back press collapses an open search; a later one leaves the screen.
		if (!clearSearchView())
			goBack();
	}
	
	public void goBack(View inView){
		if (!clearSearchView())
			goBack();
	}
	
	private void goBack(){
		// Clearing the stored share intent keeps MainActivity from treating the abandoned share as
		// pending.
		SessionData.setSharedClipDataIntent(null);
		Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
		startIntent.setFlags(startIntent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(startIntent);
		finish();
	}
	
	private boolean clearSearchView() {
		if (contactSearchView != null && !contactSearchView.isIconified()) {
			// Submitting the empty query lets the query listener see the cleared text before the
			// view collapses.
			contactSearchView.setQuery("", true);
			contactSearchView.setIconified(true);
			// True tells the caller the press was used to close the search.
			return true;
		}	
		return false;
	}
	
	public void refreshView(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null){
					// Notifies under the lock so the adapter never reads contactList while it is
					// being cleared and refilled.
					synchronized (lock) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	private class ContactOnItemClickListener implements AdapterView.OnItemClickListener{
		
		@Override
		public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
			onItemClickCallback(inView, inPosition);
		}
	};

	public void onItemClickCallback(View inView, int inPosition){
		try{
		
			// Proceeds only when the share carries text or at least one clip item.
			if (sharedClipDataIntent.getStringExtra(Intent.EXTRA_TEXT)!=null
					|| sharedClipDataIntent.getClipData().getItemCount()>0) {
				final Contact contact = (Contact) shareContentContactListView.getItemAtPosition(inPosition);
				OwnerEntry lOwner = PhoneBookManager.getInstance().getOwner();
				
				Conversation lConversation = SessionData.getDatabaseManager().getSingleConversationWithoutMessagesByContactId(contact.getId(),
																																										SessionData.getUser_2().getId());
	
				SessionData.setSelectedContact(contact);
				SessionData.setOwner(lOwner);
				SessionData.setSelectedConversation(lConversation);
				// Unlike the contact_id route in onStart, this path also marks the chat as single.
				SessionData.setSingleChat(true);
				SessionData.setSharedClipDataIntent(sharedClipDataIntent);
				
				if (inputPFD != null) {
					SessionData.setParcelableFD(inputPFD);
					SessionData.setSharedFilename(FileManipulation.getFileName(this, sharedClipDataIntent.getClipData().getItemAt(0).getUri()));
					inputPFD = null;
				}
				
				Intent chatIntent = new Intent(getApplicationContext(), MainActivity.class);
				chatIntent.setFlags(chatIntent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(chatIntent);
				finish();
			}
		} catch (Exception e) {
			Log.e("SCA.onItemClickCallback", e.toString());
		}
	};
	
	private Contact getContact(final int inContactId) {
		// -1 is the "no contact" value from onStart's default.
		if (inContactId == -1)
			return null;

		// Linear search by id over the currently loaded list; the first match wins.
		for (Contact contact : contactList) {
			if (contact.getId() == inContactId)
				return contact;
		}
		return null;
	}
	
	/**
	 * Runs only when contactList is not the database list object and a phone book list exists, so
	 * offline mode keeps the database contacts.
	 */
	private synchronized void refreshContacts(){
		if (contactList != SessionData.getDbContactList() && SessionData.getPhoneBookContactList() != null){
			// copy first, the phone book list may be the same object as contactList
			List<Contact> latestContactList = new ArrayList<>(SessionData.getPhoneBookContactList());
			getContactList().clear();
			getContactList().addAll(latestContactList);
			refreshView();
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context inContext, Intent inIntent) {
						String inAction = inIntent.getAction();
						// Only the contact-change action triggers a reload; other actions are
						// ignored.
						if (inAction.equals("MainIntentService.CONTACT_IS_CHANGED")) refreshContacts();						
				}
	};
}
