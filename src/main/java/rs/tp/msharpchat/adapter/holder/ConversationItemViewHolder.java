/*
 * Binds one row of the conversations list, where the row shows either a chat conversation or a
 * content element, and sends taps to ConversationsFragment. The row wrapper and the image share
 * the same click and long-click listeners. Only the image carries a tag, so onClick can tell which
 * of the two was tapped. The fragment method that runs depends on that tag and on the item's data
 * type, so item must be set before any tap.
 */
package rs.tp.msharpchat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.tp.msharpchat.ConversationsFragment;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.Conversation;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.model.IConversationContentItem;
import rs.tp.snapi.R;

public class ConversationItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set only on the image; the wrapper has no tag, and that is how onClick tells the two views
     * apart.
     */
    public final String PROVIDER_TAG = "provider";
    public IConversationContentItem item;
    public RelativeLayout wrapper;
    public ImageView imageView;
    public TextView usernameTextView;
    public TextView firstPreviewElement;
    public TextView secondPreviewElement;
    public TextView thirdPreviewElement;
    public TextView forthPreviewElement;
    public TextView unreadMessages;
    public ImageView contentImageView;
    public ConversationsFragment activity;

    public ConversationItemViewHolder(View view, ConversationsFragment activity) {
        super(view);
        wrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
        wrapper.setOnClickListener(this);
        wrapper.setOnLongClickListener(this);
        contentImageView = (ImageView)view.findViewById(R.id.content_image);
        imageView = (ImageView)view.findViewById(R.id.image);
        imageView.setTag(PROVIDER_TAG);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        usernameTextView = (TextView)view.findViewById(R.id.conversation_source);
        firstPreviewElement = (TextView)view.findViewById(R.id.content_preview_first_line);
        secondPreviewElement = (TextView)view.findViewById(R.id.content_preview_second_line);
        thirdPreviewElement = (TextView)view.findViewById(R.id.content_preview_third_line);
        forthPreviewElement = (TextView)view.findViewById(R.id.content_preview_forth_line);
        unreadMessages = (TextView)view.findViewById(R.id.conversation_notification_icon);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every tap first cancels a pending conversation delete, whatever it opens afterwards.
        activity.cancelDeleteConversation();
        String tag = (String) v.getTag();
        // No tag means the wrapper was tapped: a conversation opens its chat and a content element
        // opens its content.
        if (tag == null){
            if (item.getDataType() == DataType.CONVERSATION) {
                activity.openChat((Conversation) item);
            } else if (item.getDataType() == DataType.CONTENT_ELEMENT) {
                activity.openContent((CMSContentElement)item);
            }
        }else {
            if (item.getDataType() == DataType.CONTENT_ELEMENT) {
                activity.openProvider((CMSContentElement)item);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only conversations can be marked for deletion. A long press on a content element is
        // still consumed but does nothing, and the action bar is refreshed only after a mark.
        if (item.getDataType() == DataType.CONVERSATION) {
            activity.setToDeleteConversation((Conversation) item,v,true);
            activity.invalidateActionBar();
        }
        return true;
    }
}
