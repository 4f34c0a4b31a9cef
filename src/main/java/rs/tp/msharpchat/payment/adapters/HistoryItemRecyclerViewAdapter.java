/*
 * Shows purchase history rows with product image, name, price in RSD, variant, date and a status
 * line. The status uses the transaction response when a transaction id exists, otherwise a fixed
 * "viewed" string. The shop button rebuilds a StaticQrCodeTransferObject from the row's merchant,
 * product, connector, shop URL and saga values and starts CustomerPaymentActivityStaticQr with it.
 * The info button reports the bound position to the owner's ListItemClickListener. Strings and the
 * payment activity are reached through the context passed in.
 */
package rs.tp.msharpchat.payment.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rs.tp.msharpchat.payment.CustomerPaymentActivityStaticQr;
import rs.tp.msharpchat.payment.PaymentConstants;
import rs.tp.msharpchat.payment.helper.PicassoImageLoader;
import rs.tp.msharpchat.payment.model.HistoryItem;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.snapi.R;

public class HistoryItemRecyclerViewAdapter extends RecyclerView.Adapter<HistoryItemRecyclerViewAdapter.CardViewHolder> {

    ArrayList<HistoryItem> items;

    /**
     * Called only from the info button, with the position captured at bind time.
     */
    private final ListItemClickListener mOnClickListener;
    /**
     * Supplies string resources for the status line and starts the payment activity from the shop
     * button.
     */
    private final Context mContext;
    /**
     * Initialised but never changed by this adapter.
     */
    int selected_position = 0;

    public interface ListItemClickListener {
        void onCardListItemClick(int clickedItemIndex);
    }

    public HistoryItemRecyclerViewAdapter(ArrayList<HistoryItem> items, ListItemClickListener listener, Context context) {
        this.items = items;
        mOnClickListener = listener;
        mContext = context;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate layout.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.history_recyclerview_item, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {

        // Get current history item.
        final HistoryItem historyItem = items.get(position);

        String itemName = historyItem.getItemName();
        String itemImage = historyItem.getThumbImages();
        // Picasso image loading.
        PicassoImageLoader.loadImageIntoView(holder.logo, new String[]{itemImage}, 0, R.drawable.ic_baseline_image_24);
        String itemPrice = historyItem.getItemPrice();
        String orderNo = historyItem.getOrderNo();
        String type = historyItem.getType();
        String createDate = historyItem.getCreateDate();
        Log.d("HistoryItem", createDate);
        // Keeps everything before the third space and appends the last four characters: "aa bb cc
        // dd eeee" gives "aa bb cc eeee". A date with fewer than three spaces makes indexOf return
        // -1 and substring throw.
        String createDateEdited = createDate.substring(0, createDate.indexOf(' ', createDate.indexOf(' ', createDate.indexOf(' ') + 1) + 1)) + " " + createDate.substring(createDate.length() - 4);

        // Set the new data.
        holder.name.setText(itemName);
        // The price string is shown as stored with " RSD" appended, e.g. "1200" becomes "1200
        // RSD".
        String fullItemPrice = itemPrice + " RSD";
        holder.price.setText(fullItemPrice);
        String fullVariantText = "Variant: " + historyItem.getVariantId();
        holder.variant.setText(fullVariantText);
        String statusString = mContext.getResources().getString(R.string.history_status) + " " + historyItem.getTransaction_response();
        // Both variants are built up front; the transaction id check below picks which one is
        // shown.
        String statusString2 = mContext.getResources().getString(R.string.history_status) + " " + mContext.getResources().getString(R.string.history_viewed);

        // A non-null transaction id means a payment was attempted, so its response is shown;
        // otherwise the row counts as only viewed.
        if (historyItem.getTransaction_id() != null) {
            holder.status.setText(statusString);
        } else {
            holder.status.setText(statusString2);
        }
        holder.date.setText(createDateEdited);

        holder.shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mid = historyItem.getMerchantId();
                String pid = historyItem.getProductId();
                String cid = historyItem.getConnector_id();
                String su = historyItem.getShopUrl();
                String sn = "";
                // The shop name is always empty here; the other values come from the stored
                // history item.
                String si = historyItem.getSaga_id();

                // Logs every value passed to the transfer object, which helps trace a failed
                // re-open of the shop.
                Log.d("SQCTO", "mid: " + mid + " pid: " + pid + " cid: " + cid + " su: " + su + " sn: " + sn + " si: " + si);

                // Creating StaticQrCodeTransferObject
                StaticQrCodeTransferObject currentQrObject = new StaticQrCodeTransferObject(mid, pid, su, sn, "", "", si, cid);

                // Create and start a new activity and go directly to payment.
                Intent intent = new Intent(mContext, CustomerPaymentActivityStaticQr.class);

                // Pass recovered QrCodeTransferObject to the activity.
                intent.putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, currentQrObject);

                // Start the activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Start activity.
                mContext.startActivity(intent);

            }
        });

        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position from the last bind, not a fresh adapter position.
                mOnClickListener.onCardListItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty history list gives zero rows.
        return items.size();
    }

    /**
     * Reuses the card layout ids: the number field shows the price, and two extra buttons carry
     * the info and shop actions.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        RelativeLayout relativeLayout;
        ImageView logo;
        TextView name, price, date, status;

        ImageButton info;
        TextView variant;
        ImageButton shop;

        public CardViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            cardView = itemView.findViewById(R.id.cc_credit_card);
            relativeLayout = itemView.findViewById(R.id.rr_creditCard);
            logo = itemView.findViewById(R.id.iv_card_logo);
            name = itemView.findViewById(R.id.tv_card_name);
            // The view with the card-number id holds the price in this layout.
            price = itemView.findViewById(R.id.tv_card_number);
            date = itemView.findViewById(R.id.tv_card_date);
            status = itemView.findViewById(R.id.tv_card_status);

            info = itemView.findViewById(R.id.ib_card_info);
            variant = itemView.findViewById(R.id.tv_card_variant);
            shop = itemView.findViewById(R.id.ib_card_shop);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
