/*
 * Settings screen for payment options, kept partly in the "sharedPrefs" preferences file and
 * partly in the database. onCreate loads the active user from DatabaseManager, opens the
 * preferences and one shared editor, and wires the enable/disable PIN buttons. It then restores
 * each group of controls, and every control's listener writes its choice back through that editor
 * straight away with apply. Turning the PIN on or off goes through a dialog. Enabling encrypts the
 * typed PIN with the session key and stores it with the client payment settings. Disabling
 * compares the encrypted entry with the stored value before deleting it, and the pinChecked
 * preference decides which of the two buttons is shown.
 */
package rs.tp.msharpchat.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;
import rs.tp.snapi.R;

/**
 * Activity that shows and saves the user's payment preferences; it holds the views, the database
 * handle and the preference editor that its listeners share.
 */
public class SnapiSettingsActivity extends AppCompatActivity {

    private static final String ENCODER_ENCODING = "utf-8";
    /**
     * Name of the preferences file used by every setting on this screen; it is public, so other
     * classes can open the same file.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    private EditText paymentConditions;
    private QrCodeTransferObject qrCodeTransferObject = null;
    private RadioButton radioButtonQr, radioButtonCards, radioButtonLastUsedCard,
            radioButtonFavouriteCard, radioButtonIncognitoCard;
    private RadioGroup radioGroupStartScreen, radioGroupPrimaryCard;
    private RelativeLayout relativeLayoutFavouriteCardSpinner;
    private String selectedFavouriteCard = "";

    private CheckBox paymentConfirmation, qrScanSuccessSound;
    private CheckBox adRememberConfirmation;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Preference key that mirrors the PIN checkbox: it is set true only after a PIN is stored, and
     * false on cancel, on a failed save or after deletion.
     */
    public static final String PINCHECKED = "pinChecked";

    private Button enable, disable;
    /**
     * These static fields are shared by every instance of the activity; pinIsChecked is filled
     * from preferences by loadData.
     */
    public static CheckBox pinCheckBox;
    public static EditText pinText;
    public static boolean pinIsChecked;

    private DatabaseManager db;
    private User user;
    private Spinner favouriteCardSpinner;
    private LinearLayout controlsContainer;
    private RelativeLayout browserContainer;
    private WebView browser;
    private EditText item, total, customerEmail;
    private EditText pin;
    private ImageView intesaImage;
    private ImageView masterCardSecurityCodeImage;
    private ImageView verifiedByVisaImage;
    private ArrayAdapter<CharSequence> currencyTypeAdapter;
    private Spinner currencyType;
    private View alertDialogEditTextView;
    private CardView email, address;

    private View alertDialogChecBoxView;
    /**
     * Counts wrong PIN entries in the disable dialog; it starts at 0 for each activity instance
     * and is never persisted.
     */
    private Integer pinEntries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db and user must be set before any listener or initialiser below uses them; user is the
        // user that was active when the screen was created.
        initializeInstances();
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // A single editor is reused by all listeners, and each write is followed by apply.
        editor = sharedPreferences.edit();
        // wasChecked is only read for the log line below.
        boolean isChecked = sharedPreferences.getBoolean("wasChecked", false);

        boolean firstStart = sharedPreferences.getBoolean("firstStart", true);

        // The layout must be set before the findViewById calls that follow.
        setContentView(R.layout.activity_snapi_settings);
        
        disable = findViewById(R.id.disablePinBtn);
        enable = findViewById(R.id.enablePinBtn);

        Log.i("isChecked", Boolean.toString(isChecked));

