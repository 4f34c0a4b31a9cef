/*
 * Reads a product-availability reply from the server's IQ elements and can write its flat fields
 * back out as XML. initMessage walks the incoming elements and keeps only those named by
 * MESSAGE_NAME. It copies their direct children into string fields and descends into an item child
 * to fill the description, image URLs, paired variant name/value lists, the selected variant, the
 * full variant list and media thumbnail URLs. getXmlContent writes 22 scalar fields in a fixed
 * order and none of the lists or variant objects. Parsing appends to instance lists and reuses
 * scratch fields, so list results from repeated initMessage calls on one object accumulate while
 * scalar fields are overwritten.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.tp.msharpchat.payment.model.SelectedVariant;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.payment.model.VariantOptions;
import rs.tp.msharpchat.payment.model.Variants;

/**
 * Getters and setters expose every parsed value directly; the list getters hand out the same list
 * instances that initMessage appends to.
 */
public class SnaPiProductAvailabilityResponseMessage3 extends SystemMessage {

  /**
   * Log tag shared by every Log.d call in initMessage.
   */
  private static final String TAG = "SMACK SPARM";
  public static final String NAMESPACE = "rs.tp.snapi3.productavailabilityresponse3";
  /**
   * Serves both as the name reported by getMessageName and as the element name initMessage looks
   * for; any other top-level element is skipped without a log.
   */
  public static final String MESSAGE_NAME = "productavailabilityresponse3";
  /**
   * Tag names are matched with String.equals, so exactly and case-sensitively, when parsing, and
   * are reused as element names when writing XML.
   */
  private static final String ORDER_ID_TAG = "orderId";
  private static final String CLIENT_ID_TAG = "clientId";
  private static final String STORE_TYPE_TAG = "storeType";
  private static final String HASH_TAG = "hash";
  private static final String TRANSACTION_TYPE_TAG = "transactionType";
  private static final String AMOUNT_TAG = "amount";
  private static final String CURRENCY_TAG = "currency";
  private static final String OK_URL_TAG = "okUrl";
  private static final String FAIL_URL_TAG = "failUrl";
  private static final String LANG_TAG = "lang";
  private static final String RND_TAG = "rnd";
  private static final String ENCODING_TAG = "encoding";
  private static final String HASH_ALGORITHM_TAG = "hashAlgorithm";
  private static final String PAYMENT_ITEM_TAG = "paymentItem";
  private static final String GENERAL_TERMS_OF_PURCHASE_TAG = "generalTermsOfPurchaseUrl";
  private static final String QUANTITY_TAG = "qt";
  /**
   * Used only when writing: parsing reads the description from the child of item literally named
   * description, not through this constant.
   */
  private static final String DESCRIPTION_TAG = "description";
  private static final String SAGA_ID_TAG = "sagaId";
  private static final String CONNECTOR_ID_TAG = "connectorId";
  private static final String MERCHANT_ID_TAG = "merchantId";
  private static final String PRODUCT_ID_TAG = "productId";
  private static final String TYPE_TAG = "type";
  private static final String MEDIAS_TAG = "medias";

  /**
   * Filled one-to-one from same-named direct children of the response element; a later duplicate
   * child overwrites an earlier value.
   */
  private String orderId;
  private String clientId;
  private String storeType;
  private String hash;
  private String transactionType;
  private String amount;
  private String currency;
  private String okUrl;
  private String failUrl;
  private String lang;
  private String rnd;
  /**
   * Never filled by initMessage and never written by getXmlContent; only setShopUrl changes it.
   */
  private String shopUrl;
  private String encoding;
  private String hashAlgorithm;
  private String paymentItem;
  private String generalTermsOfPurchaseUrl;
  private String qt;
  private String description;
  private String sagaId;
  private String connectorId;
  private String merchantId;
  private String productId;
  private String type;

  /**
   * Thumbnail URLs appended from medias/media/formats/thumbnail/url in document order.
   */
  private List<String> thumbnails = new ArrayList<String>();
  /**
   * Parallel lists: entry i of variantNames and entry i of variantValues come from the same child
   * of variants_list, so their lengths match as long as only initMessage changes them.
   */
  private List<String> variantNames = new ArrayList<String>();
  private List<String> variantValues = new ArrayList<String>();

