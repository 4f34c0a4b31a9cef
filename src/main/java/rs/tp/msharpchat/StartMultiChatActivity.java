/*
 * Runs the screen where the user ticks contacts, either to create a new group chat or to add them
 * to the currently selected conversation's group; the "FROM" intent extra picks the scenario, with
 * 10 for adding and 11 for creating. The chosen scenario builds contactList, and that same list
 * object goes to a MultiChatContactAdapter, which records ticks as row positions. A
 * contacts-changed listener refills the list in place on the UI thread and moves the ticks with
 * their contacts. The done button asks for a name, registers a conversation listener and calls
 * createGroup, whose result opens ChatActivity through createAndOpenMultiChat; or it calls
 * addContactsToGroup and reports the outcome at once. Both paths first poll
 * contactRefreshProcessStarted until a pending contact load has finished.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversation;
import com.tp.msharp.client.group.IMSharpGroupMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rs.tp.msharpchat.adapter.MultiChatContactAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.util.ConnectionUtil;
import rs.tp.msharpchat.util.MultiChatQueryListenerCallback;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.listener.ContactsQueryListener;
import rs.tp.msharpchat.util.listener.MultiChatConversationCreatedListener;
import rs.tp.snapi.R;

/**
 * Group chat has two scenarios:
 * - creating new group chat
 * - add contact(s) to existing group
 * For the first scenario, getContactList() is used, while for the seconds getContactListWithoutGroupMembersOrExistingConversationContacts() is used.
 */
public class StartMultiChatActivity extends Activity implements ICreateOrOpenMultiChat {
	
	/**
	 * Keys for the saved instance state: the ticked row positions, whether the group-name dialog
	 * was on screen, and the name typed so far. onRestoreInstanceState reads all three back.
	 */
	private static final String SAVED_CONTACTS_KEY = "selectedContacts";
	private static final String GROUP_NAME_DIALOG_SHOW_KEY = "groupNameDialogShow";
	private static final String GROUP_NAME_CONTENT_KEY = "groupName";
	
	private ListView multiChatContactListView;
	private EditText groupNameInput;
	private SearchView contactSearchView;
	private ImageButton createMultiChatButton;
	private TextView startMultiChatTitle;
	
	/**
	 * Starts empty. onCreate replaces it for FROM 10 or 11. After that, the adapter holds this
	 * same object, and refreshes clear and refill it rather than reassigning it.
	 */
	private List<Contact> contactList = new ArrayList<Contact>();

	private IMSharpClient client;
	private ProgressDialog connectingDialog;
	private MultiChatConversationCreatedListener multiConversationCreatedListener;
	private MultiChatContactAdapter adapter;
	/**
	 * Cleared only for FROM 10. It decides which procedure the done button runs and which list a
	 * contact refresh rebuilds.
	 */
	private boolean createGroupScenario = true;
	/**
	 * Volatile so that a write from the listener callback is seen by the polling loop in
	 * waitForContactsToRefresh.
	 */
	private volatile boolean contactRefreshProcessStarted;
	/**
	 * Kept so that onDestroy can unregister the listener added in addContactsChangedListener.
	 */
	private IMSharpContactsChangedListener listener = null;
	/**
	 * Guards the clear-and-refill of contactList in the contacts refresh.
	 */
	private final Object lock = new Object();	
	private DatabaseManager databaseManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.contactRefreshProcessStarted = false;
		this.setContentView(R.layout.activity_start_multi_chat);

