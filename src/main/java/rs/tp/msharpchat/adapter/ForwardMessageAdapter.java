/*
 * Shows contacts as selectable rows with avatar, display name and a checkbox, and tracks which
 * rows are selected. Selection is kept as a list of row positions rather than contacts, so it
 * matches the right contacts only while the contact list keeps its order. getView re-applies the
 * checked state from that list on every bind, and addChecked, removeChecked and
 * setSelectedContacts are the ways the selection changes.
 */
package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.model.Contact;
import rs.tp.snapi.R;

public class ForwardMessageAdapter extends ArrayAdapter<Contact> {

    private List<Contact> phoneBook;
    private LinearLayout wrapper;
    private TextView contactName;
    private ImageView imageView;
    private CheckBox selectCheckbox;

    /**
     * Row positions of selected contacts; kept free of duplicates by addChecked.
     */
    private ArrayList<Integer> selectedContacts;

    public ForwardMessageAdapter(Context inContext, List<Contact> inPhoneBook) {
        super(inContext, R.layout.group_contact_listview_item, inPhoneBook);
        phoneBook = inPhoneBook;
        selectedContacts = new ArrayList<>();
    }

    public void add(Contact object) {
        super.add(object);
    }

    public int getCount() {
        return this.phoneBook.size();
    }

    public Contact getItem(int index) {
        return this.phoneBook.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_contact_listview_item, parent, false); //In order to get "LayoutParams" of convertView
        }

        wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
        imageView = (ImageView) convertView.findViewById(R.id.image);
        Contact contact = phoneBook.get(position);
        // Contacts without an image URI get the bundled placeholder, so a recycled row never keeps
        // the previous contact's picture.
        if (contact.getImageUri() == null) {
            imageView.setImageResource(R.drawable.user_placeholder_small);
        } else {
            imageView.setImageURI(contact.getImageUri());
        }

        contactName = (TextView) convertView.findViewById(R.id.contact);
        contactName.setText(contact.getDisplayName());
        selectCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_selected);
        // Both branches are needed: a recycled row still carries the checkbox state of the row it
        // showed before.
        if (selectedContacts.contains(position)) {
            selectCheckbox.setChecked(true);
        } else {
            selectCheckbox.setChecked(false);
        }
        // Tags the checkbox with its row position, so code holding only the checkbox view can tell
        // which contact it belongs to.
        selectCheckbox.setTag(position);

        wrapper.setGravity(Gravity.START);
        return convertView;
    }

    @Override
    public void remove(Contact object) {
    }

    public void addChecked(Integer position) {
        if (!selectedContacts.contains(position)) {
            selectedContacts.add(position);
        }
    }

    /**
     * Because the argument is an Integer, remove(Object) is chosen and the matching value is
     * removed, not the element at that index; for example with [5, 2], removeChecked(2) leaves
     * [5].
     */
    public void removeChecked(Integer position) {
        if (selectedContacts.contains(position)) {
            selectedContacts.remove(position);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect which rows show as
     * checked.
     */
    public ArrayList<Integer> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Replaces the list reference; rows pick up the new selection on their next getView.
     */
    public void setSelectedContacts(ArrayList<Integer> inSelectedContacts) {
        this.selectedContacts = inSelectedContacts;
    }


}
