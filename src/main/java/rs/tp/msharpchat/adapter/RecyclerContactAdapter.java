/*
 * Feeds a list of Contact objects to a RecyclerView, one row per contact, showing an image, a name
 * cut to twenty characters, a presence badge and short previews of recent messages.
 * getItemViewType picks a row code from the ROW_HEIGHT enum, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder fills the holder, stores the contact on it, and then calls
 * displayContactMessages. That method clears the four preview fields and refills them from the
 * database through SessionData. The list is held by reference and can be swapped with
 * setContactList, and the fragment is kept for its resources and handed to each holder.
 */
package rs.tp.msharpchat.adapter;

import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.message.IMSharpMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import rs.tp.msharpchat.ContactsFragment;
import rs.tp.msharpchat.adapter.holder.ContactItemViewHolder;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.Contact;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.ImportanceLevel;
import rs.tp.msharpchat.model.Message;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.snapi.R;

public class RecyclerContactAdapter extends RecyclerView.Adapter<ContactItemViewHolder> {

    /**
     * Kept as passed in, not copied. A null list counts as zero items in getItemCount, but
     * getItemId and getContactItem index it directly.
     */
    private List<Contact> contactElements;

    private ContactsFragment activity;

    /**
     * The codes are the view-type integers returned by getItemViewType and matched in
     * onCreateViewHolder: 0 gives the large layout, 2 the medium layout and 1 the default layout.
     */
    public enum ROW_HEIGHT {
        ROW_TALL(0), ROW_SHORT(1), ROW_MEDIUM(2);

        private int code;

        private ROW_HEIGHT(int inCode) {
            this.code = (inCode);
        }

        public int getCode() {
            return code;
        }
    }

    public RecyclerContactAdapter(ContactsFragment activity, List<Contact> contactElements) {

        this.contactElements = contactElements;
        this.activity = activity;

    }

