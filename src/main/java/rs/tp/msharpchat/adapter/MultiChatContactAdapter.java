/*
 * Presents contacts as rows with avatar, name and a checkbox for picking several at once, and
 * remembers the picks as row positions. Every bind resets the checkbox from that position list, so
 * the visible state follows the list even when rows are recycled. The stored positions are tied to
 * the order of the contact list, so reordering or changing the list makes them refer to other
 * contacts.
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

/**
 * Adapter used to show selectable contacts with avatar and name
 *
 */
public class MultiChatContactAdapter extends ArrayAdapter<Contact> {

    private List<Contact> phoneBook;
    private LinearLayout wrapper;
    private TextView contactName;
    private ImageView imageView;
    private CheckBox selectCheckbox;

    /**
     * No duplicates: addChecked adds a position only when it is absent.
     */
    private ArrayList<Integer> selectedContacts;

    public MultiChatContactAdapter(Context inContext, List<Contact> inPhoneBook) {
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
        // A missing image URI shows the small placeholder drawable instead.
        if (contact.getImageUri() == null) {
            imageView.setImageResource(R.drawable.user_placeholder_small);
        } else {
            imageView.setImageURI(contact.getImageUri());
        }

        contactName = (TextView) convertView.findViewById(R.id.contact);
        contactName.setText(contact.getDisplayName());
        selectCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_selected);
        // Set in both cases because a reused row keeps the checked state of whichever row it
        // showed last.
        if (selectedContacts.contains(position)) {
            selectCheckbox.setChecked(true);
        } else {
            selectCheckbox.setChecked(false);
        }
        // Stores the row position on the checkbox view, where it can be read back from the view
        // alone.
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

    public void removeChecked(Integer position) {
        if (selectedContacts.contains(position)) {
            // The Integer argument selects remove(Object), which removes the position value rather
            // than an index; for example [0, 3] with removeChecked(3) becomes [0].
            selectedContacts.remove(position);
        }
    }

    /**
     * The returned list is the adapter's own, not a copy.
     */
    public ArrayList<Integer> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Swaps in a new list; checkboxes reflect it once rows are bound again.
     */
    public void setSelectedContacts(ArrayList<Integer> inSelectedContacts) {
        this.selectedContacts = inSelectedContacts;
    }


}
