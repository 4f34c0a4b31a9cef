/*
 * Checks three parts of the payment flow by their outputs alone. QrCodeDataManager turns a Base64
 * text of tag&value entries into a PaymentRequest, with the item, XMPP user and hash kept beside
 * it. SnaPiProductAvailabilityResponseMessage reads its fields from an IQChildElement tree.
 * CardValidator judges a number, brand, month and year. Each test builds its input in memory, and
 * the card years are taken from the clock, so the expected results hold in any year.
 */
package rs.tp.msharpchat.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import rs.tp.msharpchat.helper.HashUtility;
import rs.tp.msharpchat.payment.model.QrCodeTransferObject;
import rs.tp.msharpchat.payment.model.ValidationResult;
import rs.tp.msharpchat.payment.validation.CardValidator;
import rs.tp.msharpchat.util.message.payment.SnaPiProductAvailabilityResponseMessage;

/** Rules of the payment data: the payment QR code's text, the product answer and the card checks. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    /** The text of a payment QR code as QRCodePreviewActivity writes it: tag&value entries, each ended by ';', in Base64. */
    private static String qrCode(String entries) {
        // Encoding the entries here lets each test state them in readable form and change one
        // without re-encoding by hand.
        return new HashUtility().getBase64(entries);
    }

    @Test
    public void paymentQrCodeIsReadIntoThePaymentRequest() {
        // One entry for each request field, plus the payment item, the XMPP user and the hash; the
        // trailing unknown&x is there so the assertions below also show that an unrecognised tag
        // is expected to be passed over rather than spoil the code.
        String code = qrCode("clientid&100300001;storetype&3d_pay_hosting;trantype&PreAuth;amount&960.00;currency&941;oid&1042;"
                + "okUrl&https://shop.example/ok;failUrl&https://shop.example/fail;lang&en;rnd&R4ND;shopurl&https://shop.example;"
                + "encoding&utf-8;hashAlgorithm&ver2;payment_item&Coffee mug;xmpp_user&shop@service.example;hash&H45H;unknown&x;");
        QrCodeDataManager manager = new QrCodeDataManager();

        // Set against the order-less code in the third test, this shows that an oid entry is what
        // the tests expect to make a code dynamic.
        assertTrue(manager.isQrCodeDynamic(code));
        QrCodeTransferObject data = manager.getPaymentData(code);
        PaymentRequest request = data.getPaymentRequest();
        assertEquals("100300001", request.getClientCode());
        assertEquals("3d_pay_hosting", request.getStoreType());
        assertEquals("PreAuth", request.getTransactionType());
        assertEquals("960.00", request.getAmount());
        // currency and oid come back as ints parsed from "941" and "1042"; the third test shows
        // that a value that cannot be parsed is expected to void the whole result.
        assertEquals(941, request.getCurrency());
        assertEquals(1042, request.getOid());
        // '&' also separates tag from value, so the value must keep everything after okUrl& up to
        // ';', as the last assertion checks with a URL of two query parameters.
        assertEquals("https://shop.example/ok", request.getSuccessUrl());
        assertEquals("https://shop.example/fail", request.getFailureUrl());
        assertEquals("R4ND", request.getRnd());
        assertEquals("ver2", request.getHashAlgorithmVersion());
        // The single amount entry feeds both the request and the payment info item, so both read
        // 960.00.
        assertEquals("Coffee mug", data.getPaymentInfoItem().getItem());
        assertEquals("960.00", data.getPaymentInfoItem().getAmount());
        assertEquals("shop@service.example", data.getXmppUser());
        assertEquals("H45H", data.getPaymentRequestHash());
        // a URL with several query parameters is read whole
        assertEquals("https://shop.example/ok?oid=1042&lang=en", manager.getPaymentData(
                qrCode("oid&1042;okUrl&https://shop.example/ok?oid=1042&lang=en;")).getPaymentRequest().getSuccessUrl());
    }

    @Test
    public void aProductAnswerWhoseItemHasAnEmptyMediaIsReadOn() {
        SnaPiProductAvailabilityResponseMessage answer = new SnaPiProductAvailabilityResponseMessage();
        IQChildElement root = new IQChildElement(answer.getMessageName());
        IQChildElement item = new IQChildElement("item");
        IQChildElement medias = new IQChildElement("medias");
        // A media element with no children or value; it is added before the description, so the
        // description only comes back if reading goes on past the empty media.
        medias.addChildren(new IQChildElement("media"));
        item.addChildren(medias);
        IQChildElement description = new IQChildElement("description");
        description.setValue("A mug");
        item.addChildren(description);
        root.addChildren(item);
        // initMessage takes the list of top-level elements, here only the root named after the
        // message.
        answer.initMessage(List.of(root));
        assertEquals("A mug", answer.getDescription());
    }

    @Test
    public void aCodeWithoutAnOrderIsNotDynamicAndABrokenEntrySpoilsTheWholeCode() {
        QrCodeDataManager manager = new QrCodeDataManager();
        assertFalse(manager.isQrCodeDynamic(qrCode("clientid&100300001;amount&960.00;")));
        // currency&RSD is not a number and oid& has an empty value; each is expected to make
        // getPaymentData return null for the whole code rather than a request missing that field.
        assertNull(manager.getPaymentData(qrCode("clientid&100300001;currency&RSD;")));
        assertNull(manager.getPaymentData(qrCode("clientid&100300001;oid&;")));
    }

    @Test
    public void cardValidationResults() {
        CardValidator validator = new CardValidator();
        // One year ahead and one behind, taken from the clock, so the valid cards never turn into
        // expired ones as time passes.
        String nextYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        String lastYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);

        // Under the Luhn sum, 4111111111111111 gives 8 + 7×2 + 8×1 = 30, a multiple of 10; ending
        // it in 2 gives 31, the checksum error expected below.
        ValidationResult valid = validator.isCardValid("4111111111111111", CardValidator.CardType.VISA, "12", nextYear);
        assertTrue(valid.isSuccess());
        // A one-digit month and the last two digits of the year are accepted too, here with a
        // MASTER number.
        assertTrue(validator.isCardValid("5555555555554444", CardValidator.CardType.MASTER, "1", nextYear.substring(2)).isSuccess());
        // a checksum error, a number of another brand, a number with spaces
        assertEquals("Card format is not valid.", validator.isCardValid("4111111111111112", CardValidator.CardType.VISA, "12", nextYear).getErrorMessage());
        // A valid Mastercard number checked as VISA gets the same message as a checksum error, so
        // the message does not tell the two apart.
        assertEquals("Card format is not valid.", validator.isCardValid("5555555555554444", CardValidator.CardType.VISA, "12", nextYear).getErrorMessage());
        assertFalse(validator.isCardValid("4111 1111 1111 1111", CardValidator.CardType.VISA, "12", nextYear).isSuccess());
        // an expired card, a month that does not exist
        assertEquals("Invalid date format.", validator.isCardValid("4111111111111111", CardValidator.CardType.VISA, "12", lastYear).getErrorMessage());
        // Month 13 gets the same message as an expired year.
        assertEquals("Invalid date format.", validator.isCardValid("4111111111111111", CardValidator.CardType.VISA, "13", nextYear).getErrorMessage());
        // DINA cards have no checksum
        assertTrue(validator.isCardValid("9891040000000001", CardValidator.CardType.DINA, "12", nextYear).isSuccess());
        // but they need DINA's prefix
        assertFalse(validator.isCardValid("123456789012", CardValidator.CardType.DINA, "12", nextYear).isSuccess());
    }
}
