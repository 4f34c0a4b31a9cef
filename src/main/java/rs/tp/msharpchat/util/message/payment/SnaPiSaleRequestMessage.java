/*
 * Carries the data of a sale request as an outgoing system message. The constructor takes all 14
 * values and stores them without checks, and there are no setters, so the content is fixed once
 * the object is built. getXmlContent writes the values as snake_case elements in a fixed order,
 * each escaped through the inherited createEscapeString, and the message reports type Get.
 * initMessage ignores its input, so nothing read back changes the object.
 */
package rs.tp.msharpchat.util.message.payment;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiSaleRequestMessage extends SystemMessage {

  /**
   * Kept private, so other classes get the name and namespace only through getMessageName and
   * getMessageNameSpace.
   */
  private static final String NAMESPACE = "rs.tp.snapi.salerequestmessage";
  private static final String MESSAGE_NAME = "salerequestmessage";
  /**
   * Element names are written exactly as given here, in snake_case, unlike the camelCase names of
   * the availability response.
   */
  private static final String APP_NAME_TAG = "app_name";
  private static final String MERCHANT_ID_TAG = "merchant_id";
  private static final String CONTACT_ID_TAG = "contact_id";
  private static final String TRANSACTION_TYPE_TAG = "transaction_type";
  private static final String ORDER_ID_TAG = "order_id";
  private static final String TOTAL_TAG = "total";
  private static final String CURRENCY_TAG = "currency";
  private static final String PURCHASE_ITEM_TAG = "purchase_item";
  private static final String SHOP_NAME_TAG = "shop_name";
  private static final String CARD_NO_TAG = "card_no";
  private static final String CARD_EXP_DATE_TAG = "card_exp_date";
  private static final String CARD_CVV2_TAG = "card_cvv2";
  private static final String USER_EMAIL_TAG = "user_email";
  private static final String SAGA_ID_TAG = "saga_id";
  private String appName;
  private String merchantId;
  private String contactId;
  private String transactionType;
  private String orderId;
  private String total;
  private String currency;
  private String purchaseItem;
  private String shopName;
  private String cardNo;
  private String cardExpDate;
  private String cardCvv2;
  private String userEmail;
  private String sagaId;

  /**
   * Arguments are stored as given, with no null or format checks; a null value reaches
   * createEscapeString unchanged when the XML is built.
   */
  public SnaPiSaleRequestMessage(final String appName, final String merchantId, final String contactId,
                                 final String transactionType, final String orderId, final String total,
                                 final String currency, final String purchaseItem, final String shopName,
                                 final String cardNo, final String cardExpDate, final String cardCvv2,
                                 final String userEmail, final String sagaId) {
    this.appName = appName;
    this.merchantId = merchantId;
    this.contactId = contactId;
    this.transactionType = transactionType;
    this.orderId = orderId;
    this.total = total;
    this.currency = currency;
    this.purchaseItem = purchaseItem;
    this.shopName = shopName;
    this.cardNo = cardNo;
    this.cardExpDate = cardExpDate;
    this.cardCvv2 = cardCvv2;
    this.userEmail = userEmail;
    this.sagaId = sagaId;
  }

  @Override
  public IMSharpSystemMessageType getMessageType() {
    // Unlike the availability response, which returns null here, this request declares Get as its
    // system message type.
    return IMSharpSystemMessageType.Get;
  }

  @Override
  public String getFrom() {
    return null;
  }

  @Override
  public String getTo() {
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

  /**
   * Writes all 14 fields in the order of the tag constants, each as an element named by its
   * constant with the value escaped; the output is the same on every call because the fields never
   * change after construction.
   */
  @Override
  public String getXmlContent() {
    final StringBuffer s = new StringBuffer();

    s.append(createTag(APP_NAME_TAG))
            .append(createEscapeString(this.appName))
            .append(createEndTag(APP_NAME_TAG));

    s.append(createTag(MERCHANT_ID_TAG))
            .append(createEscapeString(this.merchantId))
            .append(createEndTag(MERCHANT_ID_TAG));

    s.append(createTag(CONTACT_ID_TAG))
            .append(createEscapeString(this.contactId))
            .append(createEndTag(CONTACT_ID_TAG));

    s.append(createTag(TRANSACTION_TYPE_TAG))
            .append(createEscapeString(this.transactionType))
            .append(createEndTag(TRANSACTION_TYPE_TAG));

    s.append(createTag(ORDER_ID_TAG))
            .append(createEscapeString(this.orderId))
            .append(createEndTag(ORDER_ID_TAG));

    s.append(createTag(TOTAL_TAG))
            .append(createEscapeString(this.total))
            .append(createEndTag(TOTAL_TAG));

    s.append(createTag(CURRENCY_TAG))
            .append(createEscapeString(this.currency))
            .append(createEndTag(CURRENCY_TAG));

    s.append(createTag(PURCHASE_ITEM_TAG))
            .append(createEscapeString(this.purchaseItem))
            .append(createEndTag(PURCHASE_ITEM_TAG));

    s.append(createTag(SHOP_NAME_TAG))
            .append(createEscapeString(this.shopName))
            .append(createEndTag(SHOP_NAME_TAG));

    s.append(createTag(CARD_NO_TAG))
            .append(createEscapeString(this.cardNo))
            .append(createEndTag(CARD_NO_TAG));

    s.append(createTag(CARD_EXP_DATE_TAG))
            .append(createEscapeString(this.cardExpDate))
            .append(createEndTag(CARD_EXP_DATE_TAG));

    s.append(createTag(CARD_CVV2_TAG))
            .append(createEscapeString(this.cardCvv2))
            .append(createEndTag(CARD_CVV2_TAG));

    s.append(createTag(USER_EMAIL_TAG))
            .append(createEscapeString(this.userEmail))
            .append(createEndTag(USER_EMAIL_TAG));

    s.append(createTag(SAGA_ID_TAG))
            .append(createEscapeString(this.sagaId))
            .append(createEndTag(SAGA_ID_TAG));

    return s.toString();
  }

  /**
   * Does nothing with the input: no reply is read into this object, so every value stays as it was
   * given to the constructor.
   */
  @Override
  public void initMessage(List<IQChildElement> inData) {
      return;
  }

}