  /**
   * Rebuilt from variantList after each parsed variant element, so it wraps every variant seen so
   * far.
   */
  private Variants variants;
  private List<Variant> variantList = new ArrayList<Variant>();
  /**
   * Scratch fields for the variant currently being parsed; they are reset to null at the start of
   * each variant element and then copied into a new Variant.
   */
  private String id;
  private String sku;
  private String stock;
  private String inventory_enabled;
  private String price_net;
  private String price_gross;
  private VariantOptions variantOptions;
  private List<VariantOption> variantOptionList = new ArrayList<VariantOption>();
  private List<VariantOptions> variantOptionsList = new ArrayList<VariantOptions>();
  /**
   * Scratch fields for the current variant_option, reset for each option.
   */
  private String variantOptionId;
  private String variantOptionName;
  private String variantOptionValue;
  private String visibility;
  private String in_stock;
  /**
   * Rebuilt after every child of selected_variant from the selectedVariant fields below.
   */
  private SelectedVariant selectedVariant;
  private String selectedVariantPriceGross;
  private String selectedVariantPriceNet;
  private String selectedVariantStock;
  /**
   * Option name-to-value pairs from selected_variant/variant_options; a repeated name keeps its
   * last value.
   */
  private HashMap<String, String> selectedVariantOptions = new HashMap<String, String>();

  /**
   * Each holds the last thumb, medium or large value seen under item/images.
   */
  private String imagesThumb;
  private String imagesMedium;
  private String imagesLarge;
  private String media;
  private List<IQChildElement> medias;
  private List<IQChildElement> formats;

  @Override
  public String getFrom() {
    return null;
  }

  @Override
  public String getTo() {
    return null;
  }

