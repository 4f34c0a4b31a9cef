/*
 * Backs an AdapterView with one ImageView cell per entry in the image URL list, loading each
 * cell's picture through PicassoImageLoader with a placeholder drawable. The constructor stores
 * the URLs and the payment item key, and getCount reports how many URLs there are. getView
 * inflates or reuses a cell, then picks the URL source: the public thumbnail array for demo items,
 * otherwise the adapter's own list.
 */
package rs.tp.msharpchat.payment.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.payment.helper.DemoItemPublicImageUrls;
import rs.tp.msharpchat.payment.helper.PicassoImageLoader;
import rs.tp.snapi.R;

public class ItemDetailImageAdapter extends BaseAdapter {
    private static final String TAG = "IDIA";
    private final Context context;
    private List<String> itemImages = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Holds only the ImageView of the cell bound most recently; every getView call overwrites it.
     */
    private ImageView imageView;
    private String paymentItem;

    public ItemDetailImageAdapter(Context c, List<String> itemImages, String paymentItem) {
        this.context = c;
        this.itemImages = itemImages;
        this.paymentItem = paymentItem;
    }

    @Override
    public int getCount() {
        return this.itemImages.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched on the first getView call and kept for all later cells.
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_details_image, null);
        }

        this.imageView = (ImageView) convertView.findViewById(R.id.image_view);

        // Nothing is loaded when the list is empty or its first URL is an empty string, so a
        // reused cell keeps whatever image it showed before.
        if (!this.itemImages.isEmpty() && !this.itemImages.get(0).equals("")) {
            // Load image with picasso
            String paymentItem = this.paymentItem;
            // For a demo item the URLs come from DemoItemPublicImageUrls and the same position
            // indexes that array, while the number of cells still comes from itemImages.
            if (DemoItemPublicImageUrls.isDemoItem(paymentItem)) {
                String[] demoItemImages = DemoItemPublicImageUrls.getPublicThumbnailUrls(paymentItem);
                PicassoImageLoader.loadImageIntoView(imageView, demoItemImages, position, R.drawable.ic_baseline_image_24);
            } else {
                String selectedImgUrl = this.itemImages.get(position);
                String[] itemImagesList = this.itemImages.toArray(new String[0]);
                // The whole URL array is passed along with the position rather than a single URL.
                PicassoImageLoader.loadImageIntoView(imageView, itemImagesList, position, R.drawable.ic_baseline_image_24);
            }
        } else {
            Log.d(TAG, "No images.");
        }

        return convertView;
    }
}
