/*
 * Binds one row of the contacts list and passes its taps back to the ContactsFragment that built
 * it. Every handler reads the contact field when the tap happens, not when the holder is built, so
 * contact must be assigned before the row can be touched. A plain tap clears any pending delete
 * and then opens the chat. A long tap offers removal, and the two call buttons start an audio or a
 * video call with the current contact.
 */
package rs.tp.msharpchat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.tp.msharpchat.ContactsFragment;
import rs.tp.msharpchat.model.Contact;
import rs.tp.snapi.R;

public class ContactItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    public RelativeLayout wrapper;
    public ImageView imageView;
    public TextView usernameTextView;
    public ImageView presenceImageView;
    public TextView firstMessagePreview;
    public TextView secondMessagePreview;
    public TextView thirdMessagePreview;
    public TextView forthMessagePreview;
    public RelativeLayout makeCallButton;
    public RelativeLayout makeVideoCallButton;
    /**
     * Fragment that receives every action from this row, both from the row itself and from its two
     * call buttons.
     */
    public ContactsFragment activity;
    /**
     * Read only at click time, so a recycled holder acts on whichever contact was assigned to it
     * last.
     */
    public Contact contact;

    public ContactItemViewHolder(View view, final ContactsFragment activity) {
        super(view);
        wrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
        imageView = (ImageView)view.findViewById(R.id.image);
        usernameTextView = (TextView)view.findViewById(R.id.contact_username);
        presenceImageView = (ImageView)view.findViewById(R.id.contact_presence);
        firstMessagePreview = (TextView)view.findViewById(R.id.contact_preview_first_line);
        secondMessagePreview = (TextView)view.findViewById(R.id.contact_preview_second_line);
        thirdMessagePreview = (TextView)view.findViewById(R.id.contact_preview_third_line);
        forthMessagePreview = (TextView)view.findViewById(R.id.contact_preview_forth_line);
        makeCallButton = (RelativeLayout) view.findViewById(R.id.contact_make_call);
        makeVideoCallButton = (RelativeLayout) view.findViewById(R.id.contact_make_video_call);

        this.activity = activity;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        // The listeners capture the holder rather than a contact, so rebinding a recycled row
        // needs no new listeners.
        makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.makeAudioCallToContact(contact);
            }
        });

        makeVideoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.makeVideoCallToContact(contact);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clears any removal offer left by an earlier long tap before the chat opens.
        activity.cancelDeleteContact();
        activity.openChat(contact);
    }

    @Override
    public boolean onLongClick(View v) {
        activity.showRemoveContactOption(contact, v);
        // Returning true consumes the long press, so the plain click handler does not also fire
        // for the same touch.
        return true;
    }
}
