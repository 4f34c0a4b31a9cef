/*
 * Turns a product-availability response of the older message type into a PaymentDataDto and
 * broadcasts it inside the app, along with the stock count and a success flag. Success requires
 * both a non-null message and a true result flag. Anything else produces a failure broadcast with
 * no DTO and a stock count of "0". The action and extra keys match the newer availability
 * listener, so a receiver registered for that action gets both versions' broadcasts.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage;

public class SnaPiProductAvailabilityResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "ProductAvailabilityListener";
    private MainIntentService intentService;

    public SnaPiProductAvailabilityResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        try {
            Log.i(TAG, "SnaPiProductAvailabilityResponseMessage arrive");
            // A message of another type throws ClassCastException, which is caught and logged
            // below, so no broadcast at all is sent, not even the failure one.
            SnaPiProductAvailabilityResponseMessage message = (SnaPiProductAvailabilityResponseMessage) inMessage;

            // For example, a non-null message whose isResult() is false takes the else branch. Its
            // stock count and other fields are dropped, and receivers see only success false.
            if (message != null && message.isResult() == true) {

                // Within this branch the result argument is always true, since the condition above
                // has already checked it.
                PaymentDataDto paymentDataDto = new PaymentDataDto(
                        message.getOrderId(),
                        message.getClientId(),
                        message.getStoreType(),
                        message.getHash(),
                        message.getTransactionType(),
                        message.getAmount(),
                        message.getCurrency(),
                        message.getOkUrl(),
                        message.getFailUrl(),
                        message.getLang(),
                        message.getRnd(),
                        message.getShopUrl(),
                        message.getEncoding(),
                        message.getHashAlgorithm(),
                        message.getPaymentItem(),
                        message.getGeneralTermsOfPurchaseUrl(),
                        message.getSource(),
                        message.isResult(),
                        message.getDescription(),
                        message.getThumbnails(),
                        message.getStockCount(),
                        message.getSagaId(),
                        message.getProductId());

                sendBroadcastMessage(paymentDataDto, message.getStockCount(), true);

            } else {
                // Receivers must check the success extra first, since the DTO is null here and the
                // stock count is the fixed string "0".
                sendBroadcastMessage(null, "0", false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSendMessageFailed(IMSharpSystemMessage inMessage) {
        Log.i(TAG, "onSendMessageFailed");
    }

    private void sendBroadcastMessage(PaymentDataDto paymentDataDto, String productStockCount, boolean success) {
        try {
            Intent intent = new Intent();
            intent.setAction("MainIntentService.SNAPI_PRODUCT_AVAILABILITY_RESPONSE");
            intent.putExtra("success", success);
            intent.putExtra("product_stock_count", productStockCount);
            intent.putExtra("payment_data_dto", paymentDataDto);
            LocalBroadcastManager.getInstance(intentService).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
