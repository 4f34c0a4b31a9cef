/*
 * Serializable bundle used for QR code transfer. It holds a PaymentRequest, a PaymentInfoItem,
 * MerchantInfo, an xmppUser string and a paymentRequestHash string. It can be built empty and
 * filled through the setters, or filled all at once by the five-argument constructor.
 */
package rs.tp.msharpchat.payment.model;

import java.io.Serializable;

import rs.tp.msharpchat.payment.PaymentRequest;

/**
 * Serialization succeeds only if the PaymentRequest and PaymentInfoItem instances held are
 * serializable too. MerchantInfo already implements Serializable.
 */
public class QrCodeTransferObject implements Serializable {

    private PaymentRequest paymentRequest;

    private PaymentInfoItem paymentInfoItem;

    private String xmppUser;

    private String paymentRequestHash;

    private MerchantInfo merchantInfo;

    /**
     * Leaves all five fields null until the setters run.
     */
    public QrCodeTransferObject() {

    }

    /**
     * Takes merchantInfo third, ahead of the two strings, unlike the field order. xmppUser and
     * paymentRequestHash are both Strings, so swapping them compiles silently.
     */
    public QrCodeTransferObject(PaymentRequest paymentRequest, PaymentInfoItem paymentInfoItem, MerchantInfo merchantInfo, String xmppUser, String paymentRequestHash) {
        this.paymentRequest = paymentRequest;
        this.paymentInfoItem = paymentInfoItem;
        this.xmppUser = xmppUser;
        this.paymentRequestHash = paymentRequestHash;
        this.merchantInfo = merchantInfo;
    }

    public String getPaymentRequestHash() {
        return paymentRequestHash;
    }

    public String getXmppUser() {
        return xmppUser;
    }

    public void setXmppUser(String xmppUser) {
        this.xmppUser = xmppUser;
    }

    public PaymentInfoItem getPaymentInfoItem() {
        return paymentInfoItem;
    }

    public void setPaymentInfoItem(PaymentInfoItem paymentInfoItem) {
        this.paymentInfoItem = paymentInfoItem;
    }

    public PaymentRequest getPaymentRequest() {
        return paymentRequest;
    }

    public void setPaymentRequest(PaymentRequest paymentRequest) {
        this.paymentRequest = paymentRequest;
    }

    public void setPaymentRequestHash(String paymentRequestHash) {
        this.paymentRequestHash = paymentRequestHash;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public void setMerchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

}
