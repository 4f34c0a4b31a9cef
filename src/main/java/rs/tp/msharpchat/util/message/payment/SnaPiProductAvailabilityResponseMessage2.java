/*
 * Holds the fields of a product availability response and converts them to and from XML child
 * elements. initMessage walks a list of parsed elements and fills flat string fields from the
 * direct children of the element named appproductavailabilityresponse2. It then descends into item
 * to collect image URLs, variant name/value pairs, a SelectedVariant, a Variants list and
 * thumbnail URLs. getXmlContent writes only the flat fields back out, under the same element
 * names, and the getters and setters expose the results. The list and map fields start empty and
 * parsing never clears them, so a second initMessage call appends to what the first one left.
 */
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
 * Extends SystemMessage, whose createTag, createEndTag and createEscapeString helpers build the
 * output of getXmlContent; the routing getters for type, sender and recipient all return null
 * here.
 */
public class SnaPiProductAvailabilityResponseMessage2 extends SystemMessage {

    /**
     * Element name that initMessage looks for among its input elements. The parser compares
     * against the same text written as a literal, so renaming this constant alone would not change
     * what is parsed.
     */
    public static final String MESSAGE_NAME = "appproductavailabilityresponse2";
    /**
     * Namespace reported by getMessageNameSpace; the parser does not check it.
     */
    public static final String NAMESPACE = "rs.tp.snapi2.appproductavailabilityresponse2";
    /**
     * Log tag used by every Log.d call in the parser, and returned by getTAG.
     */
    private static final String TAG = "SMACK SPARM";
    /**
     * Element names for the flat fields. getXmlContent writes each of them, and initMessage
     * matches the same text as literals, case-sensitively, so a change here must be made in both
     * places.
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
     * Unlike the other names this one is camelCase, and initMessage matches it exactly, so an
     * element spelled connector_id would only be logged as unknown.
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
     * Thumbnail URLs from item/medias/media/formats/thumbnail/url, in document order; parsing
     * appends to this list and never clears it.
     */
    private List<String> thumbnails = new ArrayList<>();
    /**
     * Name and text of each child of item/variants_list. This list and variantValues are appended
     * together, so index i of one pairs with index i of the other.
     */
    private List<String> variantNames = new ArrayList<>();
    private List<String> variantValues = new ArrayList<>();


    /**
     * Scratch values for the variant being parsed. They are set to null at the start of each
     * variant element and then passed into that variant's Variant object.
     */
    private String id;
    private String sku;
    private String stock;
    private String inventory_enabled;
    private String price_net;
    private String price_gross;
    private String visibility;
    private String in_stock;
    /**
     * Scratch values for one variant_option, set to null before each option is read.
     */
    private String variantOptionId;
    private String variantOptionName;
    private String variantOptionValue;
    private VariantOptions variantOptions;
    /**
     * Every Variant parsed so far, in document order; variants wraps this list after each
     * addition.
     */
    private List<Variant> variantList  = new ArrayList<>();
    /**
     * Options collected from variant_option elements, appended in document order.
     */
    private List<VariantOption> variantOptionList = new ArrayList<>();
    private List<VariantOptions> variantOptionsList = new ArrayList<>();

    /**
     * Latest price and stock text seen under selected_variant, combined into selectedVariant.
     */
    private String selectedVariantPriceNet;
    private String selectedVariantPriceGross;
    private String selectedVariantStock;
    /**
     * Option name mapped to option value from selected_variant/variant_options; a repeated name
     * keeps the later value because HashMap.put replaces it.
     */
    private HashMap<String, String> selectedVariantOptions = new HashMap<>();
    /**
     * Null until a variant element is parsed; after that it is rebuilt around variantList after
     * each variant.
     */
    private Variants variants;
    /**
     * Null until selected_variant has at least one child.
     */
    private SelectedVariant selectedVariant;


    /**
     * Flat fields filled from direct children of the response element and written back by
     * getXmlContent. A field stays null when its element is absent, and a repeated element keeps
     * its last value.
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
    private String shopUrl;
    private String encoding;
    private String hashAlgorithm;
    private String paymentItem;
    private String generalTermsOfPurchaseUrl;
    private String source;
    private String stockCount;
    private String contactId;
    /**
     * Set both from a top-level description element and from item/description; whichever comes
     * later in the input wins.
     */
    private String description;
private String connectorId;
    private String merchantId;
    private String productId;
    private String type;

