/*
 * Shows one list row per group key in items, each row holding a grid of the list items that belong
 * to that group, with a fast-scroll index that jumps between rows. The sections are the sorted
 * keys of mapIndex, and each key maps to a row position. The constructor starts GetThumbnailsTask,
 * which loads bitmaps off the main thread, replaces the shared contactThumbnails map when it
 * finishes and, if asked, tells the fragment so rows rebind with the new images. Each getView call
 * filters listItems for its key, builds a fresh AlphabeticalGridViewAdapter and routes clicks and
 * long clicks back to the fragment.
 */
package rs.tp.msharpchat.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.tp.msharpchat.AlphabeticalContactContentFragment;
import rs.tp.msharpchat.model.CMSProvider;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.IAlphabeticalListItem;
import rs.tp.msharpchat.model.ServiceProvider;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.constants.IChatConstants;
import rs.tp.msharpchat.views.AlphabeticalGridView;
import rs.tp.snapi.R;

public class AlphabeticalContactContentAdapter extends ArrayAdapter<String> implements SectionIndexer {
    private static final String TAG = "AlphabeticalCCAdapter";

    /**
     * Group keys, one per row ("#", "@" or an uppercase letter); getCount and getItem read this
     * list, not the superclass storage.
     */
    private List<String> items;
    /**
     * Every contact, provider and service provider; each row filters the whole list again when it
     * is bound.
     */
    private List<IAlphabeticalListItem> listItems;
    /**
     * Overwritten on each getView call, so after any bind these two fields refer only to the last
     * row bound.
     */
    private LinearLayout wrapper;
    private TextView groupMarker;
    private AlphabeticalContactContentFragment activity;
    /**
     * Keyed by item name and replaced as a whole by the thumbnail task, so grid adapters built
     * before that keep the old map until rows are rebound.
     */
    private Map<String, Bitmap> contactThumbnails = new HashMap<>();
    /**
     * Maps a group key to its row position; its key set becomes sections.
     */
    HashMap<String, Integer> mapIndex;
    String[] sections;
    private AlphabeticalGridViewAdapter mGridAdapter;

    public AlphabeticalContactContentAdapter(AlphabeticalContactContentFragment inActivity,
                                             List<String> inItems,
                                             List<IAlphabeticalListItem> inPhoneBook,
                                             HashMap<String, Integer> inMapIndex) {
        super(inActivity.getContext(), R.layout.alphabetical_contact_listview_item, inItems);
        this.activity = inActivity;
        // The fields must be assigned before getThumbnails and initSections run, because both read
        // them.
        this.items = inItems;
        this.listItems = inPhoneBook;
        this.mapIndex = inMapIndex;
        getThumbnails(true);
        initSections();
    }

    /**
     * Keys sort by plain String order, so "#" and "@" come before "A"; for example keys {"B", "#",
     * "A"} give sections ["#", "A", "B"]. This must be called again if mapIndex changes.
     */
    public void initSections(){
        Set<String> keys = mapIndex.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        Collections.sort(keyList);
        sections = new String[keyList.size()];
        keyList.toArray(sections);
    }

    /**
     * Fetch contact thumbnails asynchronously and updates list items
     */
    public void getThumbnails(final boolean sendNotification)
    {
        // The result comes back in onPostExecute on the main thread; until then rows are bound
        // against the current map.
        new GetThumbnailsTask().execute(new GetThumbnailsTaskInput(getContext(), listItems, sendNotification));
    }

