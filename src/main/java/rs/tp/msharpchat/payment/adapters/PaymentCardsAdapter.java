/*
 * Lists payment cards by name. Each row is inflated from payment_card_item, or reused when the
 * AdapterView passes back an earlier row, and its card_name text is set from the PaymentCard at
 * that position.
 */
package rs.tp.msharpchat.payment.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.snapi.R;

public class PaymentCardsAdapter extends ArrayAdapter<PaymentCard> {
    private Context context;
    private List<PaymentCard> paymentCards;

    public PaymentCardsAdapter(Context context, List<PaymentCard> paymentCards) {
        super(context, R.layout.payment_card_item, paymentCards);
        this.context = context;
        this.paymentCards = paymentCards;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.payment_card_item, parent, false);
        }

        // Reads from the list passed to the constructor, which the ArrayAdapter superclass also
        // holds, so position must be below that list's size.
        PaymentCard paymentCard = paymentCards.get(position);

        TextView cardName = (TextView) convertView.findViewById(R.id.card_name);

        cardName.setText(paymentCard.getCardName());

        return convertView;
    }
}
