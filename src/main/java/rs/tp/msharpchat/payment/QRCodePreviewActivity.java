/*
 * Shows a payment request as a QR code. onCreate inflates the layout, finds the image view, then
 * reads a QrCodeTransferObject from the launching Intent. When one is present, printQrCode joins
 * its payment request, payment item, XMPP user and merchant info into one tagged string,
 * Base64-encodes it and renders it through QRGen into the image view. Any failure there is only
 * logged.
 */
package rs.tp.msharpchat.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import net.glxn.qrgen.android.QRCode;

import rs.tp.msharpchat.helper.DimensionConverter;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;
import rs.tp.snapi.R;

public class QRCodePreviewActivity extends AppCompatActivity {

    private static final String TAG = "QRCODEPA";

    /**
     * Passed unchanged as the flags argument of Base64.encode; being static and not final, a
     * change to it affects every instance.
     */
    private static int ENCODE_FLAG = 1000;
    private ImageView qrCodeImage;
    /**
     * Keeps the object read from the Intent; stays null when the extra is missing.
     */
    private QrCodeTransferObject qrCodeTransferObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_preview);

        // Must follow setContentView, since findViewById only sees the inflated layout, and
        // precede printQrCode, which writes to qrCodeImage.
        initializeControls();

        final Intent intent = getIntent();

        // Null when the extra is absent; an extra of another type makes this cast throw
        // ClassCastException, which is not caught here.
        final QrCodeTransferObject qrCodeTransferObject =
                (QrCodeTransferObject) intent.getSerializableExtra(PaymentConstants.QRCODE_TRANSFER_OBJECT_EXTRA);

        // Without the extra no QR code is drawn and the screen stays as inflated.
        if (qrCodeTransferObject != null) {
            this.qrCodeTransferObject = qrCodeTransferObject;

            printQrCode(qrCodeTransferObject);
        }
    }

    /**
     * Has the shape Android requires of an onClick handler declared in layout XML; finish closes
     * this screen.
     */
    public void goBack(View v) {
        finish();
    }

    private void initializeControls() {
        qrCodeImage = findViewById(R.id.qr_code_image);
    }

    private void printQrCode(QrCodeTransferObject qrCodeTransferObject) {
        // Each entry is key, the getAndCharacter separator, value, then the getPipeSeparator
        // separator, so the text ends with a separator; a null value is written as "null" by
        // string concatenation.
        StringBuilder qrCodeString = new StringBuilder();

        try {

            qrCodeString.append("clientid" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getClientCode() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("storetype" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getStoreType() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("hash" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequestHash() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("trantype" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getTransactionType() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("amount" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getAmount() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("currency" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getCurrency() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("oid" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getOid() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("okUrl" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getSuccessUrl() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("failUrl" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getFailureUrl() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("lang" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getLang() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("rnd" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getRnd() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("shopurl" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getShopUrl() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("encoding" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getEncoding() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("hashAlgorithm" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentRequest().getHashAlgorithmVersion() +
                    PaymentConstants.getPipeSeparator());

            // A null getPaymentRequest, getPaymentInfoItem or getMerchantInfo throws
            // NullPointerException and jumps to the catch with nothing drawn.
            qrCodeString.append("payment_item" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getPaymentInfoItem().getItem() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("xmpp_user" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getXmppUser() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("general_terms_of_purchase_url" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getMerchantInfo().getGeneralTermsOfPurchaseUrl() +
                    PaymentConstants.getPipeSeparator());

            qrCodeString.append("source" + PaymentConstants.getAndCharacter() +
                    qrCodeTransferObject.getMerchantInfo().getQrCodeGenerationSource() +
                    PaymentConstants.getPipeSeparator());

            // getBytes uses the platform default charset; the QR code carries the Base64 text, not
            // the raw entries.
            byte[] qrCodeBytes = Base64.encode(qrCodeString.toString().getBytes(), ENCODE_FLAG);

            String encodedString = new String(qrCodeBytes);

            // Width and height are both 200 dp converted to pixels and truncated to int.
            Bitmap bitmap = QRCode.from(encodedString).withSize(
                    (int) DimensionConverter.convertDpToPixel(200.0F),
                    (int) DimensionConverter.convertDpToPixel(200.0F)
            ).bitmap();

            qrCodeImage.setImageBitmap(bitmap);
            // Reached only after the bitmap is set, so on failure the image keeps its layout
            // visibility.
            qrCodeImage.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Exceptions from building, encoding or rendering are logged at info level and
            // swallowed; the activity stays open.
            Log.i(TAG, "printQrCode: " + e.getMessage());
        }
    }
}
