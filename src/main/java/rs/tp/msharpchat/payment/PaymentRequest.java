package rs.tp.msharpchat.payment;

import java.io.Serializable;

/**
 * The payment gate fields read from a dynamic QR code. The no-argument constructor leaves the
 * strings null and currency and oid 0 until the parser fills them.
 */
public class PaymentRequest implements Serializable {

    private String clientCode;
    private String storeType;
    private String transactionType;
    private String amount;
    private int currency;
    private int oid;
    private String successUrl;
    private String failureUrl;
    private String lang;
    private String rnd;
    private String shopUrl;
    private String encoding;
    private String hashAlgorithmVersion;

    public PaymentRequest() {
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public void setSuccessUrl(String successUrl) {
        this.successUrl = successUrl;
    }

    public String getFailureUrl() {
        return failureUrl;
    }

    public void setFailureUrl(String failureUrl) {
        this.failureUrl = failureUrl;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getRnd() {
        return rnd;
    }

    public void setRnd(String rnd) {
        this.rnd = rnd;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getHashAlgorithmVersion() {
        return hashAlgorithmVersion;
    }

    public void setHashAlgorithmVersion(String hashAlgorithmVersion) {
        this.hashAlgorithmVersion = hashAlgorithmVersion;
    }
}
