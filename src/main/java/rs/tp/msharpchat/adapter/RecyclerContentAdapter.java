/*
 * Feeds CMSContentElement items to a RecyclerView for ProviderContentActivity. Elements marked
 * important use the tall head layout and the rest use the regular layout. Each bind loads the
 * element's image by link, or decodes an embedded Base64 image when there is no link. The title is
 * shown as plain text after any HTML in it has been rendered and stripped of styling.
 */
package rs.tp.msharpchat.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.tp.msharpchat.ProviderContentActivity;
import rs.tp.msharpchat.adapter.holder.ContentViewHolder;
import rs.tp.msharpchat.model.CMSContentElement;
import rs.tp.msharpchat.model.DataType;
import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.HtmlDetector;
import rs.tp.snapi.R;

public class RecyclerContentAdapter extends RecyclerView.Adapter<ContentViewHolder> {

    /**
     * Held by reference. A null list gives zero items, but getItemViewType, onBindViewHolder and
     * getItemId index it without checks.
     */
    private List<CMSContentElement> contentElements;

    private ProviderContentActivity activity;

    public enum ROW_HEIGHT {
        ROW_TALL(0), ROW_SHORT(1);

        private int code;

        private ROW_HEIGHT(int inCode) {
            this.code = (inCode);
        }

        public int getCode() {
            return code;
        }
    }

    public RecyclerContentAdapter(ProviderContentActivity activity, List<CMSContentElement> contentElements)
    {
        this.contentElements = contentElements;

        this.activity = activity;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;

        if (ROW_HEIGHT.ROW_TALL.getCode() == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_content_element_listview_item, null);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_element_listview_item, null);
        }

        // create ViewHolder

        ContentViewHolder viewHolder = new ContentViewHolder(view, activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position)
    {

        // Get element from your dataset at this position and replace the contents
        // of the view with that element

        CMSContentElement contentElement = contentElements.get(position);

        // Cropping fills the frame when an image is expected; the no_image placeholder is instead
        // fitted whole.
        if (contentElement.getImageLink() != null || contentElement.getEncodedImage() != null) {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Only the image link is passed to the loader. An element with an encoded image and no link
        // shows the encoded image over the placeholder.
        BitmapHelper.addImageToQueue(holder.activity, holder.imageView, contentElement.getImageLink(), R.drawable.no_image, null, null, DataType.CONTENT_ELEMENT, null);
        if (contentElement.getImageLink() == null && contentElement.getEncodedImage() != null) {
            // Decodes with the URL-safe alphabet, which uses - and _ in place of + and /. If the
            // bytes are not a decodable image, decodeByteArray returns null and the placeholder
            // stays.
            byte[] image = Base64.decode(contentElement.getEncodedImage(), Base64.URL_SAFE);
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        // Starts empty so that a null title clears text left over in a recycled holder.
        String content = "";

        if (contentElement.getTitle() != null) {

            if (HtmlDetector.isHtml(contentElement.getTitle())) {

                String htmlString = HtmlDetector.replaceSpaces(contentElement.getTitle());

                // fromHtml with a mode flag exists only from API 24, so older devices use the
                // single-argument form. In both cases toString drops the spans and keeps only the
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    content = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY).toString();
                } else {
                    content = Html.fromHtml(htmlString).toString();
                }
            } else {
                content = contentElement.getTitle();
            }

        }

        holder.textView.setText(content);

        holder.wrapper.setGravity(Gravity.START);

        // Refreshed on every bind because a recycled holder still carries the position of the row
        // it showed before.
        holder.position = position;
    }

    @Override
    public int getItemCount()
    {
        return (contentElements != null) ? this.contentElements.size() : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Important elements get code 0, which onCreateViewHolder maps to the head layout; all
        // others get 1.
        ROW_HEIGHT rowHeight =  (contentElements.get(position).isImportant()) ? ROW_HEIGHT.ROW_TALL : ROW_HEIGHT.ROW_SHORT;
        return rowHeight.getCode();
    }

    @Override
    public long getItemId(int position)
    {
        // The id comes from the element's hashCode, so it is only as stable as that hash, and two
        // elements with equal hashes share an id.
        return contentElements.get(position).hashCode();
    }
}
