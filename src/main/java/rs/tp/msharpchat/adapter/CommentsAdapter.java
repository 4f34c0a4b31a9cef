/*
 * Binds a list of CMSComment objects to list rows, one comment text per row, inflating the row
 * layout only when there is no recycled view to reuse. Count and items are read from the list
 * passed to the constructor, and remove does nothing.
 */
package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.model.CMSComment;
import rs.tp.snapi.R;

/**
 * Adapter used to show comments
 *
 */
public class CommentsAdapter extends ArrayAdapter<CMSComment> {

    /**
     * Same list object handed to ArrayAdapter; getCount, getItem and getView read it directly.
     */
    private List<CMSComment> comments;
    private LinearLayout wrapper;
    private TextView commentView;

    public CommentsAdapter(Context inContext, List<CMSComment> inContent) {
        super(inContext, R.layout.comment_listview_item, inContent);
        comments = inContent;
    }

    public void add(CMSComment object) {
        super.add(object);
    }

    public int getCount() {
        return this.comments.size();
    }

    public CMSComment getItem(int index) {
        return this.comments.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.comment_listview_item, parent, false); //In order to get "LayoutParams" of convertView
        }

        // Looked up on every call because a recycled row may have shown any earlier position; the
        // wrapper and commentView fields only ever hold the views of the last row bound.
        wrapper = (LinearLayout) convertView.findViewById(R.id.comments_wrapper);
        CMSComment comment = comments.get(position);

        commentView = (TextView) convertView.findViewById(R.id.comment);
        commentView.setText(comment.getText());

        // Set each time so every row, new or recycled, aligns its content to the start edge.
        wrapper.setGravity(Gravity.START);
        return convertView;
    }

    /**
     * Empty body: removing through the adapter changes neither the list nor the rows.
     */
    @Override
    public void remove(CMSComment object) {
    }

}
