/*
 * Shows the active user's purchase history in a list and opens a detail dialog when a row is
 * tapped. On the first resume, the rows are read from DatabaseManager and copied in reverse order
 * into historyArrayList. That list backs the adapter and the dialog lookups, so a clicked index
 * means the same item in both. The dialog fills its transaction and merchant fields only when the
 * item has a transaction response. Its buy button rebuilds a StaticQrCodeTransferObject from the
 * item and starts CustomerPaymentActivityStaticQr.
 */
package rs.tp.msharpchat.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.payment.adapters.HistoryItemRecyclerViewAdapter;
import rs.tp.msharpchat.payment.model.HistoryItem;
import rs.tp.msharpchat.payment.model.PaymentCardModel;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.snapi.R;

public class HistoryActivity extends AppCompatActivity implements HistoryItemRecyclerViewAdapter.ListItemClickListener {

    private final static String TAG = "HTA";
    private DatabaseManager db;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Holds the rows as the database returns them; it is replaced on each load attempt.
     */
    private List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
    /**
     * Becomes true only once the list has been built, so an empty or failed load is tried again on
     * the next resume.
     */
    private boolean historyItemsLoaded = false;
    ArrayList<PaymentCardModel> paymentCardArrayList = new ArrayList<>();
    /**
     * Reversed copies of historyItems; this list feeds the adapter and is indexed by click
     * positions. Nothing here ever clears it.
     */
    ArrayList<HistoryItem> historyArrayList = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerView.Adapter rv_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // The preferences and their editor are opened here, but nothing else in this class reads
        // or writes them.
        sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initializeInstances();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Loading in onResume with this guard stops a return to the screen from appending the same
        // items to historyArrayList again.
        if (!historyItemsLoaded)
            fillCardDetails();
    }

    private void initializeInstances() {
        db = DatabaseManager.getInstance(this);
    }

    public void goBack(View view) {
        finish();
    }

    private void fillCardDetails() {
        // Any exception is caught and logged, including a NullPointerException if getActiveUser()
        // returns null. The screen then stays empty and the flag stays false.
        try {
            historyItems = db.getHistoryItems(db.getActiveUser().getId());
            // On a null or empty result, no adapter is set and the load is retried on each resume.
            if (historyItems != null && !historyItems.isEmpty()) {
                recyclerViewInitialisation();
            } else {
                Log.d(TAG, "historyItems null or empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "fillCardDetails" + e.getMessage());
        }
    }

    private void recyclerViewInitialisation() {
        recyclerView = findViewById(R.id.card_recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return true;
            }
        });

        HistoryItem historyItem;

        // Walks from the last index down to 0, so database rows [A, B, C] are shown as C, B, A.
        for (int i = historyItems.size() - 1; i >= 0; i--) {
            // Each displayed item is a new HistoryItem built from the stored item's getters, so
            // the adapter's objects are separate from those in historyItems.
            historyItem = new HistoryItem(historyItems.get(i).getUserId(),
                    historyItems.get(i).getItemName(),
                    historyItems.get(i).getItemPrice(),
                    historyItems.get(i).getOrderNo(),
                    historyItems.get(i).getCreateDate(),
                    historyItems.get(i).getType(),
                    historyItems.get(i).getMerchantId(),
                    historyItems.get(i).getClientId(),
                    historyItems.get(i).getStoreType(),
                    historyItems.get(i).getTransactionType(),
                    historyItems.get(i).getAmount(),
                    historyItems.get(i).getCurrency(),
                    historyItems.get(i).getShopUrl(),
                    historyItems.get(i).getGeneralTermsOfPurchaseUrl(),
                    historyItems.get(i).getStockCount(),
                    historyItems.get(i).getEmail(),
                    historyItems.get(i).getAddress(),
                    historyItems.get(i).getTotal(),
                    historyItems.get(i).getSuccess(),
                    historyItems.get(i).getTransaction_response(),
                    historyItems.get(i).getError(),
                    historyItems.get(i).getTrans_auth_code(),
                    historyItems.get(i).getTrans_host_ref_num(),
                    historyItems.get(i).getTrans_proc_return_code(),
                    historyItems.get(i).getMerchant_name(),
                    historyItems.get(i).getMerchant_address(),
                    historyItems.get(i).getMerchant_pib(),
                    historyItems.get(i).getTransaction_id(),
                    historyItems.get(i).getTransaction_date(),
                    historyItems.get(i).getSaga_id(),
                    historyItems.get(i).getConnector_id(),
                    historyItems.get(i).getProductId(),
                    historyItems.get(i).getDescription(),
                    historyItems.get(i).getThumbImages(),
                    historyItems.get(i).getVariantId()
            );
            // Items are appended without clearing first; the historyItemsLoaded guard keeps this
            // loop from running twice.
            historyArrayList.add(historyItem);
        }

        // Create an adapter and supply the data to be displayed
        rv_adapter = new HistoryItemRecyclerViewAdapter(historyArrayList, this, getApplicationContext());
        // Connect the adapter with the RecyclerView
        recyclerView.setAdapter(rv_adapter);

        // Set last, so an exception thrown earlier in this method leaves the load open to retry.
        historyItemsLoaded = true;
    }

    /**
     * Show history item alert dialog on history item click
     */
    private void showItemAlertDialog(int item) {
        // The item index refers to historyArrayList, which is the list given to the adapter, so
        // the dialog shows the row that was tapped.
        AlertDialog.Builder alertadd = new AlertDialog.Builder(HistoryActivity.this, R.style.SnaPiAlertDialog);
        final View view = View.inflate(HistoryActivity.this, R.layout.alertdialog_history_item, null);
        alertadd.setView(view);
        alertadd.setTitle(historyArrayList.get(item).getItemName());
        alertadd.setCancelable(true);

        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvDesc = view.findViewById(R.id.tv_description);
        TextView tvPrice = view.findViewById(R.id.tv_price);

        tvName.setText(historyArrayList.get(item).getItemName());
        tvDesc.setText(historyArrayList.get(item).getDescription());
        // The stored price is shown as it is, with " RSD" added after it.
        tvPrice.setText(historyArrayList.get(item).getItemPrice() + " RSD");

        TextView transaction_title = view.findViewById(R.id.tv_transaction_result_transaction_title);
        TextView transaction_header = view.findViewById(R.id.tv_transaction_result_title);
        TextView transaction_id = view.findViewById(R.id.tv_transaction_result_transaction_number);
        TextView transaction_auth_code = view.findViewById(R.id.tv_transaction_result_transaction_auth_code);
        TextView transaction_status = view.findViewById(R.id.tv_transaction_result_transaction_status);
        TextView merchant_title = view.findViewById(R.id.tv_transaction_result_merchant_title);
        TextView merchant_name = view.findViewById(R.id.tv_transaction_result_merchant_name);
        TextView merchant_address = view.findViewById(R.id.tv_transaction_result_merchant_address);
        TextView merchant_pib = view.findViewById(R.id.tv_transaction_result_merchant_pib);

        // Without a transaction response, the transaction and merchant views are hidden, leaving
        // only the name, description and price.
        if (historyArrayList.get(item).getTransaction_response() != null) {
            transaction_id.setText(getResources().getString(R.string.transaction_result_number) + " "
                    + historyArrayList.get(item).getTransaction_id());
            transaction_auth_code.setText(getResources().getString(R.string.transaction_result_auth_code) + " "
                    + historyArrayList.get(item).getTrans_auth_code());
            transaction_status.setText(getResources().getString(R.string.transaction_result_status) + " "
                    + historyArrayList.get(item).getTransaction_response());
            merchant_name.setText(historyArrayList.get(item).getMerchant_name());
            merchant_address.setText(historyArrayList.get(item).getMerchant_address());
            merchant_pib.setText(historyArrayList.get(item).getMerchant_pib());
        } else {
            transaction_title.setVisibility(View.GONE);
            transaction_id.setVisibility(View.GONE);
            transaction_auth_code.setVisibility(View.GONE);
            transaction_status.setVisibility(View.GONE);
            merchant_title.setVisibility(View.GONE);
            merchant_name.setVisibility(View.GONE);
            merchant_address.setVisibility(View.GONE);
            merchant_pib.setVisibility(View.GONE);
        }

        alertadd.setPositiveButton(R.string.history_buy,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String merchantId = historyArrayList.get(item).getMerchantId();
                        String productId = historyArrayList.get(item).getProductId();
                        String connector_id = historyArrayList.get(item).getConnector_id();
                        String shopUrl = historyArrayList.get(item).getShopUrl();
                        String saga_id = historyArrayList.get(item).getSaga_id();

                        // Carries over the merchant, product, shop URL, saga and connector
                        // identifiers; the three middle arguments are passed as empty strings.
                        StaticQrCodeTransferObject staticQrCodeTransferObject = new StaticQrCodeTransferObject(merchantId, productId, shopUrl, "", "", "", saga_id , connector_id);
                        Intent intent = new Intent(getApplicationContext(), CustomerPaymentActivityStaticQr.class);
                        intent.putExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA, staticQrCodeTransferObject);
                        // Needed because the activity is started from the application context
                        // rather than from this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                });
        alertadd.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling just closes the dialog; nothing is changed.
                dialog.cancel();
            }
        });
        alertadd.show();
    }

    @Override
    public void onCardListItemClick(int clickedItemIndex) {
        // Adapter callback: the clicked index goes straight to the detail dialog.
        showItemAlertDialog(clickedItemIndex);
    }

    /**
     * Builds a short debug toast from the item's name, stock count and transaction response, and
     * logs the name.
     */
    private void showCardMessage(int clickedItemIndex) {
        String name = historyArrayList.get(clickedItemIndex).getItemName();
        String stockCount = historyArrayList.get(clickedItemIndex).getStockCount();
        String transactionResponse = historyArrayList.get(clickedItemIndex).getTransaction_response();

        Log.d(TAG, name);
        Toast.makeText(this, "\"" + name + " sc: " + stockCount + " tr: " + transactionResponse + "\" selected.", Toast.LENGTH_SHORT).show();
    }
}
