/*
 * Builds an outgoing request, named productavailabilityrequestmessage, about one product for a
 * given merchant and shop. All values are fixed by a constructor, and getXmlContent writes them as
 * ten sibling elements in a fixed order. The message type is Get, and initMessage leaves every
 * field alone, so instances only serve to send this request.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiProductAvailabilityRequestMessage extends SystemMessage {
    
    private static final String MESSAGE_NAME = "productavailabilityrequestmessage";
    /**
     * Resolves to "rs.tp.snapi.productavailabilityrequestmessage".
     */
    private static final String NAMESPACE = "rs.tp.snapi." + MESSAGE_NAME;
    
    /**
     * Public and unused by this class's own output; getXmlContent never writes a contact_info
     * element.
     */
    public static final String CONTACT_INFO_TAG = "contact_info";
    
    /**
     * Tag names here are snake_case (for example app_name and saga_id), unlike the camelCase tags
     * in the preauthresponse3 message.
     */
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
    
    /**
     * The short form sets email and address to empty strings rather than null, so their elements
     * are still written, just with empty content.
     */
    public SnaPiProductAvailabilityRequestMessage(String appName, String contactId, String merchantId, String productId, String shopUrl, String shopName, String phone, String sagaId) {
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
    }
    
    /**
     * The full form stores every argument exactly as given; a null argument reaches
     * createEscapeString unchanged when the XML is built.
     */
    public SnaPiProductAvailabilityRequestMessage(String appName, String contactId, String merchantId, String productId, String shopUrl, String shopName, String phone, String email, String address, String sagaId) {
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
        
        // Elements are emitted in the order app_name, contact_id, merchant_id, product_id,
        // shop_url, shop_name, customer_phone, customer_email, customer_address and saga_id, each
        // value passed through createEscapeString.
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
         
        return sb.toString();
    }

    @Override
    public String getTo() {
        return null;
    }

    @Override
    public String getFrom() {
        return null;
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
