/*
 * Serializable bag of payment-form and product data. It holds gateway fields such as hash, amount,
 * currency and redirect URLs, plus product, stock and variant details. Two constructors fill it: a
 * 23-argument one for basic payment data and a 31-argument one that also carries connector,
 * merchant and variant information. After that, every field can be read and replaced through its
 * own getter and setter. No value is validated, parsed or copied, and list arguments are kept by
 * reference.
 */
package rs.tp.msharpchat.payment.model;

import java.io.Serializable;
import java.util.List;

/**
 * Writing an instance only succeeds if the held Variants, SelectedVariant and List objects are
 * serializable themselves; otherwise Java serialization throws NotSerializableException.
 */
public class PaymentDataDto implements Serializable {


    private String orderId;
    private String clientId;
    private String storeType;
    private String hash;
    private String transactionType;
    /**
     * Amount is kept as text, so its format and decimal separator are whatever the caller
     * supplied; nothing here parses it.
     */
    private String amount;
    private String currency;
    private String okUrl;
    private String failUrl;
    private String lang;
    private String rnd;
    private String shopUrl;
    private String encoding;
    private String hashAlgorithm;
    private String paymentItem;
    private String generalTermsOfPurchaseUrl;
    private String source;
    /**
     * Primitive boolean, so it is false unless a constructor argument or setResult makes it true.
     */
    private boolean result;
    private String description;
    /**
     * A list of thumbnail strings, distinct from the single imagesThumb string further down.
     */
    private List<String> thumbnails;
    /**
     * Stock count is a String, not a number; nothing in this class converts it.
     */
    private String stockCount;
    private String sagaId;
    /**
     * Empty after the short constructor and caller-supplied after the full one.
     */
    private String connectorId;
    private String productId;
    /**
     * Only the full constructor or setMerchantId assigns this, so it stays null after the short
     * constructor.
     */
    private String merchantId;
    private List<String> variantNames;
    private List<String> variantValues;
    private String type;
    private Variants variants;
    private SelectedVariant selectedVariant;
    private String imagesThumb;

    /**
     * Short form. It leaves merchantId, variantNames, variantValues, type, variants,
     * selectedVariant and imagesThumb null and forces connectorId to an empty string. productId
     * comes last here, right after sagaId, whereas the full constructor places connectorId and
     * merchantId between them. All arguments are positional, and most are Strings, so a misordered
     * call still compiles.
     */
    public PaymentDataDto(String orderId,
                          String clientId,
                          String storeType,
                          String hash,
                          String transactionType,
                          String amount,
                          String currency,
                          String okUrl,
                          String failUrl,
                          String lang,
                          String rnd,
                          String shopUrl,
                          String encoding,
                          String hashAlgorithm,
                          String paymentItem,
                          String generalTermsOfPurchaseUrl,
                          String source,
                          boolean result,
                          String description,
                          List<String> thumbnails,
                          String stockCount,
                          String sagaId,
                          String productId) {
        this.orderId = orderId;
        this.clientId = clientId;
        this.storeType = storeType;
        this.hash = hash;
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.okUrl = okUrl;
        this.failUrl = failUrl;
        this.lang = lang;
        this.rnd = rnd;
        this.shopUrl = shopUrl;
        this.encoding = encoding;
        this.hashAlgorithm = hashAlgorithm;
        this.paymentItem = paymentItem;
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
        this.source = source;
        this.result = result;
        this.description = description;
        // Stores the caller's list itself, so later changes the caller makes to that list show
        // through getThumbnails.
        this.thumbnails = thumbnails;
        this.stockCount = stockCount;
        this.sagaId = sagaId;
        // An empty string rather than null, so getConnectorId on an object from this constructor
        // returns a non-null value until setConnectorId stores something else.
        this.connectorId = "";
        this.productId = productId;
    }

