/*
 * Lets the user tick contacts and forward the content passed in the starting intent to them.
 * Ticking exactly one contact opens a single chat straight away; any other count asks for a group
 * name, creates the group through the client, and opens it when
 * createAndOpenForwardedMessageConversation is called with the new conversation. Selected rows are
 * kept as positions in the adapter, and a client contacts listener refills the shared contact list
 * on the UI thread while remapping those positions. Both chat paths store their choices in
 * SessionData, start ChatActivity with the intent from buildIntent, and then finish.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;
import com.tp.msharp.client.contact.IMSharpConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rs.tp.msharpchat.adapter.ForwardMessageAdapter;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.util.ConnectionUtil;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.msharpchat.util.listener.ForwardMessageCreatedListener;
import rs.tp.snapi.R;

public class ForwardMessageActivity extends Activity {

    private ListView forwardedMessagesView;
    /**
     * Backing list handed to the adapter; after onCreate it is only refilled in place, never
     * replaced.
     */
    private List<Contact> contactList = new ArrayList<>();
    private EditText groupNameInput;
    private ForwardMessageAdapter adapter;
    private ImageButton forwardMessagesButton;
    private IMSharpClient client;
    private ForwardMessageCreatedListener forwardMessageCreatedListener;
    private DatabaseManager databaseManager;
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private IMSharpContactsChangedListener listener = null;
    /**
     * Guards the clear-and-refill of contactList so it happens as one step.
     */
    private final Object lock = new Object();
    /**
     * Volatile because the listener callback clears it and waitForContactsToRefresh polls it,
     * possibly from different threads.
     */
    private volatile boolean contactRefreshProcessStarted;
    private ProgressDialog connectingDialog;
    private static final String SAVED_CONTACTS_KEY = "selectedContacts";
    private static final String GROUP_NAME_DIALOG_SHOW_KEY = "groupNameDialogShow";
    private static final String GROUP_NAME_CONTENT_KEY = "groupName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactRefreshProcessStarted = false;
        setContentView(R.layout.activity_forward_message);
        client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE, ServerInfo.CONFERENCE, ServerInfo.SEARCH);
        databaseManager = SessionData.getDatabaseManager();
        // Online uses the phone book list, offline the stored list.
        // Copies, since a contact refresh refills this screen's list in place.
        if (ConnectionUtil.isConnected()) {
            contactList = new ArrayList<>(SessionData.getPhoneBookContactList());
        }
        else {
            contactList = new ArrayList<>(SessionData.getDbContactList());
        }
        addContactsChangedListener();
        initializeControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate never reached addContactsChangedListener.
        if (listener != null) {
            SessionData.getClient().removeContactsChangedListener(listener);
        }
    }

    private void addContactsChangedListener() {
        listener = new IMSharpContactsChangedListener() {
            @Override
            public void contactsChanged(final Map<String, IMSharpContact> contactsChanged) {

                // An empty change map is ignored, so an empty notification never wipes the list on
                // screen.
                if (contactsChanged.size() > 0) {
                    final List<Contact> latestContactList = new ArrayList<>();

                    for (Map.Entry<String, IMSharpContact> entry : contactsChanged.entrySet()) {
                        IMSharpContact imsContact = entry.getValue();
                        Contact contact = new Contact(imsContact);

                        // When a stored contact equals the changed one, the stored display name,
                        // image and phone book id override the client's values.
                        List<Contact> dbContactList = SessionData.getDbContactList();
                        if (dbContactList != null && dbContactList.size() > 0 && dbContactList.contains(contact)) {
                            int indexOfContact = dbContactList.indexOf(contact);
                            contact.setDisplayName(dbContactList.get(indexOfContact).getDisplayName());
                            contact.setImageUri(dbContactList.get(indexOfContact).getImageUri());
                            contact.setPhonebookContactId(dbContactList.get(indexOfContact).getPhonebookContactId());
                        }

                        // Duplicates are dropped using Contact's equality, so the first match in
                        // the map wins.
                        if (!latestContactList.contains(contact)) {
                            latestContactList.add(contact);
                        }
                    }
                    // Sorted by Contact's natural order before it is shown.
                    Collections.sort(latestContactList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ForwardMessageAdapter adapter = (ForwardMessageAdapter) getContactListView().getAdapter();
                            // Checked rows are kept by contact, since the refill may move them.
                            List<Contact> checkedContacts = new ArrayList<>();
                            // Positions are turned into contacts before the list changes, e.g.
                            // contact X checked at position 2 that moves to position 0 after the
                            // refill is re-checked as 0 below.
                            for (int position : adapter.getSelectedContacts()) {
                                checkedContacts.add(getContactList().get(position));
                            }
                            adapter.getSelectedContacts().clear();
                            synchronized (lock) {
                                getContactList().clear();
                                getContactList().addAll(latestContactList);
                            }
                            // Checked contacts missing from the new list simply lose their check.
                            for (Contact contact : checkedContacts) {
                                if (getContactList().contains(contact)) {
                                    adapter.addChecked(getContactList().indexOf(contact));
                                }
                            }
                            // The forward button is shown only while at least one row is checked,
                            // here and wherever the selection changes.
                            forwardMessagesButton.setVisibility(adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void contactsListInitialized()
            {
                // Clearing the flag releases any group creation waiting in
                // waitForContactsToRefresh.
                contactRefreshProcessStarted = false;
            }
        };
        client.addContactsChangedListener(listener);
        // Offline, the flag stays set until the client reports its list initialized, so a group
        // creation started before then waits.
        if(!ConnectionUtil.isConnected())
        {
            contactRefreshProcessStarted = true;
        }
    }

    public ListView getContactListView() {
        return forwardedMessagesView;
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only row positions are saved, so they assume the list has the same order when restored.
        outState.putIntegerArrayList(SAVED_CONTACTS_KEY, adapter.getSelectedContacts());
        if(groupNameInput != null && groupNameInput.isShown())
        {
            outState.putBoolean(GROUP_NAME_DIALOG_SHOW_KEY, true);
            outState.putString(GROUP_NAME_CONTENT_KEY, groupNameInput.getText().toString());
        }
        else
        {
            outState.putBoolean(GROUP_NAME_DIALOG_SHOW_KEY, false);
            outState.putString(GROUP_NAME_CONTENT_KEY, "");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter already exists here because onCreate built it before the restore callback
        // runs.
        ArrayList<Integer> selectedContacts = savedInstanceState.getIntegerArrayList(SAVED_CONTACTS_KEY);
        adapter.setSelectedContacts(selectedContacts);
        forwardMessagesButton.setVisibility(adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
        // Reopens the group name dialog with the text typed before recreation.
        if(savedInstanceState.getBoolean(GROUP_NAME_DIALOG_SHOW_KEY))
        {
            startMultiChatProcedure(savedInstanceState.getString(GROUP_NAME_CONTENT_KEY));
        }
    }

    private void initializeControls() {
        forwardedMessagesView = (ListView) findViewById(R.id.forward_message_list);
        forwardMessagesButton = (ImageButton) findViewById(R.id.done_select_button);
        if(adapter == null)
        {
            adapter = new ForwardMessageAdapter(this, contactList);
        }
        forwardedMessagesView.setAdapter(adapter);
    }

    public void onCheckboxClicked(View view) {

        // The checkbox's tag is expected to hold its row position as an Integer.
        Integer contactPosition = (Integer) view.getTag();
        boolean checked = ((CheckBox) view).isChecked();

        if (checked) {
            adapter.addChecked(contactPosition);
        } else {
            adapter.removeChecked(contactPosition);
        }

        forwardMessagesButton.setVisibility(adapter.getSelectedContacts().size() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void goBack(View v) {
        goBack();
    }

    private void goBack() {
        Intent i = new Intent();
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private ArrayList<IMSharpContact> getSelectedMSharpContacts() {
        ArrayList<IMSharpContact> selectedContacts = new ArrayList<>();
        for (int itemPosition : adapter.getSelectedContacts()) {
            // Positions are mapped through the ListView's items, so they must refer to the current
            // list order.
            Contact contact = (Contact) forwardedMessagesView.getItemAtPosition(itemPosition);
            selectedContacts.add(contact.getMSharpContact());
        }
        return selectedContacts;
    }

    public void createForwardedMessageGroup(View v) {

        // Exactly one checked row takes the single-chat path; any other count goes to group
        // creation.
        if (adapter.getSelectedContacts().size() == 1) {
            Contact otherContact = null;
            if (adapter.getSelectedContacts().size() == 1) {
                otherContact = (Contact) forwardedMessagesView.getItemAtPosition(adapter.getSelectedContacts().get(0));
            }

            try {
                SessionData.setIsOpeningChat(this.getApplication(), true);
                OwnerEntry owner = PhoneBookManager.getInstance().getOwner();
                // Finds the conversation between the chosen contact and the current user, without
                // loading its messages.
                Conversation conversation = SessionData.getDatabaseManager().getSingleConversationWithoutMessagesByContactId(otherContact.getId(), SessionData.getUser_2().getId());

                //Saving data to SessionData object
                SessionData.setSelectedContact(otherContact);
                SessionData.setOwner(owner);
                SessionData.setSelectedConversation(conversation);
                SessionData.setSingleChat(true);

                // Request code 3 is also used by the group path.
                startActivityForResult(buildIntent(), 3);
            }
            catch (Exception e) {
                SessionData.setIsOpeningChat(this.getApplication(), false);
                Log.e("Register", e.toString(), e);
            }
            // The screen finishes even if opening the chat failed, after the opening flag has been
            // reset.
            finish();
        }
        else {
            // Creating a group needs a connection; offline only an alert is shown.
            if(ConnectionUtil.isConnected())
            {
                startMultiChatProcedure("");
            }
            else
            {
                showAlertMessage(R.string.error_user_is_not_connected_title, R.string.error_user_is_not_connected_message);
            }
        }
    }

    private Intent buildIntent()
    {
        Intent mainIntent = new Intent();

        mainIntent.setClass(getApplicationContext(), ChatActivity.class);
        // The extra flag is added to any flags the intent already has.
        mainIntent.setFlags(mainIntent.getFlags() | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        mainIntent.putExtra("FROM", String.valueOf(16));

        String type;
        // Assumes the starting intent carries extras; a "forward" extra also needs a "type", since
        // type.equals would fail on null.
        Bundle bundle = getIntent().getExtras();

        if (bundle.get("forward") != null)
        {
            type = bundle.getString("type");
            mainIntent.putExtra("type", type);
            // Text is forwarded as a String, anything else as a Uri.
            if (type.equals("text"))
            {
                mainIntent.putExtra("forwardActivity", bundle.getString("forward"));
            }
            else
            {
                Uri attachFileUri = (Uri) bundle.get("forward");
                mainIntent.putExtra("forwardActivity", attachFileUri);
            }
        }

        return mainIntent;
    }

    private void startMultiChatProcedure(String inGroupName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.add_group_popup_title);
        // The input field is kept in a field so onSaveInstanceState can tell whether the dialog is
        // showing and save its text.
        groupNameInput = new EditText(this);
        groupNameInput.setGravity(Gravity.CENTER_HORIZONTAL);
        groupNameInput.setText(inGroupName);
        alert.setView(groupNameInput);
        // Not cancelable, so only OK or Cancel closes it.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = groupNameInput.getText().toString();
                createForwardedMessageMultiChat(value);
            }
        });

        alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void createForwardedMessageMultiChat(String multiChatName) {

        // An empty name only shows a toast; the dialog is not reopened.
        if (!multiChatName.isEmpty()) {
            setBusyIndicator();
            // Polls until any pending contact list initialization finishes, with the busy dialog
            // already on screen.
            waitForContactsToRefresh();
            // Each space becomes a backslash followed by "20", e.g. "Team A" becomes "Team\20A",
            // and this form is used both for the listener and for createGroup.
            multiChatName = multiChatName.replace(" ", "\\20");
            forwardMessageCreatedListener = new ForwardMessageCreatedListener(this, multiChatName);
            // Registered before createGroup so a conversation change raised during that call is
            // still seen.
            client.addConversationsChangedListener(forwardMessageCreatedListener);
            ArrayList<IMSharpContact> selectedContacts = getSelectedMSharpContacts();
            try {
                client.createGroup(multiChatName, selectedContacts);
            }
            catch (Exception e) {
                dismissBusyIndicator();
                Log.e("SMC.createMultiChat", e.toString(), e);
                showAlertMessage(R.string.notification_message, R.string.group_is_not_created);
            }
        }
        else {
            Toast.makeText(this, R.string.empty_group_name_error, Toast.LENGTH_LONG).show();
        }
    }

    public void createAndOpenForwardedMessageConversation(IMSharpConversation conversation) {

        // Set global flag marking that a chat is being opened
        SessionData.setIsOpeningChat(this.getApplication(), true);
        // Unregistering first stops later conversation changes from opening the chat again.
        client.removeConversationsChangedListener(forwardMessageCreatedListener);
        SessionData.setSelectedConversation(new Conversation(conversation, 0, true));

        // A conversation with id 0 is treated as new and stored with its messages for the current
        // user.
        if (conversation.getId() == 0) {
            databaseManager.insertNewConversationWithMessages(conversation, SessionData.getUser_2().getId());
        }

        dismissBusyIndicator();
        try {
            OwnerEntry owner = PhoneBookManager.getInstance().getOwner();
            SessionData.setOwner(owner);
            // Same ChatActivity intent and request code as the single-chat path.
            startActivityForResult(buildIntent(), 3);
        }
        catch (Exception e) {
            Log.e("Register", e.toString(), e);
            SessionData.setIsOpeningChat(this.getApplication(), false);
        }

        // The screen finishes whether or not ChatActivity started.
        finish();
    }

    // Shows a non-cancelable progress dialog while the group is being created.
    private void setBusyIndicator() {
        connectingDialog = createProgressDialog();
    }

    public void dismissBusyIndicator()
    {
        // Null when no group creation has shown the dialog yet.
        if (connectingDialog != null)
        {
            connectingDialog.dismiss();
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        // The custom layout is set after show(), because the dialog builds its own default layout
        // when first shown and would replace a layout set earlier.
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progressdialog);
        return dialog;
    }

    private void showAlertMessage(int inTitle, int inMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(inTitle);
        builder.setMessage(inMessage).setPositiveButton(R.string.ok_button, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void waitForContactsToRefresh()
    {
        // Checks the flag every 100 ms on the calling thread until it is cleared; an interrupt is
        // only logged and the loop goes on.
        while (contactRefreshProcessStarted)
        {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Log.e("MSC.waitForConnPro", e.getMessage(), e);
            }
        }
    }
}
