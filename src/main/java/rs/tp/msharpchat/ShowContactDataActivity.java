/*
 * Shows the name, username, presence status and presence message of the contact selected in
 * SessionData, read from the client's contact map keyed by username. A contacts-changed listener
 * rewrites the same four views on the UI thread when a change set contains that username, and
 * onDestroy removes the listener from the session client.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.contact.IMSharpContactsChangedListener;

import java.util.Map;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.snapi.R;

public class ShowContactDataActivity extends Activity {
	
	private IMSharpContact currentContact = null;
	private IMSharpContactsChangedListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contact_data);
	   
		// The username of this contact is the key for every lookup below.
		currentContact = SessionData.getSelectedContact().getMSharpContact();
		
		final IMSharpClient client = SessionData.getClient();
		Map<String, IMSharpContact> contacts = client.getContacts();
		
	    TextView contactName = (TextView) findViewById(R.id.contact_name);
		// Each field reads the entry stored under the selected contact's username in the client's
		// current contacts.
		contactName.setText(contacts.get(currentContact.getUserName()).getName());
		
		TextView userName = (TextView) findViewById(R.id.contact_username);
		userName.setText(contacts.get(currentContact.getUserName()).getUserName());
		
		TextView contactPresence = (TextView) findViewById(R.id.contact_presence);
		contactPresence.setText(contacts.get(currentContact.getUserName()).getPresenceStatus().name());
		
		TextView presenceMessage = (TextView) findViewById(R.id.contact_presence_message);
		presenceMessage.setText(contacts.get(currentContact.getUserName()).getPresenceMessage());
		
		listener = new IMSharpContactsChangedListener() {
			
			@Override
			public void contactsListInitialized() {
				
			}
			
			@Override
			public void contactsChanged(final Map<String, IMSharpContact> contactsChanged) {
				for (Map.Entry<String, IMSharpContact> entry : contactsChanged
				        .entrySet()) {
				    IMSharpContact contact = entry.getValue();
				    // Compared by username, so an updated object for the same account still
				    // matches.
				    if (contact.getUserName().equals(currentContact.getUserName())) {
				    	ShowContactDataActivity.this.runOnUiThread(new Runnable() {
				    		
				    	    @Override
				    	    public void run() {
				    	    	// Values come from the change set under the same key, not from the
				    	    	// client's full map.
				    	    	IMSharpContact contact = contactsChanged.get(currentContact.getUserName());
				    	    	TextView contactName = (TextView) findViewById(R.id.contact_name);
				    			contactName.setText(contact.getName());
				    			
				    			TextView userName = (TextView) findViewById(R.id.contact_username);
				    			userName.setText(contact.getUserName());
				    			
				    			TextView contactPresence = (TextView) findViewById(R.id.contact_presence);
				    			contactPresence.setText(contact.getPresenceStatus().name());
				    			
				    			TextView presenceMessage = (TextView) findViewById(R.id.contact_presence_message);
				    			presenceMessage.setText(contact.getPresenceMessage());
				    			
				    	    		}
				    			});
							// Stops after the first match, so one change set causes at most one UI
							// update.
							break;
						}
					}
				}
			};
		client.addContactsChangedListener(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionData.getClient().removeContactsChangedListener(listener);
	}
}
