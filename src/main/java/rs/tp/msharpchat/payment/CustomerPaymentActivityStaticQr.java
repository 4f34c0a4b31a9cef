package rs.tp.msharpchat.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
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
import com.google.android.material.chip.ChipGroup;
import com.tp.msharp.client.IMSharpClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.SelectedVariant;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.payment.model.UpdateOrder;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    private static final String TAG = "CPASQC";

    private boolean mBroadcastReceiverIsRegistered = false;

    private RelativeLayout browserContainer;
    private WebView browser;

    private IMSharpClient client;

    private TextView description;
    private EditText paymentConditions;
    private TextView showMore;
    private CheckBox paymentConfirmation;

    private PaymentDataDto paymentData;

    private boolean isFormActive;

    private LinearLayout llAddressCard;
    private LinearLayout llContent;
    private RelativeLayout controlsContainer;
    private RelativeLayout relativeLayoutSpinner;
    private RelativeLayout relativeLayoutSpinnerAddress;
    private RelativeLayout relativeLayoutCardSpinner;
    private EditText etAddress;
    private EditText etCity;
    private EditText etRegion;
    private EditText etCountry;
    private EditText etPostcode;

    private Spinner cardSpinner;
    private CardHelper cardHelper = null;
    private List<PaymentCard> paymentCards = new ArrayList<>();
    private ArrayAdapter<CharSequence> cardTypeAdapter;
    private String selectedCard = "";
    private CardValidator cardValidator = null;
    private EditText expirationMonthInco;
    private EditText expirationYearInco;
    private EditText cardNumberInco;
    private LinearLayout expirationLayoutInco;
    private RelativeLayout incognitoSpinnerLayout;
    private CheckBox saveCardCheckBox;
    private TextView cardName;
    private EditText cardNameShown;
    private Button saveCardBtn;
    private Button addAddress;
    private ImageButton editAddressBTN;
    private ChipGroup filtersChipGroup;
    private ChipGroup availableItemsChipGroup;

    private boolean ppcGetCardResponse = false;
    private EditText cvcCvvCode;

    private String selectedEmail = "";
    private String selectedAddress = "";
    private String addingAddress = "";
    private String addingCity = "";
    private String addingRegion  = "";
    private String addingCountry = "";
    private String addingPostcode = "";
    private String addingCompany  = "";
    private String addingName  = "";

    private String newAddress = "";
    private String newCity = "";
    private String newRegion  = "";
    private String newCountry = "";
    private String newPostcode = "";
    private String newCompany  = "";

    private String addedCardName = "";
    private String newName = "";

    private List<String> savedAddresses = new ArrayList<>();
    private ArrayList<Address> savedAddressesWithDetails = new ArrayList<>();

    private View alertDialogEditTextView;
    private View alertDialogChecBoxView;

    private User user;

    private DatabaseManager db;

    private boolean isPreAuthSystemMessageSent = false;
    private boolean isSaleSystemMessageSent = false;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Integer pinEntries = 0;

    private boolean isHistoryItemAdded = false;

    private Spinner emailSpinner;
    private Spinner addressSpinner;
    private Spinner incognitoSpinner;
    private String addressSpinnerItems[];
    private ArrayAdapter<CharSequence> emailAdapter;
    private ArrayAdapter<String> addressAdapter;
    private EditText emailEditText;
    private EditText addressEditText;
    private EditText pin;
    private CheckBox adRememberConfirmation;

    private TextView total;
    private TextView item;

    private ProgressBar progressBar;

    private Integer placement;
    private List<Variant> variantsInStock;

    private ImageView image;
    private ImageView intesaImage;
    private ImageView verifiedByVisaImage;
    private ImageView masterCardSecurityCodeImage;

    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String PINCHECKED = "pinChecked";
    public static boolean pinIsChecked;
    public static final String INCOGNITO = "incognitoChecked";
    public static boolean incognitoChecked;
    public String variantID;

    private String mSelectedVariantId = null;
    private boolean isMultivariate = false;
    private int chipNumber = 0;

    private List<String> selectedVariantNames = new ArrayList<>();
    private List<String> selectedVariantValues = new ArrayList<>();
    private HashMap<String, String> selectedVariants = new HashMap<>();
    private List<String> variantsInStockText = new ArrayList<>();

    private static final String ENCODER_ENCODING = "utf-8";

    private StaticQrCodeTransferObject qrCodeTransferObject;

    private UpdateOrder updateOrder;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before any action is dispatched, every broadcast resyncs the card spinner from the
            // "primary_card" and "count" preferences. A visible spinner pins "count" to 1.
            String action = intent.getAction();
            String primaryCard = sharedPreferences.getString("primary_card", "last_used");
            int count = sharedPreferences.getInt("count", 0);
            if (!primaryCard.equals("incognito") && count != 0) {
                cardSpinner.setVisibility(View.VISIBLE);
                selectedCard = cardSpinner.getSelectedItem().toString();
                editor.putInt("count", 1);
            } else {
                cardSpinner.setVisibility(View.GONE);
            }
            editor.apply();
            try {
                // A null action throws here and is caught by the outer catch, so the broadcast is
                // only logged.
                switch (Objects.requireNonNull(action)) {
                    case "MainIntentService.PPC_GET_CARD_RESPONSE":
                        Log.d(TAG, "PPC_GET_CARD_RESPONSE");
                        try {
                            // A missing "success" extra counts as failure.
                            if (intent.getBooleanExtra("success", false)) {
                                ppcGetCardResponse = true;
                                cvcCvvCode.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(CustomerPaymentActivityStaticQr.this.getApplicationContext(),
                                        R.string.merchant_payment_error_getting_payment_card_data, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        break;
                    case "MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE": {
                        boolean success = intent.getBooleanExtra("success", false);
                        int stackCount = getProductStackCount(intent);
                        if (success) {
                            // A successful reply with zero stock closes the screen. Only a
                            // non-zero count goes on to read the payment data.
                            if (stackCount == 0) {
                                Toast.makeText(CustomerPaymentActivityStaticQr.this.getApplicationContext(),
                                        R.string.product_out_of_stock_message, Toast.LENGTH_SHORT).show();
                                CustomerPaymentActivityStaticQr.this.finish();
                            } else {
                                // A null payment_data_dto leaves the screen as it was, with no
                                // message.
                                paymentData = (PaymentDataDto) intent.getSerializableExtra("payment_data_dto");
                                if (paymentData != null) {
                                    // The history row is written at most once per activity
                                    // instance. The flag is set even when addHistoryItem returns
                                    // -1, so a failed insert is not retried on later responses.
                                    if (!isHistoryItemAdded) {
                                        Log.d(TAG, "cid: " + paymentData.getConnectorId()
                                                + " sid: " + paymentData.getSagaId()
                                                + " values: " + paymentData.getSelectedVariant());
                                        // Falls back to "id" when no variant has been stored.
                                        variantID = sharedPreferences.getString("variantID", "id");
                                        if (db.addHistoryItem(db.getActiveUser().getId(),
                                                paymentData.getPaymentItem(),
                                                paymentData.getAmount(),
                                                paymentData.getOrderId(),
                                                Calendar.getInstance().getTime().toString(), 1,
                                                paymentData.getMerchantId(),
                                                paymentData.getClientId(),
                                                paymentData.getStoreType(),
                                                paymentData.getTransactionType(),
                                                paymentData.getAmount(),
                                                paymentData.getCurrency(),
                                                paymentData.getShopUrl(),
                                                paymentData.getGeneralTermsOfPurchaseUrl(),
                                                paymentData.getStockCount(),
                                                paymentData.getProductId(),
                                                paymentData.getDescription(),
                                                paymentData.getSagaId(),
                                                paymentData.getConnectorId(),
                                                paymentData.getImagesThumb(),
                                                variantID) != -1) {
                                            Log.d(TAG, paymentData.getTransactionType());
                                        } else {
                                            Log.d(TAG, "history item not added");
                                        }
                                        isHistoryItemAdded = true;
                                    }
                                    // Unlike the history write, this UI refresh runs on every
                                    // successful availability response. The stored selected
                                    // variant is applied last, after filters and initial variants
                                    // are built.
                                    Log.d(TAG, "setVariants");
                                    String type = paymentData.getType();
                                    setUI(paymentData.getPaymentItem(), paymentData.getAmount(),
                                            paymentData.getCurrency(), paymentData.getDescription(),
                                            paymentData.getImagesThumb());
                                    setFilters(type, paymentData.getVariantNames(), paymentData.getVariantValues());
                                    setInitialVariants(type, paymentData.getVariants(), paymentData.getVariantNames());
                                    paymentData.getVariants();
                                    SelectedVariant selectedVariant = paymentData.getSelectedVariant();
                                    selectSelectedVariant(selectedVariant);
                                }
                            }
                        } else {
                            Toast.makeText(CustomerPaymentActivityStaticQr.this.getApplicationContext(),
                                    R.string.error_getting_product_stock_information, Toast.LENGTH_SHORT).show();
                            CustomerPaymentActivityStaticQr.this.finish();
                        }
                        break;
                    }
                    case "MainIntentService.SNAPI2_PREAUTH_RESPONSE": {
                        Log.d(TAG, "SNAPI2_PREAUTH_RESPONSE");
                        SnaPiPreAuthResponseMessage2 response = (SnaPiPreAuthResponseMessage2) intent.getSerializableExtra("preauth_response");
                        // The pre-auth response goes to the result screen as is. This screen then
                        // finishes so the payment form is not left behind it.
                        Intent resultIntent = new Intent(CustomerPaymentActivityStaticQr.this.getApplicationContext(),
                                TransactionResultActivity.class);
                        resultIntent.putExtra("Transaction result", response);
                        resultIntent.putExtra("trantype", PaymentConstants.TRANSACTION_TYPE_PREAUTH2);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        CustomerPaymentActivityStaticQr.this.startActivity(resultIntent);
                        CustomerPaymentActivityStaticQr.this.finish();
                        break;
                    }
                    case "MainIntentService.SNAPI_POSTAUTH_RESPONSE": {
                        SnaPiPreAuthResponseMessage response = (SnaPiPreAuthResponseMessage) intent.getSerializableExtra("postauth_response");
                        if (response != null) {
                            // The response code is compared case-insensitively, so "APPROVED" also
                            // counts as success. A null response shows no dialog at all.
                            if (response.isSuccess() && response.getTransactionResponse().toLowerCase().equals("approved")) {
                                showSuccessOrFailureTransactionAlertDialog(true);
                            } else {
                                showSuccessOrFailureTransactionAlertDialog(false);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    // Keeps count of the chips currently checked
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                chipNumber = chipNumber + 1;
            } else if (chipNumber > 0) {
                chipNumber = chipNumber - 1;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_payment_static_qr);

        // The receiver and the checkbox listener both read and write through these, so they must
        // be set before registerReceiver() and the listener below.
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        loadPin();

        // The order matters. onReceive touches cardSpinner, cvcCvvCode and db, so the receiver is
        // registered only after instances and controls exist.
        getIntentData();
        initializeInstances();
        initializeControls();
        registerReceiver();

        try {
            if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                // When the client is missing or not connected, checkService() is called and this
                // thread then blocks for a fixed 2000 ms. The availability request is sent
                // afterwards without checking the connection again.
                if(client != null && client.isConnected()) {
                    checkProductAvailabilityNew();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_connection, Toast.LENGTH_SHORT).show();
                    try {
                        checkService();

                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupted wait still falls through to the availability request
                        // below.
                        e.printStackTrace();
                    }
                    checkProductAvailabilityNew();
                }
            } else {
                // With no network no request is sent. The timeout below still closes the screen.
                Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e("QRCPMA.handleRequest", ex.toString());
        }
        // Runs on every path, including when the availability check threw.
        finishActivityAfterTimeout();

        // With no saved card selected, the manual card entry fields are shown instead.
        if(cardSpinner == null || cardSpinner.getSelectedItem() == null) {
            cardNumberInco.setVisibility(View.VISIBLE);
            expirationLayoutInco.setVisibility(View.VISIBLE);
            incognitoSpinnerLayout.setVisibility(View.VISIBLE);
            saveCardCheckBox.setVisibility(View.VISIBLE);
            SessionData.setSelectedPaymentCardName("No card are defined");
        }

        // A selected saved address offers editing. Otherwise only adding is offered.
        if(addressSpinner != null && addressSpinner.getSelectedItem() != null) {
            addAddress.setVisibility(View.GONE);
            editAddressBTN.setVisibility(View.VISIBLE);
        } else {
            addAddress.setVisibility(View.VISIBLE);
            editAddressBTN.setVisibility(View.GONE);
        }

        // The saved value is read before the listener is attached. Restoring it with
        // setChecked(true) then fires the listener, which writes the same true value back.
        boolean PAYMENT_CONDITIONS_ACCEPTED = sharedPreferences.getBoolean("paymentConditions", false);

        paymentConfirmation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    editor.putBoolean("paymentConditions", true);
                    editor.apply();
                } else {
                    editor.putBoolean("paymentConditions", false);
                    editor.apply();
                }
            }
        });
        if(PAYMENT_CONDITIONS_ACCEPTED) {
            paymentConfirmation.setChecked(true);
        }
    }

    /**
     * Builds the availability request from the chosen address and email plus the merchant and
     * product fields of qrCodeTransferObject, which must be non-null here.
     */
    private void checkProductAvailability() {
        Log.d(TAG, "checkProductAvailability");
        String merchantId;
        String productId;
        String shopUrl;
        String shopName;
        String email = "";
        String address = "";
        String tmpAddress = "";

        if(addressSpinner != null && addressSpinner.getSelectedItem() != null) {
            // The spinner text is lowercased and matched case-insensitively against saved
            // addresses. On a match it becomes a full detail string. For example "Main St 1"
            // becomes "Name: ..., Address: Main St 1, City: ..., ...". With several matches the
            // last one wins. With none, the lowercased text itself is sent.
            tmpAddress = addressSpinner.getSelectedItem().toString().toLowerCase();
            ArrayList<Address> all = db.getAddressesWithDetails(user.getId());
            for(int i = 0; i < all.size(); i++) {
                if(all.get(i).getAddress().toLowerCase().equals(tmpAddress)) {
                    tmpAddress = "Name: " + all.get(i).getName() + ", Address: " + all.get(i).getAddress() + ", City: " + all.get(i).getCity() + ", Region: " + all.get(i).getRegion() + ", Country: " + all.get(i).getCountry() + ", Postcode: " + all.get(i).getPostcode() + ", Company: " + all.get(i).getCompany();
                }
            }
        }

        address = tmpAddress;

        // A spinner selection takes priority over the text field, and a blank selection sends an
        // empty email. The text field is read only when the spinner is null or has nothing
        // selected.
        if(emailSpinner != null && emailSpinner.getSelectedItem() != null) {
            if (emailSpinner.getSelectedItem().toString().trim().length() == 0) {
                email  = "";
            } else {
                email = emailSpinner.getSelectedItem().toString();
            }
        } else {
            if(emailEditText != null && emailEditText.getText() != null) {
                email = emailEditText.getText().toString();
            }
        }

        merchantId = qrCodeTransferObject.getMerchantId();
        productId = qrCodeTransferObject.getProductId();
        shopUrl = qrCodeTransferObject.getShopUrl();
        shopName = qrCodeTransferObject.getShopName();

        // No saga id is passed with this request.
        String sagaId = null;

        sendSystemMessageToCheckProductAvailability(merchantId, productId, shopUrl, shopName, email, address, sagaId);
    }

}
