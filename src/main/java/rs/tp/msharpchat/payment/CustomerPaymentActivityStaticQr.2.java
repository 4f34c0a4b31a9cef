package rs.tp.msharpchat.payment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.tp.msharp.client.IMSharpClient;
import com.tp.msharp.client.MSharpClientFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.tp.msharpchat.BootIntentReceiver;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.helper.DemoItemPublicImageUrls;
import rs.tp.msharpchat.payment.helper.PicassoImageLoader;
import rs.tp.msharpchat.payment.model.Address;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.SelectedVariant;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiUpdateOrderEmailAndAddressRequestMessage2;
import rs.tp.snapi.R;

/**
 * Shows one product scanned from a static QR code and asks the merchant side about its
 * availability over the messaging client. Replies arrive as local broadcasts for the actions
 * listed in registerReceiver().
 */
public class CustomerPaymentActivityStaticQr extends AppCompatActivity {
    private LinearLayout llContent;
    private ProgressBar progressBar;
    private TextView total, item, description;
    private ImageView image;
    private IMSharpClient client = null;
    private PaymentDataDto paymentData;
    private StaticQrCodeTransferObject qrCodeTransferObject;
    private User user;
    private CardValidator cardValidator = null;
    private CardHelper cardHelper = null;
    private EditText emailEditText;
    private Spinner addressSpinner, emailSpinner;
    private ChipGroup filtersChipGroup, availableItemsChipGroup;
    private boolean mBroadcastReceiverIsRegistered = false;
    private DatabaseManager db;
    private boolean isFormActive;
    private SharedPreferences sharedPreferences;
    /**
     * These are static, so every instance of this activity shares them. The last call to loadPin()
     * decides their values.
     */
    public static boolean pinIsChecked, incognitoChecked;

