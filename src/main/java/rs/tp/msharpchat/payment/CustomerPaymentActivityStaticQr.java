/*
 * Runs the checkout screen for a product reached through a static QR code. onCreate reads the
 * transfer object from the launching intent, wires the views and a local broadcast receiver, and
 * asks the merchant side over the session client whether the product is in stock. The availability
 * reply arrives as a local broadcast; it fills the product view, the variant filter chips and the
 * available-item chips, and records a history row once per activity instance. The pay button runs
 * paymentConfirmed, which checks the variant, card, e-mail and terms. It then routes to a PIN
 * dialog, to an auto-submitting HTML card form loaded in the web view, or to a direct pre-auth or
 * sale system message. The steps share state through fields such as selectedCard, selectedEmail,
 * selectedAddress, mSelectedVariantId and ppcGetCardResponse, and through the sharedPrefs
 * preference file.
 */
package rs.tp.msharpchat.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import javax.crypto.spec.SecretKeySpec;
import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.adapters.ItemDetailImageAdapter;
import rs.tp.msharpchat.payment.adapters.ItemImagesRecyclerViewAdapter;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.helper.CenterSmoothScroller;
import rs.tp.msharpchat.payment.helper.DemoItemPublicImageUrls;
import rs.tp.msharpchat.payment.helper.PicassoImageLoader;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.CC5PreAuthorizationRequest;
import rs.tp.msharpchat.payment.model.CardNo;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.JsPaymentInterface;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentCardInfo;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.SelectedVariant;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.payment.model.ValidationResult;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.payment.model.Variants;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.message.payment.PPCAddCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.PPCGetCardRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthResponseMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthResponseMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressResponseMessage;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

/**
 * Shows one product scanned from a static QR code and asks the merchant side about its
 * availability over the messaging client. Replies arrive as local broadcasts for the actions
 * listed in registerReceiver().
 * <p>
 * Checkout screen for a static QR payment. The user picks a saved card or enters an incognito
 * card, an e-mail and a delivery address, and can save a newly entered card. It sends add-card
 * requests through the session client, stores addresses through DatabaseManager, builds and sends
 * the payment system messages, prepares the hash data, and generates the HTML payment forms loaded
 * into the web view.
 */
