/*
 * Shows a list of saved delivery addresses, one card per Address, each with edit and delete
 * buttons. Binding copies the seven text fields into the card and attaches click listeners that
 * capture the row position. Edit opens a dialog pre-filled with those values; Save sends the
 * position and the typed values to the hosting screen. Delete sends only the position. Both work
 * only when the adapter's context is an AddressActivity or an AddressActivityFirstRun, which own
 * the database writes.
 */
package rs.tp.msharpchat.payment.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rs.tp.msharpchat.payment.AddressActivity;
import rs.tp.msharpchat.payment.AddressActivityFirstRun;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.snapi.R;

public class AddressRecyclerViewAdapter extends RecyclerView.Adapter<AddressRecyclerViewAdapter.CardViewHolder> {

    /**
     * The caller's list itself, not a copy: binding and item count read it directly, so the owner
     * must notify the adapter after changing it.
     */
    ArrayList<Address> addresses;
    /**
     * Used both to build the edit dialog and, through instanceof checks, to reach the hosting
     * activity's database methods; with any other context the edit and delete buttons do nothing.
     */
    private final Context mContext;


    public AddressRecyclerViewAdapter(ArrayList<Address> addresses, Context context) {
        this.addresses = addresses;
        mContext = context;
    }

    /**
     * Looks up the seven text views and two buttons once per inflated row, so binding only sets
     * text and listeners.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName, tvAddress, tvCity, tvRegion, tvCountry, tvPostcode, tvCompany;
        ImageButton ibEdit, ibDelete;

        public CardViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvAddress = itemView.findViewById(R.id.tv_address_item);
            tvName = itemView.findViewById(R.id.tv_name_item);
            tvCity = itemView.findViewById(R.id.tv_city_item);
            tvRegion = itemView.findViewById(R.id.tv_region_item);
            tvCountry = itemView.findViewById(R.id.tv_country_item);
            tvPostcode = itemView.findViewById(R.id.tv_postcode_item);
            tvCompany = itemView.findViewById(R.id.tv_company_item);

            ibEdit = itemView.findViewById(R.id.ib_address_edit);
            ibDelete = itemView.findViewById(R.id.ib_address_delete);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout params resolve.
        View view = inflater.inflate(R.layout.address_listing_recyclerview_item, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // The position is also captured by both listeners below, so a click reports the index the
        // row had when it was last bound.
        Address currentAddressObject = addresses.get(position);

        final String currentName = currentAddressObject.getName();
        final String currentAddress = currentAddressObject.getAddress();
        final String currentCity = currentAddressObject.getCity();
        final String currentRegion = currentAddressObject.getRegion();
        final String currentCountry = currentAddressObject.getCountry();
        final String currentPostcode = currentAddressObject.getPostcode();
        final String currentCompany = currentAddressObject.getCompany();

        // Set fields.
        holder.tvName.setText(currentName);
        holder.tvAddress.setText(currentAddress);
        holder.tvCity.setText(currentCity);
        holder.tvRegion.setText(currentRegion);
        holder.tvCountry.setText(currentCountry);
        holder.tvPostcode.setText(currentPostcode);
        holder.tvCompany.setText(currentCompany);

        // Setting dedicated listeners.
        holder.ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the values read at bind time, so the dialog shows what the card displayed
                // rather than re-reading the list.
                showRenameAlertDialog(position, currentName, currentAddress, currentCity, currentRegion, currentCountry, currentPostcode, currentCompany);
            }
        });

        // Listeners are replaced on every bind, so a recycled holder never keeps a listener from
        // its earlier row.
        holder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get context from passed object.
                if (mContext instanceof AddressActivity) {
                    ((AddressActivity) mContext).deleteAddressFromDb(position);
                }

                // A separate if rather than else-if; a context matching neither type leaves the
                // click with no effect.
                if (mContext instanceof AddressActivityFirstRun) {
                    ((AddressActivityFirstRun) mContext).deleteAddressFromDb(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero rows and no binding calls.
        return addresses.size();
    }

    /**
     * Builds a dialog with seven EditTexts whose contents become the new address on Save; position
     * identifies the row for the hosting activity.
     */
    private void showRenameAlertDialog(final int position, final String name, final String address, final String city, final String region, final String country, final String postcode, final String company) {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext, R.style.SnaPiAlertDialog);
        // Inflated with no parent because the dialog owns and lays out this view.
        View v = View.inflate(mContext, R.layout.alertdialog_edittext_address, null);
        final EditText etAddress = v.findViewById(R.id.newAddress);
        final EditText etName = v.findViewById(R.id.newName);
        final EditText etCity = v.findViewById(R.id.newCity);
        final EditText etRegion = v.findViewById(R.id.newRegion);
        final EditText etCountry = v.findViewById(R.id.newCountry);
        final EditText etPostcode = v.findViewById(R.id.newPostcode);
        final EditText etCompany = v.findViewById(R.id.newCompany);

        // Pre-fill edit texts with current info.
        etName.setText(name);
        etAddress.setText(address);
        etCity.setText(city);
        etRegion.setText(region);
        etCountry.setText(country);
        etPostcode.setText(postcode);
        etCompany.setText(company);

        // Save dispatches to the activity, Cancel only closes; setCancelable(true) also lets back
        // or an outside tap close it without saving.
        alert_dialog.setTitle("Edit delivery address")
                .setView(v)
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Get all the new values from edit texts.
                        final String newAddress = etAddress.getText().toString();
                        // Text is taken exactly as typed, with no trimming or checks, so an
                        // emptied field is sent as an empty string.
                        final String newName = etName.getText().toString();
                        final String newCity = etCity.getText().toString();
                        final String newRegion = etRegion.getText().toString();
                        final String newCountry = etCountry.getText().toString();
                        final String newPostcode = etPostcode.getText().toString();
                        final String newCompany = etCompany.getText().toString();

                        // Get context from passed object.
                        if (mContext instanceof AddressActivity) {
                            ((AddressActivity) mContext).updateAddressInDb(position, newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);
                        }

                        // Same dispatch as on delete: only the matching activity type receives the
                        // update.
                        if (mContext instanceof AddressActivityFirstRun) {
                            ((AddressActivityFirstRun) mContext).updateAddressInDb(position, newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() closes the dialog and discards the typed values; nothing is
                        // written.
                        dialogInterface.cancel();
                    }
                })
                .show();
    }
}
