package rs.tp.msharpchat.payment.model;

/**
 * One row of the payment history, as stored by DatabaseManager: the product and order data written
 * when the product availability answer arrives, and the transaction result written later. All values
 * are kept as text (type and success are stored as numbers and read back as text).
 */
public class HistoryItem {

    private int userId;
    private String itemName, itemPrice, orderNo, createDate, type, merchantId;
    private String clientId, storeType, transactionType, amount, currency, shopUrl;
    private String generalTermsOfPurchaseUrl, stockCount, email, address, total, success;
    private String transaction_response, error, trans_auth_code, trans_host_ref_num, trans_proc_return_code, merchant_name;
    private String merchant_address, merchant_pib, transaction_id, transaction_date, saga_id, connector_id;
    private String productId, description, thumbImages, variantId;

    public HistoryItem(int userId, String itemName, String itemPrice, String orderNo, String createDate,
                       String type, String merchantId, String clientId, String storeType,
                       String transactionType, String amount, String currency, String shopUrl,
                       String generalTermsOfPurchaseUrl, String stockCount, String email, String address,
                       String total, String success, String transaction_response, String error,
                       String trans_auth_code, String trans_host_ref_num, String trans_proc_return_code,
                       String merchant_name, String merchant_address, String merchant_pib,
                       String transaction_id, String transaction_date, String saga_id, String connector_id,
                       String productId, String description, String thumbImages, String variantId) {
        this.userId = userId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.orderNo = orderNo;
        this.createDate = createDate;
        this.type = type;
        this.merchantId = merchantId;
        this.clientId = clientId;
        this.storeType = storeType;
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.shopUrl = shopUrl;
        this.generalTermsOfPurchaseUrl = generalTermsOfPurchaseUrl;
        this.stockCount = stockCount;
        this.email = email;
        this.address = address;
        this.total = total;
        this.success = success;
        this.transaction_response = transaction_response;
        this.error = error;
        this.trans_auth_code = trans_auth_code;
        this.trans_host_ref_num = trans_host_ref_num;
        this.trans_proc_return_code = trans_proc_return_code;
        this.merchant_name = merchant_name;
        this.merchant_address = merchant_address;
        this.merchant_pib = merchant_pib;
        this.transaction_id = transaction_id;
        this.transaction_date = transaction_date;
        this.saga_id = saga_id;
        this.connector_id = connector_id;
        this.productId = productId;
        this.description = description;
        this.thumbImages = thumbImages;
        this.variantId = variantId;
    }

    public int getUserId() { return userId; }

    public String getItemName() { return itemName; }

    public String getItemPrice() { return itemPrice; }

    public String getOrderNo() { return orderNo; }

    public String getCreateDate() { return createDate; }

    public String getType() { return type; }

    public String getMerchantId() { return merchantId; }

    public String getClientId() { return clientId; }

    public String getStoreType() { return storeType; }

    public String getTransactionType() { return transactionType; }

    public String getAmount() { return amount; }

    public String getCurrency() { return currency; }

    public String getShopUrl() { return shopUrl; }

    public String getGeneralTermsOfPurchaseUrl() { return generalTermsOfPurchaseUrl; }

    public String getStockCount() { return stockCount; }

    public String getEmail() { return email; }

    public String getAddress() { return address; }

    public String getTotal() { return total; }

    public String getSuccess() { return success; }

    public String getTransaction_response() { return transaction_response; }

    public String getError() { return error; }

    public String getTrans_auth_code() { return trans_auth_code; }

    public String getTrans_host_ref_num() { return trans_host_ref_num; }

    public String getTrans_proc_return_code() { return trans_proc_return_code; }

    public String getMerchant_name() { return merchant_name; }

    public String getMerchant_address() { return merchant_address; }

    public String getMerchant_pib() { return merchant_pib; }

    public String getTransaction_id() { return transaction_id; }

    public String getTransaction_date() { return transaction_date; }

    public String getSaga_id() { return saga_id; }

    public String getConnector_id() { return connector_id; }

    public String getProductId() { return productId; }

    public String getDescription() { return description; }

    public String getThumbImages() { return thumbImages; }

    public String getVariantId() { return variantId; }
}
