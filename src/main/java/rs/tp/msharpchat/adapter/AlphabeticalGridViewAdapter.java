/*
 * Binds the grid of items for one group row, with a thumbnail and a name for each item. Available
 * contacts use an "online" layout and every other item uses the default one, and getItemViewType
 * reports the same split so recycled views match. Images depend on the item type: a contact's
 * bitmap comes from the shared thumbnail map, or from a placeholder with initials; a service
 * provider gets a fixed icon; a provider gets a cached bitmap or is queued for loading through
 * BitmapHelper. Names are split over two lines, and for service providers the name is then
 * resolved as a string resource key.
 */
package rs.tp.msharpchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tp.msharp.client.contact.IMSharpContact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.IAlphabeticalListItem;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.snapi.R;

public class AlphabeticalGridViewAdapter extends BaseAdapter {

    private static final String TAG = "AlphabeticalGVAdapter";

    private List<IAlphabeticalListItem> listItems;
    private Activity activity;
    /**
     * Shared with the list adapter and looked up by item name.
     */
    private Map<String, Bitmap> contactThumbnails = new HashMap<>();

    public AlphabeticalGridViewAdapter(Activity inActivity, List<IAlphabeticalListItem> inPhoneBook,
                                       Map<String, Bitmap> inThumbnails){
        this.activity = inActivity;
        this.listItems = inPhoneBook;
        this.contactThumbnails = inThumbnails;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final IAlphabeticalListItem item = listItems.get(position);
        // Type 1 means an available contact and 0 means any other item; this must match the layout
        // chosen in getView so a recycled convertView has the right layout.
        return (item.getDataType() == DataType.CONTACT
                && item.getPresenceStatus() == IMSharpContact.PresenceStatus.available) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IAlphabeticalListItem contact = listItems.get(position);

        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view is inflated with a null parent, so layout parameters on the root of the
            // layout file are not applied.
            if (contact.getDataType() == DataType.CONTACT && contact.getPresenceStatus() == IMSharpContact.PresenceStatus.available)
                convertView = layoutInflater.inflate(R.layout.alphabetical_contact_grid_item_online, null);
            else
                convertView = layoutInflater.inflate(R.layout.alphabetical_contact_grid_item, null);
        }

        final LinearLayout wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
        final ImageView contactImage = (ImageView)convertView.findViewById(R.id.contact_image);
        final TextView contactInitials = (TextView)convertView.findViewById(R.id.contact_initials);
        // Initials are hidden first because a recycled view may still show them from an earlier
        // item.
        contactInitials.setVisibility(View.GONE);

        if (contact.getDataType() == DataType.CONTACT){
            if(contact.getImageUri() == null)
            {
                // A name containing "+" is treated as a phone number and gets the plain
                // placeholder; other names get initials drawn over an empty placeholder.
                if(isPhoneNumberContact(contact.getName())) {
                    contactImage.setImageResource(R.drawable.user_placeholder_small);
                } else {
                    contactInitials.setText(getInitials(contact.getName()));
                    contactInitials.setVisibility(View.VISIBLE);
                    contactImage.setImageResource(R.drawable.user_empty_placeholder_small);
                }
            }
            else {
                // Before the thumbnail task finishes the map has no entry, and
                // setImageBitmap(null) leaves the image empty.
                contactImage.setImageBitmap(contactThumbnails.get(contact.getName()));
            }
        }
        else if (contact.getDataType() == DataType.SERVICE_PROVIDER){
            switch (contact.getServiceProviderType()){
                case ECHO_TEST_VOIP:
                    contactImage.setImageResource(R.drawable.ic_call_white_24dp);
                    break;

                case QR_CODE_PAYMENT:
                    contactImage.setImageResource(R.drawable.qr_code_icon);
                    break;

                case MERCHANT_PAYMENT:
                    contactImage.setImageResource(R.drawable.qr_code_icon);
                    break;
            }
        }
        else if(contact.getImageLink() == null)
            contactImage.setImageResource(R.drawable.newspaper_24);
        else
        {
            Bitmap bitmap = contactThumbnails.get(contact.getName());
            // If no cached bitmap exists, the image is queued for loading and the newspaper icon
            // stands in meanwhile.
            if(bitmap == null)
                BitmapHelper.addImageToQueue(activity, contactImage,
                        contact.getImageLink(),
                        R.drawable.newspaper_24,
                        null, null, DataType.PROVIDER, null);
            else
                contactImage.setImageBitmap(contactThumbnails.get(contact.getName()));
        }

        final TextView contactName = (TextView)convertView.findViewById(R.id.contact_name);
        // Formatting runs first and resource lookup second, so a service provider's key is looked
        // up after any split at "@".
        contactName.setText(getLocalizedNameForService(contact, getFormattedName(contact.getName(), contact.getDataType())));

        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        return convertView;
    }

    // Service provider names are string resource keys; resolve them to localized text
    private String getLocalizedNameForService(IAlphabeticalListItem inContact, String inContactName){
        try {
            if(inContact.getServiceProviderType() != null) {
                Resources res = null;
                switch (inContact.getServiceProviderType()) {
                    case ECHO_TEST_VOIP:
                        res = activity.getResources();
                        // getIdentifier returns 0 for an unknown name, and getString(0) throws;
                        // the catch then returns the name unchanged.
                        inContactName = res.getString(res.getIdentifier(
                                inContactName, "string", activity.getPackageName()));
                        break;

                    case QR_CODE_PAYMENT:
                        res = activity.getResources();
                        inContactName = res.getString(res.getIdentifier(
                                inContactName, "string", activity.getPackageName()));
                        break;

                    case MERCHANT_PAYMENT:
                        res = activity.getResources();
                        inContactName = res.getString(res.getIdentifier(
                                inContactName, "string", activity.getPackageName()));
                        break;
                }
            }
        }
        catch (Exception ex) {
            Log.e("AGVA", ex.getMessage());
        }
        return inContactName;
    }

    private String getFormattedName(String inContactName, DataType inItemtype){

        if(inContactName == null)
            inContactName = "";
        else {
            int separatorIndex = 0;
            if (inItemtype == DataType.CONTACT) {
                if (inContactName.contains(" ")) {
                    inContactName = inContactName.replaceFirst(" ", System.getProperty("line.separator"));
                }
            } else {
                separatorIndex = inContactName.lastIndexOf("@");
                if (separatorIndex != -1) {
                    String s1 = inContactName.substring(0, separatorIndex);
                    String s2 = inContactName.substring(separatorIndex);
                    inContactName = s1 + System.getProperty("line.separator") + s2;
                }
            }
        }
        return inContactName;
    }

    private boolean isPhoneNumberContact(String inContactName){
        // True if "+" appears anywhere in the name, not only at the start.
        return (inContactName.indexOf("+",0) == -1 ? false: true);
    }

    /**
     * The name is trimmed and split on runs of spaces, so "  john   smith " gives "JS" and "anna"
     * gives "A"; an empty name gives "AZ". The letters are uppercased with the default locale.
     */
    private String getInitials(String inContactName){
        String initials;
        inContactName = inContactName.trim();
        if(!inContactName.isEmpty()){
            if(inContactName.indexOf(' ') != -1){
                String[] separarted = inContactName.split(" +");
                initials = separarted[0].substring(0, 1).toUpperCase() + separarted[1].substring(0, 1).toUpperCase();
            }
            else{
                initials = inContactName.substring(0, 1).toUpperCase();
            }
        }
        else{
            initials = "AZ";
        }
        return initials;
    }

}
