/*
 * Lists payment cards for picking one, each row showing logo, name, masked number, shortened
 * creation date, activity label and the gradient background. Binding takes everything from the
 * PaymentCardModel at that index. A tap rebinds the previously stored row and the tapped row,
 * stores the tapped index and reports it to the owner's ListItemClickListener. The index is
 * checked against NO_POSITION first, so taps during layout changes are dropped.
 */
package rs.tp.msharpchat.payment.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rs.tp.msharpchat.payment.model.PaymentCardModel;
import rs.tp.snapi.R;

public class CardSelectionRecyclerViewAdapter extends RecyclerView.Adapter<CardSelectionRecyclerViewAdapter.CardViewHolder> {

    ArrayList<PaymentCardModel> cards;
    /**
     * Shared by all holders; begins at 0 and holds the index of the most recent tap.
     */
    int selected_position = 0;

    /**
     * Set once in the constructor; the owner reacts to a pick through this callback.
     */
    private final ListItemClickListener mOnClickListener;

    public interface ListItemClickListener {
        void onCardListItemClick(int clickedItemIndex);
    }

    public CardSelectionRecyclerViewAdapter(ArrayList<PaymentCardModel> cards, ListItemClickListener listener) {
        this.cards = cards;
        mOnClickListener = listener;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate layout.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Uses the selection row layout but the same view ids as the listing adapter, so the
        // holder code is identical.
        View view = inflater.inflate(R.layout.card_selection_recyclerview_item, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {

        // Get current card info.
        PaymentCardModel currentCardObject = cards.get(position);

        String cardName = currentCardObject.getName();
        // The masked form is three asterisks followed by whatever the model stores, e.g. "5678"
        // becomes "***5678".
        String cardNumber = "***" + currentCardObject.getNumber();
        Drawable cardGradient = currentCardObject.getGradient();
        boolean isActive = currentCardObject.isActive();
        int cardLogo = currentCardObject.getLogo();
        String cardDate = currentCardObject.getDateCreated();

        String activeText = "";
        if (isActive) {
            activeText = "ACTIVE";
        } else {
            activeText = "INACTIVE";
        }

        // Cuts at the third space and appends the last four characters: "aa bb cc dd eeee" becomes
        // "aa bb cc eeee". Fewer than three spaces make indexOf return -1 and substring throw.
        String cardDateShort = cardDate.substring(0, cardDate.indexOf(' ', cardDate.indexOf(' ', cardDate.indexOf(' ') + 1) + 1)) + " " + cardDate.substring(cardDate.length() - 4);
        cardDateShort = "added: " + cardDateShort;

        // Set the new data.
        holder.logo.setImageResource(cardLogo);
        holder.name.setText(cardName);
        holder.number.setText(cardNumber);
        holder.date.setText(cardDateShort);
        holder.active.setText(activeText);
        // Unlike the listing adapter, no alpha is set here, so the gradient keeps whatever alpha
        // the drawable already has.
        holder.relativeLayout.setBackground(cardGradient);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        RelativeLayout relativeLayout;
        ImageView logo;
        TextView name, number, date, active;

        public CardViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            cardView = itemView.findViewById(R.id.cc_credit_card);
            relativeLayout = itemView.findViewById(R.id.rr_creditCard);
            logo = itemView.findViewById(R.id.iv_card_logo);
            name = itemView.findViewById(R.id.tv_card_name);
            number = itemView.findViewById(R.id.tv_card_number);
            date = itemView.findViewById(R.id.tv_card_date);
            active = itemView.findViewById(R.id.tv_card_active);
        }

        @Override
        public void onClick(View view) {
            // Ignore clicks while the position is unknown.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // Updating old as well as new positions.
            notifyItemChanged(selected_position);
            // Old row first, then the new one, so both are rebound once the index moves.
            selected_position = getAdapterPosition();
            notifyItemChanged(selected_position);

            // Notify the listener.
            int clickPosition = getAdapterPosition();
            // Called after the notifications; the owner receives the freshly stored index.
            mOnClickListener.onCardListItemClick(clickPosition);
        }
    }
}
