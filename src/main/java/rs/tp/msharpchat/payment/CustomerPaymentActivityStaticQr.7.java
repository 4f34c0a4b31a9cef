package rs.tp.msharpchat.payment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import com.tp.msharp.client.IMSharpClient;
import java.util.ArrayList;
import java.util.List;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.helper.EncryptionHelper;
import rs.tp.msharpchat.helper.ServerInfo;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.User;
import rs.tp.msharpchat.payment.model.JsPaymentInterface;
import rs.tp.msharpchat.payment.model.PaymentCardInfo;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.StaticQrCodeTransferObject;
import rs.tp.msharpchat.util.message.payment.SnaPiPostAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiPreAuthRequestMessage2;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleRequestMessage;
import rs.tp.msharpchat.util.message.payment.SnaPiSaleRequestMessage2;

/**
 * Customer payment activity for static QR codes. Builds and sends the payment system messages,
 * prepares the hash data, and generates the HTML payment forms loaded into the web view.
 */
public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    private PaymentDataDto paymentData;
    private StaticQrCodeTransferObject qrCodeTransferObject;
    private String selectedEmail = "";
    private User user;
    private WebView browser;
    private EditText cvcCvvCode;
    private IMSharpClient client;
    private DatabaseManager db;
    private Spinner emailSpinner;
    private EditText emailEditText;
    private boolean isPreAuthSystemMessageSent = false;
    private boolean isSaleSystemMessageSent = false;
    private String mSelectedVariantId = null;
    private boolean isMultivariate = false;

    /**
     * Sends the PreAuth2 request built from paymentData and the chosen card, then hides the
     * keyboard, stores the email and address, and opens the result screen. It does nothing if
     * client or paymentData is null, and any exception is logged and swallowed.
     */
    private void sendPaymentPreAuth2SystemMessage(final PaymentCardInfo pmi) {
        try {
            Log.i("CPASQC", "Send PreAuth2 system message");
            if (client != null) {
                // The contact id has the form "<userName>@<ServerInfo.SERVICE>/rs.tp.snapi.demo".
                // The same shape is built in every sender and in the 3-D Secure form, so change
                // them together.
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
                    // With a null pmi, PAN and expiry go out as empty strings, but the security
                    // code is still read from cvcCvvCode. trim() drops any whitespace left around
                    // the Base64 text.
                    final String paymentPan = pmi != null ? EncryptionHelper.getBase64StringFromByteArray(pmi.getPan().getBytes()).trim() : "";
                    // Only the month is trimmed before joining, so a month " 07" with year "2027"
                    // becomes "07/2027" before encoding.
                    final String paymentExpDate = pmi != null ? EncryptionHelper.getBase64StringFromByteArray((pmi.getExpirationMonth().trim() + "/" + pmi.getExpirationYear()).getBytes()).trim() : "";
                    // The security code always comes from the on-screen field, never from pmi. A
                    // null cvcCvvCode throws here and lands in the catch, so nothing is sent.
                    final String paymentCvc = EncryptionHelper.getBase64StringFromByteArray(cvcCvvCode.getText().toString().trim().getBytes()).trim();
                    // Unlike the other senders, this one passes getMerchantId() in the second slot
                    // and adds the variant, client id and product id. Argument order must match
                    // the SnaPiPreAuthRequestMessage2 constructor.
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

                    // The flag and the follow-up steps run only after sendSystemMessage returns.
                    // If it throws, the flag stays false and the result screen is not opened.
                    client.sendSystemMessage(preAuthRequestMessage2);
                    Log.i("CPASQC", "Payment PreAuth2 system message sent");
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
     * Older PreAuth request without saga, connector or variant fields. It uses getClientId() in
     * the second slot, and otherwise follows the same null rules and follow-up steps as the
     * PreAuth2 sender.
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
     * Sale request that adds the saga id to the PreAuth field set. On success it sets
     * isSaleSystemMessageSent rather than the PreAuth flag.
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
     * Sale request that adds the connector id and a false flag. Its argument order must match the
     * SnaPiSaleRequestMessage2 constructor.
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
     * Post-auth carries only ids, transaction type and order id, so pmi is not read. Unlike the
     * other senders it sets no flag and triggers no follow-up steps.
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
     * Builds the hash inputs in a fixed positional order of 13 entries. The null entries hold
     * places for fields this flow does not use, so removing them would shift every later value.
     * storeKey is always last.
     */
    private List<String> setHashData(PaymentDataDto paymentData, String storeKey) {
        List<String> hashData = new ArrayList<>();
        try {
            hashData.add(paymentData.getClientId());
            hashData.add(paymentData.getOrderId());
            hashData.add(paymentData.getAmount());
            hashData.add(paymentData.getOkUrl());
            hashData.add(paymentData.getFailUrl());
            hashData.add(paymentData.getTransactionType());
            hashData.add(null);
            hashData.add(paymentData.getRnd());
            hashData.add(null);
            hashData.add(null);
            hashData.add(null);
            hashData.add(paymentData.getCurrency());
            hashData.add(storeKey);
        } catch (Exception e) {
            Log.i("CPASQC", "setHashData " + e.getMessage());
        }
        return hashData;
    }

    /**
     * Form values sit inside single-quoted attributes, so they go through TextUtils.htmlEncode,
     * which escapes quotes, '<', '>' and '&'. A null value becomes the literal text "null" rather
     * than an empty attribute.
     */
    private static String htmlAttr(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds a self-submitting POST form to the test endpoint that carries the raw card data with
     * storetype '3d', and loads it into the web view. Any exception is logged and the page is not
     * loaded.
     */
    private void openSecurePaymentWebPage3DSecure(PaymentCardInfo pmi) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Without a client, contactId is an empty string, and both contactId and user are sent
            // empty.
            String contactId = client != null ? client.getUserName() + "@" + ServerInfo.SERVICE + "/rs.tp.snapi.demo" : "";
            // db must be set before getAppId() fills the 'device' field.
            if (db == null) {
                db = DatabaseManager.getInstance(this);
            }
            stringBuilder.append("<!DOCTYPE html>");
            stringBuilder.append("<html>");
            // On load, the form named 'paymentform' submits itself with no user action. The id and
            // name below must keep that value.
            stringBuilder.append("<head><script> window.onload=function(){document.forms['paymentform'].submit();}</script></head>");
            stringBuilder.append("<body>");
            stringBuilder.append("<form action='" + PaymentConstants.PAYMENT_TEST_ENDPOINT_URL + "' method='post' id='paymentform' name='paymentform'>");
            stringBuilder.append("<input type='hidden' name='clientid' value='" + htmlAttr(paymentData.getClientId()) + "'>" + "<br>");
            // Constant values such as '3d', false and the app name are written without htmlAttr
            // because they contain no characters that need escaping.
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
            stringBuilder.append("<input type='hidden' name='isproduction' value='" + false + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='user' value='" + htmlAttr(contactId) + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='device' value='" + htmlAttr(db.getAppId()) + "'>" + "<br>");
            // If no card name is selected in SessionData, the card title falls back to
            // "Incognito".
            stringBuilder.append("<input type='hidden' name='cardtitle' value='" + htmlAttr(SessionData.getSelectedPaymentCardName() != null ? SessionData.getSelectedPaymentCardName() : "Incognito") + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='appname' value='" + "rs.tp.snapi.demo" + "'>" + "<br>");
            stringBuilder.append("<input type='hidden' name='variantid' value='" + htmlAttr(isMultivariate ? mSelectedVariantId : "") + "'>" + "<br>");
            stringBuilder.append("</form>");
            stringBuilder.append("</body>");
            stringBuilder.append("</html>");

            // The request holds the card number and security code, so its content is not logged
            Log.i("CPASQC", "request is built");
            browser.loadData(stringBuilder.toString(), "text/html", "UTF-8");
        } catch (Exception e) {
            Log.e("CPASQC", e.getMessage());
        }
    }

    /**
     * Builds a self-submitting form to the production endpoint with no card fields; the card data
     * is supplied later by onPageFinished. storetype comes from paymentData here instead of the
     * fixed '3d'.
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

            // The JavaScript bridge is exposed as window.Android only when the user's settings
            // keep card info. It is attached right after the form page is loaded.
            if (db.getClientPaymentSettings(user.getId()).getRememberCardInfo()) {
                browser.addJavascriptInterface(new JsPaymentInterface(this), "Android");
            }
            // The client is replaced on every call. The try block covers only the setup, so
            // exceptions thrown inside onPageFinished are not caught here.
            browser.setWebViewClient(new WebViewClient() {

                /**
                 * Called when the given page has finished loading.
                 * @param webView WebView
                 * @param url String
                 */
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                    // A null card name or the placeholder "No card are defined" (compared
                    // case-insensitively) means there is no stored card, so the form is left for
                    // manual entry.
                    if (SessionData.getSelectedPaymentCardName() == null) {
                        return;
                    }
                    if (SessionData.getSelectedPaymentCardName() != null && SessionData.getSelectedPaymentCardName().toLowerCase().equals("No card are defined".toLowerCase())) {
                        return;
                    }
                    // The remember-card setting is read again when each page finishes, so a change
                    // made after the form is built still applies.
                    if (db.getClientPaymentSettings(user.getId()).getRememberCardInfo()) {
                        // The card is filled only when the finished URL exactly equals
                        // PAYMENT_ENDPOINT_URL. The initial data page, redirects and URLs with
                        // extra query text are skipped.
                        if (url.equals(PaymentConstants.PAYMENT_ENDPOINT_URL)) {
                            PaymentCardInfo pmi = getPaymentCardInfo();
                            // script.js is injected before the fill call, so whatever it defines
                            // is already in the page when the card data is written.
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
}