    /**
     * False unless a result element held the text true, in any letter case.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * A primitive, so it is never null and getXmlContent always writes either true or false for
     * it.
     */
    private boolean result;

    public String getSagaId() {
        return sagaId;
    }

    public void setSagaId(String sagaId) {
        this.sagaId = sagaId;
    }

    /**
     * Read from saga_id. getXmlContent writes it after description, although the parser accepts
     * the elements in any order.
     */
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
     * This class assigns no system message type, sender or recipient; all three getters return
     * null.
     */
    @Override
    public IMSharpSystemMessageType getMessageType() {
        return null;
    }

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
        // A null field is passed straight to createEscapeString, so what appears for it depends on
        // that helper in SystemMessage. The elements are written in a fixed order that differs
        // from the parser's match order, which is harmless because the parser matches by name.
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

    @Override
    public void initMessage(List<IQChildElement> inData) {
        // Null or empty input returns at once and leaves every field as it was.
        if (inData != null && inData.size() != 0) {
            // Raw Iterator with casts. An input element whose name is not
            // appproductavailabilityresponse2 is passed over without any log.
            Iterator elementIterator = inData.iterator();

            // The outer loop runs only once: the inner loop drains the iterator and the return
            // below then exits, so each input element is visited exactly once.
            while(true) {
                while(elementIterator.hasNext()) {
                    IQChildElement element = (IQChildElement)elementIterator.next();
                    // This literal equals MESSAGE_NAME. More than one matching element is allowed,
                    // and later ones overwrite the earlier flat values.
                    if (element.getName().equals("appproductavailabilityresponse2")) {
                        // Children are handled in document order, so when a name repeats, the last
                        // value read is the one kept.
                        Iterator childIterator = element.getChildren().iterator();

                        while(childIterator.hasNext()) {
                            IQChildElement child = (IQChildElement)childIterator.next();
                            // Each name is tried in turn in an else-if chain, so a direct child
                            // lands in at most one field. Comparison is case-sensitive.
                            if (child.getName().equals("order_id")) {
                                this.orderId = child.getValue();
                            } else if (child.getName().equals("client_id")) {
                                this.clientId = child.getValue();
                            } else if (child.getName().equals("store_type")) {
                                this.storeType = child.getValue();
                            } else if (child.getName().equals("hash")) {
                                this.hash = child.getValue();
                            } else if (child.getName().equals("transaction_type")) {
                                this.transactionType = child.getValue();
                            } else if (child.getName().equals("amount")) {
                                this.amount = child.getValue();
                            } else if (child.getName().equals("currency")) {
                                this.currency = child.getValue();
                            } else if (child.getName().equals("ok_url")) {
                                this.okUrl = child.getValue();
                            } else if (child.getName().equals("fail_url")) {
                                this.failUrl = child.getValue();
                            } else if (child.getName().equals("lang")) {
                                this.lang = child.getValue();
                            } else if (child.getName().equals("rnd")) {
                                this.rnd = child.getValue();
                            } else if (child.getName().equals("shop_url")) {
                                this.shopUrl = child.getValue();
                            } else if (child.getName().equals("encoding")) {
                                this.encoding = child.getValue();
                            } else if (child.getName().equals("hash_algorithm")) {
                                this.hashAlgorithm = child.getValue();
                            } else if (child.getName().equals("payment_item")) {
                                this.paymentItem = child.getValue();
                            } else if (child.getName().equals("general_terms_of_purchase_url")) {
                                this.generalTermsOfPurchaseUrl = child.getValue();
                            } else if (child.getName().equals("source")) {
                                this.source = child.getValue();
                            } else if (child.getName().equals("stock_count")) {
                                this.stockCount = child.getValue();
                            } else if (child.getName().equals("contact_id")) {
                                this.contactId = child.getValue();
                            } else if (child.getName().equals("result")) {
                                // Boolean.valueOf gives true only for the text true in any letter
                                // case, so 1, yes, empty text or a missing value all store false.
                                // For example, TRUE stores true and True stores true, but 1 stores
                                // false.
                                this.result = Boolean.valueOf(child.getValue());
                            } else if (child.getName().equals("saga_id")) {
                                this.sagaId = child.getValue();
                            } else if (child.getName().equals("connectorId")) {
                                this.connectorId = child.getValue();
                            } else if (child.getName().equals("merchant_id")) {
                                this.merchantId = child.getValue();
                            } else if (child.getName().equals("description")) {
                                // This top-level description and item/description write the same
                                // field, so the one that appears later wins.
                                this.description = child.getValue();
                            } else if (child.getName().equals("product_id")) {
                                this.productId = child.getValue();
                            }else if (child.getName().equals("type")) {
                                this.type = child.getValue();


                            } else if (child.getName().equals("item")) {
                                Iterator itemChildren = child.getChildren().iterator();
                                while (itemChildren.hasNext()) {
                                    IQChildElement itemChild = (IQChildElement) itemChildren.next();
                                    if (itemChild.getName().equals("description")) {
                                        Log.d(TAG, "description: " +
                                                "value: " +itemChild.getValue()+
                                                " name: " +itemChild.getName()+
                                                        " children: " + itemChild.getChildren()
                                        );
                                        // Overwrites any description already read from the
                                        // top-level element.
                                        description = itemChild.getValue();
                                    }
                                    // Only thumb, medium and large children are read, and a
                                    // repeated one overwrites the earlier value.
                                    if (itemChild.getName().equals("images")) {
                                        Log.d(TAG, "<images>" + itemChild.getName());


                                        Iterator imageChildren = itemChild.getChildren().iterator();
                                        while (imageChildren.hasNext()) {
                                            IQChildElement imageChild = (IQChildElement) imageChildren.next();
                                            if (imageChild.getName().equals("thumb")) {
                                                imagesThumb=(imageChild).getValue();

                                            }
                                            if (imageChild.getName().equals("medium")) {
                                                imagesMedium=(imageChild).getValue();

                                            }
                                            if (imageChild.getName().equals("large")) {
                                                imagesLarge=(imageChild).getValue();

                                            }



                                        }

                                    }
                                    // Every child is recorded whatever its name, so the names here
                                    // act as free-form keys. For example, children color=red and
                                    // size=M add color and size to variantNames and red and M to
                                    // variantValues.
                                    if (itemChild.getName().equals("variants_list")) {
                                        {
                                            Iterator variantsListChildren = itemChild.getChildren().iterator();
                                            while (variantsListChildren.hasNext()) {
                                                IQChildElement variantsListChild = (IQChildElement) variantsListChildren.next();
                                                {
                                                    variantNames.add(variantsListChild.getName());
                                                    variantValues.add(variantsListChild.getValue());
                                                }

                                            }
                                        }
                                    }
                                    // selectedVariant is rebuilt after each child below, so when
                                    // the loop ends it reflects every child seen so far.
                                    if (itemChild.getName().equals("selected_variant")) {
                                        Log.d(TAG, "<selected_variant>" +itemChild.getName());
                                        Iterator selectedVariantChildren = itemChild.getChildren().iterator();
                                            while (selectedVariantChildren.hasNext()) {
                                                IQChildElement selectedVariantChild = (IQChildElement) selectedVariantChildren.next();
                                                if (selectedVariantChild.getName().equals("price_gross")) {
                                                    selectedVariantPriceGross=selectedVariantChild.getValue();
                                                }
                                                if (selectedVariantChild.getName().equals("price_net")) {
                                                    selectedVariantPriceNet=selectedVariantChild.getValue();
                                                }
                                                if (selectedVariantChild.getName().equals("stock")) {
                                                    selectedVariantStock=selectedVariantChild.getValue();
                                                }
                                                // Each option child adds its element name as the key
                                                // and its text as the value. For example, children
                                                // color=red and size=M give the map {color=red,
                                                // size=M}.
                                                if (selectedVariantChild.getName().equals("variant_options")) {

                                                    Iterator selectedOptionChildren = selectedVariantChild.getChildren().iterator();
                                                    while (selectedOptionChildren.hasNext()) {
                                                        IQChildElement selectedOption = (IQChildElement) selectedOptionChildren.next();

                                                            // log variant data.
                                                            String name = selectedOption.getName();
                                                            Log.d(TAG, "variantData name " + name);
                                                            String value = selectedOption.getValue();

                                                            Log.d(TAG, "variantData value " + value);
                                                        selectedVariantOptions.put(name, value);

                                                    }
                                                }
                                                // This runs once per child of selected_variant, so a
                                                // selected_variant with three children builds the
                                                // object three times and keeps the last one.
                                                selectedVariant = new SelectedVariant(selectedVariantPriceGross, selectedVariantPriceNet, selectedVariantStock, selectedVariantOptions);
                                            }


                                    }

                                    // Only children named variant are read; any other child of
                                    // variants is skipped.
                                    if (itemChild.getName().equals("variants")) {
                                        Log.d(TAG, "variantsNumber: " + itemChild.getChildren().size());
                                        Iterator variantsChildren = itemChild.getChildren().iterator();
                                        while (variantsChildren.hasNext()) {
                                            IQChildElement variantsChild = (IQChildElement) variantsChildren.next();
                                            if (variantsChild.getName().equals("variant")) {
                                                // Clearing the scratch fields first keeps a field
                                                // that this variant lacks from taking the previous
                                                // variant's value; the missing field becomes null
                                                // instead.
                                                id = null; sku = null; stock = null; inventory_enabled = null;
                                                price_net = null; price_gross = null; visibility = null; in_stock = null;
                                                Iterator variantChildren = variantsChild.getChildren().iterator();
                                                while (variantChildren.hasNext()) {
                                                    IQChildElement variantChild = (IQChildElement) variantChildren.next();
                                                    if (variantChild.getName().equals("id")) {
                                                        id=variantChild.getValue();
                                                    }
                                                    if (variantChild.getName().equals("sku")) {
                                                        sku=variantChild.getValue();
                                                    }
                                                    if (variantChild.getName().equals("stock")) {
                                                        // The stock text is also tried as a decimal int. A
                                                        // value such as "3.5" or "" that does not parse is
                                                        // only logged, and the parse goes on.
                                                        try {
                                                            int stockList = Integer.parseInt(String.valueOf(variantChild.getValue()));
                                                        } catch (NumberFormatException e) {
                                                            Log.d(TAG, "<stock> not an int: " + variantChild.getValue());
                                                        }
                                                        Log.d(TAG, "<stock>" + variantChild.getValue());
                                                        // The raw text is stored whether or not it parsed as
                                                        // an int.
                                                        stock=variantChild.getValue();

                                                    }
                                                    if (variantChild.getName().equals("inventory_enabled")) {
                                                        inventory_enabled=variantChild.getValue();
                                                    }
                                                    if (variantChild.getName().equals("price_net")) {
                                                        price_net=variantChild.getValue();
                                                    }
                                                    if (variantChild.getName().equals("price_gross")) {
                                                        price_gross=variantChild.getValue();
                                                    }

                                                    if (variantChild.getName().equals("visibility")) {
                                                        visibility=variantChild.getValue();
                                                    }
                                                    if (variantChild.getName().equals("in_stock")) {
                                                        in_stock=variantChild.getValue();
                                                    }
                                                    // Each variant_option inside is read into the three
                                                    // scratch fields and then appended to
                                                    // variantOptionList.
                                                    if (variantChild.getName().equals("variant_options")) {
                                                        Iterator variantOptionsChildren = variantChild.getChildren().iterator();
                                                        while (variantOptionsChildren.hasNext()) {
                                                            IQChildElement variantOptionsChild = (IQChildElement) variantOptionsChildren.next();
                                                            if (variantOptionsChild.getName().equals("variant_option")) {
                                                                // Reset so that an option missing its id, name or
                                                                // value gets null there rather than the previous
                                                                // option's value.
                                                                variantOptionId = null;
                                                                variantOptionName = null;
                                                                variantOptionValue = null;
                                                                Iterator optionChildren = variantOptionsChild.getChildren().iterator();
                                                                while (optionChildren.hasNext()) {
                                                                    IQChildElement optionChild = (IQChildElement) optionChildren.next();
                                                                    if (optionChild.getName().equals("id")) {
                                                                        variantOptionId=optionChild.getValue();
                                                                    }
                                                                    if (optionChild.getName().equals("name")) {
                                                                        variantOptionName=optionChild.getValue();
                                                                    }
                                                                    if (optionChild.getName().equals("value")) {
                                                                        variantOptionValue=optionChild.getValue();
                                                                    }


                                                                }
                                                                variantOptionList.add(new VariantOption(variantOptionId,variantOptionName,variantOptionValue));
                                                            }


                                                        }
                                                    }
                                                }
                                                // The Variant is built only after all children of
                                                // this variant are read, so the order of children
                                                // inside a variant does not matter.
                                                variantList.add(new Variant(id,sku, stock, inventory_enabled, price_net, price_gross, new VariantOptions(variantOptionList), visibility, in_stock));
                                                // Replaced after every variant; once the loop ends
                                                // it wraps the full variantList.
                                                variants = new Variants(variantList);
                                            }
                                        }

                                    }




                                    // The path read here is medias/media/formats/thumbnail/url.
                                    // Only the url text is kept; width is logged, but its value is
                                    // not stored.
                                    if (itemChild.getName().equals("medias")) {
                                        Iterator mediasChildren = itemChild.getChildren().iterator();
                                        while (mediasChildren.hasNext()) {
                                            IQChildElement mediasChild = (IQChildElement) mediasChildren.next();
                                            if (mediasChild.getName().equals("media")) {
                                                Iterator mediaChildren = mediasChild.getChildren().iterator();
                                                // Logs the number of children before the loop runs.
                                                Log.d(TAG, "<media>" + mediasChild.getChildren().size());
                                                    while (mediaChildren.hasNext()) {
                                                        IQChildElement mediaChild = (IQChildElement) mediaChildren.next();
                                                        if (mediaChild.getName().equals("formats")) {
                                                            Log.d(TAG, "<formats>");
                                                            Iterator formatChildren = mediaChild.getChildren().iterator();
                                                            while (formatChildren.hasNext()) {
                                                                IQChildElement format = (IQChildElement) formatChildren.next();
                                                                // Formats other than thumbnail are skipped.
                                                                if (format.getName().equals("thumbnail")) {
                                                                    Log.d(TAG, "<thumbnail>");
                                                                    Iterator thumbnailChildren = format.getChildren().iterator();
                                                                    while (thumbnailChildren.hasNext()) {
                                                                        IQChildElement thumbnailChild = (IQChildElement) thumbnailChildren.next();
                                                                        if (thumbnailChild.getName().equals("url")) {
                                                                            Log.d(TAG, "<url>");
                                                                            Log.d(TAG, "url " + thumbnailChild.getValue().toString());
                                                                            // Appended in document order, so a media with
                                                                            // several thumbnail url elements adds all of them.
                                                                            thumbnails.add(thumbnailChild.getValue().toString());


                                                                        }// <url>
                                                                        if (thumbnailChild.getName().equals("width")) {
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
                                // Only direct children of the response element reach this log;
                                // unknown names nested under item are ignored silently.
                                Log.d(TAG, "Unknown message tag: " + child.getName());
                            }

                        }
                    }
                }
                // Reached once the input iterator is exhausted.
                return;
            }
        }
    }

    /**
     * Plain accessors for the flat fields. None of them validate or convert, so a setter accepts
     * null, and that null reaches createEscapeString unchanged when getXmlContent runs.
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

    /**
     * Amount and currency stay text; nothing in this class parses them as numbers, so formatting
     * such as the decimal separator is kept exactly as received.
     */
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

    /**
     * rnd and hash are carried as received and written back unchanged; nothing here computes or
     * checks them.
     */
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

    /**
     * Returns whichever description was read last, whether it came from the top level or from
     * item.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the list object itself, so a caller that adds to it changes this message's data.
     */
    public List<String> getThumbnails() {
        return thumbnails;
    }

    /**
     * Replacing the list means any later initMessage call appends to the new list.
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
     * Pairs by index with getVariantValues.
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
     * Setting only one of the two variant lists breaks their pairing by index.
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
     * Null when no variant element has been parsed and no value has been set.
     */
    public Variants getVariants() {
        return variants;
    }

    public void setVariants(Variants variants) {
        this.variants = variants;
    }

    /**
     * Null when no selected_variant child has been parsed and no value has been set.
     */
    public SelectedVariant getSelectedVariant() {
        return selectedVariant;
    }

    public void setSelectedVariant(SelectedVariant selectedVariant) {
        this.selectedVariant = selectedVariant;
    }

    /**
     * Text of item/images/thumb, or null when that element is absent.
     */
    public String getImagesThumb() {
        return imagesThumb;
    }

    public void setImagesThumb(String imagesThumb) {
        this.imagesThumb = imagesThumb;
    }

    /**
     * Text of item/images/medium, or null when that element is absent.
     */
    public String getImagesMedium() {
        return imagesMedium;
    }

    public void setImagesMedium(String imagesMedium) {
        this.imagesMedium = imagesMedium;
    }

    /**
     * Text of item/images/large, or null when that element is absent.
     */
    public String getImagesLarge() {
        return imagesLarge;
    }

    public void setImagesLarge(String imagesLarge) {
        this.imagesLarge = imagesLarge;
    }

    /**
     * Exposes the log tag so that other code can log under the same tag as this parser.
     */
    public static String getTAG() {
        return TAG;
    }
}
