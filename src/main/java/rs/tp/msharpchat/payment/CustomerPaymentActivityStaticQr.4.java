package rs.tp.msharpchat.payment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.tp.msharp.client.IMSharpClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.CardNo;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.ValidationResult;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.snapi.R;

/**
 * Checkout screen for a static QR payment. The user picks a saved card or enters an incognito
 * card, an e-mail and a delivery address, and can save a newly entered card.
 */
public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    private RelativeLayout controlsContainer;
    private TextView total, item, description, showMore;
    private EditText cvcCvvCode, paymentConditions, cardNumberInco, expirationMonthInco, expirationYearInco;
    private EditText emailEditText, addressEditText, cardNameShown;
    private LinearLayout expirationLayoutInco, llContent, llAddressCard;
    private CheckBox paymentConfirmation, saveCardCheckBox;
    private RelativeLayout browserContainer, incognitoSpinnerLayout;
    private WebView browser;
    private Spinner cardSpinner, incognitoSpinner, emailSpinner, addressSpinner;
    private IMSharpClient client;
    private RelativeLayout relativeLayoutCardSpinner, relativeLayoutSpinner, relativeLayoutSpinnerAddress;
    private CardHelper cardHelper = null;
    private List<PaymentCard> paymentCards = new ArrayList<>();
    private Button addAddress, saveCardBtn;
    private ImageView image, intesaImage;
    private String selectedCard = "";
    private ArrayAdapter<CharSequence> cardTypeAdapter;
    private CardValidator cardValidator = null;
    private ProgressBar progressBar;
    private Integer placement;
    private ImageView verifiedByVisaImage, masterCardSecurityCodeImage;
    private ImageButton editAddressBTN;
    private boolean ppcGetCardResponse = false;
    private String selectedEmail = "", selectedAddress = "";
    private String addingAddress = "", addingCity = "", addingRegion = "", addingCountry = "", addingPostcode = "", addingCompany = "", addingName = "", addedCardName = "";
    private List<String> savedAddresses = new ArrayList<>();
    private ArrayList<Address> savedAddressesWithDetails = new ArrayList<>();
    private DatabaseManager db;
    private String[] addressSpinnerItems;
    private ArrayAdapter<String> addressAdapter;
    private SharedPreferences sharedPreferences;

    /**
     * Finds every view and wires its listeners. db and sharedPreferences must be set before this
     * runs, because the card, e-mail and address lists are read here. cardValidator, cardHelper
     * and client are only used later, from the save-card click handler.
     */
    private void initializeControls() {
        total = (TextView) findViewById(R.id.tv_price);
        item = (TextView) findViewById(R.id.tv_item);
        description = (TextView) findViewById(R.id.tv_description);
        showMore = (TextView) findViewById(R.id.tv_show_more);
        // -123 is only a marker meaning no view was found. The underline is applied only when
        // showMore exists.
        int flag = showMore != null ? showMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : -123;
        if (flag != -123) {
            showMore.setPaintFlags(showMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDetailsInitialization();
            }
        });

        image = (ImageView) findViewById(R.id.i_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupImageInitialization(0);
            }
        });
        paymentConfirmation = (CheckBox) findViewById(R.id.payment_confirmation);
        cardNumberInco = (EditText) findViewById(R.id.et_card_number_inco);
        expirationMonthInco = (EditText) findViewById(R.id.card_exp_month_qr);
        expirationYearInco = (EditText) findViewById(R.id.card_exp_year_qr);
        expirationLayoutInco = (LinearLayout) findViewById(R.id.exp_date_layout);
        incognitoSpinner = (Spinner) findViewById(R.id.card_type_incognito);
        incognitoSpinnerLayout = (RelativeLayout) findViewById(R.id.incognito_spinner);
        llAddressCard = (LinearLayout) findViewById(R.id.ll_address_card);
        cardNameShown = (EditText) findViewById(R.id.new_card_name_shown);
        saveCardBtn = (Button) findViewById(R.id.add_card_information);
        saveCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields must hold something other than whitespace. The trimmed checks
                // alone decide this, since a trimmed non-empty string is never empty.
                if(!cardNumberInco.getText().toString().isEmpty() && !cardNumberInco.getText().toString().trim().isEmpty() && !expirationMonthInco.getText().toString().isEmpty()&&
                        !expirationMonthInco.getText().toString().trim().isEmpty() && !expirationYearInco.getText().toString().isEmpty() && !expirationYearInco.getText().toString().trim().isEmpty()) {
                    String cardName = addedCardName;
                    String cardNo = cardNumberInco.getText().toString();
                    // The spinner label is lowercased before the switch below, so the case labels
                    // must match the lowercased entries of card_type_array. The same lowercased
                    // string is later passed to getPaymentCardTypeId.
                    String cardType = incognitoSpinner.getSelectedItem().toString().toLowerCase();
                    String expMonth = expirationMonthInco.getText().toString();
                    String expYear = expirationYearInco.getText().toString();
                    CardValidator.CardType type;

                    switch (cardType) {
                        case "visa":
                            type = CardValidator.CardType.VISA;
                            break;
                        case "american express":
                            type = CardValidator.CardType.AMERICAN_EXPRESS;
                            break;
                        case "dina":
                            type = CardValidator.CardType.DINA;
                            break;
                        case "maestro":
                            type = CardValidator.CardType.MAESTRO;
                            break;
                        case "master card":
                            type = CardValidator.CardType.MASTER;
                            break;
                        // A label that matches no case shows a toast and returns before anything
                        // is validated or stored.
                        default:
                            Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                            return;
                    }

                    ValidationResult validationResult = cardValidator.isCardValid(cardNo, type, expMonth, expYear);
                    if (validationResult.isSuccess()) {
                        // Without a non-empty session encryption key nothing is stored or sent.
                        // The user gets the generic insert error instead.
                        if (SessionData.getPiEncKey() != null && !SessionData.getPiEncKey().isEmpty()) {

                            // The number is split in two. The local part is stored encrypted in
                            // the database, and the remote part is sent encrypted in the system
                            // message. Both use the same session key.
                            CardNo cardNumberParts = cardHelper.splitCardNo(cardNo);
                            String appName = "rs.tp.snapi.demo";
                            String appVersion = db.getAppId();
                            // Built as user@service/resource, with the same resource string as
                            // appName.
                            String jid = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                            String encryptedLocalCardPart = encrypt(cardNumberParts.getLocalCardPart(), SessionData.getPiEncKey());
                            String encryptedRemoteCardPart = encrypt(cardNumberParts.getRemoteCardPart(), SessionData.getPiEncKey());

                            // Expiration is sent as MMYY
                            if (expYear.length() > 2) {
                                // Example: year "2027" becomes "27", and month "3" becomes "03",
                                // so "0327" is encrypted. A two-digit month is left as it is.
                                expYear = expYear.substring(2);
                            }
                            if (expMonth.length() == 1) {
                                expMonth = "0" + expMonth;
                            }
                            String encryptedExpiration = encrypt(expMonth + expYear, SessionData.getPiEncKey());

                            // Nothing is stored unless the client is connected, so a card is never
                            // saved locally while the message cannot be sent.
                            if (client.isConnected()) {
                                // Duplicates are detected by card name only. The name comes from
                                // addedCardName, not from a field on this screen.
                                boolean cardExists = db.isPaymentCardDefinedForUser(cardName);
                                if (!cardExists) {
                                    int cardTypeId = db.getPaymentCardTypeId(cardType);
                                    if (cardTypeId != -1) {
                                        long id = db.addPaymentCard(db.getActiveUser().getId(), cardName, encryptedLocalCardPart, Calendar.getInstance().getTime().toString(), false, cardTypeId);
                                        // The card is sent to the server only after the local
                                        // insert returns an id other than -1. A failed insert
                                        // sends nothing.
                                        if (id != -1) {
                                            Toast.makeText(CustomerPaymentActivityStaticQr.this, "Card added sucessfully" , Toast.LENGTH_SHORT).show();
                                            sendAddCardDataSystemMessage(appName, appVersion, jid, cardName, encryptedRemoteCardPart, encryptedExpiration, cardType);
                                        } else {
                                            Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_no_match_error_message, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_already_exist_message, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_connectin_problem_message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, validationResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "Fields cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        saveCardCheckBox = (CheckBox) findViewById(R.id.save_card_check_box);
        saveCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only checking the box prompts for a card name. Unchecking does nothing.
                if (b == true){
                    showCardName();
                }
            }
        });
        cardTypeAdapter = ArrayAdapter.createFromResource(this, R.array.card_type_array, android.R.layout.simple_spinner_item);
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        incognitoSpinner.setAdapter(cardTypeAdapter);

        addAddress = (Button) findViewById(R.id.no_address_BTN);
        editAddressBTN = (ImageButton) findViewById(R.id.ib_address_editqr);
        editAddressBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 showEditAddressAlertDialog();

            }
        });
        List<String> spinnerArray = new ArrayList<>();
        relativeLayoutCardSpinner = (RelativeLayout) findViewById(R.id.rl_spinner_card);
        cardSpinner = (Spinner) findViewById(R.id.spinner_card_name);
        cvcCvvCode = (EditText) findViewById(R.id.et_cvc2_cvv2_code);
        String selectedCardName = "";
        // The stored selection read here is replaced by the switch below whenever primary_card
        // holds one of its three values.
        paymentCards = db.getPaymentCards(db.getActiveUser().getId());
        selectedCardName = getSelectedCardNameFromSharedPrefs();

        Log.d("CPASQC", "selectedCardName: " + selectedCardName);

        String lastCard = "No card are defined";
        if (paymentCards != null && !paymentCards.isEmpty()) {
            lastCard = paymentCards.get(0).getCardName();
        }
        // When no preference is stored, "last_used" applies. When the stored selection is missing
        // too, the first card from the database is used, or the marker if there are none.
        String checkBoxVariable = sharedPreferences.getString("primary_card", "last_used");

        switch (checkBoxVariable) {
            case "last_used":
                selectedCardName = sharedPreferences.getString("last_used_selection", lastCard);
                break;
            case "favourite":
                selectedCardName = sharedPreferences.getString("favourite_selection", lastCard);
                break;
            case "incognito":
                selectedCardName = "No card are defined";
                break;
        }

        // A spinner starts on position 0, so the first entry becomes the initial selection. With a
        // preferred card, that card goes first and "Incognito card" goes last. In incognito mode,
        // or when no card exists, "Incognito card" goes first.
        if (selectedCardName != null && !selectedCardName.isEmpty() && !selectedCardName.equals("No card are defined")) {
            // Move the preferred card to the top of the list
            for (int i = 0; i < paymentCards.size(); i++) {
                // A name that matches no card leaves the list in database order.
                if (paymentCards.get(i).getCardName().equals(selectedCardName)) {
                    PaymentCard selectedCard = paymentCards.get(i);
                    paymentCards.remove(i);
                    paymentCards.add(0, selectedCard);
                }
            }
            for (int i = 0; i < paymentCards.size(); i++) {
                spinnerArray.add(paymentCards.get(i).getCardName());
            }
            spinnerArray.add("Incognito card");
        } else if (selectedCardName.equals("No card are defined")) {
            spinnerArray.add("Incognito card");
            if (paymentCards != null && !paymentCards.isEmpty()) {
                for (int i = 0; i < paymentCards.size(); i++) {
                    spinnerArray.add(paymentCards.get(i).getCardName());
                }
            }
        }

        // This list is used only to decide whether the card spinner is shown. The spinner contents
        // come from spinnerArray.
        List<String> cardName = db.getPaymentCardNames(db.getActiveUser().getId());
        if (cardName != null) {
            String[] items = new String[spinnerArray.size()];
            for (int i = 0; i < spinnerArray.size(); i++) {
                items[i] = spinnerArray.get(i);
            }
            ArrayAdapter<String> cardAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cardSpinner.setAdapter(cardAdapter);
            cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Cleared on every selection. Only the saved-card branch requests card info
                    // again.
                    ppcGetCardResponse = false;
                    selectedCard = cardSpinner.getSelectedItem().toString();
                    // Must match the label added to spinnerArray above.
                    if (selectedCard.equals("Incognito card")) {
                        cardNumberInco.setVisibility(View.VISIBLE);
                        expirationLayoutInco.setVisibility(View.VISIBLE);
                        incognitoSpinnerLayout.setVisibility(View.VISIBLE);
                        saveCardCheckBox.setVisibility(View.VISIBLE);
                        cvcCvvCode.setVisibility(View.VISIBLE);
                        // Incognito is recorded in the session as the no-card marker rather than
                        // as its spinner label.
                        SessionData.setSelectedPaymentCardName("No card are defined");
                    } else {
                        cardNumberInco.setVisibility(View.GONE);
                        expirationLayoutInco.setVisibility(View.GONE);
                        incognitoSpinnerLayout.setVisibility(View.GONE);
                        saveCardCheckBox.setVisibility(View.GONE);
                        SessionData.setSelectedPaymentCardName(selectedCard);
                        sendGetCardInfoBackendRequest(selectedCard);
                    }
                    // Saved for both branches, so the incognito label can also be stored as the
                    // last selection.
                    setSelectedCardNameToSharedPrefs(selectedCard);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            relativeLayoutCardSpinner.setVisibility(View.GONE);
        }

        controlsContainer = (RelativeLayout) findViewById(R.id.rl_controls_container);
        browserContainer = (RelativeLayout) findViewById(R.id.rl_webview_container);
        browser = (WebView) findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setLoadsImagesAutomatically(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        paymentConditions = (EditText) findViewById(R.id.payment_conditions);

        paymentConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay.example:3550/uslovi_placanja_cr.html"));
                startActivity(intent);
            }
        });
        verifiedByVisaImage = (ImageView) findViewById(R.id.verified_by_visa);

        verifiedByVisaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.VERIFIED_BY_VISA_URL));
                startActivity(intent);
            }
        });
        masterCardSecurityCodeImage = (ImageView) findViewById(R.id.master_card_secure_code);
        masterCardSecurityCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.MASTER_CARD_SECURE_CODE_URL));
                startActivity(intent);

            }
        });
        intesaImage = (ImageView) findViewById(R.id.intesa_logo);
        intesaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentConstants.INTESA_BANK_URL));
                startActivity(intent);
            }
        });

        List<String> emailArray = new ArrayList<>();
        relativeLayoutSpinner = (RelativeLayout) findViewById(R.id.spinner_layout);
        emailSpinner = (Spinner) findViewById(R.id.spinner_email);
        emailEditText = (EditText) findViewById(R.id.et_another_email);

        if (db.getEmails(db.getActiveUser().getId()) != null) {
            emailArray = db.getEmails(db.getActiveUser().getId());
            // "Another e-mail" is always the last spinner entry. Choosing it reveals the free-text
            // field.
            emailArray.add("Another e-mail");
            String[] emailItems = new String[emailArray.size()];

            for (int i = 0; i < emailArray.size(); i++) {
                emailItems[i] = emailArray.get(i);
            }
            ArrayAdapter<String> emailsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, emailItems);
            emailsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            emailSpinner.setAdapter(emailsAdapter);
            emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedEmail = emailSpinner.getSelectedItem().toString();
                    if (selectedEmail.equals("Another e-mail")) {
                        emailEditText.setVisibility(View.VISIBLE);
                        emailEditText.setCursorVisible(true);
                        emailEditText.requestFocus();
                        // Takes the text present in the field at the moment of selection,
                        // lowercased. Later typing is not read here.
                        selectedEmail = emailEditText.getText().toString().toLowerCase();
                    } else {
                        emailEditText.setVisibility(View.GONE);
                        selectedEmail = emailSpinner.getSelectedItem().toString().toLowerCase();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            relativeLayoutSpinner.setVisibility(View.GONE);
            emailEditText.setVisibility(View.VISIBLE);
            emailEditText.setCursorVisible(true);
            emailEditText.requestFocus();
            // With no saved e-mails, the spinner is hidden and only the free-text field is
            // offered.
            selectedEmail = emailEditText.getText().toString().toLowerCase();
        }

        relativeLayoutSpinnerAddress = (RelativeLayout) findViewById(R.id.spinner_layout_address);
        addressSpinner = (Spinner) findViewById(R.id.spinner_address);
        addressEditText = (EditText) findViewById(R.id.et_another_address);

        if (db.getAddresses(db.getActiveUser().getId()) != null) {
            savedAddresses = db.getAddresses(db.getActiveUser().getId());
            // "Another address" is appended after the saved entries. This keeps spinner positions
            // 0..n-1 aligned with the indexes of savedAddressesWithDetails. That alignment holds
            // only if getAddresses and getAddressesWithDetails return the same order.
            savedAddresses.add("Another address");
            savedAddressesWithDetails = db.getAddressesWithDetails(db.getActiveUser().getId());
            addressSpinnerItems = new String[savedAddresses.size()];

            for (int i = 0; i < savedAddresses.size(); i++) {
                addressSpinnerItems[i] = savedAddresses.get(i);
            }
            addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, addressSpinnerItems);
            addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addressSpinner.setAdapter(addressAdapter);
            // Captures the current list in a local that the listener can use. Reassigning the
            // field later does not change what the listener sees.
            ArrayList finalSavedAddressesWithDetails = savedAddressesWithDetails;
            addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedAddress = addressSpinner.getSelectedItem().toString();
                    if (selectedAddress.equals("Another address")) {
                        // Choosing "Another address" opens the add dialog and hides the edit
                        // button, because there is no saved address to edit.
                        showAddAddressAlertDialog();
                        editAddressBTN.setVisibility(View.GONE);

                    } else {
                        addressEditText.setVisibility(View.GONE);
                        editAddressBTN.setVisibility(View.VISIBLE);
                        selectedAddress = addressSpinner.getSelectedItem().toString().toLowerCase();
                        // Spinner position i is matched to the same index in the details list. The
                        // "Another address" position is past its end, so it never matches.
                        for (int j = 0; j < finalSavedAddressesWithDetails.size(); j++) {
                            if (i == j){
                                selectedAddress = "Address: " + ((Address) finalSavedAddressesWithDetails.get(j)).getAddress()
                                        + "\nCity: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCity()
                                        + "\nRegion: " + ((Address) finalSavedAddressesWithDetails.get(j)).getRegion()
                                        + "\nCountry: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCountry()
                                        + "\nPostcode: " + ((Address) finalSavedAddressesWithDetails.get(j)).getPostcode()
                                        + "\nCompany: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCompany()
                                        + "Name: " + ((Address) finalSavedAddressesWithDetails.get(j)).getName();

                                // placement and the adding* fields keep the index and the parts of
                                // the chosen saved address. They are set only here, when a saved
                                // address is picked.
                                placement = i;
                                addingName = ((Address) finalSavedAddressesWithDetails.get(j)).getName();
                                addingAddress = ((Address) finalSavedAddressesWithDetails.get(j)).getAddress();
                                addingCity = ((Address) finalSavedAddressesWithDetails.get(j)).getCity();
                                addingRegion = ((Address) finalSavedAddressesWithDetails.get(j)).getRegion();
                                addingCountry = ((Address) finalSavedAddressesWithDetails.get(j)).getCountry();
                                addingPostcode = ((Address) finalSavedAddressesWithDetails.get(j)).getPostcode();
                                addingCompany = ((Address) finalSavedAddressesWithDetails.get(j)).getCompany();


                            }

                        }

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            // With no saved addresses, both the spinner and the free-text field are hidden.
            // selectedAddress is read once from the hidden field at setup.
            relativeLayoutSpinnerAddress.setVisibility(View.GONE);
            addressEditText.setVisibility(View.GONE);
            selectedAddress = addressEditText.getText().toString().toLowerCase();
        }

    }
}