    /**
     * Full form that assigns all 31 fields, one argument each, in declaration order.
     */
    public PaymentDataDto(String orderId,
                          String clientId,
                          String storeType,
                          String hash,
                          String transactionType,
                          String amount,
                          String currency,
                          String okUrl,
                          String failUrl,
                          String lang,
                          String rnd,
                          String shopUrl,
                          String encoding,
                          String hashAlgorithm,
                          String paymentItem,
                          String generalTermsOfPurchaseUrl,
                          String source,
                          boolean result,
                          String description,
                          List<String> thumbnails,
                          String stockCount,
                          String sagaId,
                          String connectorId,
                          String merchantId,
                          String productId,
                          List<String> variantNames,
                          List<String> variantValues,
                          String type,
                          Variants variants,
                          SelectedVariant selectedVariant,
                          String imagesThumb) {
        this.orderId = orderId;
        this.clientId = clientId;
        this.storeType = storeType;
        this.hash = hash;
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.okUrl = okUrl;
        this.failUrl = failUrl;
        this.lang = lang;
        this.rnd = rnd;
        this.shopUrl = shopUrl;
        this.encoding = encoding;
        this.hashAlgorithm = hashAlgorithm;
        this.paymentItem = paymentItem;
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
        this.source = source;
        this.result = result;
        this.description = description;
        // As in the short constructor, the list reference is kept rather than copied.
        this.thumbnails = thumbnails;
        this.stockCount = stockCount;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.merchantId = merchantId;
        this.productId = productId;
        // Both variant lists are stored as given; nothing checks that they are non-null or that
        // their sizes match.
        this.variantNames = variantNames;
        this.variantValues = variantValues;
        this.type = type;
        this.variants = variants;
        this.selectedVariant = selectedVariant;
        this.imagesThumb = imagesThumb;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Like every setter in this class, it assigns without validation, so null or empty values are
     * accepted.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOkUrl() {
        return okUrl;
    }

    public void setOkUrl(String okUrl) {
        this.okUrl = okUrl;
    }

    public String getFailUrl() {
        return failUrl;
    }

    public void setFailUrl(String failUrl) {
        this.failUrl = failUrl;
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

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getPaymentItem() {
        return paymentItem;
    }

    public void setPaymentItem(String paymentItem) {
        this.paymentItem = paymentItem;
    }

    public String getGeneralTermsOfPurchaseUrl() {
        return generalTermsOfPurchaseUrl;
    }

    public void setGeneralTermsOfPurchaseUrl(String generalTermsOfPurchaseUrl) {
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Uses the JavaBeans "is" prefix for a boolean, so bean-based tools see the property as
     * "result".
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's state.
     */
    public List<String> getThumbnails() {
        return thumbnails;
    }

    /**
     * Replaces the reference wholesale; the previous list is not cleared or merged.
     */
    public void setThumbnails(List<String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public String getStockCount() {
        return stockCount;
    }

    public void setStockCount(String stockCount) {
        this.stockCount = stockCount;
    }

    public String getSagaId() {
        return sagaId;
    }

    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }

    /**
     * Returns an empty string after the short constructor, or whatever the full constructor or
     * setConnectorId stored.
     */
    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    /**
     * Returns null after the short constructor unless setMerchantId has been called.
     */
    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Null after the short constructor; otherwise the list passed in, not a copy.
     */
    public List<String> getVariantNames() {
        return variantNames;
    }

    public void setVariantNames(List<String> variantNames) {
        this.variantNames = variantNames;
    }

    /**
     * Same null-or-reference behaviour as getVariantNames.
     */
    public List<String> getVariantValues() {
        return variantValues;
    }

    public void setVariantValues(List<String> variantValues) {
        this.variantValues = variantValues;
    }

    /**
     * Null after the short constructor unless setType has been called.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Null after the short constructor unless setVariants has been called.
     */
    public Variants getVariants() {
        return variants;
    }

    public void setVariants(Variants variants) {
        this.variants = variants;
    }

    /**
     * Null after the short constructor unless setSelectedVariant has been called.
     */
    public SelectedVariant getSelectedVariant() {
        return selectedVariant;
    }

    public void setSelectedVariant(SelectedVariant selectedVariant) {
        this.selectedVariant = selectedVariant;
    }

    /**
     * Returns a single string, separate from the thumbnails list; null after the short
     * constructor.
     */
    public String getImagesThumb() {
        return imagesThumb;
    }

    /**
     * Assigns only this field; the thumbnails list is left untouched.
     */
    public void setImagesThumb(String imagesThumb) {
        this.imagesThumb = imagesThumb;
    }
}