    @Override
    public ContactItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (ROW_HEIGHT.ROW_TALL.getCode() == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_listview_item_large, null);
        } else if (ROW_HEIGHT.ROW_MEDIUM.getCode() == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_listview_item_medium, null);
        } else {
            // Any code other than 0 or 2, including ROW_SHORT, falls through to the default
            // layout.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_listview_item, null);
        }

        // create ViewHolder

        ContactItemViewHolder viewHolder = new ContactItemViewHolder(view, this.activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ContactItemViewHolder holder, int position) {

        Log.i("RCA.onBindViewHolder", "START");

        // Guards against a position past the end, for instance after setContactList swapped in a
        // shorter list before a notify; in that case the holder keeps whatever it showed before.
        if (contactElements.size() > position) {

            // Get element from your dataset at this position and replace the
            // contents
            // of the view with that element

            Contact contact = contactElements.get(position);

            // Queues the contact's image by its URI, with no link, passing
            // R.drawable.user_placeholder as the placeholder resource and the fragment's host
            // activity taken from the holder.
            BitmapHelper.addImageToQueue(holder.activity.getActivity(), holder.imageView, null, R.drawable.user_placeholder, null, null,  DataType.CONTACT, contact.getImageUri());

            // Names longer than 20 characters are cut to 17 plus "...", so the shown text is at
            // most 20 long: a 25-character name shows its first 17 characters and the ellipsis.
            if (contact.getDisplayName().length() > 20) {
                holder.usernameTextView.setText(contact.getDisplayName().substring(0, 17) + "...");
            } else {
                holder.usernameTextView.setText(contact.getDisplayName());
            }

            // Only the available status gets the green badge; every other status, including null,
            // shows gray.
            if (contact.getPresenceStatus() == IMSharpContact.PresenceStatus.available) {
                holder.presenceImageView.setImageResource(R.drawable.status_badge_green);
            } else {
                holder.presenceImageView.setImageResource(R.drawable.status_badge_gray);
            }

            holder.wrapper.setGravity(Gravity.START);

            // Must be set before displayContactMessages, which reads the contact's id and
            // importance level from the holder.
            holder.contact = contact;

            displayContactMessages(holder);
        }
    }

    @Override
    public int getItemCount() {
        return contactElements != null ? contactElements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Every in-range position maps to ROW_MEDIUM whatever its importance level. ROW_SHORT
        // comes back only for a null or empty list or a position past the end, so this method
        // never returns ROW_TALL.
        if (contactElements != null && !contactElements.isEmpty() && contactElements.size() > position) {
            if (contactElements.get(position).getImportanceLevel() == ImportanceLevel.MOST_IMPORTANT) {
                return ROW_HEIGHT.ROW_MEDIUM.getCode();
            } else if (contactElements.get(position).getImportanceLevel() == ImportanceLevel.IMPORTANT) {
                return ROW_HEIGHT.ROW_MEDIUM.getCode();
            } else {
                return ROW_HEIGHT.ROW_MEDIUM.getCode();
            }
        }

        return ROW_HEIGHT.ROW_SHORT.getCode();
    }

    @Override
    public long getItemId(int position) {
        // Uses the contact's database id; RecyclerView consults this only when stable ids are
        // enabled on the adapter.
        return contactElements.get(position).getId();
    }

    private void displayContactMessages(ContactItemViewHolder holder) {

        Log.i("RCA.displayContactMessages", "START");

        // Clearing first matters because holders are recycled. Without it, a contact with no
        // messages, or a session with no user, would keep the previews of the contact previously
        // bound to this holder.
        resetMessagePreviews(holder);

        // With no current user in SessionData nothing is queried and the previews stay blank.
        if (SessionData.getUser_2() != null) {
            Log.i("RCA.displayContactMessages", "Get importance.");

            List<Message> contactMessages = new ArrayList<>();

            // Each of the three listed levels asks the database for the last two messages between
            // this contact and the current user. A level not listed here leaves the empty list in
            // place.
            switch (holder.contact.getImportanceLevel()) {
                case NOT_IMPORTANT:
                    // receives last 2 messages
                    contactMessages = SessionData.getDatabaseManager().getLastMessagesInConversationByContactId(holder.contact.getId(), SessionData.getUser_2().getId(), 2);
                    break;
                case IMPORTANT:
                    // receives last 2 messages
                    contactMessages = SessionData.getDatabaseManager().getLastMessagesInConversationByContactId(holder.contact.getId(), SessionData.getUser_2().getId(), 2);
                    break;
                case MOST_IMPORTANT:
                    // receives last 2 messages
                    contactMessages = SessionData.getDatabaseManager().getLastMessagesInConversationByContactId(holder.contact.getId(), SessionData.getUser_2().getId(), 2);
                    break;
            }

            if (!contactMessages.isEmpty()) {

                Log.i("RCA.displayContactMessages", "setMessageText");

                setMessageText(holder, contactMessages);

                Log.i("RCA.displayContactMessages", "END");
            }
        }
    }

    private void resetMessagePreviews(ContactItemViewHolder holder) {
        holder.firstMessagePreview.setText("");
        holder.secondMessagePreview.setText("");
        holder.thirdMessagePreview.setText("");
        holder.forthMessagePreview.setText("");
    }

    private void setMessageText(ContactItemViewHolder holder, List<Message> messages) {

        // Starts the iterator past the last element and walks backward, so the list's last message
        // fills the first preview, the one before it the second, and so on.
        ListIterator<Message> ci = messages.listIterator(messages.size());
        int i = 0;

        while (ci.hasPrevious()) {
            Message message = ci.previous();
            StringBuffer html = new StringBuffer();

            html.append("<b>");
            // Own messages are labelled with the app-user string and others with the contact's
            // name shortened by getFormattedName. The label is escaped before it is wrapped in
            // bold tags.
            html.append(Html.escapeHtml(((message.getMessageSource() == IMSharpMessage.MSharpMessageSource.MY_MESSAGE) ?
                    activity.getResources().getString(R.string.app_user_string_representation) : getFormattedName(holder.contact.getDisplayName()))
            ));
            html.append("</b>");
            html.append(":");
            html.append(" ");
            html.append("<i>");

            String messageText = "";

            // Message types other than file, text and call leave the text empty, so the preview
            // shows only the bold label and the colon.
            if (message.getMessageType() == IMSharpMessage.MSharpMessageType.FILE_MESSAGE) {
                messageText = activity.getResources().getString(R.string.file_message_conversation_text);
            }

            if (message.getMessageType() == IMSharpMessage.MSharpMessageType.TEXT_MESSAGE) {
                messageText = message.getMessage();
            }

            if (message.getMessageType() == IMSharpMessage.MSharpMessageType.CALL_MESSAGE) {
                messageText = getCallMessageText(message.getCallMessageType());
            }

            // Escaping keeps markup inside the message as literal text, so fromHtml renders only
            // the b and i tags added here; a message "a<b" is appended as "a&lt;b".
            html.append(Html.escapeHtml(messageText));
            html.append("</i>");

            // Only indexes 0 to 3 have a preview field. With the two messages fetched above only
            // the first two fields are filled, and any message past the fourth is read but not
            // shown.
            switch (i) {
                case 0:
                    holder.firstMessagePreview.setText(Html.fromHtml(html.toString()));
                    break;
                case 1:
                    holder.secondMessagePreview.setText(Html.fromHtml(html.toString()));
                    break;
                case 2:
                    holder.thirdMessagePreview.setText(Html.fromHtml(html.toString()));
                    break;
                case 3:
                    holder.forthMessagePreview.setText(Html.fromHtml(html.toString()));
                    break;
            }

            i++;
        }
    }

    /**
     * Returns an empty string for null, otherwise the same 20-character rule as the name row: a
     * 21-character name becomes its first 17 characters plus the ellipsis.
     */
    private String getFormattedName(String fullName) {

        String fName = "";

        if (fullName != null) {
            fName = fullName;

            if (fName.length() > 20) {
                fName = fName.substring(0, 17) + "...";
            }

        }
        return fName;
    }

    /**
     * Maps each call type to its string resource. At most one branch can match, and a null or
     * unmatched type gives an empty string.
     */
    private String getCallMessageText(IMSharpMessage.MSharpCallMessageType inCallMessageType) {

        String callMessageText = "";

        if (inCallMessageType == IMSharpMessage.MSharpCallMessageType.MISSED_CALL) {
            callMessageText = activity.getResources().getString(R.string.missed_call_message_conversation_text);
        }

        if (inCallMessageType == IMSharpMessage.MSharpCallMessageType.OUTGOING_CALL) {
            callMessageText = activity.getResources().getString(R.string.outgoing_call_message_conversation_text);
        }

        if (inCallMessageType == IMSharpMessage.MSharpCallMessageType.INCOMING_CALL) {
            callMessageText = activity.getResources().getString(R.string.incoming_call_message_conversation_text);
        }

        if (inCallMessageType == IMSharpMessage.MSharpCallMessageType.CANCELED_CALL) {
            callMessageText = activity.getResources().getString(R.string.canceled_call_message_conversation_text);
        }

        if (inCallMessageType == IMSharpMessage.MSharpCallMessageType.REJECTED_CALL) {
            callMessageText = activity.getResources().getString(R.string.rejected_call_message_conversation_text);
        }
        return callMessageText;
    }

    /**
     * There is no bounds check here, so an index outside the list throws.
     */
    public Contact getContactItem(int position) {
        return contactElements.get(position);
    }

    /**
     * Only replaces the reference. The RecyclerView redraws after the caller notifies it, and
     * until then binding and getItemViewType guard against positions the new list lacks.
     */
    public void setContactList(ArrayList<Contact> inContactList)
    {
        contactElements = inContactList;
    }
}
