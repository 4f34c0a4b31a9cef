/*
 * Lets the active user add, edit and delete their saved e-mail addresses and shows them in a list.
 * Every change goes to DatabaseManager first. After a change that succeeds, loadData re-reads the
 * user's addresses and builds a new EmailRecyclerViewAdapter over the fresh list. The adapter
 * calls back into updateEmailInDb and deleteEmailFromDb with a list position, so those positions
 * index the userEmails list that the last load stored. New input is lowercased and checked by
 * ValidationHelper before it is written.
 */
package rs.tp.msharpchat.payment;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ValidationHelper;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.adapters.EmailRecyclerViewAdapter;
import rs.tp.msharpchat.payment.model.Email;
import rs.tp.snapi.R;

public class EmailActivity extends AppCompatActivity {

    private static String TAG = "EmailActivity";

    private Button btnAdd;
    private TextView tvSavedEmailAddresses;
    private EditText etEmail;
    private LinearLayout llEmails;
    private DatabaseManager db = null;
    private User user;
    /**
     * Replaced with the query result on each load that returns a list; adapter positions passed
     * back to update and delete index into it.
     */
    private ArrayList<Email> userEmails = new ArrayList<Email>();
    private RecyclerView recyclerView;
    /**
     * Stays null until a load returns a non-null list; after that, each load replaces it with a
     * new adapter.
     */
    private RecyclerView.Adapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        // Must run before loadData because the load reads db and the views that these two calls
        // set up.
        initializeInstances();
        initializeControls();
        loadData();
    }

    public void goBack(View view) {
        finish();
    }

    private void initializeInstances() {
        db = DatabaseManager.getInstance(this);
        // Cached here, but the add and load paths call db.getActiveUser() again rather than
        // reading this field.
        user = db.getActiveUser();
    }

    private void initializeControls() {
        etEmail = findViewById(R.id.et_email);
        btnAdd = findViewById(R.id.b_add_email);
        tvSavedEmailAddresses = findViewById(R.id.tv_saved_email_addresses);
        recyclerView = findViewById(R.id.email_recyclerView);
        llEmails = findViewById(R.id.ll_emails);

        // Add email
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = etEmail.getText().toString().toLowerCase();

                // Only a truly empty field is caught here; whitespace-only input goes on to the
                // validator.
                if (email.equals("")) {
                    Toast.makeText(EmailActivity.this, "Please enter an e-mail.", Toast.LENGTH_SHORT).show();
                } else {
                    // Validate
                    boolean emailValid = ValidationHelper.isEmailValid(email);
                    if (emailValid) {
                        addEmailToDb(email);
                        // The reload builds a new adapter, so the notify below acts on that new
                        // instance.
                        loadData();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(EmailActivity.this, "Entered e-mail is not valid.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void loadData() {
        getEmailsWithDetailsFromDb();
    }

    private void addEmailToDb(String email) {
        int userId = db.getActiveUser().getId();

        long insertResult = db.addEmail(userId, email);

        // A result of -1 counts as failure; the input field is cleared only on success, so a
        // failed address stays editable.
        if (insertResult != -1) {
            Toast.makeText(EmailActivity.this, "E-mail address: " + email + " added.", Toast.LENGTH_SHORT).show();
            resetAddEmailControls();
        } else {
            Toast.makeText(this, "Error adding email address.", Toast.LENGTH_SHORT).show();
        }

        // The keyboard is hidden whether the insert succeeded or failed.
        closeKeyboard();
    }

    public void updateEmailInDb(int itemClickedPosition, String newEmail) {
        etEmail.clearFocus();

        // Read before any check, so the position must be valid in the current userEmails list.
        int userEmailId = userEmails.get(itemClickedPosition).getId();

        // If new and old email are not same and if new email is not empty or unchanged.
        if (!userEmails.get(itemClickedPosition).getEmail().equals(newEmail) && !newEmail.isEmpty()) {
            boolean emailValid = ValidationHelper.isEmailValid(newEmail);
            if (emailValid) {

                long updateResult = db.updateEmail(userEmailId, newEmail);

                if (updateResult != -1) {
                    Toast.makeText(EmailActivity.this, "E-mail address: " + newEmail + " updated.", Toast.LENGTH_SHORT).show();
                    loadData();
                    recyclerViewAdapter.notifyDataSetChanged();
                    closeKeyboard();
                } else {
                    Toast.makeText(this, "Error updating e-mail address.", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(EmailActivity.this, "Entered e-mail is not valid.", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(EmailActivity.this, "Please enter a new e-mail address.", Toast.LENGTH_SHORT).show();
        }
    }

    public void deleteEmailFromDb(int itemClickedPosition) {
        int userEmailId = userEmails.get(itemClickedPosition).getId();

        long updateResult = db.deleteEmail(userEmailId);

        if (updateResult != -1) {
            // The deleted address is read from the old list here, before loadData swaps in the
            // reloaded one.
            Toast.makeText(EmailActivity.this, "E-mail address: " + userEmails.get(itemClickedPosition).getEmail() + " deleted.", Toast.LENGTH_SHORT).show();
            loadData();
            recyclerViewAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "Error deleting e-mail address.", Toast.LENGTH_SHORT).show();
        }
    }

    private void getEmailsWithDetailsFromDb() {
        // A null result takes the "No e-mails." branch, while an empty non-null list takes the
        // first branch and shows an empty list.
        ArrayList<Email> userEmails = db.getEmailsWithDetails(db.getActiveUser().getId());

        if (userEmails != null) {
            this.userEmails = userEmails;
            recyclerViewInitialisation();
            tvSavedEmailAddresses.setText("Saved e-mails:");
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(EmailActivity.this, "No e-mails.", Toast.LENGTH_SHORT).show();
            // Clearing the list means stale positions can no longer reach deleted rows.
            this.userEmails.clear();
            tvSavedEmailAddresses.setText("No saved e-mails.");
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    private void recyclerViewInitialisation() {
        recyclerView.setHasFixedSize(true);
        // Returning true makes the layout manager accept any child LayoutParams as they are,
        // instead of having RecyclerView generate new ones.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return true;
            }
        });

        // Create an adapter and supply the data to be displayed
        recyclerViewAdapter = new EmailRecyclerViewAdapter(this.userEmails, this);
        // Connect the adapter with the RecyclerView
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();

    }

    private void resetAddEmailControls() {
        etEmail.setText("");
    }

    private void closeKeyboard() {
        // The window token comes from the focused view; with nothing focused the keyboard is left
        // as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

}
