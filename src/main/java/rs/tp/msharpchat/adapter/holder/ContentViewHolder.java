/*
 * Holds one item of a provider's content list and tells ProviderContentActivity to open it when
 * tapped. Only an index is passed back, so position must be set while binding and must match the
 * activity's own data.
 */
package rs.tp.msharpchat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.tp.msharpchat.ProviderContentActivity;
import rs.tp.snapi.R;

public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public RelativeLayout wrapper;
    public ImageView imageView;
    public TextView textView;
    public ProviderContentActivity activity;
    /**
     * Index handed to openPage; it stays 0 until the binder assigns it.
     */
    public int position;

    public ContentViewHolder(View view, ProviderContentActivity activity) {
        super(view);
        wrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
        imageView = (ImageView)view.findViewById(R.id.image);
        textView = (TextView)view.findViewById(R.id.element);
        this.activity = activity;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        activity.openPage(position);
    }
}
