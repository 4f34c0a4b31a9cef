/*
 * Shows the same add, edit and delete screen for the active user's delivery addresses, built on
 * the activity_address_first_run layout. onCreate gets the database singleton, binds the views and
 * the add handler, then loads the addresses, and it must keep that order. Every change is written
 * to the database and then reloaded, so the screen always reflects stored rows. Each reload
 * replaces userAddresses and creates a new AddressRecyclerViewAdapter with this activity passed
 * in. The adapter can reach the public updateAddressInDb and deleteAddressFromDb, which both take
 * a list position.
 */
package rs.tp.msharpchat.payment;

import android.content.Context;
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
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.adapters.AddressRecyclerViewAdapter;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.snapi.R;

public class AddressActivityFirstRun extends AppCompatActivity {
    private static String TAG = "AddressActivity";

    //Database
    private DatabaseManager db = null;
    private User user;

    //UI Controls
    private EditText etName;
    private EditText etAddress;
    private EditText etCity;
    private EditText etRegion;
    private EditText etCountry;
    private EditText etPostcode;
    private TextView tvSavedDeliveryAddresses;
    private EditText etCompany;
    private Button btnAdd;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter recyclerViewAdapter;
    /**
     * Holds the addresses from the latest load. Positions passed to update and delete refer to
     * this list.
     */
    private ArrayList<Address> userAddresses = new ArrayList();
    private LinearLayout llAddresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_first_run);

        // The fields are set in this order because loadData reads db and the bound views.
        initializeInstances();
        initializeControls();
        loadData();
    }

    /**
     * Has the android:onClick signature of one View argument. It closes the screen.
     */
    public void goBack(View v) {
        finish();
    }

    private void initializeInstances() {
        // database instance
        db = DatabaseManager.getInstance(this);

        // set initial state
        user = db.getActiveUser();

    }

    private void initializeControls() {
        etAddress = (EditText) findViewById(R.id.et_address);
        etCity = (EditText) findViewById(R.id.et_city);
        etRegion = (EditText) findViewById(R.id.et_region);
        etCountry = (EditText) findViewById(R.id.et_country);
        etPostcode = (EditText) findViewById(R.id.et_postcode);
        etCompany = (EditText) findViewById(R.id.et_company);
        etName = (EditText) findViewById(R.id.et_name);
        btnAdd = (Button) findViewById(R.id.b_add_address);
        tvSavedDeliveryAddresses = (TextView) findViewById(R.id.tv_saved_delivery_addresses);
        recyclerView = (RecyclerView) findViewById(R.id.address_recyclerView);
        llAddresses = (LinearLayout) findViewById(R.id.ll_addresses);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = etAddress.getText().toString();
                String city = etCity.getText().toString();
                String region = etRegion.getText().toString();
                String country = etCountry.getText().toString();
                String postcode = etPostcode.getText().toString();
                String company = etCompany.getText().toString();
                String name = etName.getText().toString();

                // Region and company are optional, and all other fields must be non-empty. Text
                // made only of whitespace is accepted. On failure nothing is written and the form
                // keeps its values.
                if (name.equals("") || address.equals("") || city.equals("") || country.equals("") || postcode.equals("")) {
                    Toast.makeText(AddressActivityFirstRun.this, "All fields except REGION and COMPANY are required.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reload builds a fresh adapter. The null check guards the case where no
                // adapter exists yet because no query has returned a list.
                addAddressToDb(name, address, city, region, country, postcode, company);
                loadData();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    private void loadData() {
        getAddressesWithDetailsFromDb();
    }

    private void addAddressToDb(String name, String address, String city, String region, String country, String postcode, String company) {
        // Uses the active user from the database at the moment of the call. An id of -1 means the
        // insert failed.
        int id = db.addAddress(db.getActiveUser().getId(), name, address, city, region, country, postcode, company);

        if (id != -1) {
            Toast.makeText(this, "Address: " + address + " added.", Toast.LENGTH_SHORT).show();
            // Clearing the form only after a successful insert lets the user correct and resend
            // after an error.
            resetAddAddressControls();

        } else {
            Toast.makeText(this, "Error adding delivery address.", Toast.LENGTH_SHORT).show();
        }

        // The keyboard is hidden while a field still has focus, since closeKeyboard does nothing
        // when no view is focused. Focus is cleared afterwards.
        closeKeyboard();
        clearEditTextFocus();

    }

    public void updateAddressInDb(int position, String name, String address, String city, String region, String country, String postcode, String company) {
        clearEditTextFocus();
        // position must be within userAddresses from the last load, or ArrayList.get throws. That
        // lookup happens before the empty-field check.
        int id = userAddresses.get(position).getId();


        // Mirrors the add form's rule: every field except region and company must be non-empty.
        if (name.isEmpty() || address.isEmpty() || city.isEmpty() || country.isEmpty() || postcode.isEmpty()) {
            Toast.makeText(this, "All fields except REGION and COMPANY are requried.", Toast.LENGTH_SHORT).show();
            return;
        }

        long retVal = db.updateAddress(id, name, address, city, region, country, postcode, company);

        // A result other than -1 is success. The list is reloaded from the database and the new
        // adapter is notified.
        if (retVal != -1) {
            Toast.makeText(this, "Address: " + address + " updated.", Toast.LENGTH_SHORT).show();
            loadData();
            recyclerViewAdapter.notifyDataSetChanged();
            closeKeyboard();
        } else {
            Toast.makeText(this, "Error updating delivery address.", Toast.LENGTH_SHORT).show();
        }
    }

    public void deleteAddressFromDb(int position) {
        int id = userAddresses.get(position).getId();
        long retVal = db.deleteAddress(id);
        if (retVal != -1) {
            // The address is taken from userAddresses before the reload replaces it, so it still
            // refers to the deleted row.
            Toast.makeText(this, "Address: " + userAddresses.get(position).getAddress() + " deleted.", Toast.LENGTH_SHORT).show();
            loadData();
            recyclerViewAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "Error deleting delivery address.", Toast.LENGTH_SHORT).show();
        }
    }

    private void getAddressesWithDetailsFromDb() {
        // A null list from the database means no addresses. The list is cleared, an empty-state
        // label is set and the list is hidden with INVISIBLE, which keeps its layout space. A
        // non-null list becomes userAddresses and is shown.
        ArrayList<Address> addresses = db.getAddressesWithDetails(db.getActiveUser().getId());
        if (addresses != null) {
            userAddresses = addresses;
            recyclerViewInitialisation();
            tvSavedDeliveryAddresses.setText("Saved addresses:");
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(this, "No addresses.", Toast.LENGTH_SHORT).show();
            userAddresses.clear();
            tvSavedDeliveryAddresses.setText("No saved addresses.");
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    private void recyclerViewInitialisation() {
        // Returning true from checkLayoutParams makes the manager keep whatever layout params each
        // item view carries.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return true;
            }
        });

        // Each load creates a new adapter bound to the list just loaded, with this activity as its
        // second argument.
        recyclerViewAdapter = new AddressRecyclerViewAdapter(userAddresses, this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private void resetAddAddressControls() {
        etName.setText("");
        etAddress.setText("");
        etCity.setText("");
        etRegion.setText("");
        etCountry.setText("");
        etPostcode.setText("");
        etCompany.setText("");

    }

    private void clearEditTextFocus() {
        etName.clearFocus();
        etAddress.clearFocus();
        etCity.clearFocus();
        etRegion.clearFocus();
        etCountry.clearFocus();
        etPostcode.clearFocus();
        etCompany.clearFocus();
    }

    private void closeKeyboard() {
        // Hide the keyboard only if some view has focus
        View view = this.getCurrentFocus();
        // The keyboard can only be hidden through a focused view's window token. Flag 0 asks for
        // no special hide behaviour.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


}
