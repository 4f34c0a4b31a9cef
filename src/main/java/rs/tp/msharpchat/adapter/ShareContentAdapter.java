/*
 * Shows a list of contacts in an Android list view, with one row per contact holding the contact's
 * picture and display name. Counts and items are read straight from the list given to the
 * constructor. getView reuses a recycled row when one is passed in and otherwise inflates a new
 * one.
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

import rs.tp.msharpchat.model.Contact;
import rs.tp.snapi.R;

public class ShareContentAdapter extends ArrayAdapter<Contact>{

	@SuppressWarnings("unused")
	private TextView contactName;
	private ImageView imageView;
	@SuppressWarnings("unused")
	private TextView presenceStatus;

	private LinearLayout wrapper;

    /**
     * Same list handed to the superclass; getCount and getItem index into it directly.
     */
    private List<Contact> phoneBook;
 
    public void add(Contact object) {
        super.add(object);
    }
 
    public ShareContentAdapter(Context context, List<Contact> inPhoneBook) {
 
    	super(context, R.layout.share_content_contact_listview_item, inPhoneBook);

        this.phoneBook = inPhoneBook;
    }
 
    public int getCount() {
        return this.phoneBook.size();
    }
 
    public Contact getItem(int index) {
        return this.phoneBook.get(index);
    }
 
    /**
     * Inflates the contact row layout and fills it with the contact's image and display name.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available, so a new one is inflated without
        // attaching it to the parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.share_content_contact_listview_item, parent, false);
        }
 
        wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
        
        imageView = (ImageView) convertView.findViewById(R.id.image);
        Contact item = phoneBook.get(position);
        // Contacts without an image URI get the placeholder, which also replaces any picture left
        // on a recycled row.
        if (item.getImageUri() == null) {
        	imageView.setImageResource(R.drawable.user_placeholder_small);
        } else {
        	imageView.setImageURI(item.getImageUri());
        }
 
        contactName = (TextView) convertView.findViewById(R.id.contact);
        contactName.setText(item.getDisplayName());
 
        wrapper.setGravity(Gravity.START);
 
        return convertView;
    }

    public void remove(Contact object) {}
}
