/*
 * Feeds a RecyclerView with one image cell per URL in imgUrls, loading each through
 * PicassoImageLoader with a placeholder. onCreateViewHolder inflates a cell and wraps it in an
 * ItemViewHolder that caches its ImageView. onBindViewHolder picks the URL source for each item:
 * the public thumbnail array for demo items, otherwise imgUrls. In both cases it passes the whole
 * array together with the position.
 */
package rs.tp.msharpchat.payment.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.tp.msharpchat.payment.helper.DemoItemPublicImageUrls;
import rs.tp.msharpchat.payment.helper.PicassoImageLoader;
import rs.tp.snapi.R;

public class ItemImagesRecyclerViewAdapter extends RecyclerView.Adapter<ItemImagesRecyclerViewAdapter.ItemViewHolder> {
    private static final String TAG = "IIRVA";

    /**
     * Looks the ImageView up once per created cell, so binding does not search the view tree
     * again.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iv;
        public ItemViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.image_view);
        }
    }

    Context context;
    String paymentItem;
    List<String> imgUrls; //to keep img urls

    public ItemImagesRecyclerViewAdapter(List<String> imgUrls, Context c, String paymentItem) {
        this.imgUrls = imgUrls;
        this.context = c;
        this.paymentItem = paymentItem;
    }

    @NonNull
    @Override
    public ItemImagesRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the parent's layout params and
        // leaves attaching the cell to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_image_recyclerview, parent, false);
        return new ItemImagesRecyclerViewAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemImagesRecyclerViewAdapter.ItemViewHolder holder, int position) {
        // When the list is empty or its first URL is an empty string, the holder is left
        // untouched, so a recycled holder keeps its previous image.
        if (!this.imgUrls.isEmpty() && !this.imgUrls.get(0).equals("")) {
            // Load image with picasso
            String paymentItem = this.paymentItem;
            // Demo items index the thumbnail array by adapter position, while getItemCount counts
            // imgUrls.
            if (DemoItemPublicImageUrls.isDemoItem(paymentItem)) {
                String[] demoItemImages = DemoItemPublicImageUrls.getPublicThumbnailUrls(paymentItem);
                PicassoImageLoader.loadImageIntoView(holder.iv, demoItemImages, position, R.drawable.ic_baseline_image_24);
            } else {
                String selectedImgUrl = this.imgUrls.get(position);
                String[] itemImagesList = this.imgUrls.toArray(new String[0]);
                PicassoImageLoader.loadImageIntoView(holder.iv, itemImagesList, position, R.drawable.ic_baseline_image_24);
            }
        } else {
            Log.d(TAG, "No images.");
        }
    }

    @Override
    public int getItemCount() {
        return imgUrls.size();
    }
}