    @Override
    public int getPositionForSection(int section) {
        // Each section is a key of mapIndex, so for sections ["#", "A"] with mapIndex {"#": 0,
        // "A": 1}, section 1 gives row 1.
        return mapIndex.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // Improving performance through convertView by recycling (no need to inflate
            // UI elements as list scrolls)
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.alphabetical_contact_listview_item,
                        parent, false);
            }

            // A recycled row keeps its old background, so the colour is set on every bind.
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            wrapper = (LinearLayout) convertView.findViewById(R.id.wrapper);
            groupMarker = (TextView) convertView.findViewById(R.id.group_marker);

            if(items != null && items.size() > 0) {

                String contactGroupLetter = items.get(position);
                groupMarker.setText(contactGroupLetter);

                List<IAlphabeticalListItem> filteredItems = new ArrayList<>();

                // "#" groups providers, "@" groups service providers, letters group contacts
                if(contactGroupLetter.equals("#"))
                {
                    for (IAlphabeticalListItem contact : listItems)
                    {
                        if(contact.getDataType() == DataType.PROVIDER)
                            filteredItems.add(contact);
                    }
                }
                else if(contactGroupLetter.equals("@"))
                {
                    for (IAlphabeticalListItem contact : listItems)
                    {
                        if(contact.getDataType() == DataType.SERVICE_PROVIDER)
                            filteredItems.add(contact);
                    }
                }
                else
                {
                    // A contact belongs to a letter group when its first character, uppercased
                    // with the device locale, equals the key; "ana" goes to "A". Contacts with
                    // empty names appear in no letter group.
                    for (IAlphabeticalListItem contact : listItems)
                    {
                        if(contact.getDataType() == DataType.CONTACT)
                            if (!contact.getName().isEmpty() && contact.getName().substring(0, 1).toUpperCase(getContext().getResources().getConfiguration().locale)
                                    .equals(contactGroupLetter))
                                filteredItems.add(contact);
                    }
                }


                AlphabeticalGridView contactGridView = (AlphabeticalGridView) convertView.findViewById(R.id.contact_grid);

                // Returning true for ACTION_MOVE stops the grid's own touch handling from seeing
                // drags. Other actions return false, so taps still reach the item click listener.
                contactGridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                            return true;
                        else
                            return false;
                    }
                });


                // A new grid adapter is built on every bind and gets the current thumbnail map;
                // mGridAdapter only keeps the last one.
                mGridAdapter = new AlphabeticalGridViewAdapter(activity.getActivity(), filteredItems, contactThumbnails);
                contactGridView.setAdapter(mGridAdapter);

                contactGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the grid's adapter and is cast to its concrete class
                        // by its data type before it is handed to the fragment.
                        IAlphabeticalListItem clickedItem = (IAlphabeticalListItem)parent.getAdapter().getItem(position);
                        if(clickedItem.getDataType() == DataType.CONTACT)
                            activity.openChat((Contact) clickedItem);
                        else if(clickedItem.getDataType() == DataType.PROVIDER)
                            activity.openProvider((CMSProvider) clickedItem);
                        else if (clickedItem.getDataType() == DataType.SERVICE_PROVIDER) {
                            // Service provider types not listed here do nothing on click.
                            switch (clickedItem.getServiceProviderType()){
                                case ECHO_TEST_VOIP:
                                    activity.openEchoTestServiceProvider((ServiceProvider)clickedItem);
                                    break;

                                case QR_CODE_PAYMENT:
                                    activity.openQRCodePaymentActivity((ServiceProvider)clickedItem);
                                    break;

                                case MERCHANT_PAYMENT:
                                    activity.openMerchantPaymentActivity((ServiceProvider)clickedItem);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });

                contactGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true for every item consumes the long press, so no normal
                        // click follows; only contacts trigger an action.
                        IAlphabeticalListItem clickedItem = (IAlphabeticalListItem)parent.getAdapter().getItem(position);

                        if(clickedItem.getDataType() == DataType.CONTACT)
                        {
                            Contact item = (Contact)clickedItem;
                            // Without a phonebook id, the system insert screen opens with the
                            // number (the short user name without the app's suffix) filled in.
                            // Otherwise the existing phonebook entry is shown.
                            if(item.getPhonebookContactId() == null || item.getPhonebookContactId().isEmpty())
                                insertNewContact(((Contact)clickedItem).getShortUserName().replace(IChatConstants.CUSTOM_APP_CONTACT_SUFFIX, ""));
                            else
                                openContactDetails((Contact)clickedItem);
                        }

                        return true;
                    }
                });
            }

        } catch (Exception ex) {
            // Any binding error is logged, and the row is still returned, possibly only partly
            // filled.
            android.util.Log.e("ACCA.getView", ex.toString());
        }

        wrapper.setGravity(Gravity.START);
        return convertView;
    }

    private void openContactDetails(Contact inContact){

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The phonebook id is appended to the contacts content URI, and ACTION_VIEW on that URI
        // opens the existing entry.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(inContact.getPhonebookContactId()));
        intent.setData(uri);

        if(activity != null) {
            activity.startActivity(intent);
        }
    }

    private void insertNewContact(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // The PHONE extra pre-fills the number field on the system insert screen.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        if(activity != null) {
            activity.startActivity(intent);
        }
    }

    private void openAllContacts(){
        Intent intent = new Intent();
        // An explicit component means the intent resolves only to that activity of the contacts
        // app.
        intent.setComponent(new ComponentName("com.android.contacts","com.android.contacts.DialtactsContactsEntryActivity"));
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.addCategory("android.intent.category.DEFAULT");
        activity.startActivity(intent);
    }

    @Override
    public int getViewTypeCount() {
        // A single row layout means every recycled view already contains the group marker and the
        // grid.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Carries the context, the item list and the notify flag into the background task as one
     * parameter.
     */
    private class GetThumbnailsTaskInput {
        Context context;
        List<IAlphabeticalListItem> alphabeticalListItems;
        boolean sendNotification  = false;

        public GetThumbnailsTaskInput(Context inContext, List<IAlphabeticalListItem> inAlphabeticalListItem, boolean inSendNotification) {
            context = inContext;
            alphabeticalListItems = inAlphabeticalListItem;
            sendNotification = inSendNotification;
        }

        public Context getContext() {
            return context;
        }

        public List<IAlphabeticalListItem> getAlphabeticalListItems() {
            return alphabeticalListItems;
        }

        public boolean getSendNotification() {
            return sendNotification;
        }

    }

    /**
     * Carries the notify flag back with the bitmaps so onPostExecute knows whether to notify the
     * fragment.
     */
    private class GetThumbnailsTaskOutput {
        Map<String, Bitmap> thumbnails = new HashMap<>();
        boolean sendNotification  = false;

        public GetThumbnailsTaskOutput(Map<String, Bitmap> inThumbnails, boolean inSendNotification) {
            thumbnails = inThumbnails;
            sendNotification = inSendNotification;
        }

        public Map<String, Bitmap> getThumbnails() {
            return thumbnails;
        }

        public boolean getSendNotification() {
            return sendNotification;
        }

    }


    private class GetThumbnailsTask extends AsyncTask<GetThumbnailsTaskInput, Integer, GetThumbnailsTaskOutput> {
        @Override
        protected GetThumbnailsTaskOutput doInBackground(GetThumbnailsTaskInput... params) {
            try {
                Map<String, Bitmap> thumbnails = new HashMap<>();
                // Only the first parameter is read.
                Context context = params[0].getContext();
                List<IAlphabeticalListItem> alphabeticalListItems = params[0].getAlphabeticalListItems();
                boolean sendNotification = params[0].getSendNotification();

                // Thumbnails are keyed by item name, so items that share a name share one entry
                // and the last one loaded wins.
                for (IAlphabeticalListItem item : alphabeticalListItems) {
                    if(item.getDataType() == DataType.CONTACT) {
                        if (item.getImageUri() != null) {
                            thumbnails.put(item.getName(), BitmapHelper.getThumbnail(context, item.getImageUri(), BitmapHelper.BitmapSize.SMALL));
                        }
                    }
                    else if (item.getDataType() == DataType.PROVIDER) {
                        if (item.getImageLink() != null) {
                            // Provider images are cached on disk under the md5 of their link
                            String strDirectory = BitmapHelper.DEFAULT_STORAGE_DIRECTORY + "/CMS";
                            String strAvatar = BitmapHelper.md5(item.getImageLink());
                            String fullPath = strDirectory + File.separator + strAvatar + ".png";
                            thumbnails.put(item.getName(), BitmapHelper.getThumbnailFromPath(fullPath, BitmapHelper.BitmapSize.SMALL));
                        }
                    } else if (item.getDataType() == DataType.SERVICE_PROVIDER) {

                    }
                }
                return new GetThumbnailsTaskOutput(thumbnails, sendNotification);
            } catch (Exception ex) {
                // On any failure the task returns null, and onPostExecute keeps the previous
                // thumbnail map.
                Log.e(TAG, String.valueOf(ex.getMessage()), ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(GetThumbnailsTaskOutput result) {
            if(result == null)
                return;
            // This runs on the main thread, so the swap does not race with getView.
            contactThumbnails = result.getThumbnails();
            // The constructor passes true, so the first load always asks the fragment to refresh
            // the list.
            if(result.getSendNotification() == true)
                activity.adapterDataSetChanged();
        }
    }
}
