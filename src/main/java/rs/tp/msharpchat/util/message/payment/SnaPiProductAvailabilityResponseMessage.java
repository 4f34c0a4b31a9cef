/*
 * Holds a product-availability response as plain string fields that move between a parsed element
 * tree and an XML fragment. initMessage fills the fields from the children of elements named
 * MESSAGE_NAME, and walks any nested item element for a description and thumbnail URLs.
 * getXmlContent writes the scalar fields back out in a fixed order, and the thumbnail list is not
 * written. The setters let a response be built by hand before it is serialized. Values are kept as
 * received text, except result, which is parsed as a boolean.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.ArrayList;
import java.util.List;

public class SnaPiProductAvailabilityResponseMessage extends SystemMessage{

	/**
	 * Used both as the value getMessageName returns and as the element name initMessage looks for,
	 * so changing it changes what is recognised on input.
	 */
	public static final String MESSAGE_NAME = "appproductavailabilityresponse";
	/**
	 * Returned unchanged by getMessageNameSpace.
	 */
	public static final String NAMESPACE = "rs.tp.snapi.appproductavailabilityresponse";
	/**
	 * Each tag constant is used both when parsing and when serializing, so renaming one changes
	 * the element name that is read and the one that is written.
	 */
	private static final String ORDER_ID_TAG = "order_id";
	/**
	 * Only consulted inside an item element during parsing, and never written by getXmlContent.
	 */
	private static final String MEDIAS_TAG = "medias";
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
	private static final String STOCK_COUNT_TAG = "stock_count";
	private static final String RESULT_TAG = "result";
	private static final String SAGA_ID_TAG = "saga_id";
	private static final String CONTACT_ID_TAG = "contact_id";
	private static final String PRODUCT_ID_TAG = "product_id";
	private static final String DESCRIPTION_TAG = "description";
	private static final String SOURCE_TAG = "source";
	
	/**
	 * Log tag for the nested item walk in initMessage.
	 */
	private static final String TAG = "SMACK SPARM";
	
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
	private String stockCount;
	private String source;
	private String contactId;
	private String sagaId;
	private String productId;
	
	/**
	 * Filled only from a description element nested inside an item. A description element placed
	 * directly under the message element falls through to the unknown-tag branch.
	 */
	private String description;
	
	/**
	 * Starts empty and only grows: initMessage appends to it and never clears it, so parsing twice
	 * keeps the URLs from both runs.
	 */
	private List<String> thumbnails = new ArrayList<String>();
	private String media;
	private String url;
	private List<IQChildElement> medias;
	private List<IQChildElement> formats;
	private String thumbnail;
	
	/**
	 * Defaults to false until a result element is parsed or setResult is called.
	 */
	private boolean result;

	/**
	 * Always null: this object stores no recipient.
	 */
	@Override
	public String getTo() {
		return null;
	}
	
	/**
	 * Always null: this object stores no sender.
	 */
	@Override
	public String getFrom() {
		return null;
	}
	
	/**
	 * Builds sibling elements in a fixed order with no enclosing element, from orderId through
	 * productId, using the inherited createTag, createEscapeString and createEndTag helpers.
	 * Thumbnails and the item structure are not written, so parsing and then serializing loses
	 * them.
	 */
	@Override
	public String getXmlContent() {
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append(createTag(ORDER_ID_TAG));
		xmlContent.append(createEscapeString(orderId));
		xmlContent.append(createEndTag(ORDER_ID_TAG));

		xmlContent.append(createTag(CLIENT_ID_TAG));
		xmlContent.append(createEscapeString(clientId));
		xmlContent.append(createEndTag(CLIENT_ID_TAG));

		xmlContent.append(createTag(STORE_TYPE_TAG));
		xmlContent.append(createEscapeString(storeType));
		xmlContent.append(createEndTag(STORE_TYPE_TAG));

		xmlContent.append(createTag(HASH_TAG));
		xmlContent.append(createEscapeString(hash));
		xmlContent.append(createEndTag(HASH_TAG));

		xmlContent.append(createTag(TRANSACTION_TYPE_TAG));
		xmlContent.append(createEscapeString(transactionType));
		xmlContent.append(createEndTag(TRANSACTION_TYPE_TAG));

		xmlContent.append(createTag(AMOUNT_TAG));
		xmlContent.append(createEscapeString(amount));
		xmlContent.append(createEndTag(AMOUNT_TAG));

		xmlContent.append(createTag(CURRENCY_TAG));
		xmlContent.append(createEscapeString(currency));
		xmlContent.append(createEndTag(CURRENCY_TAG));

		xmlContent.append(createTag(OK_URL_TAG));
		xmlContent.append(createEscapeString(okUrl));
		xmlContent.append(createEndTag(OK_URL_TAG));

		xmlContent.append(createTag(FAIL_URL_TAG));
		xmlContent.append(createEscapeString(failUrl));
		xmlContent.append(createEndTag(FAIL_URL_TAG));

		xmlContent.append(createTag(LANG_TAG));
		xmlContent.append(createEscapeString(lang));
		xmlContent.append(createEndTag(LANG_TAG));

		xmlContent.append(createTag(RND_TAG));
		xmlContent.append(createEscapeString(rnd));
		xmlContent.append(createEndTag(RND_TAG));

		xmlContent.append(createTag(SHOP_URL_TAG));
		xmlContent.append(createEscapeString(shopUrl));
		xmlContent.append(createEndTag(SHOP_URL_TAG));

		xmlContent.append(createTag(ENCODING_TAG));
		xmlContent.append(createEscapeString(encoding));
		xmlContent.append(createEndTag(ENCODING_TAG));

		xmlContent.append(createTag(HASH_ALGORITHM_TAG));
		xmlContent.append(createEscapeString(hashAlgorithm));
		xmlContent.append(createEndTag(HASH_ALGORITHM_TAG));

		xmlContent.append(createTag(PAYMENT_ITEM_TAG));
		xmlContent.append(createEscapeString(paymentItem));
		xmlContent.append(createEndTag(PAYMENT_ITEM_TAG));

		xmlContent.append(createTag(GENERAL_TERMS_OF_PURCHASE_TAG));
		xmlContent.append(createEscapeString(generalTermsOfPurchaseUrl));
		xmlContent.append(createEndTag(GENERAL_TERMS_OF_PURCHASE_TAG));
		
		xmlContent.append(createTag(SOURCE_TAG));
		xmlContent.append(createEscapeString(source));
		xmlContent.append(createEndTag(SOURCE_TAG));
		
		xmlContent.append(createTag(STOCK_COUNT_TAG));
		xmlContent.append(createEscapeString(stockCount));
		xmlContent.append(createEndTag(STOCK_COUNT_TAG));
		
		xmlContent.append(createTag(CONTACT_ID_TAG));
		// String.valueOf on a String reference resolves to the Object overload. A null contactId,
		// description, sagaId or productId therefore becomes the four-letter text "null" here. The
		// earlier fields pass the raw reference to createEscapeString.
		xmlContent.append(createEscapeString(String.valueOf(contactId)));
		xmlContent.append(createEndTag(CONTACT_ID_TAG));
		
		xmlContent.append(createTag(RESULT_TAG));
		// The boolean prints as "true" or "false".
		xmlContent.append(createEscapeString(String.valueOf(result)));
		xmlContent.append(createEndTag(RESULT_TAG));
		
		xmlContent.append(createTag(DESCRIPTION_TAG));
		xmlContent.append(createEscapeString(String.valueOf(description)));
		xmlContent.append(createEndTag(DESCRIPTION_TAG));
		
		xmlContent.append(createTag(SAGA_ID_TAG));
		xmlContent.append(createEscapeString(String.valueOf(sagaId)));
		xmlContent.append(createEndTag(SAGA_ID_TAG));
		
		xmlContent.append(createTag(PRODUCT_ID_TAG));
		xmlContent.append(createEscapeString(String.valueOf(productId)));
		xmlContent.append(createEndTag(PRODUCT_ID_TAG));
		
		return xmlContent.toString();
	}

	/**
	 * Returns the same element name that initMessage matches on.
	 */
	@Override
	public String getMessageName() {
		return MESSAGE_NAME;
	}

	@Override
	public String getMessageNameSpace() {
		return NAMESPACE;
	}

	/**
	 * Example: a list holding one appproductavailabilityresponse element with children order_id
	 * "42", result "true" and an item holding description "d" and
	 * medias/media/formats/thumbnail/url "u1" yields orderId "42", result true, description "d"
	 * and thumbnails ["u1"]. Fields that are absent from the input keep their previous values.
	 */
	@Override
	public void initMessage(List<IQChildElement> inData) {
		// A null or empty list returns without touching any field.
		if ((inData != null) && (inData.size() != 0)) {
			for (IQChildElement child : inData) {
				// Top-level elements with any other name are skipped without logging. If several
				// match, values from later ones overwrite earlier ones.
				if (child.getName().equals(MESSAGE_NAME)) {
					// Each direct child sets at most one field through the else-if chain. A
					// repeated tag leaves the value of its last occurrence.
					for (IQChildElement elem : child.getChildren()) {
						if (elem.getName().equals(ORDER_ID_TAG)) {
							orderId = elem.getValue();
						} 
						else if (elem.getName().equals(CLIENT_ID_TAG)) {
							clientId = elem.getValue();
						} 
						else if (elem.getName().equals(STORE_TYPE_TAG)) {
							storeType = elem.getValue();
						} 
						else if (elem.getName().equals(HASH_TAG)) {
							hash = elem.getValue();
						} 
						else if (elem.getName().equals(TRANSACTION_TYPE_TAG)) {
							transactionType = elem.getValue();
						} 
						else if (elem.getName().equals(AMOUNT_TAG)) {
							amount = elem.getValue();
						} 
						else if (elem.getName().equals(CURRENCY_TAG)) {
							currency = elem.getValue();
						} 
						else if (elem.getName().equals(OK_URL_TAG)) {
							okUrl = elem.getValue();
						} 
						else if (elem.getName().equals(FAIL_URL_TAG)) {
							failUrl = elem.getValue();
						} 
						else if (elem.getName().equals(LANG_TAG)) {
							lang = elem.getValue();
						} 
						else if (elem.getName().equals(RND_TAG)) {
							rnd = elem.getValue();
						} 
						else if (elem.getName().equals(SHOP_URL_TAG)) {
							shopUrl = elem.getValue();
						} 
						else if (elem.getName().equals(ENCODING_TAG)) {
							encoding = elem.getValue();
						} 
						else if (elem.getName().equals(HASH_ALGORITHM_TAG)) {
							hashAlgorithm = elem.getValue();
						} 
						else if (elem.getName().equals(PAYMENT_ITEM_TAG)) {
							paymentItem = elem.getValue();
						} 
						else if (elem.getName().equals(GENERAL_TERMS_OF_PURCHASE_TAG)) {
							generalTermsOfPurchaseUrl = elem.getValue();
						} 
						else if (elem.getName().equals(SOURCE_TAG)) {
							source = elem.getValue();
						} 
						else if (elem.getName().equals(STOCK_COUNT_TAG)) {
							stockCount = elem.getValue();
						} 
						else if (elem.getName().equals(CONTACT_ID_TAG)) {
							contactId = elem.getValue();
						} 
						else if (elem.getName().equals(RESULT_TAG)) {
							// Boolean.valueOf is true only for "true" in any letter case. So
							// "TRUE" gives true, while "yes", "1" or a null value give false.
							result = Boolean.valueOf(elem.getValue());
						} 
						else if (elem.getName().equals(SAGA_ID_TAG)) {
							sagaId = elem.getValue();
						} 
						else if (elem.getName().equals(PRODUCT_ID_TAG)) {
							productId = elem.getValue();
						} 
						else if (elem.getName().equals("item")) {
							// item -> medias -> media -> formats -> thumbnail -> url: collect thumbnail URLs
							for (IQChildElement childElem : elem.getChildren()) {
								// These are two independent ifs, so a child is checked against
								// both names. With several item elements, the last description
								// wins, while URLs from all of them accumulate.
								if (childElem.getName().equals("description")) {
									description = childElem.getValue();
								} 
								// Only a medias child leads further down. Other children of an
								// item are ignored.
								if (childElem.getName().equals(MEDIAS_TAG)) {
									for (IQChildElement childMedia : childElem.getChildren()) {
										if (childMedia.getName().equals("media")) {
											// Logs how many children each media element has before
											// scanning them for formats.
											Log.d(TAG, "<media>" + childMedia.getChildren().size());
											for(IQChildElement formatsChildElem : childMedia.getChildren()){
												if(formatsChildElem.getName().equals("formats")){
													Log.d(TAG, "<formats>");
												
													// Within a formats element only thumbnail children
													// are entered, so URLs under any other format name
													// are not collected.
													for(IQChildElement thumbnailChildElem : formatsChildElem.getChildren()){
														if(thumbnailChildElem.getName().equals("thumbnail")){
															Log.d(TAG, "<thumbnail>");
															
															// Of a thumbnail's children, url values are
															// collected and width is only logged. Anything else
															// is skipped.
															for(IQChildElement urlChildElem : thumbnailChildElem.getChildren()){
																if(urlChildElem.getName().equals("url")){
																	Log.d(TAG, "<url>");
																	Log.d(TAG, "url " +urlChildElem.getValue().toString());
																	// URLs are appended in document order across every
																	// media, formats and thumbnail element, so list
																	// positions follow the input order.
																	thumbnails.add(urlChildElem.getValue().toString());																
																}
																else if(urlChildElem.getName().equals("width")){
																	Log.d("TAG", "<width>");
																}
															}
														}								
													}
												}
											}									
										}
									}
								}
							}

						} else {
						      // Any other direct child name is only logged and sets no field.
						      Log.d("SPARM", "Unknown message tag: "+ elem.toString());
						    }
					}
				}
			}
		}		
	}

	/**
	 * Always null: no system message type is reported.
	 */
	@Override
	public IMSharpSystemMessageType getMessageType() {
		return null;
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

	/**
	 * Reflects the parsed result element, or false if none was parsed.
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
	 * Returns the field itself rather than a copy, so changes the caller makes show up here and in
	 * later parses.
	 */
	public List<String> getThumbnails() {
		return thumbnails;
	}

	/**
	 * Replaces the list that a later initMessage appends to. URLs then go into the list passed
	 * here, not into a fresh one.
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

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
	
}
