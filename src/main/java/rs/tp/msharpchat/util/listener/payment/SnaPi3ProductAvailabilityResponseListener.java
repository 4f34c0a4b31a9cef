/*
 * Turns a product-availability response of the newer message type into a PaymentDataDto and
 * broadcasts it inside the app, along with the stock count and a success flag. Any non-null
 * message counts as success. Only a null message produces the failure broadcast, which has no DTO
 * and a stock count of "0". The action and extra keys are the same as in
 * SnaPiProductAvailabilityResponseListener, so a receiver registered for that action gets the
 * broadcasts of both message versions.
 */
package rs.tp.msharpchat.util.listener.payment;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.MainIntentService;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage3;

public class SnaPi3ProductAvailabilityResponseListener implements IMSharpSystemMessageListener {

    private static final String TAG = "Product3AvailabilityListener";
    private MainIntentService intentService;

    public SnaPi3ProductAvailabilityResponseListener(MainIntentService intentService) {
        this.intentService = intentService;
    }

    @Override
    public void systemMessageReceived(IMSharpSystemMessage inMessage) {
        try {
            Log.i(TAG, "SnaPiProductAvailabilityResponseMessage3 arrive");
            // A message of another type throws ClassCastException, which is caught and logged at
            // the end; in that case nothing is broadcast at all, not even the failure broadcast.
            SnaPiProductAvailabilityResponseMessage3 message = (SnaPiProductAvailabilityResponseMessage3) inMessage;

            if (message != null) {

                // This calls a longer PaymentDataDto constructor than the older listener does. In
                // the slots where that one passes the message's source and result, this one passes
                // null and true. qt sits where the older call puts the stock count, followed by
                // saga, connector, merchant, product and variant data.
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
                        null,
                        true,
                        message.getDescription(),
                        message.getThumbnails(),
                        message.getQt(),
                        message.getSagaId(),
                        message.getConnectorId(),
                        message.getMerchantId(),
                        message.getProductId(),
                        message.getVariantNames(),
                        message.getVariantValues(),
                        message.getType(),
                        message.getVariants(),
                        message.getSelectedVariant(),
                        message.getImagesThumb());

                // The qt value is also sent separately as the stock count string, so receivers can
                // read it without unpacking the DTO.
                sendBroadcastMessage(paymentDataDto, message.getQt(), true);

            } else {
                Log.i(TAG, "SnaPiProductAvailabilityResponseMessage3 message is null");
                // A stock count of "0" and a null DTO go with success false, so receivers must
                // check the success extra before using the DTO.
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
