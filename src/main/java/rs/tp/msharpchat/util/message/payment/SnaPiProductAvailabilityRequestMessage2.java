/*
 * Builds an outgoing availability request named productavailabilityrequestmessage2, extending the
 * plain request with a connector id and a product variant id. A constructor fixes the values, and
 * getXmlContent writes twelve sibling elements in a fixed order. Unlike the plain request, it also
 * supplies routing: getTo returns the connector id and getFrom returns the contact id. The type is
 * Get, and initMessage ignores input, so instances are only for sending.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiProductAvailabilityRequestMessage2 extends SystemMessage {
    
    private static final String MESSAGE_NAME = "productavailabilityrequestmessage2";
    /**
     * Resolves to "rs.tp.snapi2.productavailabilityrequestmessage2".
     */
    private static final String NAMESPACE = "rs.tp.snapi2." + MESSAGE_NAME;
    
    /**
     * Public but not written by getXmlContent; no contact_info element appears in the output.
     */
    public static final String CONTACT_INFO_TAG = "contact_info";
    
    private static final String APP_NAME_TAG = "app_name";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String MERCHANT_ID_TAG = "merchant_id";
    private static final String PRODUCT_ID_TAG = "product_id";
    private static final String SHOP_URL_TAG = "shop_url";
    private static final String SHOP_NAME_TAG = "shop_name";
    private static final String CUSTOMER_PHONE_TAG = "customer_phone";
    private static final String CUSTOMER_EMAIL_TAG = "customer_email";
    private static final String CUSTOMER_ADDRESS_TAG = "customer_address";
    private static final String SAGA_ID_TAG = "saga_id";
    /**
     * These two tags are camelCase while the older tags in this class are snake_case, so the
     * output mixes both styles.
     */
    private static final String CONNECTOR_ID_TAG = "connectorId";
    private static final String VARIANT_ID_TAG = "variantId";
    
    private String appName;
    private String contactId;
    private String merchantId;
    private String productId;
    private String shopUrl;
    private String shopName;
    private String customerPhone;
    private String customerEmail;
    private String customerAddress;
    private String sagaId;
    private String connectorId;
    private String variantId;
    
    /**
     * The short form sets email and address to empty strings and leaves variantId null, so the
     * variantId element is built from a null value.
     */
    public SnaPiProductAvailabilityRequestMessage2(String appName, String contactId, String merchantId, String productId, String shopUrl, String shopName, String phone, String sagaId, String connectorId) {
        this.appName = appName;
        this.contactId = contactId;
        this.merchantId = merchantId;
        this.productId = productId;
        this.shopUrl = shopUrl;
        this.shopName = shopName;
        this.customerPhone = phone;
        this.customerPhone = phone;
        this.customerEmail = "";
        this.customerAddress = "";
        this.sagaId = sagaId;
        this.connectorId = connectorId;
    }
    
    /**
     * The full form stores every argument as given, including variantId; a null argument reaches
     * createEscapeString unchanged.
     */
    public SnaPiProductAvailabilityRequestMessage2(String appName, String contactId, String merchantId, String productId, String shopUrl, String shopName, String phone, String email, String address, String sagaId, String connectorId, String variantId) {
        this.appName = appName;
        this.contactId = contactId;
        this.merchantId = merchantId;
        this.productId = productId;
        this.shopUrl = shopUrl;
        this.shopName = shopName;
        this.customerPhone = phone;
        this.customerEmail = email;
        this.customerAddress = address;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.variantId = variantId;
    }
    
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return IMSharpSystemMessageType.Get;
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {
    }

    @Override
    public String getXmlContent() {
        
        // The output order is the plain request's ten elements followed by connectorId and then
        // variantId.
        StringBuffer sb = new StringBuffer();
        sb.append(createTag(APP_NAME_TAG)).append(createEscapeString(appName)).append(createEndTag(APP_NAME_TAG));
        sb.append(createTag(CONTACT_ID_TAG)).append(createEscapeString(contactId)).append(createEndTag(CONTACT_ID_TAG));
        sb.append(createTag(MERCHANT_ID_TAG)).append(createEscapeString(merchantId)).append(createEndTag(MERCHANT_ID_TAG));
        sb.append(createTag(PRODUCT_ID_TAG)).append(createEscapeString(productId)).append(createEndTag(PRODUCT_ID_TAG));
        sb.append(createTag(SHOP_URL_TAG)).append(createEscapeString(shopUrl)).append(createEndTag(SHOP_URL_TAG));
        sb.append(createTag(SHOP_NAME_TAG)).append(createEscapeString(shopName)).append(createEndTag(SHOP_NAME_TAG));
        sb.append(createTag(CUSTOMER_PHONE_TAG)).append(createEscapeString(customerPhone)).append(createEndTag(CUSTOMER_PHONE_TAG));
        sb.append(createTag(CUSTOMER_EMAIL_TAG)).append(createEscapeString(customerEmail)).append(createEndTag(CUSTOMER_EMAIL_TAG));
        sb.append(createTag(CUSTOMER_ADDRESS_TAG)).append(createEscapeString(customerAddress)).append(createEndTag(CUSTOMER_ADDRESS_TAG));
        sb.append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG));
        sb.append(createTag(CONNECTOR_ID_TAG)).append(createEscapeString(connectorId)).append(createEndTag(CONNECTOR_ID_TAG));
        sb.append(createTag(VARIANT_ID_TAG)).append(createEscapeString(variantId)).append(createEndTag(VARIANT_ID_TAG));
         
        return sb.toString();
    }

    @Override
    public String getTo() {
        // The connector id serves as the recipient, so a null connectorId passed to a constructor
        // leaves the message with no recipient.
        return connectorId;
    }

    @Override
    public String getFrom() {
        // The contact id serves as the sender; it is also written as the contact_id element.
        return contactId;
    }
    
    @Override
    public String getMessageName() {
        return MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return NAMESPACE;
    }
    
}
