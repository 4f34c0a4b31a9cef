package rs.tp.msharpchat.payment.model;

import java.io.Serializable;

/**
 * What a static QR code (or a history entry) names: the merchant, the product and the shop, plus
 * the saga, connector and variant the availability request is sent for. Passed as an intent extra.
 */
public class StaticQrCodeTransferObject implements Serializable {

    private String merchantId;
    private String productId;
    private String shopUrl;
    private String shopName;
    private String customerEmail;
    private String customerAddress;
    private String sagaId;
    private String connectorId;
    private String variantId;

    /**
     * Same as the nine-argument constructor, with no variant.
     */
    public StaticQrCodeTransferObject(String merchantId, String productId, String shopUrl, String shopName,
                                      String customerEmail, String customerAddress, String sagaId, String connectorId) {
        this(merchantId, productId, shopUrl, shopName, customerEmail, customerAddress, sagaId, connectorId, null);
    }

    public StaticQrCodeTransferObject(String merchantId, String productId, String shopUrl, String shopName,
                                      String customerEmail, String customerAddress, String sagaId, String connectorId, String variantId) {
        this.merchantId = merchantId;
        this.productId = productId;
        this.shopUrl = shopUrl;
        this.shopName = shopName;
        this.customerEmail = customerEmail;
        this.customerAddress = customerAddress;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.variantId = variantId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getProductId() {
        return productId;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getShopName() {
        return shopName;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public String getVariantId() {
        return variantId;
    }
}