        pinCheckBox = findViewById(R.id.pin_check_box);

        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPinAlertDialog();
            }
        });
        
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings object is only passed to the dialog, and is written to the database
                // only if the PIN is saved successfully.
                final ClientPaymentSettings clientPaymentSettings = new ClientPaymentSettings(user.getId(), true, true);
                savePinAlertDialog(clientPaymentSettings);
            }
        });

        // loadData must run after enable and disable are found, because it changes their
        // visibility; updateViews then relies on the pinIsChecked value that loadData sets.
        loadData(); //load data about user's PIN setting
        updateViews();

        // Each initialiser reads its own preference key and wires its own listener, so they do not
        // depend on each other's order.
        startScreenControlsInitialisation();
        primaryCardControlsInitialisation();
        emailInitialisation();
        addressInitialisation();
        soundEffectsInitialisation();

    }

    /**
     * Persists the checkbox exactly as it stands; the dialogs set the checkbox before calling
     * this, so the stored flag ends up matching it.
     */
    public void saveData()
    {
        //read and save pin checkbox state
        editor.putBoolean(PINCHECKED, pinCheckBox.isChecked());
        editor.apply();
    }

    /**
     * Loads from shared preferences enabled/disabled PIN setting
     */
    public void loadData()
    {
        //check if user turned on PIN
        pinIsChecked = sharedPreferences.getBoolean(PINCHECKED, false);
        //if pinCheckbox is checked, set disable button, otherwise show enable button
        if(pinIsChecked) {
            // Only the enabled case changes the buttons; otherwise both keep the visibility given
            // by the layout.
            enable.setVisibility(View.GONE);
            disable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates UI to enabled/disabled PIN state
     */
    public void updateViews()
    {
        //if pin is checked, set check box to marked pin
        if(pinIsChecked)
            pinCheckBox.setChecked(true);
        else
            //unset check box pin
            pinCheckBox.setChecked(false);
    }

    /**
     * AlertDialog for saving PIN settings entered by user
     * @param clientPaymentSettings settings stored together with the new PIN
     */
    private void savePinAlertDialog(final ClientPaymentSettings clientPaymentSettings) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = alertDialogEditTextView.findViewById(R.id.pin);
        alertDialogBuilder.setView(alertDialogEditTextView);

        alertDialogBuilder.setTitle("Enter 4 digit PIN");
        alertDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //pin should have 4 digits
                if(pin.getText().equals("") || pin.getText().length() != 4) {
                    Toast.makeText(SnapiSettingsActivity.this, "PIN cannot be less than 4 digits ", Toast.LENGTH_SHORT).show();
                    pinCheckBox.setChecked(false);
                    editor.putBoolean(PINCHECKED, false);
                    editor.apply();
                }else{
                    // The settings row and the encrypted PIN are stored only when the entry is
                    // exactly 4 characters long and the PIN could be encrypted.
                    String encryptedPin = getEncryptedPin(pin.getText().toString());
                    if(encryptedPin == null) {
                        Toast.makeText(SnapiSettingsActivity.this, "PIN could not be saved", Toast.LENGTH_SHORT).show();
                        pinCheckBox.setChecked(false);
                        editor.putBoolean(PINCHECKED, false);
                        editor.apply();
                    } else {
                        // The settings row is written before the PIN, and both are written only on
                        // this successful path.
                        db.addClientPaymentSettings(clientPaymentSettings);
                        db.addClientPaymentPin(user.getId(), encryptedPin);
                        editor.putBoolean(PINCHECKED, true);
                        editor.apply();
                        pinCheckBox.setChecked(true);
                        disable.setVisibility(View.VISIBLE);
                        enable.setVisibility(View.GONE);
                    }
                }
                // Writes the checkbox state again; in both branches it equals the value that was
                // just applied.
                saveData();
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling returns the screen to the PIN-disabled state, with the enable button
                // shown.
                dialog.dismiss();
                pinCheckBox.setChecked(false);
                disable.setVisibility(View.GONE);
                enable.setVisibility(View.VISIBLE);
                editor.putBoolean(PINCHECKED, false);
                editor.apply();
                saveData();
            }
        }).show();
    }

    /**
     * Shows alert dialog window for deleting current PIN.
     */
    private void showPinAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = alertDialogEditTextView.findViewById(R.id.pin);
        alertDialogBuilder.setView(alertDialogEditTextView);

        alertDialogBuilder.setTitle("Enter current PIN to disable it");
        alertDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored value is an encrypted string, so the check compares ciphertexts: it
                // only matches when encrypting the entered PIN with the current session key gives
                // exactly the stored string.
                String pinDb = db.getUserPin(user.getId());
                String enteredPin = getEncryptedPin(pin.getText().toString());

                if(pinDb.equals(enteredPin)) {
                    // A status of -1 counts as failure; in that case nothing changes and no
                    // message is shown.
                    long status = db.deleteUserPin(user.getId());
                    if(status != -1) {
                        pinCheckBox.setChecked(false);
                        disable.setVisibility(View.GONE);
                        enable.setVisibility(View.VISIBLE);
                        editor.putBoolean(PINCHECKED, false);
                        editor.apply();
                        Toast.makeText(SnapiSettingsActivity.this, "Pin succesfully deleted", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    //entered wrong pin, if user tried more than 3 times
                    //notify user about wrong pin
                    //user should enter pin after 3 entries with notification message
                    pinCheckBox.setChecked(true);
                    editor.putBoolean(PINCHECKED, true);
                    editor.apply();
                    disable.setVisibility(View.VISIBLE);
                    enable.setVisibility(View.GONE);
                    // Example: wrong entries one and two give counts 1 and 2 and show the
                    // wrong-PIN toast; the third reaches 3, shows the reinstall hint and resets
                    // the count to 0.
                    pinEntries += 1;
                    if(pinEntries < 3)
                        Toast.makeText(SnapiSettingsActivity.this, R.string.customer_payment_wrong_pin, Toast.LENGTH_LONG).show();
                    else{
                        Toast.makeText(SnapiSettingsActivity.this, "If you forgot your PIN, reinstall the application", Toast.LENGTH_SHORT).show();
                        pinEntries = 0;
                    }
                }
                saveData();
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling keeps the PIN enabled, and saveData stores true again.
                pinCheckBox.setChecked(true);
                disable.setVisibility(View.VISIBLE);
                enable.setVisibility(View.GONE);
                saveData();
            }
        }).show();
    }

    /**
     * Method that returns encrypted PIN, or null if it cannot be encrypted
     */
    private String getEncryptedPin(String pin){
        // Stays null when the session key is missing or empty, or when any step below throws.
        String pinEncrypted = null;
        try{
            String piEncKey = SessionData.getPiEncKey();
            if(piEncKey != null && !piEncKey.isEmpty()) {
                // The session key is held as Base64, decoded into an AES key, used to encrypt the
                // PIN, and the ciphertext is returned as Base64.
                pinEncrypted = EncryptionHelper.getBase64StringFromByteArray(EncryptionHelper.encrypt(pin, new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(piEncKey), "AES")));
            }

        } catch (Exception e){
            // The exception is only logged, so callers see null and have to treat it as failure.
            Log.e("PinAuthorizationActivit", "getEncryptedPin" + e.getMessage());
        }

        return pinEncrypted;


    }

    private void initializeInstances() {
        db = DatabaseManager.getInstance(this);
        user = db.getActiveUser();
    }

    public void goBack(View v) {
        // Closes this screen, returning to the previous activity on the back stack.
        finish();
    }

    /**
     * start screen abstracts (QR Scanner, Card selection)
     */
    private void startScreenControlsInitialisation() {

        radioGroupStartScreen = (RadioGroup) findViewById(R.id.radioGroup);
        radioButtonQr = (RadioButton) findViewById(R.id.radio_button_qr);
        radioButtonCards = (RadioButton) findViewById(R.id.radio_button_cards);

        // set default/initial checked radio button according to the user's choice
        String selection = sharedPreferences.getString("start_screen", "qr_scanner");

        if (selection.equals("qr_scanner")){
            radioButtonQr.setChecked(true);
        }
        else if (selection.equals("card_selection")){
            radioButtonCards.setChecked(true);
        }
        else {
            // Any unrecognised stored value is shown as QR, without rewriting the preference.
            radioButtonQr.setChecked(true);
        }

        // save user's choice to SharedPreferences
        radioGroupStartScreen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_button_qr){
                    Toast.makeText(getApplicationContext(), "QR code scanner will be shown first.", Toast.LENGTH_SHORT).show();
                    editor.putString("start_screen", "qr_scanner");
                    editor.apply();
                }
                else if (checkedId == R.id.radio_button_cards){
                    Toast.makeText(getApplicationContext(), "Card selection will be shown first.", Toast.LENGTH_SHORT).show();
                    editor.putString("start_screen", "card_selection");
                    editor.apply();
                }
                else {
                     // Any other id only shows a toast; nothing is saved.
                     Toast.makeText(getApplicationContext(), "other", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * primary card selection abstracts: last used card, favourite card, incognito card
     */
    private void primaryCardControlsInitialisation() {
        radioGroupPrimaryCard = findViewById(R.id.radio_group_primary_card);
        radioButtonLastUsedCard = findViewById(R.id.radio_button_last_used_card);
        radioButtonFavouriteCard = findViewById(R.id.radio_button_favourite_card);
        radioButtonIncognitoCard = findViewById(R.id.radio_button_incognito_card);

        relativeLayoutFavouriteCardSpinner = findViewById(R.id.favourite_card_spinner_layout);

        favouriteCardSpinner = findViewById(R.id.spinner_favourite_card);

        List<String> cardList = new ArrayList<>();

        // set default/initial checked radio button according to the user's choice
        String selection = sharedPreferences.getString("primary_card", "last_used");

        // There is no default case: an unrecognised stored value leaves no button checked and the
        // spinner layout as the layout file set it.
        switch (selection){
            case "last_used":
                radioButtonLastUsedCard.setChecked(true);
                relativeLayoutFavouriteCardSpinner.setVisibility(View.GONE);
                break;
            case "favourite":
                radioButtonFavouriteCard.setChecked(true);
                relativeLayoutFavouriteCardSpinner.setVisibility(View.VISIBLE);
                break;
            case "incognito":
                radioButtonIncognitoCard.setChecked(true);
                relativeLayoutFavouriteCardSpinner.setVisibility(View.GONE);
                break;
        }

        // save user's choice to SharedPreferences
        radioGroupPrimaryCard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.radio_button_last_used_card){
                    Toast.makeText(getApplicationContext(), "Last used card is now primary.", Toast.LENGTH_SHORT).show();
                    editor.putString("primary_card", "last_used");
                    editor.apply();
                    relativeLayoutFavouriteCardSpinner.setVisibility(View.GONE);
                }
                else if (checkedId == R.id.radio_button_favourite_card){
                    Toast.makeText(getApplicationContext(), "Favourite card is now primary.", Toast.LENGTH_SHORT).show();
                    // "favourite" is saved even when the user has no cards; only the spinner's
                    // visibility depends on the card list.
                    editor.putString("primary_card", "favourite");
                    editor.apply();

                    // A null card list is taken to mean the user has no cards.
                    if(db.getPaymentCardNames(db.getActiveUser().getId()) != null){
                        relativeLayoutFavouriteCardSpinner.setVisibility(View.VISIBLE);
                    }
                    else {
                        Toast.makeText(SnapiSettingsActivity.this, "Add some cards first, in order to select a favourite one.", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (checkedId == R.id.radio_button_incognito_card){
                    Toast.makeText(getApplicationContext(), "Incognito card is now primary.", Toast.LENGTH_SHORT).show();
                    editor.putString("primary_card", "incognito");
                    editor.apply();
                    relativeLayoutFavouriteCardSpinner.setVisibility(View.GONE);
                }

            }
        });

        // The card list is fetched once for this check and again for use below.
        if(db.getPaymentCardNames(db.getActiveUser().getId()) != null){

            List<String> cardNames = db.getPaymentCardNames(db.getActiveUser().getId());

            // The names are copied into an array for the ArrayAdapter constructor.
            String [] items = new String[cardNames.size()];
            for (int i = 0; i < cardNames.size(); i++) {
                items[i] = cardNames.get(i);
            }

            ArrayAdapter<String> adapterCardNameList = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            adapterCardNameList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            favouriteCardSpinner.setAdapter(adapterCardNameList);

            String selectedFavourite = sharedPreferences.getString("favourite_selection", "");

            // If a name appears twice, the last match is selected; with no match, the spinner
            // stays at the adapter's default position.
            for(int i = 0; i < cardNames.size(); i++){
                if (selectedFavourite.equals(cardNames.get(i))){
                    favouriteCardSpinner.setSelection(i, false);
                }
            }

            // Attached after the stored selection is restored, and only when cards exist.
            favouriteCardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The card name is stored rather than its index, so a reordered list still
                    // restores the right card, but a renamed card no longer matches.
                    selectedFavouriteCard = favouriteCardSpinner.getSelectedItem().toString();
                    Toast.makeText(SnapiSettingsActivity.this, "Favourite card: " + selectedFavouriteCard, Toast.LENGTH_SHORT).show();
                    editor.putString("favourite_selection", selectedFavouriteCard);
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }else {
            relativeLayoutFavouriteCardSpinner.setVisibility(View.GONE);
            // This placeholder lives only in the field and is not saved to preferences.
            selectedFavouriteCard = "No card are defined";
        }

    }

    /**
     * Instantion of the email window
     */
    private void emailInitialisation(){
        email = findViewById(R.id.cv_email_settings);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EmailActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Instantiation of the address window
     */
    private void addressInitialisation(){
        address = findViewById(R.id.cv_delivery_address_settings);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddressActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Initialisation of checkboxes related to sound scan
     */
    private void soundEffectsInitialisation() {

        qrScanSuccessSound = (CheckBox) findViewById(R.id.qr_scan_success_sound);

        // The sound is on by default when the key has never been saved.
        boolean qrSoundOn = sharedPreferences.getBoolean("qr_scan_success_sound", true);
        qrScanSuccessSound.setChecked(qrSoundOn);

        qrScanSuccessSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("qr_scan_success_sound", true);
                    Toast.makeText(getApplicationContext(), R.string.settings_sound_on, Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("qr_scan_success_sound", false);
                    Toast.makeText(getApplicationContext(), R.string.settings_sound_off, Toast.LENGTH_SHORT).show();
                }
                // A single apply covers both branches above.
                editor.apply();
            }
        });
    }


}
