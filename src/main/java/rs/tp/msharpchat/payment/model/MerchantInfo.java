/*
 * Serializable holder of two strings: a general terms-of-purchase URL and a QR code generation
 * source. It can be filled either by the two-argument constructor or by the no-arg constructor
 * followed by the setters.
 */
package rs.tp.msharpchat.payment.model;

import java.io.Serializable;

/**
 * All state is in String fields, so default Java serialization covers the whole object without
 * custom hooks.
 */
public class MerchantInfo implements Serializable {

    private String generalTermsOfPurchaseUrl;

    private String qrCodeGenerationSource;

    public MerchantInfo() {

    }

    public MerchantInfo(String generalTermsOfPurchaseUrl, String qrCodeGenerationSource) {
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
        this.qrCodeGenerationSource = qrCodeGenerationSource;
    }

    public String getQrCodeGenerationSource() {
        return qrCodeGenerationSource;
    }

    public void setQrCodeGenerationSource(String qrCodeGenerationSource) {
        this.qrCodeGenerationSource = qrCodeGenerationSource;
    }

    public String getGeneralTermsOfPurchaseUrl() {
        return generalTermsOfPurchaseUrl;
    }

    public void setGeneralTermsOfPurchaseUrl(String generalTermsOfPurchaseUrl) {
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
    }
}
