package rs.tp.msharpchat.payment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.tp.msharp.client.IMSharpClient;
import java.util.List;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.HashUtility;
import rs.tp.msharpchat.helper.HttpHelper;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.PaymentCardInfo;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.payment.model.ValidationResult;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.network.NetworkInfoUtil;
import rs.tp.snapi.R;

public class CustomerPaymentActivityStaticQr extends AppCompatActivity {
    public static  boolean pinIsChecked;

    public static boolean incognitoChecked;

    private String selectedCard = "";

    private Spinner incognitoSpinner;
    private EditText cardNumberInco;
    private EditText  expirationMonthInco, expirationYearInco, cvcCvvCode;

    private CheckBox  paymentConfirmation;


    private User user;

    private  DatabaseManager db;

    private CardValidator cardValidator = null;

    private PaymentDataDto paymentData;
    private IMSharpClient client;

    private StaticQrCodeTransferObject qrCodeTransferObject;

    private boolean ppcGetCardResponse = false;

    private String selectedEmail = "";
    private String selectedAddress = "";
    private boolean isPreAuthSystemMessageSent = false;
    private boolean isSaleSystemMessageSent = false;


    private String mSelectedVariantId = null;
    private boolean isMultivariate = false;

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
                    return getPaymentCardInfo();
                } else {
                    Toast.makeText(this, R.string.payment_card_all_information_fields_must_be_filled_out, Toast.LENGTH_SHORT).show();
                }
            }

        return null;
    }


    private void updateHistoryVariantIfNecessary() {
        if (    paymentData != null &&
                paymentData.getType() != null &&
                paymentData.getType().equals("multi_variant")) {
            db.updateHistoryVariant(paymentData.getOrderId(), mSelectedVariantId);
        }

    }

    public void paymentConfirmed(View view) {
        try{
            if (NetworkInfoUtil.isNetworkAvailable(getApplicationContext())) {
                if (client != null && client.isConnected()) {
                    if (paymentData != null) {
                        if (paymentData.getType() != null && paymentData.getType().equals("multi_variant")) {
                            isMultivariate = true;
                            if (mSelectedVariantId == null || mSelectedVariantId.isEmpty()) {
                                Toast.makeText(this, R.string.payment_variant_choose_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            isMultivariate = false;
                        }

                        if (selectedCard.equals("Incognito card")) {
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
                            if (ppcGetCardResponse) {
                                if (isEmailValid() && paymentConfirmation.isChecked()) {

                                    if(pinIsChecked){

                                        saveUserEmailToDb();
                                        showPinAlertDialogForMotoChannel();
                                    }else{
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



    private void start3dSecure(){
        try{


            if(isEmailValid()){

                    saveUserEmailToDb();
                    // build hash input from the payment data and store key
                    List<String> hashData = setHashData(paymentData, HttpHelper.escapeValue("STORE_KEY_PLACEHOLDER"));

                    HashUtility hashUtility = new HashUtility();
                    String generatedHash = hashUtility.getHash(hashData);

                    Log.i("CPASQC", "hash we got: " + paymentData.getHash());
                    Log.i("CPASQC", "hash that we generated: " + generatedHash);

                    paymentData.setHash(generatedHash);

                PaymentCardInfo pmi = getPaymentCard();
                if(pmi != null){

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




    private void updateOrderWithEmailAndAddressNew(){
        if (selectedAddress.isEmpty())
            sendSystemMessageToUpdateOrderNew(paymentData.getMerchantId(), paymentData.getOrderId(), selectedEmail, null, null, paymentData.getConnectorId());
        else
            sendSystemMessageToUpdateOrderNew(paymentData.getMerchantId(), paymentData.getOrderId(), selectedEmail, selectedAddress, null, paymentData.getConnectorId());
    }

    private void updateOrderWithEmailAndAddress(){
        if (selectedAddress.isEmpty())
            sendSystemMessageToUpdateOrder(paymentData.getClientId(), paymentData.getOrderId(), selectedEmail, null);
        else
            sendSystemMessageToUpdateOrder(paymentData.getClientId(), paymentData.getOrderId(), selectedEmail, selectedAddress);
    }

    private void continueWithMotoPayment(){
        startPaymentMotoProcess();
        ppcGetCardResponse = false;
    }

    private void continueWithPayment() {
        startPaymentProcess();
        ppcGetCardResponse = false;
    }

    private void sendInfo(){
        sendSystemMessageToCheckProductAvailability(qrCodeTransferObject.getMerchantId(),
                qrCodeTransferObject.getProductId(),
                qrCodeTransferObject.getShopUrl(),
                qrCodeTransferObject.getShopName(),
                selectedEmail,
                selectedAddress,
                null);
    }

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
               new createApiPreAuthCall().execute();

        }
        catch (Exception e){
            Log.e("CPASQC", e.getMessage());
        }

    }

}
