/*
 * Turns a product availability reply into a local broadcast. A positive reply carries a
 * PaymentDataDto built from the response fields; every other reply carries a fixed negative
 * answer. systemMessageReceived decides which case applies, and sendBroadcastMessage sends
 * success, stock count and DTO as extras through the LocalBroadcastManager of the
 * MainIntentService from the constructor. Receivers get exactly one broadcast per reply, unless
 * the cast or the DTO build throws; then the exception is only logged and nothing is sent.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage2;

public class SnaPi2ProductAvailabilityResponseListener implements IMSharpSystemMessageListener {
    private static final String TAG = "ProductAvailabilityListener";

    private MainIntentService intentService ;

    public SnaPi2ProductAvailabilityResponseListener(MainIntentService intentService){
        this.intentService = intentService;
    }
    @Override
    public void systemMessageReceived(IMSharpSystemMessage msg) {
        try{
            Log.i(TAG, "SnaPiProductAvailabilityResponseMessage2 arrive");
            SnaPiProductAvailabilityResponseMessage2 snaPiProductAvailabilityResponseMessage = (SnaPiProductAvailabilityResponseMessage2) msg;
            // Only a non-null message whose isResult is true counts as available.
            if(snaPiProductAvailabilityResponseMessage != null && snaPiProductAvailabilityResponseMessage.isResult()){
                // The DTO copies the response field by field in PaymentDataDto's constructor
                // order. isResult is passed too, and it is always true on this path. Reordering
                // these arguments silently mixes up same-typed fields.
                PaymentDataDto paymentDataDto = new PaymentDataDto(snaPiProductAvailabilityResponseMessage.getOrderId(), snaPiProductAvailabilityResponseMessage.getClientId(), snaPiProductAvailabilityResponseMessage.getStoreType(), snaPiProductAvailabilityResponseMessage.getHash(), snaPiProductAvailabilityResponseMessage.getTransactionType(), snaPiProductAvailabilityResponseMessage.getAmount(), snaPiProductAvailabilityResponseMessage.getCurrency(), snaPiProductAvailabilityResponseMessage.getOkUrl(), snaPiProductAvailabilityResponseMessage.getFailUrl(), snaPiProductAvailabilityResponseMessage.getLang(), snaPiProductAvailabilityResponseMessage.getRnd(), snaPiProductAvailabilityResponseMessage.getShopUrl(), snaPiProductAvailabilityResponseMessage.getEncoding(), snaPiProductAvailabilityResponseMessage.getHashAlgorithm(), snaPiProductAvailabilityResponseMessage.getPaymentItem(), snaPiProductAvailabilityResponseMessage.getGeneralTermsOfPurchaseUrl(), snaPiProductAvailabilityResponseMessage.getSource(), snaPiProductAvailabilityResponseMessage.isResult(), snaPiProductAvailabilityResponseMessage.getDescription(), snaPiProductAvailabilityResponseMessage.getThumbnails(), snaPiProductAvailabilityResponseMessage.getStockCount(), snaPiProductAvailabilityResponseMessage.getSagaId(), snaPiProductAvailabilityResponseMessage.getConnectorId(), snaPiProductAvailabilityResponseMessage.getMerchantId(), snaPiProductAvailabilityResponseMessage.getProductId(), snaPiProductAvailabilityResponseMessage.getVariantNames(), snaPiProductAvailabilityResponseMessage.getVariantValues(), snaPiProductAvailabilityResponseMessage.getType(), snaPiProductAvailabilityResponseMessage.getVariants(), snaPiProductAvailabilityResponseMessage.getSelectedVariant(), snaPiProductAvailabilityResponseMessage.getImagesThumb());
                // The stock count travels twice, inside the DTO and as its own extra. Receivers
                // can therefore read it even without unpacking the DTO.
                sendBroadcastMessage(paymentDataDto, snaPiProductAvailabilityResponseMessage.getStockCount(), true);
            }else{
                // This branch runs both for a null message and for a message whose isResult is
                // false.
                Log.i(TAG, "SnaPiProductAvailabilityResponseMessage2 message is null");
                // Receivers get success false, the stock count "0" and a null DTO. They must check
                // "success" before reading "payment_data_dto".
                sendBroadcastMessage(null, "0", false);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage msg) {
        Log.i(TAG, "onSendMessageFailed");
    }

    /**
     * sendBroadcastMessage has its own try/catch, so a failure while building or sending the
     * Intent is logged without reaching the caller's catch.
     */
    private void sendBroadcastMessage(PaymentDataDto paymentDataDto, String productStockCount, boolean paymentAvailable) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE");
            intent.putExtra("success", paymentAvailable);
            intent.putExtra("product_stock_count", productStockCount);
            intent.putExtra("payment_data_dto", paymentDataDto);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
