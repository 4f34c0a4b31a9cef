/*
 * Builds a reduced availability request named productavailabilityrequest3 with camelCase tags. It
 * leaves out the app name, shop URL and shop name entirely. The contact id and connector id are
 * kept only for routing: getFrom and getTo return them, and neither is written as an element.
 * getXmlContent emits seven elements, the message type is Result, and initMessage ignores input.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiProductAvailabilityRequestMessage3 extends SystemMessage {
    
    private static final String MESSAGE_NAME = "productavailabilityrequest3";
    /**
     * Resolves to "rs.tp.snapi3.productavailabilityrequest3".
     */
    private static final String NAMESPACE = "rs.tp.snapi3." + MESSAGE_NAME;
    
    private static final String MERCHANT_ID_TAG = "merchantId";
    private static final String PRODUCT_ID_TAG = "productId";
    private static final String CUSTOMER_PHONE_TAG = "customerPhone";
    private static final String CUSTOMER_EMAIL_TAG = "customerEmail";
    private static final String CUSTOMER_ADDRESS_TAG = "customerAddress";
    private static final String SAGA_ID_TAG = "sagaId";
    private static final String VARIANT_ID_TAG = "variantId";
    
    /**
     * Used only by getFrom; no contactId element is written.
     */
    private String contactId;
    private String merchantId;
    private String productId;
    private String customerPhone;
    private String customerEmail;
    private String customerAddress;
    private String sagaId;
    /**
     * Used only by getTo; no connectorId element is written.
     */
    private String connectorId;
    private String variantId;
    
    /**
     * The short form sets email and address to empty strings and leaves variantId null.
     */
    public SnaPiProductAvailabilityRequestMessage3(String contactId, String merchantId, String productId, String phone, String sagaId, String connectorId) {
        this.contactId = contactId;
        this.merchantId = merchantId;
        this.productId = productId;
        this.customerPhone = phone;
        this.customerPhone = phone;
        this.customerEmail = "";
        this.customerAddress = "";
        this.sagaId = sagaId;
        this.connectorId = connectorId;
    }
    
    /**
     * Every argument is stored as given, with no checks for null or empty values.
     */
    public SnaPiProductAvailabilityRequestMessage3(String contactId, String merchantId, String productId, String phone, String email, String address, String sagaId, String connectorId, String variantId) {
        this.contactId = contactId;
        this.merchantId = merchantId;
        this.productId = productId;
        this.customerPhone = phone;
        this.customerEmail = email;
        this.customerAddress = address;
        this.sagaId = sagaId;
        this.connectorId = connectorId;
        this.variantId = variantId;
    }
    
    @Override
    public IMSharpSystemMessageType getMessageType() {
        // Result, where the other two requests use Get.
        return IMSharpSystemMessageType.Result;
    }

    @Override
    public void initMessage(List<IQChildElement> inData) {
    }

    @Override
    public String getXmlContent() {
        
        // Order: merchantId, productId, customerPhone, customerEmail, customerAddress, sagaId,
        // variantId; each value goes through createEscapeString.
        StringBuffer sb = new StringBuffer();
        sb.append(createTag(MERCHANT_ID_TAG)).append(createEscapeString(merchantId)).append(createEndTag(MERCHANT_ID_TAG));
        sb.append(createTag(PRODUCT_ID_TAG)).append(createEscapeString(productId)).append(createEndTag(PRODUCT_ID_TAG));
        sb.append(createTag(CUSTOMER_PHONE_TAG)).append(createEscapeString(customerPhone)).append(createEndTag(CUSTOMER_PHONE_TAG));
        sb.append(createTag(CUSTOMER_EMAIL_TAG)).append(createEscapeString(customerEmail)).append(createEndTag(CUSTOMER_EMAIL_TAG));
        sb.append(createTag(CUSTOMER_ADDRESS_TAG)).append(createEscapeString(customerAddress)).append(createEndTag(CUSTOMER_ADDRESS_TAG));
        sb.append(createTag(SAGA_ID_TAG)).append(createEscapeString(sagaId)).append(createEndTag(SAGA_ID_TAG));
        sb.append(createTag(VARIANT_ID_TAG)).append(createEscapeString(variantId)).append(createEndTag(VARIANT_ID_TAG));
        
        return sb.toString();
    }

    @Override
    public String getTo() {
        return connectorId;
    }

    @Override
    public String getFrom() {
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
