package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.tp.msharpchat.payment.model.SelectedVariant;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.payment.model.VariantOptions;
import rs.tp.msharpchat.payment.model.Variants;

/**
 * A system message that writes its fields as flat XML in getXmlContent and reads them back in
 * initMessage. Both sides use the element name "appproductavailabilityresponse2". The parser also
 * reads a nested item block, and nothing in getXmlContent writes that block.
 */
public class SnaPiProductAvailabilityResponseMessage2 extends SystemMessage {

    /**
     * initMessage compares element names against a string literal equal to this value, not against
     * this constant. Renaming the constant changes only getMessageName.
     */
    public static final String MESSAGE_NAME = "appproductavailabilityresponse2";
    public static final String NAMESPACE = "rs.tp.snapi2.appproductavailabilityresponse2";
    /**
     * Shared log tag for every parse trace in this class. getTAG also exposes it to other classes.
     */
    private static final String TAG = "SMACK SPARM";
    /**
     * The tag constants below are used only by getXmlContent. initMessage repeats the same names
     * as literals, so a change here must be made there too, or a message written by this class
     * will no longer parse back.
     */
    private static final String ORDER_ID_TAG = "order_id";
    private static final String CLIENT_ID_TAG = "client_id";
    private static final String STORE_TYPE_TAG = "store_type";
    private static final String HASH_TAG = "hash";
    private static final String TRANSACTION_TYPE_TAG = "transaction_type";
    private static final String AMOUNT_TAG = "amount";
    private static final String CURRENCY_TAG = "currency";
    private static final String OK_URL_TAG = "ok_url";
    private static final String FAIL_URL_TAG = "fail_url";
    private static final String LANG_TAG = "lang";
    private static final String RND_TAG = "rnd";
    private static final String SHOP_URL_TAG = "shop_url";
    private static final String ENCODING_TAG = "encoding";
    private static final String HASH_ALGORITHM_TAG = "hash_algorithm";
    private static final String PAYMENT_ITEM_TAG = "payment_item";
    private static final String GENERAL_TERMS_OF_PURCHASE_TAG = "general_terms_of_purchase_url";
    private static final String SOURCE_TAG = "source";
    private static final String STOCK_COUNT_TAG = "stock_count";
    private static final String CONTACT_ID_TAG = "contact_id";
    private static final String SAGA_ID_TAG = "saga_id";
    private static final String RESULT_TAG = "result";
    private static final String DESCRIPTION_TAG = "description";
    private static final String MEDIAS_TAG = "medias";
    /**
     * This one is camelCase while every other tag is snake_case. The parser matches "connectorId"
     * exactly.
     */
    private static final String CONNECTOR_ID_TAG = "connectorId";
    private static final String MERCHANT_ID_TAG = "merchant_id";
    private static final String PRODUCT_ID_TAG = "product_id";
    private static final String TYPE_TAG = "type";

private String thumbnail;
    private String url;
    private String media;
    private List<IQChildElement> medias;
    private List<IQChildElement> formats;
    private String imagesThumb;
    private String imagesMedium;
    private String imagesLarge;
    /**
     * These three lists start empty and are only appended to while parsing. Their getters
     * therefore never return null unless a setter stores null.
     */
    private List<String> thumbnails = new ArrayList<>();
    /**
     * variantNames and variantValues are filled in step, so the same index pairs a variant_list
     * child's name with its value.
     */
    private List<String> variantNames = new ArrayList<>();
    private List<String> variantValues = new ArrayList<>();


    private String id;
    private String sku;
    private String stock;
    private String inventory_enabled;
    private String price_net;
    private String price_gross;
    private String visibility;
    private String in_stock;
    private String variantOptionId;
    private String variantOptionName;
    private String variantOptionValue;
    private VariantOptions variantOptions;
    private List<Variant> variantList  = new ArrayList<>();
    private List<VariantOption> variantOptionList = new ArrayList<>();
    private List<VariantOptions> variantOptionsList = new ArrayList<>();