public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    /**
     * Most log calls below pass the same text as a literal instead of this constant, so renaming
     * TAG alone changes only the log lines that reference it.
     */
    private static final String TAG = "CPASQC";

    /**
     * registerReceiver sets this to true and onPause sets it back to false, so onResume can
     * register again after every pause without adding the same receiver twice.
     */
    private boolean mBroadcastReceiverIsRegistered = false;

    /**
     * Holds the web view; showBrowserControl makes it visible and hides controlsContainer once the
     * card form is about to be posted.
     */
    private RelativeLayout browserContainer;
    /**
     * Receives generated HTML forms through loadData; initializeControls enables JavaScript on it
     * because each form submits itself from its onload handler.
     */
    private WebView browser;

    /**
     * Cached session client, refreshed from SessionData by checkService and by each send method
     * before use; it can stay null when SessionData holds none and checkService has not yet run.
     */
    private IMSharpClient client;

    private TextView description;
    private EditText paymentConditions;
    private TextView showMore;
    private CheckBox paymentConfirmation;

    /**
     * Stays null until a successful availability broadcast carries a PaymentDataDto;
     * paymentConfirmed tests it and asks for a rescan while it is null, and the payment helpers
     * read it without further checks.
     */
    private PaymentDataDto paymentData;

    /**
     * True between onResume and onPause; the delayed check in finishActivityAfterTimeout closes
     * the screen only while this is true and the progress bar is still visible.
     */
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
    /**
     * Splits a card number into a locally stored part and a remotely stored part when saving, and
     * merges the two parts back in getPaymentCardInfo.
     */
    private CardHelper cardHelper = null;
    /**
     * Saved cards of the active user, loaded in initializeControls; the preferred card is moved to
     * index 0 there so it becomes the spinner's first entry.
     */
    private List<PaymentCard> paymentCards = new ArrayList<>();
    private ArrayAdapter<CharSequence> cardTypeAdapter;
    /**
     * Text of the chosen card spinner entry. An empty value or "Incognito card" means the card
     * data is typed into the form; any other value is the name of a saved card and needs a
     * get-card reply first.
     */
    private String selectedCard = "";
    /**
     * Validates the typed card number, type and expiry; its ValidationResult decides whether a
     * card is saved or a payment request is built.
     */
    private CardValidator cardValidator = null;
    private EditText expirationMonthInco;
    private EditText expirationYearInco;
    private EditText cardNumberInco;
    private LinearLayout expirationLayoutInco;
    private RelativeLayout incognitoSpinnerLayout;
    /**
     * Checking this opens the nickname dialog; a confirmed nickname swaps this checkbox for the
     * save button and the nickname field.
     */
    private CheckBox saveCardCheckBox;
    private TextView cardName;
    /**
     * Shows the nickname confirmed in showCardName; saveCardBtn uses addedCardName, which holds
     * the same text.
     */
    private EditText cardNameShown;
    private Button saveCardBtn;
    private Button addAddress;
    private ImageButton editAddressBTN;
    private ChipGroup filtersChipGroup;
    private ChipGroup availableItemsChipGroup;

    /**
     * Set to true only by a successful PPC_GET_CARD_RESPONSE. Each card spinner selection and each
     * started payment resets it, so a saved-card payment always waits for a fresh reply about the
     * currently chosen card.
     */
    private boolean ppcGetCardResponse = false;
    /**
     * Security code field; the get-card reply makes it visible, and every payment path that builds
     * a PaymentCardInfo requires it to be filled.
     */
    private EditText cvcCvvCode;

    /**
     * E-mail used for the order and the payment messages. The email spinner listener lowercases
     * it, and isEmailValid refreshes it from the free-text field whenever that field is visible.
     */
    private String selectedEmail = "";
    /**
     * Delivery address text sent with the order update. It is empty until a spinner selection or
     * an address dialog sets it, and updateOrderWithEmailAndAddressNew sends a null address while
     * it stays empty.
     */
    private String selectedAddress = "";
    /**
     * The adding* fields mirror the saved address picked in the address spinner, or the values
     * last saved through the edit dialog.
     */
    private String addingAddress = "";
    private String addingCity = "";
    private String addingRegion  = "";
    private String addingCountry = "";
    private String addingPostcode = "";
    private String addingCompany  = "";
    private String addingName  = "";

    /**
     * The new* fields hold the values read from the add or edit address dialog on its last Save
     * press, whether or not the database write succeeded.
     */
    private String newAddress = "";
    private String newCity = "";
    private String newRegion  = "";
    private String newCountry = "";
    private String newPostcode = "";
    private String newCompany  = "";

    /**
     * Nickname from showCardName; the save-card button stores the card under this name and refuses
     * it when a card with the same name already exists.
     */
    private String addedCardName = "";
    private String newName = "";

    /**
     * Spinner texts of the saved addresses, followed by a final "Another address" entry;
     * savedAddressesWithDetails lists the same addresses without that extra entry, so positions
     * below the last one line up.
     */
    private List<String> savedAddresses = new ArrayList<>();
    private ArrayList<Address> savedAddressesWithDetails = new ArrayList<>();

    private View alertDialogEditTextView;
    private View alertDialogChecBoxView;

    private User user;

    private DatabaseManager db;

    /**
     * These two flags make each payment message go out at most once per activity instance; the
     * send methods set them after a successful send and nothing here clears them.
     */
    private boolean isPreAuthSystemMessageSent = false;
    private boolean isSaleSystemMessageSent = false;

    /**
     * Both fields are initialised first in onCreate, because loadPin, the receiver and the card
     * setup read or write preferences right away.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Counts wrong PIN entries and only ever increases; the MOTO PIN dialog rejects every PIN once
     * it reaches 3.
     */
    private Integer pinEntries = 0;

    /**
     * Keeps the history insert in the availability handler to one run per instance, even when the
     * availability reply is delivered more than once.
     */
    private boolean isHistoryItemAdded = false;

    private Spinner emailSpinner;
    private Spinner addressSpinner;
    private Spinner incognitoSpinner;
    /**
     * Backing array of addressAdapter; the edit dialog writes the new street text into it at index
     * placement and then notifies the adapter so the spinner shows the change.
     */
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

    /**
     * Position of the saved address last chosen in the address spinner. It stays null until such a
     * choice is made, and showEditAddressAlertDialog uses it to index the address lists.
     */
    private Integer placement;
    /**
     * In-stock variants in the same order as the chips of availableItemsChipGroup and the entries
     * of variantsInStockText, so one index refers to the same variant in all three.
     */
    private List<Variant> variantsInStock;

    private ImageView image;
    private ImageView intesaImage;
    private ImageView verifiedByVisaImage;
    private ImageView masterCardSecurityCodeImage;

    /**
     * Name of the private preference file that holds the PIN and incognito switches, the card
     * choices, the terms acceptance and the last filter value.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String PINCHECKED = "pinChecked";
    /**
     * These are static, so every instance of this activity shares them. The last call to loadPin()
     * decides their values (this and incognitoChecked).
     */
    public static boolean pinIsChecked;
    public static final String INCOGNITO = "incognitoChecked";
    /**
     * Read in loadPin from the "incognitoChecked" key; when it is true, startMotoPayment and
     * startClassicalPayment go straight to the payment without a PIN dialog.
     */
    public static boolean incognitoChecked;
    /**
     * Last filter value read back from the "variantID" preference, written into the history row;
     * it is "id" when no filter chip was ever clicked.
     */
    public String variantID;

    /**
     * ID of the checked available-item chip, or null when none is checked; a multi_variant payment
     * cannot start while it is null or empty.
     */
    private String mSelectedVariantId = null;
    /**
     * Set by paymentConfirmed from the product type; when it is true, the payment messages and the
     * 3D form carry mSelectedVariantId, and otherwise an empty variant id.
     */
    private boolean isMultivariate = false;
    /**
     * Running count of checked chips over both chip groups, kept by changeListener and never
     * allowed below zero.
     */
    private int chipNumber = 0;

    private List<String> selectedVariantNames = new ArrayList<>();
    private List<String> selectedVariantValues = new ArrayList<>();
    /**
     * Maps an attribute name to its checked filter value; an empty map means no filter is active
     * and every in-stock chip is shown.
     */
    private HashMap<String, String> selectedVariants = new HashMap<>();
    /**
     * Label of each in-stock chip, such as "1500 RSD, Red, M"; the filter click handler matches
     * selected values against these texts.
     */
    private List<String> variantsInStockText = new ArrayList<>();
    /**
     * One ChipGroup per variant attribute. setFilters clears and refills it, and
     * selectSelectedVariant searches it for the preselected values.
     */
    private List<ChipGroup> filterChipGroups = new ArrayList<>();

    private static final String ENCODER_ENCODING = "utf-8";

    /**
     * Set by getIntentData from the launching intent; it supplies the merchant, product, shop URL,
     * shop name, connector and variant used in the availability request and in the payment
     * messages.
     */
    private StaticQrCodeTransferObject qrCodeTransferObject;

    /**
     * Built in openTransactionResult and handed to TransactionResultActivity as the "update_order"
     * extra.
     */
    private SnaPiUpdateOrderEmailAndAddressResponseMessage updateOrder;

    /**
     * Receives only the four actions added in registerReceiver, through LocalBroadcastManager, so
     * it runs on the main thread and can touch the views directly.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before any action is handled, the saved-card spinner visibility is refreshed from
            // the primary card preference and the "count" value, which defaults to 0 when it is
            // missing.
            String primaryCard = sharedPreferences.getString("primary_card", "last_used");
            int count = sharedPreferences.getInt("count", 0);
            // With a non-incognito preference and a nonzero count, the spinner is shown, its
            // current text becomes selectedCard, and count is pinned to 1; otherwise the spinner
            // is hidden.
            if (!primaryCard.equals("incognito") && count != 0) {
                cardSpinner.setVisibility(View.VISIBLE);
                selectedCard = cardSpinner.getSelectedItem().toString();
                editor.putInt("count", 1);
            } else {
                cardSpinner.setVisibility(View.GONE);
            }
            editor.apply();
            try {
                // A null action makes requireNonNull throw; the outer catch only logs it, so a
                // malformed broadcast is dropped after the spinner refresh above has already run.
                switch (Objects.requireNonNull(action)) {
                    case "MainIntentService.PPC_GET_CARD_RESPONSE":
                        Log.d(TAG, "PPC_GET_CARD_RESPONSE");
                        try {
                            // A missing "success" extra counts as failure. On success the CVC
                            // field is shown and ppcGetCardResponse lets paymentConfirmed continue
                            // with the saved card.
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
                        // A missing, empty or non-numeric stock extra yields 0, which is handled
                        // the same as an explicit out-of-stock reply.
                        int stackCount = getProductStackCount(intent);
                        if (success) {
                            // A successful reply with zero stock shows a message and closes the
                            // screen, so no form is shown for an unavailable product.
                            if (stackCount == 0) {
                                Toast.makeText(CustomerPaymentActivityStaticQr.this.getApplicationContext(),
                                        R.string.product_out_of_stock_message, Toast.LENGTH_SHORT).show();
                                CustomerPaymentActivityStaticQr.this.finish();
                            } else {
                                // The payload travels as a Serializable extra; when it is missing,
                                // nothing below runs and the progress bar stays, so the timeout
                                // can close the screen.
                                paymentData = (PaymentDataDto) intent.getSerializableExtra("payment_data_dto");
                                if (paymentData != null) {
                                    // The flag is set after the insert attempt whether or not the
                                    // insert succeeded, so a failed insert is not retried on later
                                    // broadcasts.
                                    if (!isHistoryItemAdded) {
                                        Log.d(TAG, "cid: " + paymentData.getConnectorId()
                                                + " sid: " + paymentData.getSagaId()
                                                + " values: " + paymentData.getSelectedVariant());
                                        // Reads the last filter value stored by a filter chip
                                        // click, with "id" when no filter was clicked yet.
                                        variantID = sharedPreferences.getString("variantID", "id");
                                        // addHistoryItem reports failure as -1; any other return
                                        // value counts as success here.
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
                                    Log.d(TAG, "setVariants");
                                    // The product type decides whether setFilters and
                                    // setInitialVariants build variant chips ("multi_variant") or
                                    // hide those sections.
                                    String type = paymentData.getType();
                                    // Shows the content, hides the progress bar and fills the
                                    // labels; from then on the timeout in
                                    // finishActivityAfterTimeout no longer closes the screen.
                                    setUI(paymentData.getPaymentItem(), paymentData.getAmount(),
                                            paymentData.getCurrency(), paymentData.getDescription(),
                                            paymentData.getImagesThumb());
                                    // Filters are built before the available items, and
                                    // selectSelectedVariant runs last, because it searches both
                                    // filterChipGroups and availableItemsChipGroup, which these
                                    // two calls create.
                                    setFilters(type, paymentData.getVariantNames(), paymentData.getVariantValues());
                                    setInitialVariants(type, paymentData.getVariants(), paymentData.getVariantNames());
                                    paymentData.getVariants();
                                    SelectedVariant selectedVariant = paymentData.getSelectedVariant();
                                    // A null selected variant makes selectSelectedVariant throw
                                    // inside its own try, where it is only logged, so the chips
                                    // simply stay unselected.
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
                    // Passes the response object and the PREAUTH2 transaction type to
                    // TransactionResultActivity, then closes this screen; FLAG_ACTIVITY_CLEAR_TOP
                    // reuses an existing instance of that screen on the task stack.
                    case "MainIntentService.SNAPI2_PREAUTH_RESPONSE": {
                        Log.d(TAG, "SNAPI2_PREAUTH_RESPONSE");
                        SnaPiPreAuthResponseMessage2 response = (SnaPiPreAuthResponseMessage2) intent.getSerializableExtra("preauth_response");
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
                        SnaPiPostAuthResponseMessage response = (SnaPiPostAuthResponseMessage) intent.getSerializableExtra("postauth_response");
                        if (response != null) {
                            // Approval needs both isSuccess and a transaction response equal to
                            // "approved" in any letter case; a null transaction response throws
                            // and is logged by the outer catch.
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
        // Also receives the unchecks that ChipGroup single selection performs when another chip in
        // the same group is checked, so the count follows every state change.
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

        // The layout has to be inflated before initializeControls looks up the views it binds.
        setContentView(R.layout.activity_customer_payment_static_qr);

        // Opens the preference file and its editor before loadPin and initializeControls, which
        // both read from it.
        sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Refreshes the two static flags from preferences for this instance; the last instance to
        // call loadPin sets them for every instance.
        loadPin();

        // getIntentData may call finish(), but finish() does not leave onCreate, so the setup
        // calls below still run.
        getIntentData();
        // Creates the validator, the database manager, the active user, the card helper and the
        // cached client that initializeControls and the availability request depend on.
        initializeInstances();
        initializeControls();
        // The receiver is registered before the availability request is sent, so the reply cannot
        // arrive while nothing is listening.
        registerReceiver();

        try {
            // Without a network, only a message is shown and no request is sent; the timeout below
            // then closes the screen after five seconds while it is in front.
            if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                // A connected client sends the availability request at once; a missing or
                // disconnected client goes through checkService first.
                if(client != null && client.isConnected()) {
                    checkProductAvailabilityNew();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_connection, Toast.LENGTH_SHORT).show();
                    try {
                        // Creates a client when SessionData has none, starts the background
                        // service and asks it by broadcast to reconnect.
                        checkService();

                        // Pauses the calling thread for two seconds before retrying the request;
                        // an interrupt only cuts the pause short. The retry is sent only if the
                        // client is connected by then.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkProductAvailabilityNew();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e("QRCPMA.handleRequest", ex.toString());
        }
        // Armed on every onCreate, whether or not a request went out, so a reply that never
        // arrives still ends in a closed screen.
        finishActivityAfterTimeout();

        // With no saved card in the spinner, the typed-card fields are shown at once and the
        // session card name is set to the no-card sentinel that getPaymentCardInfo and the web
        // form check.
        if(cardSpinner == null || cardSpinner.getSelectedItem() == null) {
            cardNumberInco.setVisibility(View.VISIBLE);
            expirationLayoutInco.setVisibility(View.VISIBLE);
            incognitoSpinnerLayout.setVisibility(View.VISIBLE);
            saveCardCheckBox.setVisibility(View.VISIBLE);
            SessionData.setSelectedPaymentCardName("No card are defined");
        }

        // A saved address selected in the spinner shows the edit button; with none, the
        // add-address button is shown instead.
        if(addressSpinner != null && addressSpinner.getSelectedItem() != null) {
            addAddress.setVisibility(View.GONE);
            editAddressBTN.setVisibility(View.VISIBLE);
        } else {
            addAddress.setVisibility(View.VISIBLE);
            editAddressBTN.setVisibility(View.GONE);
        }

        // The terms checkbox starts from the stored acceptance, so a user who accepted once finds
        // it already checked on the next visit.
        boolean PAYMENT_CONDITIONS_ACCEPTED = sharedPreferences.getBoolean("paymentConditions", false);

        // The listener is attached before setChecked(true) runs below, so restoring the checked
        // state writes the same true value back through apply().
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
     * Builds the first-version availability request from the QR data, the chosen e-mail and a full
     * address text. The address spinner's street text is matched case-insensitively against the
     * saved addresses; on a match it is replaced by the full detail text, and when several match,
     * the last one wins.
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
            tmpAddress = addressSpinner.getSelectedItem().toString().toLowerCase();
            ArrayList<Address> all = db.getAddressesWithDetails(user.getId());
            for(int i = 0; i < all.size(); i++) {
                if(all.get(i).getAddress().toLowerCase().equals(tmpAddress)) {
                    tmpAddress = "Name: " + all.get(i).getName() + ", Address: " + all.get(i).getAddress() + ", City: " + all.get(i).getCity() + ", Region: " + all.get(i).getRegion() + ", Country: " + all.get(i).getCountry() + ", Postcode: " + all.get(i).getPostcode() + ", Company: " + all.get(i).getCompany();
                }
            }
        }

        address = tmpAddress;

        if(emailSpinner != null && emailSpinner.getSelectedItem() != null) {
            // A spinner entry that is blank after trimming is sent as an empty e-mail rather than
            // as whitespace.
            if (emailSpinner.getSelectedItem().toString().trim().length() == 0) {
                email  = "";
            } else {
                email = emailSpinner.getSelectedItem().toString();
            }
        } else {
            // Without an e-mail spinner selection the free-text field is used; when neither
            // exists, the e-mail stays empty.
            if(emailEditText != null && emailEditText.getText() != null) {
                email = emailEditText.getText().toString();
            }
        }

        merchantId = qrCodeTransferObject.getMerchantId();
        productId = qrCodeTransferObject.getProductId();
        shopUrl = qrCodeTransferObject.getShopUrl();
        shopName = qrCodeTransferObject.getShopName();

        // Sends no saga ID with the request.
        String sagaId = null;

        sendSystemMessageToCheckProductAvailability(merchantId, productId, shopUrl, shopName, email, address, sagaId);
    }

    /**
     * Sends the second-version availability request that onCreate uses; it differs from
     * checkProductAvailability in also sending the connector and variant IDs taken from the QR
     * transfer object.
     */
    private void checkProductAvailabilityNew() {
        Log.d("CPASQC", "checkProductAvailability");
        String customerAddress = "";
        String customerEmail;

        if (addressSpinner != null && addressSpinner.getSelectedItem() != null) {
            customerAddress = this.addressSpinner.getSelectedItem().toString().toLowerCase();
            ArrayList<Address> addresses = db.getAddressesWithDetails(user.getId());
            for (int i = 0; i < addresses.size(); i++) {
                // The comparison is case-insensitive. When no saved address matches, the
                // lowercased spinner text itself is sent as the address.
                if (addresses.get(i).getAddress().toLowerCase().equals(customerAddress)) {
                    customerAddress = "Name: " + addresses.get(i).getName() + ", Address: " + addresses.get(i).getAddress() + ", City: " + addresses.get(i).getCity() + ", Region: "
                            + addresses.get(i).getRegion() + ", Country: " + addresses.get(i).getCountry() + ", Postcode: " + addresses.get(i).getPostcode() + ", Company: " + addresses.get(i).getCompany();
                }
            }
        }

        if (this.emailSpinner != null && this.emailSpinner.getSelectedItem() != null) {
            if (this.emailSpinner.getSelectedItem().toString().trim().length() == 0) {
                customerEmail = "";
            } else {
                customerEmail = this.emailSpinner.getSelectedItem().toString();
            }
        } else if (this.emailEditText != null && this.emailEditText.getText() != null) {
            customerEmail = this.emailEditText.getText().toString();
        } else {
            // The explicit empty fallback makes sure customerEmail is always assigned before it is
            // sent.
            customerEmail = "";
        }

        sendSystemMessageToCheckProductAvailabilityNew(
                qrCodeTransferObject.getMerchantId(),
                qrCodeTransferObject.getProductId(),
                qrCodeTransferObject.getShopUrl(),
                qrCodeTransferObject.getShopName(),
                customerEmail,
                customerAddress,
                null,
                qrCodeTransferObject.getConnectorId(),
                qrCodeTransferObject.getVariantId()
        );
    }

    /**
     * Closes the screen five seconds after onCreate if the product reply has not yet replaced the
     * progress bar and the screen is still in front.
     */
    private void finishActivityAfterTimeout() {
        Log.d("CPASQC", "finishActivityAfterTimeout");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A successful availability reply hides the progress bar through setUI, so the
                // screen stays open; a paused screen is also left alone because isFormActive is
                // false then.
                if (progressBar.getVisibility() == View.VISIBLE && isFormActive) {
                    Toast.makeText(getApplicationContext(), R.string.customer_payment_timeout, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, 5000); // 5000 milliseconds = 5 seconds
    }

    @Override
    protected void onStop() {
        Log.d("CPASQC", "onStop");
        super.onStop();
    }

    public void loadPin(){
        // The literal keys equal PINCHECKED and INCOGNITO; both flags default to false when the
        // preference file has no value yet.
        pinIsChecked = sharedPreferences.getBoolean("pinChecked",false);
        incognitoChecked = sharedPreferences.getBoolean("incognitoChecked", false);
    }

    private void getIntentData() {
        // The QR data arrives as a Serializable extra; when it is missing, a message is shown and
        // the activity is closed, and the field stays null.
        StaticQrCodeTransferObject qrCodeTransferObject = (StaticQrCodeTransferObject) getIntent().getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);
        if (qrCodeTransferObject == null) {
            Toast.makeText(this, R.string.qr_code_error_reading_message, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.qrCodeTransferObject = qrCodeTransferObject;
        }
    }

    private void initializeInstances() {
        cardValidator = new CardValidator();
        // The database manager comes from a shared getInstance, and the active user is read from
        // it once here and reused by the later queries and messages.
        db = DatabaseManager.getInstance(this);
        user = db.getActiveUser();
        cardHelper = new CardHelper();
        // The client may still be null here; onCreate and onResume call checkService, which
        // creates one when it is missing.
        client = SessionData.getClient();
    }

    @Override
    protected void onPause() {
        Log.d("CPASQC", "onPause");
        super.onPause();
        try {
            // Unregistering on every pause means replies that arrive while the screen is in the
            // background are not received by this activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
        // Stops the timeout in finishActivityAfterTimeout from closing a screen that is not in
        // front.
        isFormActive = false;
    }

    @Override
    protected void onResume() {
        Log.d("CPASQC", "onResume");
        super.onResume();
        isFormActive = true;
        // Registers again after a pause; the flag keeps the first onResume, which follows
        // onCreate's registration, from adding a duplicate.
        registerReceiver();
        // Makes sure a client exists, the background service runs and a reconnect is requested
        // whenever the screen comes back to the front.
        checkService();
    }

    @Override
    protected void onDestroy() {
        Log.d("CPASQC", "onDestroy");
        super.onDestroy();
        try {
            // The receiver may already be unregistered by onPause; any exception from
            // unregistering twice is caught and logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * First-version request without the customer's e-mail and address.
     */
    private void sendSystemMessageToCheckProductAvailability(String merchantId, String productId, String shopUrl, String shopName, String sagaId) {
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            // Sends only with a connected client that has a user name; otherwise the request is
            // dropped without notice.
            if (client != null && client.isConnected() && client.getUserName() != null) {
                // The sender address is the user name, then "@", the service host and a fixed
                // resource part.
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                String customerId = client.getUserName();
                // The customer ID is the user name up to the first underscore, so a user name
                // "abc_xyz" gives the customer ID "abc"; a name without an underscore is used
                // whole.
                if (customerId.indexOf("_") != -1) {
                    customerId = customerId.substring(0, customerId.indexOf("_"));
                }
                SnaPiProductAvailabilityRequestMessage snaPiProductAvailabilityRequestMessage = new SnaPiProductAvailabilityRequestMessage("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, sagaId);
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Second-version request without the customer's e-mail and address.
     */
    private void sendSystemMessageToCheckProductAvailabilityNew(String merchantId, String productId, String shopUrl, String shopName, String sagaId, String connectorId) {
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                String customerId = client.getUserName();
                if (customerId.indexOf("_") != -1) {
                    customerId = customerId.substring(0, customerId.indexOf("_"));
                }
                // the connector is a fixed test address here, not the connectorId argument
                SnaPiProductAvailabilityRequestMessage2 snaPiProductAvailabilityRequestMessage2 = new SnaPiProductAvailabilityRequestMessage2("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, sagaId, "+shopbridge@host.example/test");
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage2);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * First-version request that also carries the customer's e-mail and address text;
     * checkProductAvailability and sendInfo use it.
     */
    private void sendSystemMessageToCheckProductAvailability(String merchantId, String productId, String shopUrl, String shopName, String customerEmail, String customerAddress, String sagaId) {
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                String customerId = client.getUserName();
                if (customerId.indexOf("_") != -1) {
                    customerId = customerId.substring(0, customerId.indexOf("_"));
                }
                // The argument order matters: the e-mail and address come between the customer ID
                // and the saga ID.
                SnaPiProductAvailabilityRequestMessage snaPiProductAvailabilityRequestMessage = new SnaPiProductAvailabilityRequestMessage("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, customerEmail, customerAddress, sagaId);
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Second-version request with e-mail, address, connector ID and variant ID;
     * checkProductAvailabilityNew uses it, and the reply arrives as
     * SNAPI_PRODUCT_AVAILABILITY_RESPONSE.
     */
    private void sendSystemMessageToCheckProductAvailabilityNew(String merchantId, String productId, String shopUrl, String shopName, String customerEmail, String customerAddress, String sagaId, String connectorId, String variantId) {
        Log.i("CPASQC", "connectorId: " + connectorId + " productId: " + productId + " merchantId: " + merchantId);
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                String customerId = client.getUserName();
                if (customerId.indexOf("_") != -1) {
                    customerId = customerId.substring(0, customerId.indexOf("_"));
                }
                // Unlike the shorter overload, this passes the connectorId argument through to the
                // message.
                SnaPiProductAvailabilityRequestMessage2 snaPiProductAvailabilityRequestMessage2 = new SnaPiProductAvailabilityRequestMessage2("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, customerEmail, customerAddress, sagaId, connectorId, variantId);
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage2);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Second-version order update that also carries the saga and connector IDs;
     * updateOrderWithEmailAndAddressNew passes the merchant ID as clientId and a null saga ID.
     */
    private void sendSystemMessageToUpdateOrderNew(String clientId, String orderId, String customerEmail, String customerAddress, String sagaId, String connectorId) {
        Log.d("CPASQC", "sendSystemMessageToUpdateOrder2: " + clientId + ", " + orderId + ", " + customerEmail + ", " + customerAddress);
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                // The sender's user name is used unchanged here; the underscore trimming of the
                // availability requests is not applied.
                SnaPiUpdateOrderEmailAndAddressRequestMessage2 snaPiUpdateOrderEmailAndAddressRequestMessage2 = new SnaPiUpdateOrderEmailAndAddressRequestMessage2("rs.tp.snapi.demo",
                        from, orderId, customerEmail, customerAddress, clientId, sagaId, connectorId);
                client.sendSystemMessage(snaPiUpdateOrderEmailAndAddressRequestMessage2);
            }
        } catch (Exception e) {
            Log.e("CPASQC", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * First-version order update with only the client ID, order ID, e-mail and address.
     */
    private void sendSystemMessageToUpdateOrder(String clientId, String orderId, String customerEmail, String customerAddress) {
        Log.d("CPASQC", "sendSystemMessageToUpdateOrder: " + clientId + ", " + orderId + ", " + customerEmail + ", " + customerAddress);
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                SnaPiUpdateOrderEmailAndAddressRequestMessage snaPiUpdateOrderEmailAndAddressRequestMessage = new SnaPiUpdateOrderEmailAndAddressRequestMessage("rs.tp.snapi.demo",
                        from, orderId, customerEmail, customerAddress, clientId);
                client.sendSystemMessage(snaPiUpdateOrderEmailAndAddressRequestMessage);
            }
        } catch (Exception e) {
            Log.e("CPASQC", Objects.requireNonNull(e.getMessage()));
        }
    }

    private void fillUserEmailField() {
        if (user != null) {
            user.getEmail();
        }
    }

    /**
     * Uses the session client when SessionData has one. Otherwise it builds a client for the fixed
     * application name with the server settings from ServerInfo and stores it in SessionData, so
     * later calls share it.
     */
    private void checkService() {
        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }
        // The background service is started on every call, whether or not the client is already
        // connected.
        startService();
        if (client != null && !client.isConnected()) {
            // The reconnect broadcast is skipped while the client reports a reconnect in progress,
            // so repeated calls do not stack reconnect requests.
            if (!client.isReconnectingInProgress()) {
                sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
            }
        }
    }

    private void sendBroadcastMessage(String action) {
        Intent i = new Intent();
        i.setAction(action);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void startService() {
        try {
            // Any exception from starting the service is logged together with its stack trace and
            // not passed on.
            BootIntentReceiver.startService(CustomerPaymentActivityStaticQr.this);
        } catch (Exception e) {
            Log.e("CA.startService()", e.toString(), e);
        }
    }

    /**
     * Synchronized, and guarded by mBroadcastReceiverIsRegistered, so calls from onCreate and
     * onResume register the receiver only once.
     */
    private synchronized void registerReceiver() {
        if (!mBroadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("MainIntentService.PPC_GET_CARD_RESPONSE");
            filter.addAction("MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE");
            filter.addAction("MainIntentService.SNAPI_POSTAUTH_RESPONSE");
            filter.addAction("MainIntentService.SNAPI2_PREAUTH_RESPONSE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
            mBroadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Applies the variant preselected in the reply. Each option value checks and clicks every
     * filter chip with the same text; callOnClick runs the filter handler after setChecked(true),
     * so that handler treats the click as a selection.
     */
    private void selectSelectedVariant(SelectedVariant selectedVariant) {
        try {
            String selectedCVariant = null;
            // Option values are compared with chip texts exactly; the values are not trimmed or
            // case-folded here.
            HashMap<String, String> options = selectedVariant.getOptions();
            for (Map.Entry<String, String> entry : options.entrySet()) {
                for (ChipGroup group : filterChipGroups) {
                    for (int i = 0; i < group.getChildCount(); i++) {
                        Chip chip = (Chip) group.getChildAt(i);
                        if (chip.getText().equals(entry.getValue())) {
                            selectedCVariant = chip.getText().toString();
                            Log.d("CPASQC", "SelectedCVariant: " + selectedCVariant);
                            chip.setChecked(true);
                            chip.callOnClick();
                        }
                    }
                }
            }
            // Only a single-option variant also picks an available item: the first chip whose
            // comma-separated parts, once trimmed, include the last matched value. For example,
            // with the value "Red", the chip "1200 RSD, Red, M" splits into "1200 RSD", "Red" and
            // "M" and is checked.
            if (options.size() == 1) {
                for (int i = 0; i < availableItemsChipGroup.getChildCount(); i++) {
                    Chip chip = (Chip) availableItemsChipGroup.getChildAt(i);
                    String chipText = chip.getText().toString();
                    String[] chipTextArray = chipText.split(",");
                    boolean hasMatch = false;
                    for (String s : chipTextArray) {
                        if (s.trim().equals(selectedCVariant)) {
                            chip.setChecked(true);
                            chip.callOnClick();
                            hasMatch = true;
                            break;
                        }
                    }
                    // Stops at the first matching chip, because the group allows a single
                    // selection and a second click would replace the choice.
                    if (hasMatch) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Parses the stock count sent as a string extra; "12" gives 12, while null, "" or "abc" give
     * 0, which the caller treats as out of stock.
     */
    private int getProductStackCount(Intent intent) {
        String productStack = intent.getStringExtra("product_stock_count");
        if (productStack != null && !productStack.isEmpty()) {
            try {
                return Integer.parseInt(productStack);
            } catch (NumberFormatException e) {
                Log.e("CPASQC", e.getMessage());
            }
        }
        return 0;
    }


    /**
     * Fills the product labels and the thumbnail. The currency argument is not used; the price
     * always gets the " RSD" suffix, so "1500" is shown as "1500 RSD".
     */
    private void setUI(String item, String total, String currency, String description, String imagesThumb) {
        llContent.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        this.item.setText(item);
        this.total.setText(total + " RSD");
        // An empty or missing description is shown as "/", so the HTML parser below always gets
        // text.
        if (description == null || description.isEmpty())
            description = "/";
        // The HTML flag overload exists from API 24; older devices use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.description.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.description.setText(Html.fromHtml(description));
        }
        // With no thumbnail argument, a placeholder icon is set first and the payment data's own
        // thumbnail value is then passed to the loader, with the same placeholder for failures.
        if (imagesThumb == null || imagesThumb.isEmpty() || imagesThumb.equals("")) {
            image.setImageResource(R.drawable.ic_baseline_image_24);
            String[] imagesThumbArray = new String[]{paymentData.getImagesThumb()};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        } else {
            String[] imagesThumbArray = new String[]{imagesThumb};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        }

    }

    /**
     * List overload: uses the first thumbnail path. Known demo items get their public thumbnail
     * URLs; other paths are prefixed with a fixed server base before loading.
     */
    private void setUI(String item, String total, String currency, String description, List<String> imagesThumbs) {
        llContent.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        this.item.setText(item);
        this.total.setText(total + " RSD");
        if (description == null || description.isEmpty())
            description = "/";
        //edit description
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.description.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.description.setText(Html.fromHtml(description));
        }


        // An empty list or an empty first path falls back to the payment data's single thumbnail
        // value.
        if (imagesThumbs.isEmpty() || imagesThumbs.get(0).equals("")) {
            image.setImageResource(R.drawable.ic_baseline_image_24);
            String[] imagesThumbArray = new String[]{paymentData.getImagesThumb()};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        } else {
            if (DemoItemPublicImageUrls.isDemoItem(item)) {
                String[] imagesThumbArray = DemoItemPublicImageUrls.getPublicThumbnailUrls(item);
                PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
            } else {
                String[] imagesThumbArray = new String[]{"http://192.168.15.201:1337" + imagesThumbs.get(0)};
                PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
            }
        }
    }

    /**
     * For "multi_variant" products, builds one heading plus one labelled single-selection
     * ChipGroup per attribute; names and values are parallel lists, and each value entry is a
     * comma-separated list of options. Any other type hides the variants card.
     */
    private void setFilters (String trxType,
                             List<String> variantAttributeName,
                             List<String> variantAttributeValue) {

        CardView cv_variants_with_attributes =  findViewById(R.id.cv_variants_with_attributes);

        if (trxType != null && trxType.equals("multi_variant")) {
            // draw Filter chips here
            Log.d("CPASQC", "multi_variant" + " - N: "  + variantAttributeName.toString()
                    + " V: " + variantAttributeValue.toString());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout llProductNewItem = findViewById(R.id.ll_product_new_item);
            llProductNewItem.setOrientation(LinearLayout.VERTICAL);
            // Only the tracking list is cleared; views already added to the layout are kept, and
            // this call appends new ones.
            filterChipGroups.clear();

            //-----FILTER HEADING-----//
            final TextView filtersHeading = new TextView(getApplicationContext());
            filtersHeading.setText("Filter variants");
            filtersHeading.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
            filtersHeading.setTextSize(16);
            filtersHeading.setTypeface(null, Typeface.BOLD);

            filtersHeading.setPadding(0, 0, 0, 12);
            llProductNewItem.addView(filtersHeading);
            //-----/FILTER HEADING-----//


            for (int i = 0; i < variantAttributeValue.size(); i++) {

                LinearLayout perFilterLayout = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                perFilterLayout.setOrientation(LinearLayout.VERTICAL);
                llProductNewItem.addView(perFilterLayout);

                final TextView filterName = new TextView(getApplicationContext());
                filterName.setText(variantAttributeName.get(i));

                filterName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
                filterName.setTextSize(12);
                filterName.setTypeface(null, Typeface.BOLD);

                filterName.setPadding(0, 2, 0, 0);
                perFilterLayout.addView(filterName);

                // Values are split on bare commas and each chip text is trimmed, so "Red, Blue"
                // yields the chips "Red" and "Blue".
                List<String> filterOption = Arrays.asList(variantAttributeValue.get(i).split(","));

                // Each attribute gets its own group, which is kept in filterChipGroups so
                // selectSelectedVariant can find its chips later.
                filtersChipGroup = new ChipGroup(this);
                filterChipGroups.add(filtersChipGroup);
                perFilterLayout.addView(filtersChipGroup);

                filtersChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(ChipGroup group, int checkedId) {
                        Chip chip = group.findViewById(checkedId);
                    }
                });

                for (int j = 0; j < filterOption.size(); j++) {

                    // Inflated without a parent, so the chip layout's root attributes apply once
                    // addView places the chip in its group.
                    Chip chip = (Chip) LayoutInflater.from(this).inflate(R.layout.chip_filter_item, null, false);
                    chip.setText(filterOption.get(j).trim());
                    // Generated IDs give each chip a unique ID, which ChipGroup needs to track the
                    // single checked chip.
                    chip.setId(ViewCompat.generateViewId());
                    chip.setCloseIconVisible(false);

                    // Shares the counting listener with the available-item chips, so chipNumber
                    // covers both groups.
                    chip.setOnCheckedChangeListener(changeListener);

                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The handler first finds the attribute that owns the clicked text, by
                            // scanning all value lists and comparing trimmed options with the chip
                            // text.
                            String attributeName = "";
                            // The break leaves only the inner loop, so when two attributes offer
                            // the same text, the later attribute wins.
                            Chip curChip = ((Chip) v);
                            boolean active = ((Chip) v).isChecked();
                            String clickedFilter = curChip.getText().toString();

                            for (int i = 0; i < variantAttributeValue.size(); i++) {
                                List<String> filterOption = Arrays.asList(variantAttributeValue.get(i).split(","));
                                for (int j = 0; j < filterOption.size(); j++) {
                                   if (filterOption.get(j).trim().equals(clickedFilter)) {
                                       attributeName = variantAttributeName.get(i);
                                       //--------------------------SHARED PREFERENCES-----------------------------------------//
                                       editor.putString("variantID", filterOption.get(j));
                                       editor.apply();
                                       break;
                                   }
                                }
                            }

                            // Reads back the value written just above; apply() has already updated
                            // the in-memory preferences, so the new value is returned.
                            variantID = sharedPreferences.getString("variantID", "id");

                            // Writes the filter value into the history row of this order; -1 means
                            // the update failed, and that is only logged.
                            long orderId = db.updateHistoryVariant(paymentData.getOrderId(), variantID);
                            if (orderId != -1)
                                Log.d("CPASQC", paymentData.getTransactionType());
                            else {
                                Log.d("CPASQC", "history item not added");
                            }

                            //--------------------------/SHARED PREFERENCES-----------------------------------------//

                            if (active) {
                                // A checked chip becomes the selection for its attribute,
                                // replacing any earlier value of the same attribute in the map.
                                selectedVariants.put(attributeName, clickedFilter);

                                // Only the clicked value is tested here, and as a substring of the
                                // whole chip text including its price part; matching chips are
                                // shown and enabled, all others are hidden, and every chip is
                                // unchecked.
                                for (int i = 0; i < variantsInStockText.size(); i++) {
                                    if (variantsInStockText.get(i).contains(clickedFilter)) {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                    } else {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(false);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.GONE);
                                    }
                                }

                            }
                            else {
                                // An unchecked chip drops its attribute from the selection. With
                                // nothing left every chip is shown again; otherwise each chip is
                                // tested against all remaining values.
                                selectedVariants.remove(attributeName);
                                if (selectedVariants.isEmpty()) {
                                    // no selected filters - show all
                                    for (int i = 0; i < variantsInStock.size(); i++) {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                    }

                                }
                                else {
                                    for (int i = 0; i < variantsInStockText.size(); i++) {
                                        // A chip stays shown only when its text contains every
                                        // selected value.
                                        boolean matchesAll = true;
                                        // Substring tests over the full chip text: a chip stays
                                        // visible only when no remaining selected value is missing
                                        // from it.
                                        for (Map.Entry<String, String> m :selectedVariants.entrySet()){
                                            if (!variantsInStockText.get(i).contains(m.getValue())) {
                                                matchesAll = false;
                                            }
                                        }
                                        if (matchesAll) {
                                            ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                            availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                            availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                        } else {
                                            ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                            availableItemsChipGroup.getChildAt(i).setEnabled(false);
                                            availableItemsChipGroup.getChildAt(i).setVisibility(View.GONE);

                                        }
                                    }
                                }
                            }
                        }
                    });

                    filtersChipGroup.addView(chip);
                    // Single selection lets only one filter per attribute be checked, so at most
                    // one value per attribute sits in selectedVariants.
                    filtersChipGroup.setSingleSelection(true);
                }
            }
        } else {
            cv_variants_with_attributes.setVisibility(View.GONE);
            Log.d("CPASQC", "basic");
        }
    }

    /**
     * Builds one spinner per attribute whose first entry is the attribute name, followed by that
     * attribute's comma-split values with their spaces kept; the spinners go into a new layout
     * that this method does not attach to any view.
     */
    private void populateSpinnersDynamically(List<String> variantAttributeName,
                                            List<String> variantAttributeValue) {

        LinearLayout linear=new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        for (int  i = 0; i < variantAttributeName.size(); i++) {

             Spinner spin = new Spinner(getApplicationContext());

             List<String> variantItems = new ArrayList<String>();
             variantItems.add(variantAttributeName.get(i));
             variantItems.addAll(Arrays.asList(variantAttributeValue.get(i).split(",")));

             ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                     android.R.layout.simple_spinner_item, variantItems);
             adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
             spin.setAdapter(adapter);

             spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                 @Override
                 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                     // Position 0 is the attribute name entry; both branches only log.
                     if (pos == 0) {
                           Log.d("CPASQC", "onItemSelected position == 0");
                     }
                     else {
                           Log.d("CPASQC", "onItemSelected position != 0");
                     }
                 }

                 @Override
                 public void onNothingSelected(AdapterView<?> parent) {
                    Log.d("CPASQC", "onNothingSelected");
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "onNothingSelected", Toast.LENGTH_SHORT).show();
                 }
             });

             spin.setLayoutParams(params);
             linear.addView(spin);
        }
    }

    /**
     * For "multi_variant" products, collects the variants with stock above zero and adds one
     * single-selection chip per such variant, labelled with its gross price and option values;
     * other types hide the variant section and the product-item card.
     */
    private void setInitialVariants (String trxType,
                                     Variants variants,
                                     List<String> variantAttributeName) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout llVariantNewItem = findViewById(R.id.ll_variant_new_item);
        llVariantNewItem.setOrientation(LinearLayout.VERTICAL);

        CardView cv_product_new_item =  findViewById(R.id.cv_product_new_item);

        if (trxType != null && trxType.equals("multi_variant")) {

            int numberOfVariants = variants.getVariant().size();
            // Reads the option count of the first variant, so a variant list with no entries
            // throws here; the exception reaches the receiver's catch and the rest of the setup is
            // skipped.
            int numberOfVariantOptions = variants.getVariant().get(0).getVariantOptions().getVariantOption().size();
            int numberOfAttributes = variantAttributeName.size();

            Log.d("CPASQC", "numberOfVariants: " + numberOfVariants);
            Log.d("CPASQC", "numberOfVariantOptions: " + numberOfVariantOptions);
            Log.d("CPASQC", "numberOfAttributes: " + numberOfAttributes);

            List<Integer> variantsInStockIndex = new ArrayList<>();
            variantsInStock = new ArrayList<>();
            variantsInStockText.clear();
            String variantIDs = "";

            for (int j = 0; j < variants.getVariant().size(); j++) {
                // Stock is parsed as an integer; a non-numeric stock value throws
                // NumberFormatException out of this method.
                if (Integer.parseInt(variants.getVariant().get(j).getStock()) > 0) {
                    variantsInStock.add(variants.getVariant().get(j));
                    variantsInStockIndex.add(j);
                    // Collects the in-stock IDs separated by spaces; the string is built but not
                    // read later in this method.
                    variantIDs = variantIDs + " " + variants.getVariant().get(j).getID();
                }
            }

            Log.d("CPASQC", "numberOfVariantsInStock: " + variantsInStock.size());

            llVariantNewItem.setVisibility(View.VISIBLE);

            //-----AVAILABLE VARIANTS HEADING-----//
            final TextView variantItemsHeading = new TextView(getApplicationContext());
            variantItemsHeading.setText("Available items");
            variantItemsHeading.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
            variantItemsHeading.setTextSize(16);
            variantItemsHeading.setTypeface(null, Typeface.BOLD);

            variantItemsHeading.setPadding(0, 0, 0, 12);
            llVariantNewItem.addView(variantItemsHeading);
            //-----/AVAILABLE VARIANTS HEADING-----//

            availableItemsChipGroup = new ChipGroup(this);
            llVariantNewItem.addView(availableItemsChipGroup);

            // Only logs the checked chip's text after its first comma; the variant choice itself
            // is recorded by each chip's click handler.
            availableItemsChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ChipGroup group, int checkedId) {
                    Chip chip = group.findViewById(checkedId);
                    if (chip != null) {
                        Log.d("CPASQC", "OnCheckedChangeListener" + chip.getText().toString());

                        String selectedVariant = chip.getText().toString();
                        int idx = selectedVariant.indexOf(",");
                        String output = selectedVariant.substring(idx + 1);

                        Log.d("CPASQC", "OnCheckedChangeListener " + output);

                    }
                }
            });

            for (int i = 0; i < variantsInStock.size(); i++) {
                Chip availableItem = (Chip) LayoutInflater.from(this).inflate(R.layout.chip_available_item, null, false);

                // options are laid out per variant, numberOfAttributes at a time:
                //0,1,2
                //3,4,5
                //6,7,8
                //9,10,11

                int qq = 0;
                StringBuilder returnedString = new StringBuilder();
                for (int j = 0; j < numberOfAttributes; j++) {
                    // Option index = original variant index × attribute count + attribute
                    // position. With 3 attributes, the variant at original index 2 reads options
                    // 6, 7 and 8 from its own option list.
                    qq = variantsInStockIndex.get(i) * numberOfAttributes + j;
                    returnedString.append(variantsInStock.get(i).getVariantOptions().getVariantOption().get(qq).getValue()).append(", ");

                }
                String varID = variantsInStock.get(i).getID();
                // Deleting the comma at the end of the string
                String result = returnedString.toString();
                // Drops the trailing ", " added after the last value, so "Red, M, " becomes "Red,
                // M".
                result = result.substring(0, result.length() - 2);
                // Label format "price RSD, values", for example "1500 RSD, Red, M". The filter
                // handler matches selected values inside this text.
                String valueOfChip = variantsInStock.get(i).getPriceGross() + " RSD, " + result;

                String finalValueOfChip = valueOfChip;
                // Added at the same position as the chip below, keeping variantsInStockText
                // index-aligned with the chip group.
                variantsInStockText.add(finalValueOfChip);
                availableItem.setText(finalValueOfChip);
                availableItem.setId(ViewCompat.generateViewId());
                availableItem.setCloseIconVisible(false);

                availableItem.setOnCheckedChangeListener(changeListener);

                String finalVarID = varID;
                availableItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Chip curChip = ((Chip) v);
                        // The chip is already toggled when the click listener runs, so isChecked
                        // gives the new state.
                        boolean active = ((Chip) v).isChecked();
                        String clickedVariant = curChip.getText().toString();

                        // Unchecking clears the choice, and paymentConfirmed then refuses to start
                        // a multi_variant payment.
                        if (!active) {
                            mSelectedVariantId = null;
                        }
                        else {
                            mSelectedVariantId = finalVarID;
                        }
                    }
                });

                availableItemsChipGroup.addView(availableItem);
                availableItemsChipGroup.setSingleSelection(true);
            }

        } else {
            Log.d("CPASQC", "basic");
            llVariantNewItem.setVisibility(View.GONE);
            cv_product_new_item.setVisibility(View.GONE);
        }
    }

    // -------------------------ITEM DETAILS IMAGE DIALOG-------------------------//
    private void popupDetailsInitialization() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewExit = Objects.requireNonNull(inflater).inflate(R.layout.item_details, null);

        // The last argument makes the popup focusable, so it receives touches and the back key
        // first.
        final PopupWindow popupWindow = new PopupWindow(viewExit,  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The item label only supplies the window token; Gravity.CENTER with zero offsets centres
        // the popup on the screen.
        popupWindow.showAtLocation(item, Gravity.CENTER, 0, 0);
        // Called after showAtLocation, because only the shown popup's root view carries
        // WindowManager layout parameters.
        dimBehind(popupWindow, 0.8f);
        popupWindow.setOutsideTouchable(true);
        // Returning true consumes every touch on the popup content, so taps inside do not reach
        // views behind it.
        viewExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { //consuming touch events within popup view
                return true;
            }
        });

        TextView item_label = viewExit.findViewById(R.id.tv_item);
        TextView price = viewExit.findViewById(R.id.tv_price);
        TextView stock_count = viewExit.findViewById(R.id.tv_stock_count);
        TextView tv_description = viewExit.findViewById(R.id.tv_description);
        item_label.setText(paymentData.getPaymentItem());
        price.setText(paymentData.getAmount() + " RSD");
        stock_count.setText(paymentData.getStockCount() + " in stock");

        // The HTML flag overload exists from API 24; older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_description.setText(Html.fromHtml(paymentData.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_description.setText(Html.fromHtml(paymentData.getDescription()));
        }

        ImageView exitButton = viewExit.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        List<String> imgUrls = paymentData.getThumbnails();
        final GridView gridView = viewExit.findViewById(R.id.grid_view);

        gridView.setAdapter(new ItemDetailImageAdapter(this, imgUrls, paymentData.getPaymentItem()));
        // A tapped grid position is forwarded as the index for the enlarged image popup.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Log.d("CPASQC", "clk: " + imgUrls.get(position));
            popupImageInitialization(position);
        });
    }

    // -------------------------/ITEM DETAILS IMAGE DIALOG-------------------------//

    // -------------------------ITEM IMAGE DIALOG-------------------------//
    private void popupImageInitialization(int idx) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewExit = Objects.requireNonNull(inflater).inflate(R.layout.item_image_preview, null);

        // Width and height both come from the screen width, giving a square popup: on a
        // 1080-pixel-wide screen, 1080 / 1.5 = 720, so the popup is 720 × 720.
        int width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels/1.5);
        int height = (int)(Resources.getSystem().getDisplayMetrics().widthPixels/1.5);

        final PopupWindow popupWindow = new PopupWindow(viewExit, width, height, true);

        popupWindow.showAtLocation(item, Gravity.CENTER, 0, 0);
        dimBehind(popupWindow, 0.9f);
        popupWindow.setOutsideTouchable(true);

        viewExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { //consuming touch events within popup view
                return true;
            }
        });

        // The list holds the single thumbnail value from the payment data, and the requested index
        // is passed through unchanged.
        List<String> imgThumbnails = new ArrayList<>();
        imgThumbnails.add(paymentData.getImagesThumb());
        recyclerViewInitialisation(viewExit, imgThumbnails, this, idx);
    }

    private void recyclerViewInitialisation(View rootView, List<String> imgUrls, Context context, int idx) {

        RecyclerView recyclerView = rootView.findViewById(R.id.item_recyclerView);
        recyclerView.setHasFixedSize(true);

        // checkLayoutParams always returning true makes the manager accept whatever layout
        // parameters the item views already have.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return true;
            }
        };

        recyclerView.setLayoutManager(linearLayoutManager);

        ItemImagesRecyclerViewAdapter adapter = new ItemImagesRecyclerViewAdapter(imgUrls, context, paymentData.getPaymentItem());

        recyclerView.setAdapter(adapter);
        // The jump to the target row comes first, then a smooth scroll with the centring scroller
        // settles that row in the middle.
        recyclerView.scrollToPosition(idx);
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(idx);
        Objects.requireNonNull(recyclerView.getLayoutManager()).startSmoothScroll(smoothScroller);
    }

    // -------------------------/ITEM IMAGE DIALOG-------------------------//
    // FUNCTIONS
    //-----------------------------------
    public static void dimBehind(PopupWindow popupWindow, float value) {
        View container = popupWindow.getContentView().getRootView();
        WindowManager wm = (WindowManager)popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
        // The flag is combined with OR, so the window's other flags are kept.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = value;
        wm.updateViewLayout(container, p);
    }

    /**
     * Binds every view, fills the card, e-mail and address spinners from the database, and
     * attaches the click handlers; onCreate runs it after initializeInstances because it reads db
     * and the active user.
     */
    private void initializeControls() {
        total = (TextView) findViewById(R.id.tv_price);
        item = (TextView) findViewById(R.id.tv_item);
        description = (TextView) findViewById(R.id.tv_description);
        showMore = (TextView) findViewById(R.id.tv_show_more);
        // -123 marks a missing "show more" view; otherwise the value is the current paint flags
        // with underline added.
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
        // Saves a typed card. After the empty checks and type mapping, the number is validated,
        // split into a local part and a remote part, and each part is encrypted with the session
        // key. The local part is stored in the database, and the remote part and the expiry go out
        // in an add-card message.
        saveCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field is checked as empty and as blank after trimming, so whitespace-only
                // input also counts as empty.
                if(!cardNumberInco.getText().toString().isEmpty() && !cardNumberInco.getText().toString().trim().isEmpty() && !expirationMonthInco.getText().toString().isEmpty()&&
                        !expirationMonthInco.getText().toString().trim().isEmpty() && !expirationYearInco.getText().toString().isEmpty() && !expirationYearInco.getText().toString().trim().isEmpty()) {
                    String cardName = addedCardName;
                    String cardNo = cardNumberInco.getText().toString();
                    // The spinner texts come from the card_type_array resource and are lowercased
                    // before matching; an entry that matches none of the five cases stops the save
                    // with a message.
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
                        default:
                            Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                            return;
                    }

                    ValidationResult validationResult = cardValidator.isCardValid(cardNo, type, expMonth, expYear);
                    if (validationResult.isSuccess()) {
                        // An empty or missing session encryption key stops the save before
                        // anything is encrypted.
                        if (SessionData.getPiEncKey() != null && !SessionData.getPiEncKey().isEmpty()) {

                            CardNo cardNumberParts = cardHelper.splitCardNo(cardNo);
                            String appName = "rs.tp.snapi.demo";
                            String appVersion = db.getAppId();
                            // The full address of this device's user, built the same way as the
                            // sender addresses of the system messages.
                            String jid = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                            String encryptedLocalCardPart = encrypt(cardNumberParts.getLocalCardPart(), SessionData.getPiEncKey());
                            String encryptedRemoteCardPart = encrypt(cardNumberParts.getRemoteCardPart(), SessionData.getPiEncKey());

                            // Expiration is sent as MMYY
                            if (expYear.length() > 2) {
                                expYear = expYear.substring(2);
                            }
                            if (expMonth.length() == 1) {
                                expMonth = "0" + expMonth;
                            }
                            String encryptedExpiration = encrypt(expMonth + expYear, SessionData.getPiEncKey());

                            // The database insert and the message both run only while connected,
                            // so the local part is not stored when the remote part cannot be sent.
                            if (client.isConnected()) {
                                // Duplicate card names are refused for the active user.
                                boolean cardExists = db.isPaymentCardDefinedForUser(cardName);
                                if (!cardExists) {
                                    // -1 means the lowercased type name has no row in the card
                                    // type table.
                                    int cardTypeId = db.getPaymentCardTypeId(cardType);
                                    if (cardTypeId != -1) {
                                        long id = db.addPaymentCard(db.getActiveUser().getId(), cardName, encryptedLocalCardPart, Calendar.getInstance().getTime().toString(), false, cardTypeId);
                                        if (id != -1) {
                                            Toast.makeText(CustomerPaymentActivityStaticQr.this, "Card added sucessfully" , Toast.LENGTH_SHORT).show();
                                            // The arguments go into differently named parameters:
                                            // the app name, app ID, full user address and card
                                            // type are passed as sender name, device ID, device
                                            // token and card owner.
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
                // Only checking opens the nickname dialog; unchecking does nothing here.
                if (b == true){
                    showCardName();
                }
            }
        });
        // The spinner entries must lowercase to exactly the strings tested in the card type
        // switches, such as "master card" and "american express".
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
        paymentCards = db.getPaymentCards(db.getActiveUser().getId());
        // The helper's result is recomputed by the switch below, which reads the same preferences,
        // so both end with the same name.
        selectedCardName = getSelectedCardNameFromSharedPrefs();

        Log.d("CPASQC", "selectedCardName: " + selectedCardName);

        // Sentinel name used when no card is saved or the incognito preference is set;
        // SessionData, the web form and getPaymentCardInfo all compare against this exact text.
        String lastCard = "No card are defined";
        if (paymentCards != null && !paymentCards.isEmpty()) {
            lastCard = paymentCards.get(0).getCardName();
        }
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

        // A named preferred card is moved to the front and "Incognito card" is placed last; with
        // the sentinel, "Incognito card" comes first. Because a spinner starts on its first entry,
        // this order decides the initial card.
        if (selectedCardName != null && !selectedCardName.isEmpty() && !selectedCardName.equals("No card are defined")) {
            // Move the preferred card to the top of the list
            for (int i = 0; i < paymentCards.size(); i++) {
                // If "last_used_selection" holds "Incognito card", no saved card matches, so the
                // saved cards keep their database order and "Incognito card" stays last.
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

        List<String> cardName = db.getPaymentCardNames(db.getActiveUser().getId());
        // A null name list hides the whole card spinner; an empty list still builds a spinner from
        // spinnerArray.
        if (cardName != null) {
            String[] items = new String[spinnerArray.size()];
            for (int i = 0; i < spinnerArray.size(); i++) {
                items[i] = spinnerArray.get(i);
            }
            ArrayAdapter<String> cardAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cardSpinner.setAdapter(cardAdapter);
            // Also runs for the spinner's initial selection, so a saved card that comes first is
            // requested from the backend as soon as the list is shown.
            cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Any change of card drops an earlier get-card reply, which belonged to the
                    // previous card.
                    ppcGetCardResponse = false;
                    selectedCard = cardSpinner.getSelectedItem().toString();
                    // The typed-card entry shows the manual card fields and sets the session card
                    // name to the sentinel; a saved card hides those fields and requests its
                    // remote part.
                    if (selectedCard.equals("Incognito card")) {
                        cardNumberInco.setVisibility(View.VISIBLE);
                        expirationLayoutInco.setVisibility(View.VISIBLE);
                        incognitoSpinnerLayout.setVisibility(View.VISIBLE);
                        saveCardCheckBox.setVisibility(View.VISIBLE);
                        cvcCvvCode.setVisibility(View.VISIBLE);
                        SessionData.setSelectedPaymentCardName("No card are defined");
                    } else {
                        cardNumberInco.setVisibility(View.GONE);
                        expirationLayoutInco.setVisibility(View.GONE);
                        incognitoSpinnerLayout.setVisibility(View.GONE);
                        saveCardCheckBox.setVisibility(View.GONE);
                        SessionData.setSelectedPaymentCardName(selectedCard);
                        // The reply arrives as PPC_GET_CARD_RESPONSE, and a successful one sets
                        // ppcGetCardResponse and shows the CVC field.
                        sendGetCardInfoBackendRequest(selectedCard);
                    }
                    // Stores whatever entry was picked, including "Incognito card", as the last
                    // used card.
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
        // JavaScript must be on, because the generated forms submit themselves from an onload
        // script.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setLoadsImagesAutomatically(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        paymentConditions = (EditText) findViewById(R.id.payment_conditions);

        paymentConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the payment terms page in an external viewer through ACTION_VIEW.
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

        // The same query runs twice; the second list gets "Another e-mail" added and becomes the
        // spinner content, so that entry is always last.
        if (db.getEmails(db.getActiveUser().getId()) != null) {
            emailArray = db.getEmails(db.getActiveUser().getId());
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
                    // The extra entry reveals the free-text field and reads it at once, usually
                    // still empty; isEmailValid reads the field again when payment starts.
                    if (selectedEmail.equals("Another e-mail")) {
                        emailEditText.setVisibility(View.VISIBLE);
                        emailEditText.setCursorVisible(true);
                        emailEditText.requestFocus();
                        selectedEmail = emailEditText.getText().toString().toLowerCase();
                    } else {
                        emailEditText.setVisibility(View.GONE);
                        // Saved addresses are lowercased, so the messages carry lowercase e-mail
                        // addresses.
                        selectedEmail = emailSpinner.getSelectedItem().toString().toLowerCase();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            // With no saved e-mails, the free-text field is the only input and the spinner section
            // is hidden.
            relativeLayoutSpinner.setVisibility(View.GONE);
            emailEditText.setVisibility(View.VISIBLE);
            emailEditText.setCursorVisible(true);
            emailEditText.requestFocus();
            selectedEmail = emailEditText.getText().toString().toLowerCase();
        }

        relativeLayoutSpinnerAddress = (RelativeLayout) findViewById(R.id.spinner_layout_address);
        addressSpinner = (Spinner) findViewById(R.id.spinner_address);
        addressEditText = (EditText) findViewById(R.id.et_another_address);

        if (db.getAddresses(db.getActiveUser().getId()) != null) {
            savedAddresses = db.getAddresses(db.getActiveUser().getId());
            // The extra entry sits after the saved addresses, so positions before it match
            // savedAddressesWithDetails.
            savedAddresses.add("Another address");
            savedAddressesWithDetails = db.getAddressesWithDetails(db.getActiveUser().getId());
            addressSpinnerItems = new String[savedAddresses.size()];

            for (int i = 0; i < savedAddresses.size(); i++) {
                addressSpinnerItems[i] = savedAddresses.get(i);
            }
            addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, addressSpinnerItems);
            addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addressSpinner.setAdapter(addressAdapter);
            // A raw-typed copy is captured so the anonymous listener can use it; each element is
            // cast back to Address when read.
            ArrayList finalSavedAddressesWithDetails = savedAddressesWithDetails;
            addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedAddress = addressSpinner.getSelectedItem().toString();
                    // Choosing the extra entry opens the add-address dialog and hides the edit
                    // button, because no saved address is selected then.
                    if (selectedAddress.equals("Another address")) {
                        showAddAddressAlertDialog();
                        editAddressBTN.setVisibility(View.GONE);

                    } else {
                        addressEditText.setVisibility(View.GONE);
                        editAddressBTN.setVisibility(View.VISIBLE);
                        selectedAddress = addressSpinner.getSelectedItem().toString().toLowerCase();
                        // The spinner position is used directly as an index into the detail list,
                        // which relies on getAddresses and getAddressesWithDetails returning the
                        // same order.
                        for (int j = 0; j < finalSavedAddressesWithDetails.size(); j++) {
                            if (i == j){
                                selectedAddress = "Address: " + ((Address) finalSavedAddressesWithDetails.get(j)).getAddress()
                                        + "\nCity: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCity()
                                        + "\nRegion: " + ((Address) finalSavedAddressesWithDetails.get(j)).getRegion()
                                        + "\nCountry: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCountry()
                                        + "\nPostcode: " + ((Address) finalSavedAddressesWithDetails.get(j)).getPostcode()
                                        + "\nCompany: " + ((Address) finalSavedAddressesWithDetails.get(j)).getCompany()
                                        + "Name: " + ((Address) finalSavedAddressesWithDetails.get(j)).getName();

                                // Records the position for showEditAddressAlertDialog and copies
                                // the chosen address into the adding* fields.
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
            relativeLayoutSpinnerAddress.setVisibility(View.GONE);
            addressEditText.setVisibility(View.GONE);
            // With no saved addresses, both the spinner and the text field are hidden and the
            // address starts as the field's current text.
            selectedAddress = addressEditText.getText().toString().toLowerCase();
        }

    }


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

        // The Add button gets its listener after show() and replaces the default one, so the
        // dialog stays open until a non-empty name is entered.
        final AlertDialog dialog = etCardNameDialog.create();

        dialog.show();

        Button positive = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean wantToCloseDialog = false;
                // Both tests check for an empty name; any non-empty text, spaces included, is
                // accepted.
                if (!etCardName.getText().toString().equals("") || !etCardName.getText().toString().isEmpty()){
                    wantToCloseDialog = true;
                    addedCardName = etCardName.getText().toString();
                    saveCardBtn.setVisibility(View.VISIBLE);
                    cardNameShown.setVisibility(View.VISIBLE);
                    addedCardName = etCardName.getText().toString();
                    cardNameShown.setText(addedCardName);
                    // The checkbox is replaced by the save button and the nickname field, so the
                    // card is saved only by a press on that button.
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
                // Cancelling unchecks the save checkbox, so checking it again reopens this dialog.
                saveCardCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });

    }

    /**
     * Method responsible for sending card data and accompanying information to the receiver of the messages
     */
    private void sendAddCardDataSystemMessage(String senderName, String senderDeviceId, String senderDeviceToken, String cardName, String cardNumber, String cardExpDate, String cardOwner) {

        // Sends the add-card message through the session client. A missing or disconnected client
        // closes the whole screen after a message, and the card row already stored locally is
        // kept.
        try {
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
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Encrypts the content with AES, using the Base64-encoded key, and returns the result Base64-encoded,
     * or null on failure.
     */
    private String encrypt(String data, String password) {
        try {
            // The key string is Base64-decoded into the raw AES key bytes, the content is
            // encrypted by EncryptionHelper, and the ciphertext is returned Base64-encoded; any
            // exception is logged and gives null.
            SecretKeySpec key = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(password), "AES");
            String encryptedValue = EncryptionHelper.getBase64StringFromByteArray(EncryptionHelper.encrypt(data, key));

            return encryptedValue;
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }

        return null;
    }

    // Picks the card name according to the primary card preference, falling back to the first saved card.
    private String getSelectedCardNameFromSharedPrefs() {

        // The preference value decides the source: "last_used", "favourite" or "incognito".
        String defaultCard = sharedPreferences.getString("primary_card", "last_used");
        String cardName = "No card are defined";
        if( paymentCards != null && !paymentCards.isEmpty() ) {
            cardName = paymentCards.get(0).getCardName();
        }
        // An unknown preference value matches no case and keeps the first saved card, or the
        // sentinel when no card is saved.
        switch(defaultCard) {
            case "last_used": cardName = sharedPreferences.getString("last_used_selection", cardName); break;
            case "favourite": cardName = sharedPreferences.getString("favourite_selection",  cardName); break;
            case "incognito": cardName = "No card are defined"; break;
        }
        return cardName;

    }

    private void setSelectedCardNameToSharedPrefs(String cardName) {
        // Written through apply(), so the in-memory preferences change at once and the file is
        // written in the background.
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
        // The prefill reads a fresh list from the database at index placement, while the Save
        // handler takes the row ID from savedAddressesWithDetails.
        ArrayList<Address> finalSavedAddressesWithDetails = db.getAddressesWithDetails(user.getId());
        final EditText etName = (EditText) etAddressView.findViewById(R.id.newName);
        final EditText etAddress = (EditText) etAddressView.findViewById(R.id.newAddress);
        final EditText etCity = (EditText) etAddressView.findViewById(R.id.newCity);
        final EditText etRegion = (EditText) etAddressView.findViewById(R.id.newRegion);
        final EditText etCountry = (EditText) etAddressView.findViewById(R.id.newCountry);
        final EditText etPostcode = (EditText) etAddressView.findViewById(R.id.newPostcode);
        final EditText etCompany = (EditText) etAddressView.findViewById(R.id.newCompany);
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

        // The Save listener is attached after show() and replaces the default one, so invalid
        // input keeps the dialog open.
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
                int id = savedAddressesWithDetails.get(placement).getId();
                // Name, address, city, country and postcode are required; region and company may
                // be empty.
                if (!(newName.isEmpty() || newAddress.isEmpty() || newCity.isEmpty() || newCountry.isEmpty() || newPostcode.isEmpty())){

                    // -1 reports a failed update; the dialog then stays open with an error
                    // message.
                    long result = db.updateAddress(id, newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);
                    if (result != -1){

                        addressEditText.setVisibility(View.GONE);
                        // The updated address becomes the text sent with the order update.
                        selectedAddress = "Address: " + newAddress + "\nCity: " + newCity + "\nRegion: " + newRegion + "\nCountry: " + newCountry + "\nPostcode: " + newPostcode + "\nCompany: " + newCompany + "\nName: " + newName;
                        // The spinner's backing array is changed in place, and
                        // notifyDataSetChanged below makes the spinner show the new street text.
                        addressSpinnerItems[placement] = newAddress;
                        addressAdapter.remove("" + placement);
                        addingName = newName;
                        addingAddress = newAddress;
                        addingCity = newCity;
                        addingRegion = newRegion;
                        addingCountry = newCountry;
                        addingPostcode = newPostcode;
                        addingCompany = newCompany;
                        addressAdapter.notifyDataSetChanged();
                        // The fresh list fetched for the prefill gets the new values too.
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

        // Same pattern as the edit dialog: the Save listener set after show() decides when the
        // dialog closes.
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

                // Same rule as editing: only region and company may be left empty.
                if (!(newName.isEmpty() || newAddress.isEmpty() || newCity.isEmpty() || newCountry.isEmpty() || newPostcode.isEmpty())){

                    User user = db.getActiveUser();
                    // Stores the address under the active user read at the moment of saving; -1
                    // means the insert failed.
                    long result = db.addAddress(user.getId(), newName, newAddress, newCity, newRegion, newCountry, newPostcode, newCompany);

                    if (result != -1){
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Address: " + newAddress + " added.", Toast.LENGTH_SHORT).show();
                        addressEditText.setVisibility(View.VISIBLE);
                        // The new address is shown in the text field and becomes the order
                        // address; the spinner entries themselves are left as they were.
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

    /**
     * Public and taking a single View, the signature a layout's onClick attribute requires. It
     * works like showAddAddressAlertDialog but builds the address text with the name first and
     * leaves the spinner adapter alone.
     */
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

                // The name is tested twice for emptiness; the rule is the same as in the other two
                // dialogs.
                if (!(address.isEmpty() || city.isEmpty() || country.isEmpty() || postcode.isEmpty() || etName.getText().toString().equals("")  || etName.getText().toString().isEmpty())){

                    User user = db.getActiveUser();
                    long result = db.addAddress(user.getId(), nameText, address, city, region, country, postcode, company);

                    if (result != -1){
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "Address: " + address + " added.", Toast.LENGTH_SHORT).show();
                        addressEditText.setVisibility(View.VISIBLE);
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

    /**
     * Builds the card for the form-based payment. The typed-card type is mapped and validated
     * first, even for a saved card, so an unknown type in the typed-card spinner returns null on
     * either path. Typed cards need every field, a valid card, a session key and a known type;
     * saved cards need only the CVC.
     */
    private PaymentCardInfo getPaymentCard(){

        String cardType = incognitoSpinner.getSelectedItem().toString().toLowerCase();
        CardValidator.CardType type = null;
        switch (cardType) {
            case "visa":
                type = CardValidator.CardType.VISA;
                break;

            case "master card":
                type = CardValidator.CardType.MASTER;
                break;

            case "maestro":
                type = CardValidator.CardType.MAESTRO;
                break;

            case "dina":
                type = CardValidator.CardType.DINA;
                break;

            case "american express":
                type = CardValidator.CardType.AMERICAN_EXPRESS;
                break;

            default:
                Toast.makeText(this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                return null;    }
        // Validation runs whatever card is chosen; its result is used only on the typed-card path.
        ValidationResult cardValidationResult = cardValidator.isCardValid(cardNumberInco.getText().toString(),
                type,
                expirationMonthInco.getText().toString(),
                expirationYearInco.getText().toString());
        int cardTypeKey = db.getPaymentCardTypeId(cardType);
            if (selectedCard.equals("Incognito card") || selectedCard.equals("")) {
                if (cardNumberInco.getText().toString().isEmpty() || expirationMonthInco.getText().toString().isEmpty() || expirationYearInco.getText().toString().isEmpty() || cvcCvvCode.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.payment_card_all_information_fields_must_be_filled_out, Toast.LENGTH_SHORT).show();
                } else if (cardValidationResult.isSuccess()) {
                    if (SessionData.getPiEncKey() != null && !SessionData.getPiEncKey().isEmpty()) {
                        if (cardTypeKey != -1) {
                            // Values are trimmed, and the owner is the active user's name, which
                            // fillPaymentFormWithCardData compares against.
                            return new PaymentCardInfo(user.getUserName(), cardNumberInco.getText().toString().trim(), expirationMonthInco.getText().toString().trim(), expirationYearInco.getText().toString().trim(), cvcCvvCode.getText().toString().trim());
                        } else {
                            Toast.makeText(this, R.string.payment_card_no_match_error_message, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.payment_card_error_getting_card_info, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, R.string.payment_card_format_is_not_valid, Toast.LENGTH_SHORT).show();
                }

            } else {
                if (!cvcCvvCode.getText().toString().isEmpty()) {
                    // A saved card is rebuilt from its local and remote parts by
                    // getPaymentCardInfo, which returns null if decryption or parsing fails.
                    return getPaymentCardInfo();
                } else {
                    Toast.makeText(this, R.string.payment_card_all_information_fields_must_be_filled_out, Toast.LENGTH_SHORT).show();
                }
            }

        return null;
    }


    /**
     * For multi_variant products, writes the checked variant ID, possibly null, into this order's
     * history row.
     */
    private void updateHistoryVariantIfNecessary() {
        if (    paymentData != null &&
                paymentData.getType() != null &&
                paymentData.getType().equals("multi_variant")) {
            db.updateHistoryVariant(paymentData.getOrderId(), mSelectedVariantId);
        }

    }

    /**
     * Handler for the pay button. It checks the network, the connection and the payment data,
     * requires a variant for multi_variant products, then splits into a typed-card path and a
     * saved-card path. Each path asks for the PIN when it is enabled and otherwise goes to the
     * form payment or the direct payment.
     */
    public void paymentConfirmed(View view) {
        try{
            if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                // A disconnected client gets only a message and a checkService call; the user has
                // to press pay again after reconnecting.
                if (client != null && client.isConnected()) {
                    if (paymentData != null) {
                        if (paymentData.getType() != null && paymentData.getType().equals("multi_variant")) {
                            isMultivariate = true;
                            // Multi_variant products need a checked available-item chip before
                            // anything is sent.
                            if (mSelectedVariantId == null || mSelectedVariantId.isEmpty()) {
                                Toast.makeText(this, R.string.payment_variant_choose_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            isMultivariate = false;
                        }

                        // Typed cards always go through the web form; a saved card may skip it
                        // when its session data marks it as already authenticated.
                        if (selectedCard.equals("Incognito card") || selectedCard.isEmpty()) {
                            // The e-mail must pass isEmailValid and the terms must be accepted;
                            // both are checked before the PIN dialog can open.
                            if (isEmailValid() && paymentConfirmation.isChecked()) {
                                // check if pin control is active
                                if(pinIsChecked) {
                                    saveUserEmailToDb();
                                    showPinAlertDialogForMotoChannel();

                                } else{

                                    saveUserEmailToDb();
                                    start3dSecure();
                                }
                            }
                            else{
                                Toast.makeText(this, "E-mail and confirmation is not checked", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else  {
                            // A saved card needs a successful get-card reply first; without one,
                            // the request is sent again and the user presses pay again once it
                            // arrives.
                            if (ppcGetCardResponse) {
                                if (isEmailValid() && paymentConfirmation.isChecked()) {

                                    if(pinIsChecked){

                                        saveUserEmailToDb();
                                        showPinAlertDialogForMotoChannel();
                                    }else{
                                        // Saved cards not marked as authenticated in SessionData
                                        // take the web form path; authenticated ones are sent
                                        // directly as system messages.
                                        if(!getPaymentCardInfo().getIs3dAuthenticated()){
                                            saveUserEmailToDb();
                                            start3dSecure();
                                        }else{
                                            saveUserEmailToDb();
                                            startMotoPayment();
                                        }

                                    }

                                }
                                else{
                                    Toast.makeText(this, "E-mail OR confirmation is not checked", Toast.LENGTH_SHORT).show();
                                }

                            }
                            else{

                                Toast.makeText(this, getResources().getString(R.string.customer_payment_ppc_get_card_response_error), Toast.LENGTH_SHORT).show();
                                Log.d("CPASQC", "1952");
                                // Send Get Card Info backend ppc message
                                sendGetCardInfoBackendRequest(selectedCard);

                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.payment_error_try_to_scan_qr_code_again, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_connection, Toast.LENGTH_SHORT).show();
                    checkService();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.merchant_payment_no_network_message, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex){

            Log.e("CPASQC", ex.getMessage());
        }

    }



    /**
     * Checks the terms, the saved-card reply and the e-mail in that order, locks the e-mail
     * controls, stores payment settings and sends the order update, then goes on to the direct
     * payment, asking for the PIN only when incognito mode is off and the PIN switch is on.
     */
    private void startMotoPayment(){
        try{

            if (!paymentConfirmation.isChecked()) {
                Toast.makeText(this, getResources().getString(R.string.customer_payment_terms_of_purchase_error), Toast.LENGTH_SHORT).show();
            }
            else if (!ppcGetCardResponse && !selectedCard.equals("Incognito card") && !selectedCard.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.customer_payment_ppc_get_card_response_error), Toast.LENGTH_SHORT).show();
                Log.d("CPASQC", "1972");
                checkService();
            }
            else if(isEmailValid()) {

                // disable email control
                disableEmailControl();
                // add client payment settings to db
                ClientPaymentSettings clientPaymentSettings = new ClientPaymentSettings(user.getId(), false, true);
                // Stores settings for the active user on every attempt; the flag values follow the
                // constructor's order.
                db.addClientPaymentSettings(clientPaymentSettings);

                // send system message to update order
                updateOrderWithEmailAndAddressNew();
                if (incognitoChecked) {
                    // continue with payment
                    continueWithMotoPayment();
                }
                else {
                    if(pinIsChecked)
                        showPinAlertDialogForMotoChannel();
                    else
                        continueWithMotoPayment();

                }
            }
            else{
                Toast.makeText(this, getResources().getString(R.string.customer_payment_invalid_email), Toast.LENGTH_SHORT).show();
            }

        }
        catch (Exception ex){
            Log.e("CPASQC", ex.getMessage());
        }
    }

    /**
     * Same sequence as startMotoPayment plus a CVC check, with the first-version payment messages
     * and showPinAlertDialog in place of the MOTO versions.
     */
    private void startClassicalPayment() {
        try{
            if (!paymentConfirmation.isChecked()) {
                Toast.makeText(this, getResources().getString(R.string.customer_payment_terms_of_purchase_error), Toast.LENGTH_SHORT).show();
            }
            else if (cvcCvvCode.getText().toString().length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.customer_payment_cvc2_cvv2_error), Toast.LENGTH_SHORT).show();
                cvcCvvCode.requestFocus();
            }
            else if (!ppcGetCardResponse && !selectedCard.equals("Incognito card") && !selectedCard.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.customer_payment_ppc_get_card_response_error), Toast.LENGTH_SHORT).show();
                Log.d("CPASQC", "2013");
                checkService();
            }
            else if(isEmailValid()) {

                // disable email control
                disableEmailControl();
                // add client payment settings to db
                ClientPaymentSettings clientPaymentSettings = new ClientPaymentSettings(user.getId(), false, true);
                db.addClientPaymentSettings(clientPaymentSettings);

                // send system message to update order
                updateOrderWithEmailAndAddressNew();
                if (incognitoChecked) {
                    // continue with payment
                    continueWithPayment();
                }
                else {
                    if(pinIsChecked)
                        showPinAlertDialog();
                    else
                        continueWithPayment();

                }
            }
            else{
                Toast.makeText(this, getResources().getString(R.string.customer_payment_invalid_email), Toast.LENGTH_SHORT).show();
            }

        }
        catch (Exception ex){
            Log.e("CPASQC", ex.getMessage());
        }
    }



    /**
     * Validates the e-mail, builds the card with getPaymentCard, sends the order update and
     * switches to the web view that posts the 3D form. A null card stops here; getPaymentCard has
     * already shown the reason.
     */
    private void start3dSecure(){
        try{


            if(isEmailValid()){

                    saveUserEmailToDb();
                    // the hash supplied with the payment data is sent as it is

                PaymentCardInfo pmi = getPaymentCard();
                if(pmi != null){

                        // The order update is sent before the form is posted, so the merchant side
                        // has the e-mail and address before the payment starts.
                        updateOrderWithEmailAndAddressNew();
                        showBrowserControl();
                        openSecurePaymentWebPage3DSecure(pmi);

                }
            }
            else{
                Toast.makeText(this, R.string.customer_payment_invalid_email, Toast.LENGTH_SHORT).show();
            }


        }
        catch (Exception ex){
            Log.i("CPASQC", ex.getMessage());
        }
    }




    /**
     * Sends the second-version order update with the merchant ID in the client ID position, no
     * saga ID, and the connector ID; an empty address is sent as null.
     */
    private void updateOrderWithEmailAndAddressNew(){
        if (selectedAddress.isEmpty())
            sendSystemMessageToUpdateOrderNew(paymentData.getMerchantId(), paymentData.getOrderId(), selectedEmail, null, null, paymentData.getConnectorId());
        else
            sendSystemMessageToUpdateOrderNew(paymentData.getMerchantId(), paymentData.getOrderId(), selectedEmail, selectedAddress, null, paymentData.getConnectorId());
    }

    /**
     * First-version order update keyed by the client ID; an empty address is sent as null.
     */
    private void updateOrderWithEmailAndAddress(){
        if (selectedAddress.isEmpty())
            sendSystemMessageToUpdateOrder(paymentData.getClientId(), paymentData.getOrderId(), selectedEmail, null);
        else
            sendSystemMessageToUpdateOrder(paymentData.getClientId(), paymentData.getOrderId(), selectedEmail, selectedAddress);
    }

    private void continueWithMotoPayment(){
        // The reply flag is cleared after the send, so a later saved-card payment needs a new
        // get-card reply.
        startPaymentMotoProcess();
        ppcGetCardResponse = false;
    }

    private void continueWithPayment() {
        startPaymentProcess();
        ppcGetCardResponse = false;
    }

    /**
     * Sends the first-version availability request with the current e-mail and address choices and
     * no saga ID.
     */
    private void sendInfo(){
        sendSystemMessageToCheckProductAvailability(qrCodeTransferObject.getMerchantId(),
                qrCodeTransferObject.getProductId(),
                qrCodeTransferObject.getShopUrl(),
                qrCodeTransferObject.getShopName(),
                selectedEmail,
                selectedAddress,
                null);
    }

    /**
     * Builds the card the same way as getPaymentCard and sends a second-version pre-auth or sale
     * message, picked by a case-insensitive match of the transaction type. Any other type sends
     * nothing, and the sent flags block repeats within this instance.
     */
    private void startPaymentMotoProcess() {



        String cardType = incognitoSpinner.getSelectedItem().toString().toLowerCase();
        CardValidator.CardType type = null;
        switch (cardType) {
            case "visa":
                type = CardValidator.CardType.VISA;
                break;

            case "master card":
                type = CardValidator.CardType.MASTER;
                break;

            case "maestro":
                type = CardValidator.CardType.MAESTRO;
                break;

            case "dina":
                type = CardValidator.CardType.DINA;
                break;

            case "american express":
                type = CardValidator.CardType.AMERICAN_EXPRESS;
                break;

            default:
                Toast.makeText(this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                return;    }
        ValidationResult cardValidationResult = cardValidator.isCardValid(cardNumberInco.getText().toString(),
                type,
                expirationMonthInco.getText().toString(),
                expirationYearInco.getText().toString());
        // -1 means the type name has no row in the card type table, and the typed-card path stops
        // with a message.
        int cardTypeKey = db.getPaymentCardTypeId(cardType);
        if (selectedCard.equals("Incognito card") || selectedCard.equals("")) {
            if (cardNumberInco.getText().toString().isEmpty() || expirationMonthInco.getText().toString().isEmpty() || expirationYearInco.getText().toString().isEmpty() || cvcCvvCode.getText().toString().isEmpty()) {
                Toast.makeText(this, "All card information fields must be filled out", Toast.LENGTH_SHORT).show();
            } else if (cardValidationResult.isSuccess()) {
                // A missing session key stops the typed-card path before any message is built.
                if (SessionData.getPiEncKey() == null || SessionData.getPiEncKey().isEmpty()) {
                    Toast.makeText(this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (cardTypeKey != -1) {
                    PaymentCardInfo paymentCardInfo = new PaymentCardInfo(user.getUserName(), cardNumberInco.getText().toString().trim(), expirationMonthInco.getText().toString().trim(), expirationYearInco.getText().toString().trim(), cvcCvvCode.getText().toString().trim());
                    if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH.toLowerCase())) {
                        if (!isPreAuthSystemMessageSent)
                            sendPaymentPreAuth2SystemMessage(paymentCardInfo);
                        else
                            Log.d("CPASQC", "isPreAuthSystemMessageSent: " + isPreAuthSystemMessageSent);
                    } else if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_SALE.toLowerCase())) {
                        if (!isSaleSystemMessageSent)
                            sendPaymentSale2SystemMessage(paymentCardInfo);
                        else
                            Log.d("CPASQC", "isSaleSystemMessageSent: " + isSaleSystemMessageSent);
                    }
                } else {
                    Toast.makeText(this, R.string.payment_card_no_match_error_message, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "Error inserting card information", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Saved cards skip the typed-field checks; a null result from getPaymentCardInfo sends
            // nothing.
            PaymentCardInfo paymentCardInfo = getPaymentCardInfo();
            if (paymentCardInfo != null) {

                if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH.toLowerCase())) {
                    if (!isPreAuthSystemMessageSent)
                        sendPaymentPreAuth2SystemMessage(paymentCardInfo);
                    else
                        Log.d("CPASQC", "isPreAuthSystemMessageSent: " + isPreAuthSystemMessageSent);
                } else if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_SALE.toLowerCase())) {
                    if (!isSaleSystemMessageSent)
                        sendPaymentSale2SystemMessage(paymentCardInfo);
                    else
                        Log.d("CPASQC", "isSaleSystemMessageSent: " + isSaleSystemMessageSent);
                }
            }

        }

    }

    /**
     * Same flow as startPaymentMotoProcess, but it sends the first-version pre-auth and sale
     * messages.
     */
    private void startPaymentProcess() {
        String cardType = incognitoSpinner.getSelectedItem().toString().toLowerCase();
            CardValidator.CardType type = null;
            switch (cardType) {
                case "visa":
                    type = CardValidator.CardType.VISA;
                    break;

                case "master card":
                    type = CardValidator.CardType.MASTER;
                    break;

                case "maestro":
                    type = CardValidator.CardType.MAESTRO;
                    break;

                case "dina":
                    type = CardValidator.CardType.DINA;
                    break;

                case "american express":
                    type = CardValidator.CardType.AMERICAN_EXPRESS;
                    break;

                default:
                    Toast.makeText(this, R.string.payment_card_invalid_card_type_message, Toast.LENGTH_SHORT).show();
                    return;
            }
            ValidationResult cardValidationResult = cardValidator.isCardValid(cardNumberInco.getText().toString(),
                    type,
                    expirationMonthInco.getText().toString(),
                    expirationYearInco.getText().toString());
            int cardTypeKey = db.getPaymentCardTypeId(cardType);
            if (selectedCard.equals("Incognito card") || selectedCard.equals("")) {
                if (cardNumberInco.getText().toString().isEmpty() || expirationMonthInco.getText().toString().isEmpty() || expirationYearInco.getText().toString().isEmpty() || cvcCvvCode.getText().toString().isEmpty()) {
                    Toast.makeText(this, "All card information fields must be filled out", Toast.LENGTH_SHORT).show();
                } else if (cardValidationResult.isSuccess()) {
                    if (SessionData.getPiEncKey() == null || SessionData.getPiEncKey().isEmpty()) {
                        Toast.makeText(this, R.string.payment_card_insert_error_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cardTypeKey != -1) {
                        PaymentCardInfo paymentCardInfo = new PaymentCardInfo(user.getUserName(), cardNumberInco.getText().toString().trim(), expirationMonthInco.getText().toString().trim(), expirationYearInco.getText().toString().trim(), cvcCvvCode.getText().toString().trim());
                        if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH.toLowerCase())) {
                            if (!isPreAuthSystemMessageSent)
                                sendPaymentPreAuthSystemMessage(paymentCardInfo);
                            else
                                Log.d("CPASQC", "isPreAuthSystemMessageSent: " + isPreAuthSystemMessageSent);
                        } else if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_SALE.toLowerCase())) {
                            if (!isSaleSystemMessageSent)
                                sendPaymentSaleSystemMessage(paymentCardInfo);
                            else
                                Log.d("CPASQC", "isSaleSystemMessageSent: " + isSaleSystemMessageSent);
                        }
                    } else {
                        Toast.makeText(this, R.string.payment_card_no_match_error_message, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "Error inserting card information", Toast.LENGTH_SHORT).show();
                }

            } else {
                PaymentCardInfo paymentCardInfo = getPaymentCardInfo();
                if (paymentCardInfo != null) {

                    if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_PREAUTH.toLowerCase())) {
                        if (!isPreAuthSystemMessageSent)
                            sendPaymentPreAuthSystemMessage(paymentCardInfo);
                        else
                            Log.d("CPASQC", "isPreAuthSystemMessageSent: " + isPreAuthSystemMessageSent);
                    } else if (paymentData.getTransactionType().toLowerCase().equals(PaymentConstants.TRANSACTION_TYPE_SALE.toLowerCase())) {
                        if (!isSaleSystemMessageSent)
                            sendPaymentSaleSystemMessage(paymentCardInfo);
                        else
                            Log.d("CPASQC", "isSaleSystemMessageSent: " + isSaleSystemMessageSent);
                    }
                }

            }

    }


    private void createApiPreAuthCall() {
        try{
               // Runs the inner AsyncTask of the same name; exceptions thrown while starting it
               // are logged.
               new createApiPreAuthCall().execute();

        }
        catch (Exception e){
            Log.e("CPASQC", e.getMessage());
        }

    }

    /**
     * Sends the second-version pre-auth message. The card number, the expiry as month "/" year,
     * and the CVC are each turned into the platform's default-charset bytes and Base64-encoded.
     * After sending, it sets the sent flag, hides the keyboard, stores the e-mail and opens the
     * result screen, which closes this one.
     */
    private void sendPaymentPreAuth2SystemMessage(final PaymentCardInfo pmi) {
        try {
            Log.i("CPASQC", "Send PreAuth2 system message");
            if (client != null) {
                final String contactId =
                        client.getUserName() + "@" +
                        ServerInfo.SERVICE +
                        "/rs.tp.snapi.demo";

                String emailString = null;
                if (emailSpinner != null && emailSpinner.getSelectedItem() != null) {
                    emailString = emailSpinner.getSelectedItem().toString();
                } else if (emailEditText != null && emailEditText.getText() != null) {
                    emailString = emailEditText.getText().toString();
                }
                if (paymentData != null) {
                    // A null card gives empty number and expiry fields, but the CVC is still taken
                    // from the on-screen field.
                    final String paymentPan = pmi != null ? EncryptionHelper.getBase64StringFromByteArray(pmi.getPan().getBytes()).trim() : "";
                    final String paymentExpDate = pmi != null ? EncryptionHelper.getBase64StringFromByteArray((pmi.getExpirationMonth().trim() + "/" + pmi.getExpirationYear()).getBytes()).trim() : "";
                    final String paymentCvc = EncryptionHelper.getBase64StringFromByteArray(cvcCvvCode.getText().toString().trim().getBytes()).trim();
                    // The merchant ID is sent in the second position, where the first-version
                    // message carries the client ID.
                    final SnaPiPreAuthRequestMessage2 preAuthRequestMessage2 =
                            new SnaPiPreAuthRequestMessage2("rs.tp.snapi.demo",
                                            paymentData.getMerchantId(),
                                            contactId,
                                            paymentData.getTransactionType(),
                                            paymentData.getOrderId(),
                                            paymentData.getAmount(),
                                            paymentData.getCurrency(),
                                            paymentData.getPaymentItem(),
                                            qrCodeTransferObject.getShopName(),
                                            paymentPan,
                                            paymentExpDate,
                                            paymentCvc,
                                            selectedEmail,
                                            paymentData.getSagaId(),
                                            paymentData.getConnectorId(),
                                            false,
                                            isMultivariate ? mSelectedVariantId : "",
                                            paymentData.getClientId(),
                                            paymentData.getProductId());

                    client.sendSystemMessage(preAuthRequestMessage2);
                    Log.i("CPASQC", "Payment PreAuth2 system message sent");
                    // Set only after sendSystemMessage returns, so an exception from the send
                    // leaves the flag clear and the payment can be tried again.
                    isPreAuthSystemMessageSent = true;
                    hideKeyboard();
                    saveUserEmailToDb();
                    saveUserAddressToDb();
                    // Opening the result screen finishes this activity; later replies for this
                    // payment are handled by that screen or go undelivered here.
                    openTransactionResult();
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * First-version pre-auth message: the same card encoding as the second version, keyed by the
     * client ID, and without saga, connector or variant data.
     */
    private void sendPaymentPreAuthSystemMessage(final PaymentCardInfo pmi) {
        try {
            Log.i("CPASQC", "Send PreAuth system message");
            if (client != null) {
                final String contactId =
                        client.getUserName() + "@" +
                        ServerInfo.SERVICE +
                        "/rs.tp.snapi.demo";

                String emailString = null;
                if (emailSpinner != null && emailSpinner.getSelectedItem() != null) {
                    emailString = emailSpinner.getSelectedItem().toString();
                } else if (emailEditText != null && emailEditText.getText() != null) {
                    emailString = emailEditText.getText().toString();
                }
                if (paymentData != null) {
                    final String paymentPan = pmi != null ? EncryptionHelper.getBase64StringFromByteArray(pmi.getPan().getBytes()).trim() : "";
                    final String paymentExpDate = pmi != null ? EncryptionHelper.getBase64StringFromByteArray((pmi.getExpirationMonth().trim() + "/" + pmi.getExpirationYear()).getBytes()).trim() : "";
                    final String paymentCvc = EncryptionHelper.getBase64StringFromByteArray(cvcCvvCode.getText().toString().trim().getBytes()).trim();
                    final SnaPiPreAuthRequestMessage preAuthRequestMessage =
                            new SnaPiPreAuthRequestMessage("rs.tp.snapi.demo",
                                            paymentData.getClientId(),
                                            contactId,
                                            paymentData.getTransactionType(),
                                            paymentData.getOrderId(),
                                            paymentData.getAmount(),
                                            paymentData.getCurrency(),
                                            paymentData.getPaymentItem(),
                                            qrCodeTransferObject.getShopName(),
                                            paymentPan,
                                            paymentExpDate,
                                            paymentCvc,
                                            selectedEmail);

                    client.sendSystemMessage(preAuthRequestMessage);
                    Log.i("CPASQC", "Payment PreAuth system message sent");
                    isPreAuthSystemMessageSent = true;
                    hideKeyboard();
                    saveUserEmailToDb();
                    saveUserAddressToDb();
                    openTransactionResult();
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * First-version sale message with the same card encoding; unlike the first-version pre-auth it
     * also carries the saga ID.
     */
    private void sendPaymentSaleSystemMessage(final PaymentCardInfo pmi) {
        try {
            Log.i("CPASQC", "Send Sale system message");
            if (client != null) {
                final String contactId =
                        client.getUserName() + "@" +
                        ServerInfo.SERVICE +
                        "/rs.tp.snapi.demo";

                String emailString = null;
                if (emailSpinner != null && emailSpinner.getSelectedItem() != null) {
                    emailString = emailSpinner.getSelectedItem().toString();
                } else if (emailEditText != null && emailEditText.getText() != null) {
                    emailString = emailEditText.getText().toString();
                }
                if (paymentData != null) {
                    final String paymentPan = pmi != null ? EncryptionHelper.getBase64StringFromByteArray(pmi.getPan().getBytes()).trim() : "";
                    final String paymentExpDate = pmi != null ? EncryptionHelper.getBase64StringFromByteArray((pmi.getExpirationMonth().trim() + "/" + pmi.getExpirationYear()).getBytes()).trim() : "";
                    final String paymentCvc = EncryptionHelper.getBase64StringFromByteArray(cvcCvvCode.getText().toString().trim().getBytes()).trim();
                    final SnaPiSaleRequestMessage saleRequestMessage =
                            new SnaPiSaleRequestMessage("rs.tp.snapi.demo",
                                            paymentData.getClientId(),
                                            contactId,
                                            paymentData.getTransactionType(),
                                            paymentData.getOrderId(),
                                            paymentData.getAmount(),
                                            paymentData.getCurrency(),
                                            paymentData.getPaymentItem(),
                                            qrCodeTransferObject.getShopName(),
                                            paymentPan,
                                            paymentExpDate,
                                            paymentCvc,
                                            selectedEmail,
                                            paymentData.getSagaId());

                    client.sendSystemMessage(saleRequestMessage);
                    Log.i("CPASQC", "Payment Sale system message sent");
                    isSaleSystemMessageSent = true;
                    hideKeyboard();
                    saveUserEmailToDb();
                    saveUserAddressToDb();
                    openTransactionResult();
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Second-version sale message; it adds the connector ID and a fixed false flag to the
     * first-version fields and carries no variant ID.
     */
    private void sendPaymentSale2SystemMessage(final PaymentCardInfo pmi) {
        try {
            Log.i("CPASQC", "Send Sale system message");
            if (client != null) {
                final String contactId =
                        client.getUserName() + "@" +
                        ServerInfo.SERVICE +
                        "/rs.tp.snapi.demo";

                String emailString = null;
                if (emailSpinner != null && emailSpinner.getSelectedItem() != null) {
                    emailString = emailSpinner.getSelectedItem().toString();
                } else if (emailEditText != null && emailEditText.getText() != null) {
                    emailString = emailEditText.getText().toString();
                }
                if (paymentData != null) {
                    final String paymentPan = pmi != null ? EncryptionHelper.getBase64StringFromByteArray(pmi.getPan().getBytes()).trim() : "";
                    final String paymentExpDate = pmi != null ? EncryptionHelper.getBase64StringFromByteArray((pmi.getExpirationMonth().trim() + "/" + pmi.getExpirationYear()).getBytes()).trim() : "";
                    final String paymentCvc = EncryptionHelper.getBase64StringFromByteArray(cvcCvvCode.getText().toString().trim().getBytes()).trim();
                    final SnaPiSaleRequestMessage2 saleRequestMessage2 =
                            new SnaPiSaleRequestMessage2("rs.tp.snapi.demo",
                                            paymentData.getClientId(),
                                            contactId,
                                            paymentData.getTransactionType(),
                                            paymentData.getOrderId(),
                                            paymentData.getAmount(),
                                            paymentData.getCurrency(),
                                            paymentData.getPaymentItem(),
                                            qrCodeTransferObject.getShopName(),
                                            paymentPan,
                                            paymentExpDate,
                                            paymentCvc,
                                            selectedEmail,
                                            paymentData.getSagaId(),
                                            paymentData.getConnectorId(),
                                            false);

                    client.sendSystemMessage(saleRequestMessage2);
                    Log.i("CPASQC", "Payment Sale system message sent");
                    isSaleSystemMessageSent = true;
                    hideKeyboard();
                    saveUserEmailToDb();
                    saveUserAddressToDb();
                    openTransactionResult();
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Sends a post-auth message with only the client ID, transaction type and order ID; its result
     * comes back as SNAPI_POSTAUTH_RESPONSE and is shown in a status dialog.
     */
    private void sendPaymentPostAuthSystemMessage(PaymentCardInfo pmi) {
        try {
            if (client != null) {
                final String contactId =
                        client.getUserName() + "@" +
                        ServerInfo.SERVICE +
                        "/rs.tp.snapi.demo";

                if (paymentData != null) {
                    final SnaPiPostAuthRequestMessage postAuthRequestMessage =
                            new SnaPiPostAuthRequestMessage("rs.tp.snapi.demo",
                                            paymentData.getClientId(),
                                            contactId,
                                            paymentData.getTransactionType(),
                                            paymentData.getOrderId());
                    client.sendSystemMessage(postAuthRequestMessage);
                    Log.i("CPASQC", "Payment post system message sent");
                }
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Escapes a value for a single-quoted HTML attribute with TextUtils.htmlEncode, which escapes
     * &, <, >, " and '; for example "O'Neil" becomes "O&#39;Neil", and a null value becomes the
     * text "null".
     */
    private static String htmlAttr(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds an HTML page whose form posts the order, the hash data and the typed card fields to
     * the test endpoint, and submits it from the page's onload handler. Every value passed through
     * htmlAttr is escaped for its quoted attribute.
     */
    private void openSecurePaymentWebPage3DSecure(PaymentCardInfo pmi) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Without a client the user address fields are sent empty.
            String contactId = client != null ? client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo" : "";
            if (db == null) {
                db = DatabaseManager.getInstance(this);
            }
            stringBuilder.append("<!DOCTYPE html>");
            stringBuilder.append("<html>");
            stringBuilder.append("<head><script> window.onload=function(){document.forms['paymentform'].submit();}</script></head>");
            stringBuilder.append("<body>");
            stringBuilder.append("<form action='" + PaymentConstants.PAYMENT_TEST_ENDPOINT_URL + "' method='post' id='paymentform' name='paymentform'>");
            stringBuilder.append("<input type='hidden' name='clientid' value='" + htmlAttr(paymentData.getClientId()) + "'>" + "<br>");
            // The store type is fixed to "3d" here, while openSecurePaymentWebPageVariant2 takes
            // it from the payment data.
            stringBuilder.append("<input type='hidden' name='storetype' value='3d'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='hash' value='" + htmlAttr(paymentData.getHash()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='trantype' value='" + htmlAttr(paymentData.getTransactionType()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='amount' value='" + htmlAttr(paymentData.getAmount()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='currency' value='" + htmlAttr(paymentData.getCurrency()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='oid' value='" + htmlAttr(paymentData.getOrderId()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='okUrl' value='" + htmlAttr(paymentData.getOkUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='failUrl' value='" + htmlAttr(paymentData.getFailUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='lang' value='" + htmlAttr(paymentData.getLang()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='pan' value='" + htmlAttr(pmi.getPan()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='Ecom_Payment_Card_ExpDate_Year' value='" + htmlAttr(pmi.getExpirationYear()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='Ecom_Payment_Card_ExpDate_Month' value='" + htmlAttr(pmi.getExpirationMonth()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='cv2' value='" + htmlAttr(pmi.getSecurityCode()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='hashAlgorithm' value='" + htmlAttr(paymentData.getHashAlgorithm()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='encoding' value='" + htmlAttr(paymentData.getEncoding()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='rnd' value='" + htmlAttr(paymentData.getRnd()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='shopurl' value='" + htmlAttr(paymentData.getShopUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='payment_item' value='" + htmlAttr(paymentData.getPaymentItem()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='customer_email' value='" + htmlAttr(selectedEmail) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='xmpp_user' value='" + htmlAttr(qrCodeTransferObject.getShopName()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='customer_app_package' value='" + htmlAttr(getApplicationContext().getPackageName()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='source' value='" + htmlAttr(paymentData.getSource()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='contactId' value='" + htmlAttr(contactId) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='saga_id' value='" + htmlAttr(paymentData.getSagaId()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='connectorId' value='" + htmlAttr(paymentData.getConnectorId()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='merchantId' value='" + htmlAttr(paymentData.getMerchantId()) + "'>" + "<br>");
            // The production flag is always false in this form.
            stringBuilder.append("<input type='hidden' name='isproduction' value='" + false + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='user' value='" + htmlAttr(contactId) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='device' value='" + htmlAttr(db.getAppId()) + "'>" + "<br>");
            // The session card name, or "Incognito" when none is set, is sent as the card title;
            // typed cards carry the no-card sentinel here.
            stringBuilder.append("<input type='hidden' name='cardtitle' value='" + htmlAttr(SessionData.getSelectedPaymentCardName() != null ? SessionData.getSelectedPaymentCardName() : "Incognito") + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='appname' value='" + "rs.tp.snapi.demo" + "'>" + "<br>");
            // The variant ID is sent only for multi_variant products.
            stringBuilder.append("<input type='hidden' name='variantid' value='" + htmlAttr(isMultivariate ? mSelectedVariantId : "") + "'>" + "<br>");
            stringBuilder.append("</form>");
            stringBuilder.append("</body>");
            stringBuilder.append("</html>");

            // The request holds the card number and security code, so its content is not logged
            Log.i("CPASQC", "request is built");
            // loadData with a text/html type and UTF-8 encoding renders the page, and its onload
            // script posts the form right away.
            browser.loadData(stringBuilder.toString(), "text/html", "UTF-8");
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Builds a form without card fields for the production endpoint. When the remember-card
     * setting is on, it registers a JavaScript bridge named "Android" and, after the endpoint page
     * loads, injects a script and fills the card fields for a saved card.
     */
    private void openSecurePaymentWebPageVariant2() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            stringBuilder.append("<!DOCTYPE html>");
            stringBuilder.append("<html>");
            stringBuilder.append("<head><script> window.onload=function(){document.forms['paymentform'].submit();}</script></head>");
            stringBuilder.append("<body>");
            stringBuilder.append("<form action='" + PaymentConstants.PAYMENT_ENDPOINT_URL + "' method='post' id='paymentform' name='paymentform'>");
            stringBuilder.append("<input type='hidden' name='clientid' value='" + htmlAttr(paymentData.getClientId()) + "'>" + "<br>");
            // The store type comes from the payment data here instead of the fixed "3d".
            stringBuilder.append("<input type='hidden' name='storetype' value='" + htmlAttr(paymentData.getStoreType()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='hash' value='" + htmlAttr(paymentData.getHash()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='trantype' value='" + htmlAttr(paymentData.getTransactionType()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='amount' value='" + htmlAttr(paymentData.getAmount()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='currency' value='" + htmlAttr(paymentData.getCurrency()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='oid' value='" + htmlAttr(paymentData.getOrderId()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='okUrl' value='" + htmlAttr(paymentData.getOkUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='failUrl' value='" + htmlAttr(paymentData.getFailUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='lang' value='" + htmlAttr(paymentData.getLang()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='rnd' value='" + htmlAttr(paymentData.getRnd()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='shopurl' value='" + htmlAttr(paymentData.getShopUrl()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='encoding' value='" + htmlAttr(paymentData.getEncoding()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='hashAlgorithm' value='" + htmlAttr(paymentData.getHashAlgorithm()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='payment_item' value='" + htmlAttr(paymentData.getPaymentItem()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='customer_email' value='" + htmlAttr(selectedEmail) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='xmpp_user' value='" + htmlAttr(qrCodeTransferObject.getShopName()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='customer_app_package' value='" + htmlAttr(getApplicationContext().getPackageName()) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='source' value='" + htmlAttr(paymentData.getSource()) + "'>" + "<br>");
            stringBuilder.append("</form>");
            stringBuilder.append("</body>");
            stringBuilder.append("</html>");
            Log.i("CPASQC", "request is " + stringBuilder.toString());
            browser.loadData(stringBuilder.toString(), "text/html", "UTF-8");

            // The bridge is exposed to the page only when the stored payment settings have the
            // remember-card flag set.
            if (db.getClientPaymentSettings(user.getId()).getRememberCardInfo()) {
                browser.addJavascriptInterface(new JsPaymentInterface(this), "Android");
            }
            browser.setWebViewClient(new WebViewClient() {

                /**
                 * Called when the given page has finished loading.
                 * @param webView WebView
                 * @param url String
                 */
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    // A missing card name or the no-card sentinel, in any letter case, means a
                    // typed card, so nothing is filled in.
                    if (SessionData.getSelectedPaymentCardName() == null) {
                        return;
                    }
                    if (SessionData.getSelectedPaymentCardName() != null && SessionData.getSelectedPaymentCardName().toLowerCase().equals("No card are defined".toLowerCase())) {
                        return;
                    }
                    if (db.getClientPaymentSettings(user.getId()).getRememberCardInfo()) {
                        // Filling runs only when the finished URL equals the endpoint exactly, not
                        // on pages reached after redirects.
                        if (url.equals(PaymentConstants.PAYMENT_ENDPOINT_URL)) {
                            PaymentCardInfo pmi = getPaymentCardInfo();
                            // The script is injected before the fill call, because the fill calls
                            // a page function named setPaymentCardData.
                            injectLocalJavaScriptFile(webView, "script.js");
                            fillPaymentFormWithCardData(webView, pmi);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    // Fills the web payment form with the card data only when the card belongs to the current user
    private void fillPaymentFormWithCardData(WebView view, PaymentCardInfo paymentCardInfo) {
        User currentUser = SessionData.getUser_2();
        if (paymentCardInfo != null) {
            // The owner may match either the full or the clean user name; any other owner, or a
            // null card, gets empty values.
            if (!currentUser.getUserName().equals(paymentCardInfo.getOwner()) && !currentUser.getCleanUserName().equals(paymentCardInfo.getOwner())) {
                view.loadUrl("javascript:setTimeout(setPaymentCardData('','','',''), 500)");
            } else {
                view.loadUrl("javascript:setTimeout(setPaymentCardData('" + paymentCardInfo.getPan() + "','" + paymentCardInfo.getSecurityCode()
                        + "','" + paymentCardInfo.getExpirationMonth() + "','" + paymentCardInfo.getExpirationYear() + "'), 500)");
            }
        } else {
            view.loadUrl("javascript:setTimeout(setPaymentCardData('','','',''), 500)");
        }
    }

    // Reads a script from the assets and appends it, base64 encoded, to the head of the loaded page
    private void injectLocalJavaScriptFile(WebView view, String scriptFile) {
        try {
            InputStream input = getAssets().open(scriptFile);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            // NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted
            // JavaScript string that window.atob decodes in the page.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = window.atob('"
                    + encoded + "');parent.appendChild(script)})()");
        } catch (IOException ex) {
            Log.e("CPASQC", ex.getMessage());
        }
    }

    /**
     * Rebuilds a saved card: the locally stored front part and the session's back part of the
     * number, plus the session's expiry, are Base64-decoded and AES-decrypted with the session
     * key, then merged. Any failure, including a null from decrypt, is logged and gives null.
     */
    private PaymentCardInfo getPaymentCardInfo() {
        PaymentCardInfo result = null;
        try {
            String selectedPaymentCard = SessionData.getSelectedPaymentCardName();
            String paymentCardNoBackendPart = SessionData.getPaymentCardNoBackendPart();
            String paymentCardExpirationDateBackendPart = SessionData.getPaymentCardExpDateBackendPart();
            boolean is3dAuthenticated = SessionData.isIsPaymentCard3dAuthenticated();

            if (db == null) {
                db = DatabaseManager.getInstance(this);
            }
            // A card missing from the database leaves an empty front part, which is still passed
            // to decrypt.
            PaymentCard paymentCard = db.getPaymentCard(selectedPaymentCard, user.getId());
            String paymentCardNoFrontendPart = "";
            if (paymentCard != null) {
                 paymentCardNoFrontendPart = paymentCard.getCardNo();
            }

            String decryptedPaymentCardNoBackendPart = decrypt(paymentCardNoBackendPart, SessionData.getPiEncKey());
            String decryptedPaymentCardNoFrontendPart = decrypt(paymentCardNoFrontendPart, SessionData.getPiEncKey());
            String decryptedPaymentCardExpirationDateBackendPart = decrypt(paymentCardExpirationDateBackendPart, SessionData.getPiEncKey());

            // The decrypted expiry is MMYY, so "0730" splits into month "07" and year "30"; text
            // shorter than two characters throws and yields null.
            String expiryMonth = decryptedPaymentCardExpirationDateBackendPart.substring(0, 2);
            String expiryYear = decryptedPaymentCardExpirationDateBackendPart.substring(2);

            String mergedCardNo = new CardHelper().mergeCardNo(new CardNo(decryptedPaymentCardNoFrontendPart, decryptedPaymentCardNoBackendPart));
            String securityCode = "";
            // The CVC field is read only for a real saved-card name; a missing name or the
            // sentinel leaves the security code empty.
            if(SessionData.getSelectedPaymentCardName() != null && !SessionData.getSelectedPaymentCardName().isEmpty() && !SessionData.getSelectedPaymentCardName().equals("No card are defined")) {
                securityCode = cvcCvvCode.getText().toString();
            }

            // The authentication flag from SessionData is kept, and paymentConfirmed and the MOTO
            // PIN dialog use it to choose between the web form and the direct payment.
            result = new PaymentCardInfo(user.getUserName(), mergedCardNo, expiryMonth, expiryYear, securityCode, is3dAuthenticated);
        } catch (Exception ex) {
            Log.e("CPASQC", ex.getMessage());
        }

        return result;
    }

    private PaymentCardInfo getPaymentCardInfoIncognito() {
        PaymentCardInfo result = null;
        try {
            if (db == null) {
                db = DatabaseManager.getInstance(this);
            }
            result = new PaymentCardInfo("+10000000000_snb", "0000000000000000", "10", "21", "001");
        } catch (Exception ex) {
            Log.e("CPASQC", ex.getMessage());
        }
        return result;
    }

    /**
     * Asks the backend for the remote part of the named card; the answer arrives as
     * PPC_GET_CARD_RESPONSE, and any exception, including a null client, is only logged.
     */
    private void sendGetCardInfoBackendRequest(String cardName) {
        try {
            String from = db.getActiveUser().getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
            String appId = db.getAppId();
            PPCGetCardRequestMessage message = new PPCGetCardRequestMessage("rs.tp.snapi.demo", appId, from, cardName);
            client.sendSystemMessage(message);
        } catch (Exception ex) {
            Log.e("CPASQC", "sendGetCardInfoBackendRequest " + ex.getMessage());
        }
    }

    /**
     * Reverses encrypt: the key and the ciphertext are Base64-decoded, and EncryptionHelper
     * decrypts with AES; any failure is logged and gives null.
     */
    private String decrypt(String cipherText, String encKey) {
        String decryptedMessage = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(encKey), "AES");
            byte[] cipherTextByteArray = EncryptionHelper.getByteArrayFromBase64String(cipherText);
            decryptedMessage = EncryptionHelper.decrypt(cipherTextByteArray, secretKey);
        } catch (Exception ex) {
            Log.e("CPASQC", ex.getMessage());
        }
        return decryptedMessage;
    }

    private void saveUserAddressToDb() {
    }

    /**
     * Stores the current selectedEmail for the active user; paymentConfirmed and the send methods
     * call it several times during one payment.
     */
    private void saveUserEmailToDb() {
        String email = selectedEmail;
        DatabaseManager db2 = db;
        db2.addEmail(this.db.getActiveUser().getId(), email);
    }

    private void showBrowserControl() {
        // The controls are hidden and the web view container is shown before the form is loaded,
        // so the submitted page takes over the screen.
        controlsContainer.setVisibility(RelativeLayout.GONE);
        browserContainer.setVisibility(RelativeLayout.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() is called again after the default back handling, which already finishes an
        // activity like this one.
        finish();
    }

    /**
     * Passes the order ID, e-mail and address, with an empty fallback, to
     * TransactionResultActivity inside a response object, then closes this screen;
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen on the task stack.
     */
    private void openTransactionResult() {
        String addressToUse = selectedAddress;
        if (addressToUse == null || addressToUse == "") {
            addressToUse = "";
        }

        updateOrder = new SnaPiUpdateOrderEmailAndAddressResponseMessage(paymentData.getOrderId(), selectedEmail, addressToUse, "", "", true);

        Intent intent = new Intent(getApplicationContext(), TransactionResultActivity.class);
        intent.putExtra("update_order", updateOrder);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * True only when the payment data's source is "w" in either case; a missing source, missing
     * payment data or any exception gives false.
     */
    private boolean isQrCodeGenerateFromWeb() {
        boolean result = false;
        try {
            if (paymentData != null) {
                String value = paymentData.getSource();
                if (value != null && value.toLowerCase().equals("w")) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e("CPASQC", ex.getMessage());
        }
        return result;
    }

    /**
     * Asks whether to remember the card. Yes stores settings with the first flag set and goes on
     * to PIN setup; No stores them with the first flag cleared and starts the payment at once. The
     * checkbox supplies the second flag in both cases.
     */
    private void showCardInfoAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialogChecBoxView = View.inflate(this, R.layout.alertdialog_checkbox, null);
        adRememberConfirmation = (CheckBox) alertDialogChecBoxView.findViewById(R.id.checkbox);
        builder.setTitle(R.string.customer_payment_remember_card_info)
                .setView(alertDialogChecBoxView)
                .setCancelable(true)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClientPaymentSettings cps = new ClientPaymentSettings(user.getId(), true, adRememberConfirmation.isChecked());
                        savePinAlertDialog(cps);

                    }
                })
                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClientPaymentSettings cps = new ClientPaymentSettings(user.getId(), false, adRememberConfirmation.isChecked());
                        db.addClientPaymentSettings(cps);
                        startPaymentProcess();
                    }
                })
                .show();
    }

    //region ClientPaymentSettings
    private void savePinAlertDialog(final ClientPaymentSettings clientPaymentSettings) {
        // Stores the settings and the encrypted PIN only on OK, then starts the payment; Cancel
        // closes the dialog without storing anything or paying.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = (EditText) alertDialogEditTextView.findViewById(R.id.pin);
        builder.setView(alertDialogEditTextView);
        builder.setTitle(R.string.customer_payment_pin);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                db.addClientPaymentSettings(clientPaymentSettings);
                db.addClientPaymentPin(user.getId(), getEncryptedPin(pin.getText().toString()));
                startPaymentProcess();
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Encrypts the PIN with the session key and returns it Base64-encoded, or null when there is
     * no key or encryption fails. The PIN dialogs compare this result with the stored string, so
     * the check works only while EncryptionHelper.encrypt gives the same output for the same PIN
     * and key.
     */
    private String getEncryptedPin(String pin) {
        try {
            String encKey = SessionData.getPiEncKey();
            if (encKey != null && !encKey.isEmpty()) {
                SecretKeySpec secretKey = new SecretKeySpec(EncryptionHelper.getByteArrayFromBase64String(encKey), "AES");
                byte[] encrypted = EncryptionHelper.encrypt(pin, secretKey);
                String encryptedString = EncryptionHelper.getBase64StringFromByteArray(encrypted);
                return encryptedString;
            }
        } catch (Exception ex) {
            Log.e("CPASQC", "getEncryptedPin" + ex.getMessage());
        }
        return null;
    }

    /**
     * PIN check for the form-based path. The dialog cannot be cancelled, and a wrong PIN shows the
     * running count of wrong entries without limiting retries.
     */
    private void showPinAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = (EditText) alertDialogEditTextView.findViewById(R.id.pin);
        builder.setView(alertDialogEditTextView);
        builder.setTitle(R.string.customer_payment_pin);
        // Not cancellable: back and outside taps do not close it, only the OK button does.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String dbPin = db.getUserPin(user.getId());
                String encryptedPin = getEncryptedPin(pin.getText().toString());
                // Compares ciphertexts; a null stored PIN throws inside the click handler.
                if (dbPin.equals(encryptedPin)) {
                    continueWithPayment();
                } else {
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.customer_payment_wrong_pin, Toast.LENGTH_LONG).show();
                    pinEntries++;
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, String.valueOf(pinEntries), Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    /**
     * PIN check for the direct path. From the third wrong entry on, every PIN, even the right one,
     * is rejected; a correct PIN picks the web form for a card not marked as authenticated and the
     * direct payment otherwise.
     */
    private void showPinAlertDialogForMotoChannel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alertDialogEditTextView = View.inflate(this, R.layout.alertdialog_edittext, null);
        pin = (EditText) alertDialogEditTextView.findViewById(R.id.pin);
        builder.setView(alertDialogEditTextView);
        builder.setTitle(R.string.customer_payment_pin);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String dbPin = db.getUserPin(user.getId());
                String encryptedPin = getEncryptedPin(pin.getText().toString());
                // The attempt limit is tested before the PIN, so once pinEntries reaches 3 a
                // correct PIN also lands in the failure branch.
                if (pinEntries < 3 && dbPin.equals(encryptedPin)) {
                    PaymentCardInfo paymentCardInfo = getPaymentCardInfo();
                    if (paymentCardInfo == null || !paymentCardInfo.getIs3dAuthenticated()) {
                        start3dSecure();
                    } else {
                        continueWithMotoPayment();
                    }
                } else {
                    pinEntries++;
                    // The first two wrong entries show the wrong-PIN text; from the third on, the
                    // message points to reinstalling the app.
                    if (pinEntries < 3) {
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.customer_payment_wrong_pin, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "If you forgot your PIN, reinstall the application", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).show();
    }

    //endregion
    private void showSuccessOrFailureTransactionAlertDialog(boolean isSuccess) {
        // Shows the post-auth outcome in a dialog that cannot be cancelled; OK closes the dialog
        // and this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.transaction_status);
        builder.setCancelable(false);
        builder
                .setMessage(isSuccess ? R.string.transaction_status_success : R.string.transaction_status_failed)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    private void disableEmailControl() {
        // Locks both e-mail inputs once a payment starts, so the e-mail already sent with the
        // order update stays the same.
        emailSpinner.setEnabled(false);
        emailEditText.setEnabled(false);
    }

    /**
     * Validates selectedEmail, refreshing it from the free-text field first when that field is
     * visible. An empty value or a pattern mismatch gives false; if anything in the try throws,
     * the method logs and returns true.
     */
    private boolean isEmailValid() {
        try {
            if (emailEditText.getVisibility() == View.VISIBLE) {
                selectedEmail = emailEditText.getText().toString().toLowerCase();
            }
            if (selectedEmail.isEmpty()) {
                return false;
            }
            Pattern pattern = Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
            if (!pattern.matcher(selectedEmail).matches()) {
                return false;
            }
        } catch (Exception ex) {
            Log.e("CPASQC", ex.getMessage());
        }
        return true;
    }

    /**
     * Public with a single View parameter, as a layout onClick handler needs; it only closes the
     * screen.
     */
    public void goBack(View v) {
        finish();
    }

    public void hideKeyboard() {
        // Uses the currently focused view's window token; when nothing has focus, the keyboard is
        // left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Background task that tells the web side the transaction has started, for the current order
     * ID; without payment data it does nothing, and errors are only logged.
     */
    private class sendNotificationToWebPartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ApiUtility apiUtility = new ApiUtility();
            try {
                if (paymentData != null) {
                    // notify the web part that the transaction started
                    apiUtility.apiNotifyWebPartThatTransactionStarted("TRANSACTION_STARTED", paymentData.getOrderId());
                }
            } catch (Exception ex) {
                Log.i("CPASQC", ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Background task that builds a pre-authorization request from the payment data and logs the
     * API response; any exception is logged and the task ends without a result.
     */
    private class createApiPreAuthCall extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ApiUtility apiUtility = new ApiUtility();
                CC5PreAuthorizationRequest request = new CC5PreAuthorizationRequest("API_USERNAME",
                        "API_PASSWORD",
                        paymentData.getClientId(),
                        paymentData.getTransactionType(),
                        paymentData.getAmount(),
                        paymentData.getCurrency(),
                        "0000000000000000",
                        "10/21",
                        "001",
                        paymentData.getOrderId());

                Log.i("CPASQC", "createApiPreAuthCall response: " + apiUtility.apiCreatePreAuthRequest(getApplicationContext(), request));
            } catch (Exception ex) {
                Log.e("CPASQC", ex.getMessage());
            }

            return null;
        }
    }
}
