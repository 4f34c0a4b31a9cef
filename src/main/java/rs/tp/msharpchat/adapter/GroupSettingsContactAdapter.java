/*
 * Lists the members of a group with avatar and display name, without any selection. Before a row
 * is bound, getContact checks whether the contact is the active user and, if so, overwrites that
 * contact's image and name with the owner entry's. Both the user and the owner are taken from
 * session data first, falling back to the database manager and the phone book manager when the
 * session has none. The overwrites are made on the contact object stored in the list, so they
 * persist after the row is drawn.
 */
package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.OwnerEntry;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.util.PhoneBookManager;
import rs.tp.snapi.R;

/**
 * Adapter used to show group contacts
 *
 */
public class GroupSettingsContactAdapter extends ArrayAdapter<Contact> {

    private List<Contact> contacts;
    private LinearLayout wrapper;
    private TextView contactName;
    private ImageView contactImage;

    public GroupSettingsContactAdapter(Context inContext, List<Contact> inContacts) {
        super(inContext, R.layout.group_contact_settings_listview_item, inContacts);
        if (contacts != null) {
            contacts.clear();
        }

        contacts = inContacts;
    }

    public void add(Contact object) {
        super.add(object);
    }

    public int getCount() {
        return this.contacts.size();
    }

    public Contact getItem(int index) {
        return this.contacts.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_contact_settings_listview_item, parent, false); //In order to get "LayoutParams" of convertView
        }

        wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
        contactImage = (ImageView) convertView.findViewById(R.id.image);
        // Goes through getContact rather than reading the list directly, so the active user's row
        // shows the owner's picture and name.
        Contact contact = getContact(position);
        // Checked after getContact, so an owner image set there is the one shown; a null URI falls
        // back to the placeholder.
        if (contact.getImageUri() == null) {
            contactImage.setImageResource(R.drawable.user_placeholder_small);
        } else {
            contactImage.setImageURI(contact.getImageUri());
        }

        contactName = (TextView) convertView.findViewById(R.id.contact);
        contactName.setText(contact.getDisplayName());

        wrapper.setGravity(Gravity.START);
        return convertView;
    }

    /**
     * Get contact from the adapter's list; if it is the active user,
     * its image and name are taken from the owner entry
     */
    private Contact getContact(int inPosition) {
        Contact contact = contacts.get(inPosition);
        User user_2;
        if (SessionData.getUser_2() != null)
            user_2 = SessionData.getUser_2();
        else
            user_2 = SessionData.getDatabaseManager().getActiveUser();

        OwnerEntry owner;
        if (SessionData.getOwner() != null)
            owner = SessionData.getOwner();
        else
            owner = PhoneBookManager.getInstance().getOwner();

        // Matches the user's user name against the contact's short user name; if either the user
        // or the owner is missing, the contact is left as it is. The setters change the contact
        // stored in the list itself.
        if (user_2 != null && owner != null && user_2.getUserName().equals(contact.getShortUserName())) {
            contact.setImageUri(owner.getImage());
            contact.setDisplayName(owner.getName());
        }

        return contact;
    }

    @Override
    public void remove(Contact object) {
    }

}