    private String selectedVariantPriceNet;
    private String selectedVariantPriceGross;
    private String selectedVariantStock;
    /**
     * Filled from selected_variant/variant_options as name to value. A repeated option name keeps
     * only its last value.
     */
    private HashMap<String, String> selectedVariantOptions = new HashMap<>();
    private Variants variants;
    private SelectedVariant selectedVariant;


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
    private String shopUrl;
    private String encoding;
    private String hashAlgorithm;
    private String paymentItem;
    private String generalTermsOfPurchaseUrl;
    private String source;
    private String stockCount;
    private String contactId;
    private String description;
private String connectorId;
    private String merchantId;
    private String productId;
    private String type;

    /**
     * False until parsed or set. initMessage sets it to true only for the text "true".
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    private boolean result;

    public String getSagaId() {
        return sagaId;
    }

    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }

    private String sagaId;

    @Override
    public String getMessageName() {
        return SnaPiProductAvailabilityResponseMessage2.MESSAGE_NAME;
    }

    @Override
    public String getMessageNameSpace() {
        return SnaPiProductAvailabilityResponseMessage2.NAMESPACE;
    }

    /**
     * No message type is carried, so callers always get null.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

    /**
     * Sender and recipient are not kept on this message. Both getters always return null.
     */
    @Override
    public String getFrom() {
        return null;
    }

    @Override
    public String getTo() {
        return null;
    }