  @Override
  public IMSharpSystemMessageType getMessageType() {
    // Returns null, while the sale request in this package reports Get.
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
   * Writes each field as an element named by its tag constant, in the fixed order below, with the
   * value passed through the inherited createEscapeString. Only these 22 scalar fields are
   * written; shopUrl, images, thumbnails and the variant data are left out, and description is
   * written here as a direct element although initMessage reads it only from inside item.
   */
  @Override
  public String getXmlContent() {
    final StringBuffer s = new StringBuffer();

    s.append(createTag(ORDER_ID_TAG))
            .append(createEscapeString(this.orderId))
            .append(createEndTag(ORDER_ID_TAG));

    s.append(createTag(CLIENT_ID_TAG))
            .append(createEscapeString(this.clientId))
            .append(createEndTag(CLIENT_ID_TAG));

    s.append(createTag(STORE_TYPE_TAG))
            .append(createEscapeString(this.storeType))
            .append(createEndTag(STORE_TYPE_TAG));

    s.append(createTag(HASH_TAG))
            .append(createEscapeString(this.hash))
            .append(createEndTag(HASH_TAG));

    s.append(createTag(TRANSACTION_TYPE_TAG))
            .append(createEscapeString(this.transactionType))
            .append(createEndTag(TRANSACTION_TYPE_TAG));

    s.append(createTag(AMOUNT_TAG))
            .append(createEscapeString(this.amount))
            .append(createEndTag(AMOUNT_TAG));

    s.append(createTag(CURRENCY_TAG))
            .append(createEscapeString(this.currency))
            .append(createEndTag(CURRENCY_TAG));

    s.append(createTag(OK_URL_TAG))
            .append(createEscapeString(this.okUrl))
            .append(createEndTag(OK_URL_TAG));

    s.append(createTag(FAIL_URL_TAG))
            .append(createEscapeString(this.failUrl))
            .append(createEndTag(FAIL_URL_TAG));

    s.append(createTag(LANG_TAG))
            .append(createEscapeString(this.lang))
            .append(createEndTag(LANG_TAG));

    s.append(createTag(RND_TAG))
            .append(createEscapeString(this.rnd))
            .append(createEndTag(RND_TAG));

    s.append(createTag(ENCODING_TAG))
            .append(createEscapeString(this.encoding))
            .append(createEndTag(ENCODING_TAG));

    s.append(createTag(HASH_ALGORITHM_TAG))
            .append(createEscapeString(this.hashAlgorithm))
            .append(createEndTag(HASH_ALGORITHM_TAG));

    s.append(createTag(PAYMENT_ITEM_TAG))
            .append(createEscapeString(this.paymentItem))
            .append(createEndTag(PAYMENT_ITEM_TAG));

    s.append(createTag(GENERAL_TERMS_OF_PURCHASE_TAG))
            .append(createEscapeString(this.generalTermsOfPurchaseUrl))
            .append(createEndTag(GENERAL_TERMS_OF_PURCHASE_TAG));

    s.append(createTag(QUANTITY_TAG))
            .append(createEscapeString(this.qt))
            .append(createEndTag(QUANTITY_TAG));

    // From description through type, a null field is written as an empty value. The fields above
    // pass their raw value to createEscapeString.
    s.append(createTag(DESCRIPTION_TAG))
            .append(createEscapeString(this.description))
            .append(createEndTag(DESCRIPTION_TAG));

    s.append(createTag(SAGA_ID_TAG))
            .append(createEscapeString(this.sagaId))
            .append(createEndTag(SAGA_ID_TAG));

    s.append(createTag(CONNECTOR_ID_TAG))
            .append(createEscapeString(this.connectorId))
            .append(createEndTag(CONNECTOR_ID_TAG));

    s.append(createTag(MERCHANT_ID_TAG))
            .append(createEscapeString(this.merchantId))
            .append(createEndTag(MERCHANT_ID_TAG));

    s.append(createTag(PRODUCT_ID_TAG))
            .append(createEscapeString(this.productId))
            .append(createEndTag(PRODUCT_ID_TAG));

    s.append(createTag(TYPE_TAG))
            .append(createEscapeString(this.type))
            .append(createEndTag(TYPE_TAG));

    return s.toString();
  }

  /**
   * Fills the fields from the server's reply. Only elements named MESSAGE_NAME are read, and their
   * direct children go through an else-if chain on the element name. Inside item, each child is
   * tested against every branch with separate ifs, so the order of those branches does not matter.
   */
  @Override
  public void initMessage(List<IQChildElement> inData) {
    // Null or empty input leaves every field and list as it was.
    if(inData == null || inData.size() == 0) {
      return;
    }
    /**
     * initMessage(inData) с цел да оформят data отговора, който идва от сървъра
     */
    for(IQChildElement iq : inData) {
      // response message tag
      if(iq.getName().equals(MESSAGE_NAME)) {
        // Each direct child sets at most one field; a later child with the same name replaces the
        // earlier value.
        for(IQChildElement data : iq.getChildren()) {
          if(data.getName().equals(ORDER_ID_TAG)) {
            this.orderId = data.getValue();
          } else if(data.getName().equals(CLIENT_ID_TAG)) {
            this.clientId = data.getValue();
          } else if(data.getName().equals(STORE_TYPE_TAG)) {
            this.storeType = data.getValue();
          } else if(data.getName().equals(HASH_TAG)) {
            this.hash = data.getValue();
          } else if(data.getName().equals(TRANSACTION_TYPE_TAG)) {
            this.transactionType = data.getValue();
          } else if(data.getName().equals(AMOUNT_TAG)) {
            this.amount = data.getValue();
          } else if(data.getName().equals(CURRENCY_TAG)) {
            this.currency = data.getValue();
          } else if(data.getName().equals(OK_URL_TAG)) {
            this.okUrl = data.getValue();
          } else if(data.getName().equals(FAIL_URL_TAG)) {
            this.failUrl = data.getValue();
          } else if(data.getName().equals(LANG_TAG)) {
            this.lang = data.getValue();
          } else if(data.getName().equals(RND_TAG)) {
            this.rnd = data.getValue();
          } else if(data.getName().equals(ENCODING_TAG)) {
            this.encoding = data.getValue();
          } else if(data.getName().equals(HASH_ALGORITHM_TAG)) {
            this.hashAlgorithm = data.getValue();
          } else if(data.getName().equals(PAYMENT_ITEM_TAG)) {
            this.paymentItem = data.getValue();
          } else if(data.getName().equals(GENERAL_TERMS_OF_PURCHASE_TAG)) {
            this.generalTermsOfPurchaseUrl = data.getValue();
          } else if(data.getName().equals(QUANTITY_TAG)) {
            this.qt = data.getValue();
          } else if(data.getName().equals(SAGA_ID_TAG)) {
            this.sagaId = data.getValue();
          } else if(data.getName().equals(CONNECTOR_ID_TAG)) {
            this.connectorId = data.getValue();
          } else if(data.getName().equals(MERCHANT_ID_TAG)) {
            this.merchantId = data.getValue();
          } else if(data.getName().equals(PRODUCT_ID_TAG)) {
            this.productId = data.getValue();
          } else if(data.getName().equals(TYPE_TAG)) {
            this.type = data.getValue();
          } else if(data.getName().equals("item")) {

            // Children of item whose names match none of the branches below are ignored without a
            // log.
            for(IQChildElement item : data.getChildren()) {

              if(item.getName().equals("description")) {

                Log.d(TAG, "description: value: " + item.getValue() + " name: " + item.getName() + " children: " + item.getChildren());
                // The description is taken only from this position, so a description element
                // placed directly under the response element reaches the unknown-tag log instead.
                this.description = item.getValue();

              } //description check ends


              if(item.getName().equals("images")) {
                Log.d(TAG, "<images>" + item.getName());

                // A later thumb, medium or large element overwrites an earlier one of the same
                // name.
                for(IQChildElement imageElem : item.getChildren()) {
                  if(imageElem.getName().equals("thumb")) {
                    this.imagesThumb = imageElem.getValue();
                  } if(imageElem.getName().equals("medium")) {
                    this.imagesMedium = imageElem.getValue();
                  } if(imageElem.getName().equals("large")) {
                    this.imagesLarge = imageElem.getValue();
                  }
                }
              }// images check ends


              if(item.getName().equals("variants_list")) {

                // Records each child's element name and text as a pair; for example
                // <color>red</color> adds color to variantNames and red to variantValues at the
                // same index.
                for(IQChildElement iQChildElement : item.getChildren()) {

                  this.variantNames.add(iQChildElement.getName());
                  this.variantValues.add(iQChildElement.getValue());

                }

              } //variants_list check ends

              if(item.getName().equals("selected_variant")) {
                Log.d(TAG, "<selected_variant>" + item.getName());

                // The selectedVariant fields persist across children, so a value set by one child
                // survives until another child assigns it again.
                for(IQChildElement v : item.getChildren()) {

                  if(v.getName().equals("price_gross")) {
                    this.selectedVariantPriceGross = v.getValue();
                  } if(v.getName().equals("price_net")) {
                    this.selectedVariantPriceNet = v.getValue();
                  } if(v.getName().equals("stock")) {
                    this.selectedVariantStock = v.getValue();
                  } if(v.getName().equals("variant_options")) {
                    for(IQChildElement x : v.getChildren()) {
                      Log.d(TAG, "variantData name " + x.getName());
                      Log.d(TAG, "variantData value " + x.getValue());
                      // put replaces an existing entry, so with two options named size the value
                      // of the last one is kept.
                      selectedVariantOptions.put(x.getName(), x.getValue());
                    }
                  }
                  // Runs after every child, so the SelectedVariant left at the end reflects all
                  // children; if selected_variant has no children, selectedVariant keeps its
                  // earlier value. The same selectedVariantOptions map instance is passed each
                  // time.
                  this.selectedVariant = new SelectedVariant(this.selectedVariantPriceGross, this.selectedVariantPriceNet, this.selectedVariantStock, this.selectedVariantOptions);
                }// selected_variant for end
              }// selected_variant end check ends


              if(item.getName().equals("variants")) {
                Log.d(TAG, "variantsNumber: " + item.getChildren().size());

                for(IQChildElement variantElement : item.getChildren()) {
                  // Children of variants not named variant are skipped.
                  if(variantElement.getName().equals("variant")) {          // variant tag check
                    // Reset so a field missing from this variant comes out null instead of
                    // carrying the previous variant's value; for example, a second variant without
                    // sku gets a null sku.
                    this.id = null;
                    this.sku = null;
                    this.stock = null;
                    this.inventory_enabled = null;
                    this.price_net = null;
                    this.price_gross = null;
                    this.visibility = null;
                    this.in_stock = null;
                    // Fields are matched with separate ifs, so a repeated field keeps its last
                    // value.
                    for(IQChildElement variantField : variantElement.getChildren()) {// variant node tags check
                      if(variantField.getName().equals("id")) {
                        this.id = variantField.getValue();
                      }
                      if(variantField.getName().equals("sku")) {
                        this.sku = variantField.getValue();
                      } if(variantField.getName().equals("stock")) {
                        // a non-numeric stock value is only logged
                        try {
                          // String.valueOf turns a null value into the text null, which also fails
                          // to parse and is logged instead of thrown; the stored stock stays the
                          // raw string either way.
                          Integer.parseInt(String.valueOf(variantField.getValue()));
                        } catch (NumberFormatException e) {
                          Log.d(TAG, "non-numeric stock: " + variantField.getValue());
                        }
                        Log.d(TAG, "<stock>" + variantField.getValue());
                        this.stock = variantField.getValue();
                      } if(variantField.getName().equals("inventory_enabled")) {
                        this.inventory_enabled = variantField.getValue();
                      } if(variantField.getName().equals("price_net")) {
                        this.price_net = variantField.getValue();
                      } if(variantField.getName().equals("price_gross")) {
                        this.price_gross = variantField.getValue();
                      } if(variantField.getName().equals("visibility")) {
                        this.visibility = variantField.getValue();
                      } if(variantField.getName().equals("in_stock")) {
                        this.in_stock = variantField.getValue();
                      } if(variantField.getName().equals("variant_options")) { // <variant options> check
                        // Only children named variant_option become VariantOption objects.
                        for(IQChildElement option : variantField.getChildren()) {   // <variant_option> check
                          if(option.getName().equals("variant_option")) {
                            // Reset for each option so a missing id, name or value becomes null
                            // instead of the previous option's value.
                            this.variantOptionId = null;
                            this.variantOptionName = null;
                            this.variantOptionValue = null;
                            for(IQChildElement optionField : option.getChildren()) {
                              if(optionField.getName().equals("id")) {
                                this.variantOptionId = optionField.getValue();
                              } if(optionField.getName().equals("name")) {
                                this.variantOptionName = optionField.getValue();
                              } if(optionField.getName().equals("value")) {
                                this.variantOptionValue = optionField.getValue();
                              }
                            }
                            VariantOption variantOption = new VariantOption(
                                    this.variantOptionId,
                                    this.variantOptionName,
                                    this.variantOptionValue
                            );
                            // Appends to the instance-level variantOptionList, the list handed to
                            // VariantOptions when the Variant is built below.
                            this.variantOptionList.add(variantOption);
                          }
                        } // <variant_option> check

                      }
                    }
                    // Built once all of this variant's fields are read, from the scratch fields
                    // reset at the start of the variant.
                    Variant variant = new Variant(
                            id, sku, stock, inventory_enabled, price_net, price_gross,
                            new VariantOptions(variantOptionList), visibility, in_stock
                    );
                    this.variantList.add(variant);
                    // A new Variants wraps variantList after each variant, so getVariants covers
                    // all variants parsed so far; it stays null if no variant element appears.
                    this.variants = new Variants(variantList);
                  } // variant tag check

                }// <variants> for end
              }// variants check ends

              // Only formats/thumbnail/url values are kept and appended to thumbnails in document
              // order; width is only logged and other formats are skipped.
              if(item.getName().equals("medias")) {

                for(IQChildElement mediaElement : item.getChildren()) {
                  // <medias> check
                  if(mediaElement.getName().equals("media")) {
                    Log.d(TAG, "<media>" + mediaElement.getChildren().size());
                    for(IQChildElement formatsElement : mediaElement.getChildren()) {
                      if(formatsElement.getName().equals("formats")) {
                        Log.d(TAG, "<formats>");
                        for(IQChildElement format : formatsElement.getChildren()) {
                          if(format.getName().equals("thumbnail")) {
                            Log.d(TAG, "<thumbnail>");
                            for(IQChildElement thumbnailField : format.getChildren()) {
                              if(thumbnailField.getName().equals("url")) {
                                Log.d(TAG, "<url>");
                                Log.d(TAG, "url " + thumbnailField.getValue().toString());
                                thumbnails.add(thumbnailField.getValue().toString());
                              } else if(thumbnailField.getName().equals("width")) {
                                Log.d(TAG, "<width>");
                              }
                            }
                          }// <thumbnail> check
                        }// <formats> for end
                      } // <formats> check
                    }
                  }// <media> check
                }// <medias> check end
              }

            } // end for of inner data loop

          } else {
            // A direct child matching no tag is only logged, so unknown tags never stop parsing.
            Log.d(TAG, "Unknown message tag: " + data.getName());
          }

        }// end for inner data loop
      }
    }// end for outer data loop

  }// end initMessage()

  /**
   * Returns the value last set by initMessage or the setter, or null if neither ran.
   */
  public String getOrderId() {
    return orderId;
  }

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

  /**
   * Only this setter and its getter touch shopUrl; parsing and XML output ignore it.
   */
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

  public String getQt() {
    return qt;
  }

  public void setQt(String qt) {
    this.qt = qt;
  }

  /**
   * After parsing, holds the text of item/description.
   */
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the live list that initMessage appends to, so later parsing changes what a caller
   * already holds.
   */
  public List<String> getThumbnails() {
    return thumbnails;
  }

  /**
   * The list given here becomes the one initMessage appends thumbnail URLs to, so it must be
   * non-null and modifiable before medias are parsed.
   */
  public void setThumbnails(List<String> thumbnails) {
    this.thumbnails = thumbnails;
  }

  public String getSagaId() {
    return sagaId;
  }

  public void setSagaId(String sagaId) {
    this.sagaId = sagaId;
  }

  public String getConnectorId() {
    return connectorId;
  }

  public void setConnectorId(String connectorId) {
    this.connectorId = connectorId;
  }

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
   * Live list with the same behaviour as getThumbnails; index i matches index i of
   * getVariantValues.
   */
  public List<String> getVariantNames() {
    return variantNames;
  }

  /**
   * Replacing only one of the two parallel lists can leave their lengths out of step with each
   * other.
   */
  public void setVariantNames(List<String> variantNames) {
    this.variantNames = variantNames;
  }

  public List<String> getVariantValues() {
    return variantValues;
  }

  public void setVariantValues(List<String> variantValues) {
    this.variantValues = variantValues;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Null until a variant element is parsed or a value is set here.
   */
  public Variants getVariants() {
    return variants;
  }

  public void setVariants(Variants variants) {
    this.variants = variants;
  }

  /**
   * Null until a selected_variant with at least one child is parsed or a value is set here.
   */
  public SelectedVariant getSelectedVariant() {
    return selectedVariant;
  }

  public void setSelectedVariant(SelectedVariant selectedVariant) {
    this.selectedVariant = selectedVariant;
  }

  public String getImagesThumb() {
    return imagesThumb;
  }

  public void setImagesThumb(String imagesThumb) {
    this.imagesThumb = imagesThumb;
  }

  public String getImagesMedium() {
    return imagesMedium;
  }

  public void setImagesMedium(String imagesMedium) {
    this.imagesMedium = imagesMedium;
  }

  public String getImagesLarge() {
    return imagesLarge;
  }

  public void setImagesLarge(String imagesLarge) {
    this.imagesLarge = imagesLarge;
  }

  /**
   * Exposes the log tag used by this class.
   */
  public static String getTAG() {
    return TAG;
  }
}
