/*
 * Lists saved e-mail addresses with edit and delete buttons per row. Binding writes the address
 * into the row and attaches listeners that capture the row position. Edit opens a dialog
 * pre-filled with the current address; Save lower-cases the typed text and hands it with the
 * position to the EmailActivity. Delete hands over only the position. When the context is not an
 * EmailActivity neither button has any effect.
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

import rs.tp.msharpchat.payment.EmailActivity;
import rs.tp.msharpchat.payment.model.Email;
import rs.tp.snapi.R;

public class EmailRecyclerViewAdapter extends RecyclerView.Adapter<EmailRecyclerViewAdapter.CardViewHolder> {

    /**
     * The caller's list, read on every bind and count; the owner must notify the adapter after
     * changing it.
     */
    ArrayList<Email> emails;

    /**
     * Needed both for the dialog and, through an instanceof check, to reach the EmailActivity that
     * writes to the database.
     */
    private final Context mContext;


    public EmailRecyclerViewAdapter(ArrayList<Email> emails, Context context) {
        this.emails = emails;
        mContext = context;
    }

    /**
     * Holds the address text and the two buttons, found once per inflated row.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvEmail;
        ImageButton ibEdit, ibDelete;

        public CardViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvEmail = itemView.findViewById(R.id.tv_email_item);
            ibEdit = itemView.findViewById(R.id.ib_email_edit);
            ibDelete = itemView.findViewById(R.id.ib_email_delete);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches rows itself.
        View view = inflater.inflate(R.layout.email_listing_recyclerview_item, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        Email currentEmailObject = emails.get(position);

        // Captured as final so the edit listener can seed the dialog with the text shown at bind
        // time.
        final String currentEmail = currentEmailObject.getEmail();

        // Set fields.
        holder.tvEmail.setText(currentEmail);

        // Setting dedicated listeners.
        holder.ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position and address are those of the last bind, not re-read at click time.
                showRenameAlertDialog(position, currentEmail);
            }
        });

        // Replaced on every bind, so a recycled row only acts on its current position.
        holder.ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get context from passed object.
                if (mContext instanceof EmailActivity) {
                    ((EmailActivity) mContext).deleteEmailFromDb(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero for an empty list, so no rows are bound.
        return emails.size();
    }

    /**
     * Single-field edit dialog; position tells the EmailActivity which stored address to replace.
     */
    private void showRenameAlertDialog(final int position, final String email) {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext, R.style.SnaPiAlertDialog);
        // Inflated without a parent because the dialog hosts the view.
        View v = View.inflate(mContext, R.layout.alertdialog_edittext_email, null);
        final EditText etEmail = v.findViewById(R.id.newEmail);

        // Pre-fill edit texts with current info.
        etEmail.setText(email);

        // Cancelable, so back or an outside tap closes it like Cancel without saving.
        alert_dialog.setTitle("Edit e-mail")
                .setView(v)
                .setCancelable(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Get all the new values from edit texts.
                        final String newEmail = etEmail.getText().toString().toLowerCase();

                        // Update email.
                        if (mContext instanceof EmailActivity) {
                            ((EmailActivity) mContext).updateEmailInDb(position, newEmail);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes the dialog without calling the activity, discarding the edit.
                        dialogInterface.cancel();
                    }
                })
                .show();
    }
}
