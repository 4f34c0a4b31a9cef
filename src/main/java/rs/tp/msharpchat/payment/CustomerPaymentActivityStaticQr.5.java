package rs.tp.msharpchat.payment;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.tp.msharp.client.IMSharpClient;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.util.message.payment.PPCAddCardRequestMessage;
import rs.tp.snapi.R;

/**
 * Activity for adding a payment card and managing delivery addresses. It sends add-card requests
 * through the session client, stores addresses through DatabaseManager and reads the selected card
 * name from shared preferences.
 */
public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    private Button saveCardBtn, addAddress;


    private List<PaymentCard> paymentCards = new ArrayList<>();
    private SharedPreferences sharedPreferences;

    private CheckBox saveCardCheckBox;
    private SharedPreferences.Editor editor;


    /**
     * Street line of each saved address, at the same index as placement.
     */
    private String[] addressSpinnerItems;
    private String selectedAddress = "";
    private EditText addressEditText;
    private String addingAddress = "";
    private String addingCity = "";
    private String addingRegion = "";
    private String addingCountry = "";
    private String addingPostcode = "";
    private String addingCompany = "";
    private String addingName = "";
    private String newAddress = "";
    private String newCity = "";
    private String newRegion = "";
    private String newCountry = "";
    private String newPostcode = "";
    private String newCompany = "";
    private String addedCardName = "";
    private String newName = "";
    private IMSharpClient client;
    private ArrayAdapter<String> addressAdapter;
    private User user;
    private DatabaseManager db;
    /**
     * Index of the address being edited. It must be valid for savedAddressesWithDetails,
     * addressSpinnerItems and the database list at once.
     */
    private Integer placement;
    private EditText cardNameShown;
    private ArrayList<Address> savedAddressesWithDetails = new ArrayList<Address>();


    /**
     * Method for the styled Card Nickname dialog. On add, the entered card nickname is shown
     * together with the save button; on cancel, the save checkbox is unchecked.
     */
    private void showCardName() {

        AlertDialog.Builder etCardNameDialog = new AlertDialog.Builder(this, R.style.SnaPiAlertDialog);
        View etCardNameView = View.inflate(CustomerPaymentActivityStaticQr.this, R.layout.alertdialog_edittext_card_name, null);
        final EditText etCardName = (EditText) etCardNameView.findViewById(R.id.newCardName);

        etCardNameDialog.setTitle("Add card name (maximum 10 characters)")
                .setView(etCardNameView)
                .setCancelable(true)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", null);

        final AlertDialog dialog = etCardNameDialog.create();

        dialog.show();

        // The button listeners are attached only after show(), because getButton returns null
        // before the dialog is shown. Handling the click here, instead of through
        // setPositiveButton, keeps the dialog open until a nickname is entered.
        Button positive = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                // Only a non-empty nickname closes the dialog. An empty one leaves it open with
                // nothing changed.
                if (!etCardName.getText().toString().equals("") || !etCardName.getText().toString().isEmpty()){
                    wantToCloseDialog = true;
                    addedCardName = etCardName.getText().toString();
                    // Naming the card reveals the save button and the shown name, and hides the
                    // save checkbox.
                    saveCardBtn.setVisibility(View.VISIBLE);
                    cardNameShown.setVisibility(View.VISIBLE);
                    addedCardName = etCardName.getText().toString();
                    cardNameShown.setText(addedCardName);
                    saveCardCheckBox.setVisibility(View.GONE);

                }
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });

        Button negative = (Button) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only unchecks the save checkbox. The save button and the shown name
                // are left as they were.
                saveCardCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });

    }

    /**
     * Method responsible for sending card data and accompanying information to the receiver of the messages
     */
    private void sendAddCardDataSystemMessage(String senderName, String senderDeviceId, String senderDeviceToken, String cardName, String cardNumber, String cardExpDate, String cardOwner) {

        try {
            // With no client, or a disconnected one, nothing is sent. A toast is shown and the
            // activity finishes.
            if (SessionData.getClient() != null) {
                IMSharpClient client = SessionData.getClient();
                if (client.isConnected()) {
                    client.sendSystemMessage(new PPCAddCardRequestMessage(senderName, senderDeviceId, senderDeviceToken, cardName, cardNumber, cardExpDate, cardOwner));
                } else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, getString(R.string.payment_card_connectin_problem_message), Toast.LENGTH_SHORT).show();

                    CustomerPaymentActivityStaticQr.this.finish();
                }

            } else {
                Toast.makeText(CustomerPaymentActivityStaticQr.this, getString(R.string.payment_card_connectin_problem_message), Toast.LENGTH_SHORT).show();
                CustomerPaymentActivityStaticQr.this.finish();
            }

        } catch (Exception e) {
            // Exceptions from sending are only logged. The activity stays open and the caller is
            // not told.
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Encrypts the content with AES, using the Base64-encoded key, and returns the result Base64-encoded,
     * or null on failure.
     */
    private String encrypt(String data, String password) {
        try {
            // The password argument is the Base64 text of the raw AES key bytes and is used
            // directly as the key.
            SecretKeySpec key = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(password), "AES");
            String encryptedValue = EncryptionHelper.getBase64StringFromByteArray(EncryptionHelper.encrypt(data, key));

            return encryptedValue;
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }

        // Callers get null whenever key decoding or encryption throws, so the result must be
        // checked before use.
        return null;
    }

    // Picks the card name according to the primary card preference, falling back to the first saved card.
    private String getSelectedCardNameFromSharedPrefs() {

        String defaultCard = sharedPreferences.getString("primary_card", "last_used");
        // Placeholder returned when there are no cards or the preference is "incognito".
        String cardName = "No card are defined";
        if( paymentCards != null && !paymentCards.isEmpty() ) {
            cardName = paymentCards.get(0).getCardName();
        }
        // With primary_card unset, the default "last_used" applies. The stored last_used_selection
        // is then returned, or the first card's name when nothing was stored. "incognito" yields
        // the placeholder even when cards exist, and any other value keeps the first card's name.
        switch(defaultCard) {
            case "last_used": cardName = sharedPreferences.getString("last_used_selection", cardName); break;
            case "favourite": cardName = sharedPreferences.getString("favourite_selection",  cardName); break;
            case "incognito": cardName = "No card are defined"; break;
        }
        return cardName;

    }

    /**
     * Writes the key that getSelectedCardNameFromSharedPrefs reads in "last_used" mode. apply()
     * writes to disk asynchronously, and editor must be initialised before this is called.
     */
    private void setSelectedCardNameToSharedPrefs(String cardName) {
        editor.putString("last_used_selection", cardName);
        editor.apply();
    }

    /**
     * Opens a dialog prefilled with the selected delivery address. If the edited address is valid,
     * it is updated in the database and in the address lists, and the dialog closes.
     */
    private void showEditAddressAlertDialog() {

        AlertDialog.Builder addAddressDialog = new AlertDialog.Builder(this, R.style.SnaPiAlertDialog);
        View etAddressView = View.inflate(CustomerPaymentActivityStaticQr.this, R.layout.alertdialog_edittext_address, null);
        ArrayList<Address> finalSavedAddressesWithDetails = db.getAddressesWithDetails(user.getId());
        final EditText etName = (EditText) etAddressView.findViewById(R.id.newName);
        final EditText etAddress = (EditText) etAddressView.findViewById(R.id.newAddress);
        final EditText etCity = (EditText) etAddressView.findViewById(R.id.newCity);
        final EditText etRegion = (EditText) etAddressView.findViewById(R.id.newRegion);
        final EditText etCountry = (EditText) etAddressView.findViewById(R.id.newCountry);
        final EditText etPostcode = (EditText) etAddressView.findViewById(R.id.newPostcode);
        final EditText etCompany = (EditText) etAddressView.findViewById(R.id.newCompany);
        // placement is an Integer that is unboxed here, so it must hold a valid index before this
        // dialog opens. A null throws NullPointerException, and an index past the list end throws
        // IndexOutOfBoundsException.
        etName.setText(finalSavedAddressesWithDetails.get(placement).getName());
        etAddress.setText(finalSavedAddressesWithDetails.get(placement).getAddress());
        etCity.setText(finalSavedAddressesWithDetails.get(placement).getCity());
        etRegion.setText(finalSavedAddressesWithDetails.get(placement).getRegion());
        etCountry.setText(finalSavedAddressesWithDetails.get(placement).getCountry());
        etPostcode.setText(finalSavedAddressesWithDetails.get(placement).getPostcode());
        etCompany.setText(finalSavedAddressesWithDetails.get(placement).getCompany());

        addAddressDialog.setTitle("Edit delivery address")
                .setView(etAddressView)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);

        final AlertDialog dialog = addAddressDialog.create();

        dialog.show();

        Button positive = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive listener is replaced after show(), so the dialog stays open on invalid
        // input or a failed update. It closes only when wantToCloseDialog is set.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                newName = etName.getText().toString();
                newAddress = etAddress.getText().toString();
                newCity = etCity.getText().toString();
                newRegion = etRegion.getText().toString();
                newCountry = etCountry.getText().toString();
                newPostcode = etPostcode.getText().toString();
                newCompany = etCompany.getText().toString();
                // The row id is read from the activity's savedAddressesWithDetails, while the
                // fields were prefilled from a fresh database list. placement must therefore point
                // at the same address in both lists.
                int id = savedAddressesWithDetails.get(placement).getId();
                // Region and company may be empty, and the other five fields are required. The
                // new* fields are filled before this check, so they hold the typed values even
                // when validation fails.
                if (!(newName.isEmpty() || newAddress.isEmpty() || newCity.isEmpty() || newCountry.isEmpty() || newPostcode.isEmpty())){

                    long result = db.updateAddress(id, newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);
                    // A result of -1 is treated as failure. The dialog then stays open with the
                    // entered values so the save can be retried.
                    if (result != -1){

                        addressEditText.setVisibility(View.GONE);
                        selectedAddress = "Address: " + newAddress + "\nCity: " + newCity + "\nRegion: " + newRegion + "\nCountry: " + newCountry + "\nPostcode: " + newPostcode + "\nCompany: " + newCompany + "\nName: " + newName;
                        // The spinner entry at this index shows only the street line, not the full
                        // summary.
                        addressSpinnerItems[placement] = newAddress;
                        addressAdapter.remove("" + placement);
                        // From here the adding* fields mirror the edited address.
                        addingName = newName;
                        addingAddress = newAddress;
                        addingCity = newCity;
                        addingRegion = newRegion;
                        addingCountry = newCountry;
                        addingPostcode = newPostcode;
                        addingCompany = newCompany;
                        addressAdapter.notifyDataSetChanged();
                        finalSavedAddressesWithDetails.get(placement).setAddress(newAddress);
                        finalSavedAddressesWithDetails.get(placement).setCity(newCity);
                        finalSavedAddressesWithDetails.get(placement).setRegion(newRegion);
                        finalSavedAddressesWithDetails.get(placement).setCountry(newCountry);
                        finalSavedAddressesWithDetails.get(placement).setPostcode(newPostcode);
                        finalSavedAddressesWithDetails.get(placement).setCompany(newCompany);
                        finalSavedAddressesWithDetails.get(placement).setName(newName);
                        wantToCloseDialog = true;
                    }
                    else{
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Error editing delivery address.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "All fields required except REGION and COMPANY", Toast.LENGTH_SHORT).show();
                }
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });

    }

    /**
     * Opens a dialog with fields for a new delivery address. If the address is valid,
     * it is saved in the database for the active user and shown.
     */
    private void showAddAddressAlertDialog() {

        AlertDialog.Builder addAddressDialog = new AlertDialog.Builder(this, R.style.SnaPiAlertDialog);
        View etAddressView = View.inflate(CustomerPaymentActivityStaticQr.this, R.layout.alertdialog_edittext_address, null);
        final EditText etName = (EditText) etAddressView.findViewById(R.id.newName);
        final EditText etAddress = (EditText) etAddressView.findViewById(R.id.newAddress);
        final EditText etCity = (EditText) etAddressView.findViewById(R.id.newCity);
        final EditText etRegion = (EditText) etAddressView.findViewById(R.id.newRegion);
        final EditText etCountry = (EditText) etAddressView.findViewById(R.id.newCountry);
        final EditText etPostcode = (EditText) etAddressView.findViewById(R.id.newPostcode);
        final EditText etCompany = (EditText) etAddressView.findViewById(R.id.newCompany);

        addAddressDialog.setTitle("Add delivery address")
                .setView(etAddressView)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);

        final AlertDialog dialog = addAddressDialog.create();

        dialog.show();

        Button positive = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                newName = etName.getText().toString();
                newAddress = etAddress.getText().toString();
                newCity = etCity.getText().toString();
                newRegion = etRegion.getText().toString();
                newCountry = etCountry.getText().toString();
                newPostcode = etPostcode.getText().toString();
                newCompany = etCompany.getText().toString();

                // The new* fields are shared with the edit dialog, so whichever dialog saved last
                // determines their values.
                if (!(newName.isEmpty() || newAddress.isEmpty() || newCity.isEmpty() || newCountry.isEmpty() || newPostcode.isEmpty())){

                    // The owner is the active user read from the database at save time, not the
                    // user field.
                    User user = db.getActiveUser();
                    long result = db.addAddress(user.getId(), newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);

                    if (result != -1){
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Address: " + newAddress + " added.", Toast.LENGTH_SHORT).show();
                        addressEditText.setVisibility(View.VISIBLE);
                        selectedAddress = "Address: " + newAddress + "\nCity: " + newCity + "\nRegion: " + newRegion + "\nCountry: " + newCountry + "\nPostcode: " + newPostcode + "\nCompany: " + newCompany + "\nName: " + newName;
                        addressEditText.setText(selectedAddress);
                        addressAdapter.notifyDataSetChanged();
                        wantToCloseDialog = true;
                    }
                    else{
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Error adding delivery address.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "All fields required except REGION and COMPANY", Toast.LENGTH_SHORT).show();
                }
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });

    }

    public void showAddAddressAlertDialogNoAddress(View v) {

        AlertDialog.Builder addAddressDialog = new AlertDialog.Builder(this, R.style.SnaPiAlertDialog);
        View etAddressView = View.inflate(CustomerPaymentActivityStaticQr.this, R.layout.alertdialog_edittext_address, null);
        final EditText etName = (EditText) etAddressView.findViewById(R.id.newName);
        final EditText etAddress = (EditText) etAddressView.findViewById(R.id.newAddress);
        final EditText etCity = (EditText) etAddressView.findViewById(R.id.newCity);
        final EditText etRegion = (EditText) etAddressView.findViewById(R.id.newRegion);
        final EditText etCountry = (EditText) etAddressView.findViewById(R.id.newCountry);
        final EditText etPostcode = (EditText) etAddressView.findViewById(R.id.newPostcode);
        final EditText etCompany = (EditText) etAddressView.findViewById(R.id.newCompany);

        addAddressDialog.setTitle("Add delivery address")
                .setView(etAddressView)
                .setCancelable(true)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null);

        final AlertDialog dialog = addAddressDialog.create();

        dialog.show();

        Button positive = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                String address = etAddress.getText().toString();
                String city = etCity.getText().toString();
                String region = etRegion.getText().toString();
                String country = etCountry.getText().toString();
                String postcode = etPostcode.getText().toString();
                String company = etCompany.getText().toString();
                String nameText = etName.getText().toString();

                if (!(address.isEmpty() || city.isEmpty() || country.isEmpty() || postcode.isEmpty() || etName.getText().toString().equals("")  || etName.getText().toString().isEmpty())){

                    User user = db.getActiveUser();
                    long result = db.addAddress(user.getId(), nameText, address, city, region, country, postcode, company);

                    if (result != -1){
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Address: " + address + " added.", Toast.LENGTH_SHORT).show();
                        addressEditText.setVisibility(View.VISIBLE);
                        // Unlike the other two dialogs, this summary puts the name first. The
                        // entered values stay in locals and do not change the new* fields or the
                        // address adapter.
                        selectedAddress = "Name: " + nameText + "\nAddress: " + address + "\nCity: " + city + "\nRegion: " + region + "\nCountry: " + country + "\nPostcode: " + postcode + "\nCompany: " + company;
                        addressEditText.setText(selectedAddress);
                        wantToCloseDialog = true;
                    }
                    else{
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Error adding delivery address.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "All fields required except REGION and COMPANY", Toast.LENGTH_SHORT).show();
                }
                if (wantToCloseDialog)
                    dialog.dismiss();
            }
        });

    }
}