		try {
			this.client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
			this.databaseManager = SessionData.getDatabaseManager();
			this.addContactsChangedListener();

			// A missing or non-numeric extra makes Integer.valueOf throw NumberFormatException,
			// which the catch below logs.
			int openingScenario = Integer.valueOf(this.getIntent().getStringExtra("FROM"));
			switch (openingScenario) {
				case 10: //add contacts scenario
					// The list must exist before initializeControls, because the adapter is built
					// from this.contactList. The title view is only looked up there, so
					// setViewForSelectContactAction has to come after it.
					this.contactList = this.getContactListWithoutGroupMembersOrExistingConversationContacts();					
					this.initializeControls();
					this.createGroupScenario = false;
					this.setViewForSelectContactAction();
					break;
				case 11: //create group scenario
					// Copies, since a contact refresh refills this screen's list in place.
					if (ConnectionUtil.isConnected()) {
						this.contactList = new ArrayList<Contact>(SessionData.getPhoneBookContactList());
					} else {
						this.contactList = new ArrayList<Contact>(SessionData.getDbContactList());
					}
					this.initializeControls();
					break;
				default:
					break;
			}
			// Search and tap handlers use the views found by initializeControls, so they are wired
			// after the switch.
			ContactsQueryListener listener = new ContactsQueryListener(new MultiChatQueryListenerCallback(this));
			this.contactSearchView.setOnCloseListener(listener.getContactSearchCloseListener());
			this.contactSearchView.setOnQueryTextListener(listener);
			this.multiChatContactListView.setOnItemClickListener(new ContactOnItemClickListener());
		} catch (Exception e) {
			Log.e("SMA.onCreate", e.toString(), e);
		}
	}
	
	/**
	 * Removes the listener through SessionData's client, not through the client field it was added
	 * to.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.listener != null) {
			SessionData.getClient().removeContactsChangedListener(listener);
		}
	}
	
	public ListView getContactListView() {
		return this.multiChatContactListView;
	}
	
	public List<Contact> getContactList() {
		return this.contactList;
	}
	
	private class ContactOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onItemClickCallback(view, position);	
		}

	}
	
	/**
	 * Reads the box's tag as its row position. The click has already toggled the box, so its new
	 * state is mirrored into the adapter. The done button shows only while at least one row is
	 * ticked.
	 */
	public void onCheckboxClicked(View view) {
		Integer selectedPosition = (Integer) view.getTag();
		
		CheckBox cBox = (CheckBox) view;
		if (cBox.isChecked()) {
			this.adapter.addChecked(selectedPosition);
		} else {
			this.adapter.removeChecked(selectedPosition);
		}
		
		this.createMultiChatButton.setVisibility(this.adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * For a tap on the row itself, the box state is read before toggling, the adapter's selection
	 * is updated, and then the box is flipped so both agree. Button visibility is recomputed even
	 * if the lookup threw.
	 */
	public void onItemClickCallback(View view, int position) {
		try {
			CheckBox cBox = (CheckBox) view.findViewById(R.id.checkbox_selected);
			boolean isChecked = cBox.isChecked();
			if (isChecked) {
				this.adapter.removeChecked(position);
			} else {
				this.adapter.addChecked(position);
			}
			cBox.setChecked(!isChecked);
		} catch (Exception e) {
			Log.e("SMC.onItemClickCallback", e.toString(), e);
		}
		this.createMultiChatButton.setVisibility(this.adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/*
	 * Button handlers
	 */
	public void startMultiChat(View view) {
		// Both procedures talk to the server, so when offline only an alert is shown.
		if (ConnectionUtil.isConnected()) {
			if (this.createGroupScenario) {
				this.startMultiChatProcedure("");
			} else {
				this.startAddContactsToGroupProcedure();
			}
		} else {
			this.showAlertMessage(R.string.error_user_is_not_connected_title, R.string.error_user_is_not_connected_message);
		}		
	}

	public void goBack(View view) {
		this.goBack();
	}
	
	/**
	 * Returns RESULT_OK with an empty intent and closes the screen.
	 */
	private void goBack() {
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * Builds a name dialog that cannot be cancelled by tapping outside. inGroupName is empty on a
	 * fresh start and holds the saved text after a restore. groupNameInput is kept in a field so
	 * onSaveInstanceState can tell whether the dialog is still showing.
	 */
	private void startMultiChatProcedure(String inGroupName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_group_popup_title);

		// Set an EditText view to get user input 
		this.groupNameInput = new EditText(this);
		this.groupNameInput.setGravity(Gravity.CENTER_HORIZONTAL);
		this.groupNameInput.setText(inGroupName);
		builder.setView(this.groupNameInput);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String multiChatName = StartMultiChatActivity.this.groupNameInput.getText().toString();
				// No check is made here; createMultiChat rejects an empty name.
				createMultiChat(multiChatName);
			}
		});

		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	private void createMultiChat(String multiChatName) {
		// An empty name only shows a toast and sends nothing. A name of only spaces is not empty
		// and goes through.
		if (!multiChatName.isEmpty()) {
			this.setBusyIndicator();
			// Waits for a pending contact load before selections are read. The load can refill the
			// list and move ticked rows.
			this.waitForContactsToRefresh();
			
			// Each space becomes a backslash followed by "20", so "Team A" is sent as "Team\20A".
			multiChatName = multiChatName.replace(" ", "\\20");
			// Registered before createGroup is called, so a conversation change raised by the call
			// can reach it. createAndOpenMultiChat(IMSharpConversation) removes it again.
			this.multiConversationCreatedListener = new MultiChatConversationCreatedListener(this, multiChatName);
			client.addConversationsChangedListener(multiConversationCreatedListener);
			
			ArrayList<IMSharpContact> selectedContacts = getSelectedMSharpContacts();
			try {
				client.createGroup(multiChatName, selectedContacts);
			} catch (Exception e) {
				// On failure the busy dialog and the listener are both removed, so a later
				// conversation change will not open a chat.
				this.dismissBusyIndicator();
				client.removeConversationsChangedListener(multiConversationCreatedListener);
				Log.e("SMC.createMultiChat", e.toString(), e);
				this.showAlertMessage(R.string.notification_message, R.string.group_is_not_created);
			}
		} else {
			Toast.makeText(this, R.string.empty_group_name_error, Toast.LENGTH_LONG).show();
		}
	}

	private ArrayList<IMSharpContact> getSelectedMSharpContacts() {
		ArrayList<IMSharpContact> selectedContacts = new ArrayList<IMSharpContact>();
		// Each ticked position is resolved through the list view. For example, ticks [0, 3] yield
		// the contacts now shown in rows 0 and 3.
		for (int position : this.adapter.getSelectedContacts()) {
			// Selections are stored as row positions, resolved against what the list holds now; a
			// refresh by contactsChanged moves them with their contacts.
			IMSharpContact contact = ((Contact)this.multiChatContactListView.getItemAtPosition(position)).getMSharpContact();
			selectedContacts.add(contact);
		}
		return selectedContacts;
	}
	
	/**
	 * Unlike group creation, the outcome is known when the call returns: no exception means
	 * success. The finally block dismisses the busy dialog either way, and the message dialog's OK
	 * leads back to the caller.
	 */
	private void startAddContactsToGroupProcedure() {
		int messageResourceId = R.string.new_group_members_are_added;
		Conversation conversation = SessionData.getSelectedConversation();
		this.setBusyIndicator();
		this.waitForContactsToRefresh();
		
		ArrayList<IMSharpContact> selectedContacts = getSelectedMSharpContacts();
		try {
			// The group is addressed by the selected conversation's application name.
			client.addContactsToGroup(conversation.getNameForApplication(), selectedContacts);
		} catch (Exception e) {
			messageResourceId = R.string.new_group_members_are_not_added;
			Log.e("SMC.addContactsProc", e.toString(), e);
		} finally {
			this.dismissBusyIndicator();
		}
		this.showMessageDialog(messageResourceId);
	}
	
	private void setBusyIndicator() {
		// Only the most recently created dialog is kept for dismissBusyIndicator.
		this.connectingDialog = this.createProgressDialog();
	}

	private void dismissBusyIndicator() {
		if (this.connectingDialog != null) {
			this.connectingDialog.dismiss();
		}
	}
		
	private void initializeControls() {
		this.multiChatContactListView = (ListView) this.findViewById(R.id.multiChatContactList);	
		this.contactSearchView = (SearchView) this.findViewById(R.id.contactSearchView);
		
		this.createMultiChatButton = (ImageButton) this.findViewById(R.id.done_button);
		this.startMultiChatTitle = (TextView) this.findViewById(R.id.start_multichat);

		// The adapter is created once per instance and keeps the contactList object it was given.
		if (this.adapter == null) {
			this.adapter = new MultiChatContactAdapter(this, this.contactList);
		}
		this.multiChatContactListView.setAdapter(this.adapter);
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putIntegerArrayList(SAVED_CONTACTS_KEY, this.adapter.getSelectedContacts());
		// groupNameInput stays null until the name dialog has been opened once; isShown tells
		// whether it is still on screen.
		if (this.groupNameInput != null && this.groupNameInput.isShown()) {
			outState.putBoolean(GROUP_NAME_DIALOG_SHOW_KEY, true);
			outState.putString(GROUP_NAME_CONTENT_KEY, this.groupNameInput.getText().toString());
		} else {
			outState.putBoolean(GROUP_NAME_DIALOG_SHOW_KEY, false);
			outState.putString(GROUP_NAME_CONTENT_KEY, "");
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The positions are applied to the list that onCreate has just rebuilt, then button
		// visibility is recomputed. The name dialog is reopened with the saved text.
		this.adapter.setSelectedContacts(savedInstanceState.getIntegerArrayList(SAVED_CONTACTS_KEY));
		this.createMultiChatButton.setVisibility(this.adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
		if (savedInstanceState.getBoolean(GROUP_NAME_DIALOG_SHOW_KEY)) {
			this.startMultiChatProcedure(savedInstanceState.getString(GROUP_NAME_CONTENT_KEY));
		}
	}
	

	private ProgressDialog createProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		// The dialog is shown first, then its window is made transparent and its content replaced
		// by the progressdialog layout, so only that layout appears.
		progressDialog.show();
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progressdialog);
		return progressDialog;
	}
	
	/**
	 * Only the IMSharpConversation overload acts on this screen.
	 */
	@Override
	public void createAndOpenMultiChat(Conversation multiChat) {
		// do nothing
	}

	@Override
	public void createAndOpenMultiChat(IMSharpConversation multiChat) {
		// The opening flag is set before anything else and reset to false only if launching the
		// chat throws.
		SessionData.setIsOpeningChat(this.getApplication(), true);
		// Stops listening so that later conversation changes do not run this again.
		client.removeConversationsChangedListener(multiConversationCreatedListener);
		Conversation newMultiChat = new Conversation(multiChat, 0, true);
		SessionData.setSelectedConversation(newMultiChat);
		
		// An id of 0 means the conversation is not stored locally yet, so it is inserted with its
		// messages under getUser_2's id.
		if (multiChat.getId() == 0) {
			this.databaseManager.insertNewConversationWithMessages(multiChat, SessionData.getUser_2().getId());
		}
		
		this.dismissBusyIndicator();
		try {
			SessionData.setOwner(PhoneBookManager.getInstance().getOwner());

			Intent i = new Intent(); 
			i.setClass(getApplicationContext(), ChatActivity.class);
			// ChatActivity is started with FROM "14" and request code 3.
			i.putExtra("FROM", String.valueOf(14));
			startActivityForResult(i, 3);
		} catch (Exception e) {
			Log.e("Register", e.toString(), e);
			SessionData.setIsOpeningChat(this.getApplication(), false);
		}
		// Runs whether or not the launch succeeded.
		this.finish();
	}

	private void setViewForSelectContactAction() {
		this.startMultiChatTitle.setText(R.string.select_contact);
	}
	
	private void showMessageDialog(int messageResourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageResourceId)
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						goBack();
					}
				});
		builder.show();
	}
	
	/**
	 * Copies the phone-book list when connected, or the database list otherwise, and drops group
	 * members and the conversation's own contacts. Without an MSharp conversation the member list
	 * stays empty, so only the contacts filter applies.
	 */
	private List<Contact> getContactListWithoutGroupMembersOrExistingConversationContacts() {
		List<Contact> filteredContacts = new ArrayList<Contact>();

		List<IMSharpGroupMember> members = new ArrayList<IMSharpGroupMember>();
		Conversation conversation = SessionData.getSelectedConversation();
		if (conversation.getMSharpConversation() != null) {
			members = conversation.getMSharpConversation().getGroupMembers();
		}

		List<Contact> selectedContacts = new ArrayList<Contact>();
		if (ConnectionUtil.isConnected()) {
			selectedContacts.addAll(SessionData.getPhoneBookContactList());
		} else {
			selectedContacts.addAll(SessionData.getDbContactList());
		}
		
		for (Contact filteredContact : selectedContacts) {
			if (!this.isContactGroupMemberOrConversationContact(filteredContact, members, conversation.getContacts())) {
				filteredContacts.add(filteredContact);
			}
		}

		return filteredContacts;
	}

	/**
	 * A member is matched by substring. Its full JID, or its name when there is no full JID, must
	 * contain the contact's user name or short user name. For example, a member "alice@host/res"
	 * excludes a contact whose short name is "alice". Only unmatched contacts are then checked
	 * against currentContacts using Contact equality.
	 */
	private boolean isContactGroupMemberOrConversationContact(Contact filterContact, List<IMSharpGroupMember> inMembers, List<Contact> currentContacts) {
		boolean result = false;

		int membersCount = inMembers.size();
		if (membersCount > 0) {
			for (IMSharpGroupMember member : inMembers) {
				String memberFullJID = "";
				if (member.getFullJID() != null) {
					memberFullJID = member.getFullJID();
				} else {
					memberFullJID = member.getName();
				}
				if (memberFullJID.contains(filterContact.getUserName()) || memberFullJID.contains(filterContact.getShortUserName())) {
					result = true;
					break;
				}
			}
		}
		
		if (currentContacts.size() > 0 && !result) {
			if (currentContacts.contains(filterContact)) {
				result = true;
			}
		}

		return result;

	}

	private void addContactsChangedListener() {
		IMSharpContactsChangedListener listener = new IMSharpContactsChangedListener() {
			@Override
			public void contactsChanged(final Map<String, IMSharpContact> contactsChanged) {
				// An empty map changes nothing on screen.
				if (contactsChanged.size() > 0) {
					List<Contact> latestContactList = new ArrayList<Contact>();
					for (Map.Entry<String, IMSharpContact> entry : contactsChanged.entrySet()) {
						IMSharpContact contact = entry.getValue();
						Contact user = new Contact(contact);
						
						// A new contact equal to a database entry takes that entry's display name,
						// image and phone-book id. Duplicates are dropped, and the result is
						// sorted by Contact's natural order.
						List<Contact> dbContactList = SessionData.getDbContactList();
						if (dbContactList != null && dbContactList.size() > 0) {
							if (dbContactList.contains(user)) {
								int index = dbContactList.indexOf(user);
								user.setDisplayName(dbContactList.get(index).getDisplayName());
								user.setImageUri(dbContactList.get(index).getImageUri());
								user.setPhonebookContactId(dbContactList.get(index).getPhonebookContactId());
							}
						}
						
						if (!latestContactList.contains(user)) {
							latestContactList.add(user);
						}
					}

					Collections.sort(latestContactList);

					// The list and the adapter are touched only on the UI thread.
					StartMultiChatActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MultiChatContactAdapter adapter = (MultiChatContactAdapter) getContactListView().getAdapter();
							// Checked rows are kept by contact, since the refill may move them.
							List<Contact> checkedContacts = new ArrayList<Contact>();
							// Ticked contacts are captured against the old list before it is
							// cleared.
							for (int position : adapter.getSelectedContacts()) {
								checkedContacts.add(getContactList().get(position));
							}
							adapter.getSelectedContacts().clear();
							synchronized (lock) {
								// The list is cleared and refilled in place rather than
								// reassigned, so the object handed to the adapter at construction
								// stays the one this activity holds, under the shared lock. The
								// add-contacts list again leaves out members and conversation
								// contacts.
								getContactList().clear();
								getContactList().addAll(createGroupScenario ? latestContactList : getContactListWithoutGroupMembersOrExistingConversationContacts());
							}
							// Each previously ticked contact that is still present is re-ticked at
							// its new index; one at row 2 that moved to row 4 is ticked at 4.
							// Contacts that are gone lose their tick.
							for (Contact contact : checkedContacts) {
								if (getContactList().contains(contact)) {
									adapter.addChecked(getContactList().indexOf(contact));
								}
							}
							createMultiChatButton.setVisibility(adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
				    		adapter.notifyDataSetChanged();
						}
					});
				}
			}

			@Override
			public void contactsListInitialized() {
				// Clears the flag and so releases waitForContactsToRefresh.
				StartMultiChatActivity.this.contactRefreshProcessStarted = false;
			}
		};

		this.listener = listener;
		this.client.addContactsChangedListener(listener);
		
		// The flag is raised only when offline at registration; otherwise waitForContactsToRefresh
		// returns at once.
		if (!ConnectionUtil.isConnected()) {
			// waitForContactsToRefresh() blocks until contactsListInitialized() clears this flag
			this.contactRefreshProcessStarted = true;
		}
	}
	
	/**
	 * Simple alert whose OK button only dismisses it.
	 */
	private void showAlertMessage(int titleId, int messageId) {
		AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(titleId);
		alertDialogBuilder.setMessage(messageId).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void waitForContactsToRefresh() {
		// Polls every 100 ms on the calling thread. An interrupt is logged and the loop keeps
		// waiting.
		while(this.contactRefreshProcessStarted) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Log.e("SMCA.waitForConnPro", e.getMessage(), e);
			}
		}
	}
}
