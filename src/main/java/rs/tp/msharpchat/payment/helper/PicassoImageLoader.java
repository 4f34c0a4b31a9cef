package rs.tp.msharpchat.payment.helper;

import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PicassoImageLoader {

    private static String TAG = "PicassoImageLoader";

    /**
     * Loads image into provided ImageView by Picasso
     * @param imgView view in which to load the image
     * @param imgUrl image URLs
     * @param position index of the URL to load
     * @param imageResId placeholder image resource id, shown until the image is loaded
     */
    public static void loadImageIntoView(ImageView imgView, String[] imgUrl, final int position, final int imageResId) {
        // position must lie within 0 to imgUrl.length - 1. An empty array, such as the one
        // returned for an unknown demo name, throws ArrayIndexOutOfBoundsException here before
        // Picasso loads anything.
        Picasso.get().load(imgUrl[position])
                .placeholder(imageResId)
                .fit()
                .into(imgView, new Callback() {
                    // The load is asynchronous. These callbacks only log, so a failed load reaches
                    // the caller only through the log.
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "success");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "error: " + e);
                    }
                        });

    }

}
