package rs.tp.msharpchat.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.tp.msharp.client.IMSharpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.helper.CardHelper;
import rs.tp.msharpchat.payment.model.CC5PreAuthorizationRequest;
import rs.tp.msharpchat.payment.model.CardNo;
import rs.tp.msharpchat.payment.model.ClientPaymentSettings;
import rs.tp.msharpchat.payment.model.PaymentCard;
import rs.tp.msharpchat.payment.model.PaymentCardInfo;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.UpdateOrder;
import rs.tp.msharpchat.util.message.payment.PPCGetCardRequestMessage;
import rs.tp.snapi.R;

public class CustomerPaymentActivityStaticQr extends AppCompatActivity {
    private String selectedAddress = "";
    private EditText emailEditText;
    private Spinner emailSpinner;
    private String selectedEmail = "";
    private EditText pin;
    private DatabaseManager db;
    private User user;
    private Integer pinEntries = 0;
    private EditText cvcCvvCode;
    private View alertDialogEditTextView;
    private View alertDialogChecBoxView;
    private CheckBox adRememberConfirmation;
    private IMSharpClient client;
    private RelativeLayout browserContainer;
    private RelativeLayout controlsContainer;
    private PaymentDataDto paymentData;
    private UpdateOrder updateOrder;

    // Fills the web payment form with the card data only when the card belongs to the current user
    private void fillPaymentFormWithCardData(WebView view, PaymentCardInfo paymentCardInfo) {
        User currentUser = SessionData.getUser_2();
        if (paymentCardInfo != null) {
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
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            view.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = window.atob('"
                    + encoded + "');parent.appendChild(script)})()");
        } catch (IOException ex) {
            Log.e("CPASQC", ex.getMessage());
        }
    }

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
            PaymentCard paymentCard = db.getPaymentCard(selectedPaymentCard, user.getId());
            String paymentCardNoFrontendPart = "";
            if (paymentCard != null) {
                 paymentCardNoFrontendPart = paymentCard.getCardNo();
            }

            String decryptedPaymentCardNoBackendPart = decrypt(paymentCardNoBackendPart, SessionData.getPiEncKey());
            String decryptedPaymentCardNoFrontendPart = decrypt(paymentCardNoFrontendPart, SessionData.getPiEncKey());
            String decryptedPaymentCardExpirationDateBackendPart = decrypt(paymentCardExpirationDateBackendPart, SessionData.getPiEncKey());

            String expiryMonth = decryptedPaymentCardExpirationDateBackendPart.substring(0, 2);
            String expiryYear = decryptedPaymentCardExpirationDateBackendPart.substring(2);

            String mergedCardNo = new CardHelper().mergeCardNo(new CardNo(decryptedPaymentCardNoFrontendPart, decryptedPaymentCardNoBackendPart));
            String securityCode = "";
            if(SessionData.getSelectedPaymentCardName() != null && !SessionData.getSelectedPaymentCardName().isEmpty() && !SessionData.getSelectedPaymentCardName().equals("No card are defined")) {
                securityCode = cvcCvvCode.getText().toString();
            }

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

    private void saveUserEmailToDb() {
        String email = selectedEmail;
        DatabaseManager db2 = db;
        db2.addEmail(this.db.getActiveUser().getId(), email);
    }

    private void showBrowserControl() {
        controlsContainer.setVisibility(RelativeLayout.GONE);
        browserContainer.setVisibility(RelativeLayout.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void openTransactionResult() {
        String addressToUse = selectedAddress;
        if (addressToUse == null || addressToUse == "") {
            addressToUse = "";
        }

        updateOrder = new UpdateOrder(paymentData.getOrderId(), selectedEmail, addressToUse, "", "", true);

        Intent intent = new Intent(getApplicationContext(), TransactionResultActivity.class);
        intent.putExtra("update_order", updateOrder);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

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

    private void showPinAlertDialog() {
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
                if (dbPin.equals(encryptedPin)) {
                    PaymentCardInfo paymentCardInfo = getPaymentCardInfo();
                    if (!paymentCardInfo.getIs3dAuthenticated()) {
                        start3dSecure();
                    } else {
                        continueWithMotoPayment();
                    }
                } else {
                    pinEntries++;
                    if (pinEntries < 3) {
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, R.string.customer_payment_wrong_pin, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CustomerPaymentActivityStaticQr.this, "If you forgot your PIN, reinstall the application", Toast.LENGTH_SHORT).show();
                        pinEntries = 0;
                    }
                }
            }
        }).show();
    }
    //endregion
    private void showSuccessOrFailureTransactionAlertDialog(boolean isSuccess) {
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
        emailSpinner.setEnabled(false);
        emailEditText.setEnabled(false);
    }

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

    public void goBack(View v) {
        finish();
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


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