    /**
     * Builds the customer address and email from the form and sends the availability request for
     * the scanned product. qrCodeTransferObject must be set before this runs. The sagaId is sent
     * as null.
     */
    private void checkProductAvailabilityNew() {
        Log.d("CPASQC", "checkProductAvailability");
        String customerAddress = "";
        String customerEmail;

        if (addressSpinner != null && addressSpinner.getSelectedItem() != null) {
            // Matching is case-insensitive. If no stored address matches, the lowercased spinner
            // text is sent as the address.
            customerAddress = this.addressSpinner.getSelectedItem().toString().toLowerCase();
            ArrayList<Address> addresses = db.getAddressesWithDetails(user.getId());
            for (int i = 0; i < addresses.size(); i++) {
                // If several stored addresses match, the last one wins, because the loop does not
                // break.
                if (addresses.get(i).getAddress().toLowerCase().equals(customerAddress)) {
                    customerAddress = "Name: " + addresses.get(i).getName() + ", Address: " + addresses.get(i).getAddress() + ", City: " + addresses.get(i).getCity() + ", Region: "
                            + addresses.get(i).getRegion() + ", Country: " + addresses.get(i).getCountry() + ", Postcode: " + addresses.get(i).getPostcode() + ", Company: " + addresses.get(i).getCompany();
                }
            }
        }

        // A selected spinner email takes precedence over the edit text. A blank or whitespace-only
        // selection is sent as "".
        if (this.emailSpinner != null && this.emailSpinner.getSelectedItem() != null) {
            if (this.emailSpinner.getSelectedItem().toString().trim().length() == 0) {
                customerEmail = "";
            } else {
                customerEmail = this.emailSpinner.getSelectedItem().toString();
            }
        } else if (this.emailEditText != null && this.emailEditText.getText() != null) {
            customerEmail = this.emailEditText.getText().toString();
        } else {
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
     * After 5 s the activity closes with a timeout toast, but only if no response has yet hidden
     * the progress bar and the activity has not been paused since. The Runnable is posted to the
     * looper of the calling thread.
     */
    private void finishActivityAfterTimeout() {
        Log.d("CPASQC", "finishActivityAfterTimeout");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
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
        // Both flags default to false when the keys have never been stored.
        pinIsChecked = sharedPreferences.getBoolean("pinChecked",false);
        incognitoChecked = sharedPreferences.getBoolean("incognitoChecked", false);
    }

    private void getIntentData() {
        StaticQrCodeTransferObject qrCodeTransferObject = (StaticQrCodeTransferObject) getIntent().getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);
        // finish() only schedules closing and does not return from the caller. On a missing extra,
        // the field keeps its previous value and code after this call still runs.
        if (qrCodeTransferObject == null) {
            Toast.makeText(this, R.string.qr_code_error_reading_message, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.qrCodeTransferObject = qrCodeTransferObject;
        }
    }

    private void initializeInstances() {
        cardValidator = new CardValidator();
        db = DatabaseManager.getInstance(this);
        user = db.getActiveUser();
        cardHelper = new CardHelper();
    }

    @Override
    protected void onPause() {
        Log.d("CPASQC", "onPause");
        super.onPause();
        // Any exception from unregistering is logged and swallowed, so pausing never fails here.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
        // Cleared here so the pending timeout in finishActivityAfterTimeout() does not finish a
        // paused activity.
        isFormActive = false;
    }

    @Override
    protected void onResume() {
        Log.d("CPASQC", "onResume");
        super.onResume();
        // Set before checkService() so a timeout scheduled from here on sees the form as active.
        isFormActive = true;
        checkService();
    }

    @Override
    protected void onDestroy() {
        Log.d("CPASQC", "onDestroy");
        super.onDestroy();
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Sends nothing when there is no session client or it is disconnected, and the caller is not
     * told. Any exception is only logged.
     */
    private void sendSystemMessageToCheckProductAvailability(String merchantId, String productId, String shopUrl, String shopName, String sagaId) {
        try {
            if (SessionData.getClient() != null) {
                client = SessionData.getClient();
            } else {
                return;
            }
            if (client != null && client.isConnected() && client.getUserName() != null) {
                // The sender address has the form user@SERVICE/rs.tp.snapi.demo, where the part
                // after the slash is the same resource string passed to the message.
                String from = client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo";
                String customerId = client.getUserName();
                // Only the part before the first underscore is sent as the customer id, for
                // example "alice_phone1" becomes "alice". A name without an underscore is used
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
                SnaPiProductAvailabilityRequestMessage snaPiProductAvailabilityRequestMessage = new SnaPiProductAvailabilityRequestMessage("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, customerEmail, customerAddress, sagaId);
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * This is the overload that checkProductAvailabilityNew() uses. The connectorId and variantId
     * from the QR object are passed through unchanged.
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
                SnaPiProductAvailabilityRequestMessage2 snaPiProductAvailabilityRequestMessage2 = new SnaPiProductAvailabilityRequestMessage2("rs.tp.snapi.demo",
                        from, merchantId, productId, shopUrl, shopName, customerId, customerEmail, customerAddress, sagaId, connectorId, variantId);
                client.sendSystemMessage(snaPiProductAvailabilityRequestMessage2);
            }
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Unlike the availability requests, this sends the full user name as sender without stripping
     * an underscore suffix. clientId is passed in by the caller.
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
                SnaPiUpdateOrderEmailAndAddressRequestMessage2 snaPiUpdateOrderEmailAndAddressRequestMessage2 = new SnaPiUpdateOrderEmailAndAddressRequestMessage2("rs.tp.snapi.demo",
                        from, orderId, customerEmail, customerAddress, clientId, sagaId, connectorId);
                client.sendSystemMessage(snaPiUpdateOrderEmailAndAddressRequestMessage2);
            }
        } catch (Exception e) {
            // If the exception carries no message, requireNonNull throws NullPointerException out
            // of this catch block.
            Log.e("CPASQC", Objects.requireNonNull(e.getMessage()));
        }
    }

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
     * Reuses the session client or creates one and stores it in SessionData, so later sends find
     * it. The service is started in both cases.
     */
    private void checkService() {
        if (SessionData.getClient() != null) {
            client = SessionData.getClient();
        } else {
            client = MSharpClientFactory.getClient("rs.tp.snapi.demo", ServerInfo.SERVICE,
                    ServerInfo.CONFERENCE, ServerInfo.SEARCH);
            SessionData.setMSharpClient(client);
        }
        startService();
        if (client != null && !client.isConnected()) {
            // Skipped while a reconnect is already running, so repeated resumes do not queue
            // duplicate reconnect requests.
            if (!client.isReconnectingInProgress()) {
                sendBroadcastMessage("MainIntentService.RECONNECT_IF_NEED");
            }
        }
    }

    private void sendBroadcastMessage(String action) {
        Intent i = new Intent();
        i.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void startService() {
        try {
            BootIntentReceiver.startService(CustomerPaymentActivityStaticQr.this);
        } catch (Exception e) {
            Log.e("CA.startService()", e.toString(), e);
        }
    }

    /**
     * The flag makes repeated calls register the receiver only once. It is synchronized so two
     * threads cannot both pass the check.
     */
    private synchronized void registerReceiver() {
        if (!mBroadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("MainIntentService.PPC_GET_CARD_RESPONSE");
            filter.addAction("MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE");
            filter.addAction("MainIntentService.SNAPI_UPDATE_ORDER_RESPONSE");
            filter.addAction("MainIntentService.SNAPI_POSTAUTH_RESPONSE");
            filter.addAction("MainIntentService.SNAPI2_PREAUTH_RESPONSE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
            mBroadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Checks the filter chip whose text equals each option value and fires its click handler as if
     * the user had tapped it. Any exception, such as a child that is not a Chip, is logged and
     * swallowed.
     */
    private void selectSelectedVariant(SelectedVariant selectedVariant) {
        try {
            String selectedCVariant = null;
            HashMap<String, String> options = selectedVariant.getOptions();
            for (Map.Entry<String, String> entry : options.entrySet()) {
                for (int i = 0; i < filtersChipGroup.getChildCount(); i++) {
                    Chip chip = (Chip) filtersChipGroup.getChildAt(i);
                    if (chip.getText().equals(entry.getValue())) {
                        // This holds only the last matched value, which is why the item lookup
                        // below runs only for single-option variants.
                        selectedCVariant = chip.getText().toString();
                        Log.d("CPASQC", "SelectedCVariant: " + selectedCVariant);
                        chip.setChecked(true);
                        chip.callOnClick();
                    }
                }
            }
            // Item chip texts are comma-separated, for example "Red, XL" is compared as "Red" and
            // "XL". The first chip containing the selected value is checked and the search stops.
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
     * Returns 0 when the extra is missing, empty or not a plain integer. For example "12" gives
     * 12, while "12.0" and " 5" give 0 because parseInt does not trim. Negative values pass
     * through.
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
     * Hides the progress bar, which also stops the pending timeout from finishing the activity.
     * The currency argument is not used; the total always gets the " RSD" suffix.
     */
    private void setUI(String item, String total, String currency, String description, String imagesThumb) {
        llContent.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        this.item.setText(item);
        this.total.setText(total + " RSD");
        // An empty description is shown as "/" so the field is never blank.
        if (description == null || description.isEmpty())
            description = "/";
        // The two-argument fromHtml needs API 24 (N); older devices use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.description.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.description.setText(Html.fromHtml(description));
        }
        if (imagesThumb == null || imagesThumb.isEmpty() || imagesThumb.equals("")) {
            // The placeholder is set first so it stays visible if the fallback URL fails.
            // paymentData must be non-null on this path.
            image.setImageResource(R.drawable.ic_baseline_image_24);
            String[] imagesThumbArray = new String[]{paymentData.getImagesThumb()};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        } else {
            String[] imagesThumbArray = new String[]{imagesThumb};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        }

    }

    /**
     * imagesThumbs must be non-null; only its first entry is used.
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


        if (imagesThumbs.isEmpty() || imagesThumbs.get(0).equals("")) {
            image.setImageResource(R.drawable.ic_baseline_image_24);
            String[] imagesThumbArray = new String[]{paymentData.getImagesThumb()};
            PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
        } else {
            // Demo items are recognised by their item name and get public thumbnail URLs. Other
            // items treat the first entry as a path appended to a fixed host, for example
            // "/img/a.png" becomes that host followed by "/img/a.png".
            if (DemoItemPublicImageUrls.isDemoItem(item)) {
                String[] imagesThumbArray = DemoItemPublicImageUrls.getPublicThumbnailUrls(item);
                PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
            } else {
                String[] imagesThumbArray = new String[]{"http://192.168.15.201:1337" + imagesThumbs.get(0)};
                PicassoImageLoader.loadImageIntoView(image, imagesThumbArray, 0, R.drawable.ic_baseline_image_24);
            }
        }
    }

}