    /**
     * Writes one element per field in a fixed order, with no wrapper element and no nested item
     * data. String fields are passed as they are. result goes through String.valueOf first, so it
     * is written as "true" or "false".
     */
    @Override
    public String getXmlContent() {
        StringBuffer out = new StringBuffer();
        out.append(this.createTag(SnaPiProductAvailabilityResponseMessage2.ORDER_ID_TAG))
                .append(this.createEscapeString(this.orderId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.ORDER_ID_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.CLIENT_ID_TAG))
                .append(this.createEscapeString(this.clientId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.CLIENT_ID_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.STORE_TYPE_TAG))
                .append(this.createEscapeString(this.storeType))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.STORE_TYPE_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.HASH_TAG))
                .append(this.createEscapeString(this.hash))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.HASH_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.TRANSACTION_TYPE_TAG))
                .append(this.createEscapeString(this.transactionType))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.TRANSACTION_TYPE_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.AMOUNT_TAG))
                .append(this.createEscapeString(this.amount))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.AMOUNT_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.CURRENCY_TAG))
                .append(this.createEscapeString(this.currency))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.CURRENCY_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.OK_URL_TAG))
                .append(this.createEscapeString(this.okUrl))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.OK_URL_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.FAIL_URL_TAG))
                .append(this.createEscapeString(this.failUrl))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.FAIL_URL_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.LANG_TAG))
                .append(this.createEscapeString(this.lang))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.LANG_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.RND_TAG))
                .append(this.createEscapeString(this.rnd))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.RND_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.SHOP_URL_TAG))
                .append(this.createEscapeString(this.shopUrl))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.SHOP_URL_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.ENCODING_TAG))
                .append(this.createEscapeString(this.encoding))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.ENCODING_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.HASH_ALGORITHM_TAG))
                .append(this.createEscapeString(this.hashAlgorithm))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.HASH_ALGORITHM_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.PAYMENT_ITEM_TAG))
                .append(this.createEscapeString(this.paymentItem))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.PAYMENT_ITEM_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.GENERAL_TERMS_OF_PURCHASE_TAG))
                .append(this.createEscapeString(this.generalTermsOfPurchaseUrl))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.GENERAL_TERMS_OF_PURCHASE_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.SOURCE_TAG))
                .append(this.createEscapeString(this.source))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.SOURCE_TAG))
                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.STOCK_COUNT_TAG))
                .append(this.createEscapeString(this.stockCount))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.STOCK_COUNT_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.CONTACT_ID_TAG))
                .append(this.createEscapeString(this.contactId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.CONTACT_ID_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.RESULT_TAG))
                .append(this.createEscapeString(String.valueOf(this.result)))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.RESULT_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.DESCRIPTION_TAG))
                .append(this.createEscapeString(this.description))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.DESCRIPTION_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.SAGA_ID_TAG))
                .append(this.createEscapeString(this.sagaId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.SAGA_ID_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.CONNECTOR_ID_TAG))
                .append(this.createEscapeString(this.connectorId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.CONNECTOR_ID_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.MERCHANT_ID_TAG))
                .append(this.createEscapeString(this.merchantId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.MERCHANT_ID_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.PRODUCT_ID_TAG))
                .append(this.createEscapeString(this.productId))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.PRODUCT_ID_TAG))

                .append(this.createTag(SnaPiProductAvailabilityResponseMessage2.TYPE_TAG))
                .append(this.createEscapeString(this.type))
                .append(this.createEndTag(SnaPiProductAvailabilityResponseMessage2.TYPE_TAG));

        return out.toString();
    }

    /**
     * Reads only children of top-level elements named "appproductavailabilityresponse2" and
     * ignores every other top-level element. A null or empty list leaves every field as it was.
     * Fields are assigned, never cleared, so a field missing from the message keeps its earlier
     * value. The lists and the option map are appended to, so parsing twice into one instance
     * accumulates entries.
     */
    @Override
    public void initMessage(List<IQChildElement> inData) {
        if (inData != null && inData.size() != 0) {
            Iterator elementIterator = inData.iterator();

            // The outer while(true) makes exactly one pass: the inner loop drains the iterator,
            // and the return below ends the method.
            while(true) {
                while(elementIterator.hasNext()) {
                    IQChildElement element = (IQChildElement)elementIterator.next();
                    // Matched as a literal rather than through MESSAGE_NAME.
                    if (element.getName().equals("appproductavailabilityresponse2")) {
                        Iterator childIterator = element.getChildren().iterator();

                        while(childIterator.hasNext()) {
                            // Each direct child sets one field by exact, case-sensitive name. If a
                            // name appears twice, the later value wins.
                            IQChildElement element1 = (IQChildElement)childIterator.next();
                            if (element1.getName().equals("order_id")) {
                                this.orderId = element1.getValue();
                            } else if (element1.getName().equals("client_id")) {
                                this.clientId = element1.getValue();
                            } else if (element1.getName().equals("store_type")) {
                                this.storeType = element1.getValue();
                            } else if (element1.getName().equals("hash")) {
                                this.hash = element1.getValue();
                            } else if (element1.getName().equals("transaction_type")) {
                                this.transactionType = element1.getValue();
                            } else if (element1.getName().equals("amount")) {
                                this.amount = element1.getValue();
                            } else if (element1.getName().equals("currency")) {
                                this.currency = element1.getValue();
                            } else if (element1.getName().equals("ok_url")) {
                                this.okUrl = element1.getValue();
                            } else if (element1.getName().equals("fail_url")) {
                                this.failUrl = element1.getValue();
                            } else if (element1.getName().equals("lang")) {
                                this.lang = element1.getValue();
                            } else if (element1.getName().equals("rnd")) {
                                this.rnd = element1.getValue();
                            } else if (element1.getName().equals("shop_url")) {
                                this.shopUrl = element1.getValue();
                            } else if (element1.getName().equals("encoding")) {
                                this.encoding = element1.getValue();
                            } else if (element1.getName().equals("hash_algorithm")) {
                                this.hashAlgorithm = element1.getValue();
                            } else if (element1.getName().equals("payment_item")) {
                                this.paymentItem = element1.getValue();
                            } else if (element1.getName().equals("general_terms_of_purchase_url")) {
                                this.generalTermsOfPurchaseUrl = element1.getValue();
                            } else if (element1.getName().equals("source")) {
                                this.source = element1.getValue();
                            } else if (element1.getName().equals("stock_count")) {
                                this.stockCount = element1.getValue();
                            } else if (element1.getName().equals("contact_id")) {
                                this.contactId = element1.getValue();
                            } else if (element1.getName().equals("result")) {
                                // Boolean.valueOf gives true only for "true" in any letter case. A
                                // null, empty or other value gives false.
                                this.result = Boolean.valueOf(element1.getValue());
                            } else if (element1.getName().equals("saga_id")) {
                                this.sagaId = element1.getValue();
                            } else if (element1.getName().equals("connectorId")) {
                                this.connectorId = element1.getValue();
                            } else if (element1.getName().equals("merchant_id")) {
                                this.merchantId = element1.getValue();
                            } else if (element1.getName().equals("description")) {
                                this.description = element1.getValue();
                            } else if (element1.getName().equals("product_id")) {
                                this.productId = element1.getValue();
                            }else if (element1.getName().equals("type")) {
                                this.type = element1.getValue();


                            } else if (element1.getName().equals("item")) {
                                Iterator var2n = element1.getChildren().iterator();
                                while (var2n.hasNext()) {
                                    IQChildElement elementn = (IQChildElement) var2n.next();
                                    if (elementn.getName().equals("description")) {
                                        Log.d(TAG, "description: " +
                                                "value: " +elementn.getValue()+
                                                " name: " +elementn.getName()+
                                                        " children: " + elementn.getChildren()
                                        );
                                        // Overwrites the same field that getXmlContent writes as
                                        // description. If there are several item or description
                                        // elements, the last one read wins.
                                        description = elementn.getValue();
                                    }
                                    // The image sizes are plain strings. If thumb, medium or large
                                    // appear more than once, the last one of each wins.
                                    if (elementn.getName().equals("images")) {
                                        Log.d(TAG, "<images>" + elementn.getName());


                                        Iterator var2nn = elementn.getChildren().iterator();
                                        while (var2nn.hasNext()) {
                                            IQChildElement elementnn = (IQChildElement) var2nn.next();
                                            if (elementnn.getName().equals("thumb")) {
                                                imagesThumb=(elementnn).getValue();

                                            }
                                            if (elementnn.getName().equals("medium")) {
                                                imagesMedium=(elementnn).getValue();

                                            }
                                            if (elementnn.getName().equals("large")) {
                                                imagesLarge=(elementnn).getValue();

                                            }



                                        }

                                    }
                                    // Every child of variants_list is taken whatever its name, and
                                    // its name is kept alongside its value. For example, children
                                    // <color>red</color> and <size>M</size> give variantNames
                                    // [color, size] and variantValues [red, M].
                                    if (elementn.getName().equals("variants_list")) {
                                        {
                                            Iterator var2nn = elementn.getChildren().iterator();
                                            while (var2nn.hasNext()) {
                                                IQChildElement elementnn = (IQChildElement) var2nn.next();
                                                {
                                                    variantNames.add(elementnn.getName());
                                                    variantValues.add(elementnn.getValue());
                                                }

                                            }
                                        }
                                    }
                                    // Reads the variant the message marks as selected. Prices and
                                    // stock stay as the strings received.
                                    if (elementn.getName().equals("selected_variant")) {
                                        Log.d(TAG, "<selected_variant>" +elementn.getName());
                                        Iterator var2nn = elementn.getChildren().iterator();
                                            while (var2nn.hasNext()) {
                                                IQChildElement elementnn = (IQChildElement) var2nn.next();
                                                if (elementnn.getName().equals("price_gross")) {
                                                    selectedVariantPriceGross=elementnn.getValue();
                                                }
                                                if (elementnn.getName().equals("price_net")) {
                                                    selectedVariantPriceNet=elementnn.getValue();
                                                }
                                                if (elementnn.getName().equals("stock")) {
                                                    selectedVariantStock=elementnn.getValue();
                                                }
                                                // Each child of variant_options becomes one map
                                                // entry, using the element name as the key and its
                                                // text as the value.
                                                if (elementnn.getName().equals("variant_options")) {

                                                    Iterator var3n = elementnn.getChildren().iterator();
                                                    while (var3n.hasNext()) {
                                                        IQChildElement elementnn2 = (IQChildElement) var3n.next();

                                                            // log variant data.
                                                            String name = elementnn2.getName();
                                                            Log.d(TAG, "variantData name " + name);
                                                            String value = elementnn2.getValue();

                                                            Log.d(TAG, "variantData value " + value);
                                                        selectedVariantOptions.put(name, value);

                                                    }
                                                }
                                                // Rebuilt after each child of selected_variant, so
                                                // the final object reflects every child read so far.
                                                // If selected_variant has no children,
                                                // selectedVariant stays null.
                                                selectedVariant = new SelectedVariant(selectedVariantPriceGross, selectedVariantPriceNet, selectedVariantStock, selectedVariantOptions);
                                            }


                                    }

                                    // Each variant's values are collected into instance fields and
                                    // then passed to a new Variant.
                                    if (elementn.getName().equals("variants")) {
                                        Log.d(TAG, "variantsNumber: " + elementn.getChildren().size());
                                        Iterator var2nn = elementn.getChildren().iterator();
                                        while (var2nn.hasNext()) {
                                            IQChildElement elementnn = (IQChildElement) var2nn.next();
                                            if (elementnn.getName().equals("variant")) {
                                                id = null; sku = null; stock = null; inventory_enabled = null;
                                                price_net = null; price_gross = null; visibility = null; in_stock = null;
                                                Iterator var2nnn = elementnn.getChildren().iterator();
                                                while (var2nnn.hasNext()) {
                                                    IQChildElement elementnnn = (IQChildElement) var2nnn.next();
                                                    if (elementnnn.getName().equals("id")) {
                                                        id=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("sku")) {
                                                        sku=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("stock")) {
                                                        // The stock text is also tried as a decimal int. A
                                                        // value such as "3.5" or "" that does not parse is
                                                        // only logged, and the parse goes on.
                                                        try {
                                                            int stockList = Integer.parseInt(String.valueOf(elementnnn.getValue()));
                                                        } catch (NumberFormatException e) {
                                                            Log.d(TAG, "<stock> not an int: " + elementnnn.getValue());
                                                        }
                                                        Log.d(TAG, "<stock>" + elementnnn.getValue());
                                                        stock=elementnnn.getValue();

                                                    }
                                                    if (elementnnn.getName().equals("inventory_enabled")) {
                                                        inventory_enabled=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("price_net")) {
                                                        price_net=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("price_gross")) {
                                                        price_gross=elementnnn.getValue();
                                                    }

                                                    if (elementnnn.getName().equals("visibility")) {
                                                        visibility=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("in_stock")) {
                                                        in_stock=elementnnn.getValue();
                                                    }
                                                    if (elementnnn.getName().equals("variant_options")) {
                                                        Iterator var2nnnz = elementnnn.getChildren().iterator();
                                                        while (var2nnnz.hasNext()) {
                                                            IQChildElement elementnnnz = (IQChildElement) var2nnnz.next();
                                                            if (elementnnnz.getName().equals("variant_option")) {
                                                                variantOptionId = null;
                                                                variantOptionName = null;
                                                                variantOptionValue = null;
                                                                Iterator var2nnnzz = elementnnnz.getChildren().iterator();
                                                                while (var2nnnzz.hasNext()) {
                                                                    IQChildElement elementnnnzz = (IQChildElement) var2nnnzz.next();
                                                                    if (elementnnnzz.getName().equals("id")) {
                                                                        variantOptionId=elementnnnzz.getValue();
                                                                    }
                                                                    if (elementnnnzz.getName().equals("name")) {
                                                                        variantOptionName=elementnnnzz.getValue();
                                                                    }
                                                                    if (elementnnnzz.getName().equals("value")) {
                                                                        variantOptionValue=elementnnnzz.getValue();
                                                                    }


                                                                }
                                                                variantOptionList.add(new VariantOption(variantOptionId,variantOptionName,variantOptionValue));
                                                            }


                                                        }
                                                    }
                                                }
                                                variantList.add(new Variant(id,sku, stock, inventory_enabled, price_net, price_gross, new VariantOptions(variantOptionList), visibility, in_stock));
                                                // Rebuilt after each addition so that variants always
                                                // wraps the full list gathered so far.
                                                variants = new Variants(variantList);
                                            }
                                        }

                                    }




                                    // Only thumbnail URLs are collected from medias, in document
                                    // order along the path media/formats/thumbnail/url. Other
                                    // formats and the width value are only logged.
                                    if (elementn.getName().equals("medias")) {
                                        Iterator var2nn = elementn.getChildren().iterator();
                                        while (var2nn.hasNext()) {
                                            IQChildElement elementnn = (IQChildElement) var2nn.next();
                                            if (elementnn.getName().equals("media")) {
                                                Iterator var2nnn = elementnn.getChildren().iterator();
                                                // Logs the number of children before the loop runs.
                                                Log.d(TAG, "<media>" + elementnn.getChildren().size());
                                                    while (var2nnn.hasNext()) {
                                                        IQChildElement elementnnn = (IQChildElement) var2nnn.next();
                                                        if (elementnnn.getName().equals("formats")) {
                                                            Log.d(TAG, "<formats>");
                                                            Iterator var2nnnq = elementnnn.getChildren().iterator();
                                                            while (var2nnnq.hasNext()) {
                                                                IQChildElement elementnnnq = (IQChildElement) var2nnnq.next();
                                                                if (elementnnnq.getName().equals("thumbnail")) {
                                                                    Log.d(TAG, "<thumbnail>");
                                                                    Iterator var2nnnz = elementnnnq.getChildren().iterator();
                                                                    while (var2nnnz.hasNext()) {
                                                                        IQChildElement elementnnnz = (IQChildElement) var2nnnz.next();
                                                                        if (elementnnnz.getName().equals("url")) {
                                                                            Log.d(TAG, "<url>");
                                                                            Log.d(TAG, "url " + elementnnnz.getValue().toString());
                                                                            // Appended, not replaced, so every thumbnail URL
                                                                            // from every media element ends up in the list.
                                                                            thumbnails.add(elementnnnz.getValue().toString());


                                                                        }// <url>
                                                                        if (elementnnnz.getName().equals("width")) {
                                                                            Log.d(TAG, "<width>");
                                                                        }
                                                                    }// <thumbnail>
                                                                }
                                                            }// <formats>
                                                        }
                                                    }
                                                }
                                            }//medias
                                        }

                                    }// items

                                }else {
                                // Unrecognised direct children are logged and skipped, not
                                // rejected, so extra tags from the sender do not stop the parse.
                                Log.d(TAG, "Unknown message tag: " + element1.getName());
                            }

                        }
                    }
                }
                return;
            }
        }
    }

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

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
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

    public String getStockCount() {
        return stockCount;
    }

    public void setStockCount(String stockCount) {
        this.stockCount = stockCount;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so changes a caller makes to it change this message's state.
     */
    public List<String> getThumbnails() {
        return thumbnails;
    }

    /**
     * Replaces the list reference. A later initMessage appends to whatever list is stored here.
     */
    public void setThumbnails(List<String> thumbnails) {
        this.thumbnails = thumbnails;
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
     * Index i here pairs with index i in getVariantValues. Both return live lists.
     */
    public List<String> getVariantNames() {
        return variantNames;
    }

    public void setVariantNames(List<String> variantNames) {
        this.variantNames = variantNames;
    }

    public List<String> getVariantValues() {
        return variantValues;
    }

    /**
     * This list and the one from setVariantNames are read by shared index, so the two must be kept
     * the same length.
     */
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
     * Null until a variants element with at least one child has been parsed or a value has been
     * set.
     */
    public Variants getVariants() {
        return variants;
    }

    public void setVariants(Variants variants) {
        this.variants = variants;
    }

    /**
     * Null until a selected_variant element with at least one child has been parsed or a value has
     * been set.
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
     * Static accessor for the log tag, so other classes can filter logs by the same tag.
     */
    public static String getTAG() {
        return TAG;
    }
}
