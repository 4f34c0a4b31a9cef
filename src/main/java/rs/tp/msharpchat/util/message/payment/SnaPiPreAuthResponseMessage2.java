/*
 * Carries the same pre-authorization result as SnaPiPreAuthResponseMessage, under its own element
 * name and namespace, with four more text fields: saga id, connector id, images and variants.
 * initMessage reads the children of the element named MESSAGE_NAME into twenty-two text fields and
 * one boolean, matching each child by tag constant. getXmlContent writes them back in a fixed
 * order, with the four extra fields last. Because parsing and writing share the constants, a
 * renamed tag changes both sides. The getters return the parsed text unchanged, or null for any
 * child that never arrived.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

public class SnaPiPreAuthResponseMessage2 extends SystemMessage implements Serializable, PreAuthResult
{
	/**
	 * The parser only accepts a wrapper with this exact name. An element named like the one
	 * SnaPiPreAuthResponseMessage reads is ignored here, and every field stays unset.
	 */
	public static final String MESSAGE_NAME = "preauthresponsemessage2";
	public static final String NAMESPACE = "rs.tp.snapi2.preauthresponsemessage2";

	private static final String APP_NAME_TAG = "app_name";
	private static final String MERCHANT_ID_TAG = "merchant_id";
	private static final String CONTACT_ID_TAG = "contact_id";
	private static final String TRANSACTION_TYPE_TAG = "transaction_type";
	private static final String ORDER_ID_TAG = "order_id";
	private static final String TOTAL_TAG = "total";
	private static final String CURRENCY_TAG = "currency";
	private static final String SUCCESS_TAG = "success";
	private static final String ERROR_MESSAGE_TAG = "error";
	private static final String TRANSACTION_RESPONSE_TAG = "transaction_response";
	private static final String TRANS_AUTH_CODE_TAG = "trans_auth_code";
	private static final String TRANS_HOST_REF_NUM_TAG = "trans_host_ref_num";
	private static final String TRANS_PROC_RETURN_CODE_TAG = "trans_proc_return_code";
	private static final String PRODUCT_TAG = "product";
	private static final String MERCHANT_NAME_TAG = "merchant_name";
	private static final String MERCHANT_ADDRESS_TAG = "merchant_address";
	private static final String MERCHANT_PIB_TAG = "merchant_pib";
	private static final String TRANSACTION_ID_TAG = "transaction_id";
	private static final String TRANSACTION_DATE_TAG = "transaction_date";
	private static final String SAGA_ID_TAG = "saga_id";
	/**
	 * Unlike the other tags this one is camelCase. Matching is case-sensitive, so a child named
	 * connector_id would be logged as unknown and connectorId would stay null.
	 */
	private static final String CONNECTOR_ID_TAG = "connectorId";
	/**
	 * These two wire names differ from their field names: the images child fills thumb_images and
	 * the variants child fills variant_id.
	 */
	private static final String THUMB_IMAGES_TAG = "images";
	private static final String VARIANT_ID_TAG = "variants";

	private String appName;
	private String merchantId;
	private String contactId;
	private String transactionResponse;
	private String transactionType;
	private String orderId;
	private String total;
	private String currency;
	/**
	 * Stays false unless a success child's value reads "true" in any letter case.
	 */
	private boolean success;
	private String errorMessage;
	private String transactionAuthCode;
	private String transactionHostRefNum;
	private String transactionProcReturnCode;
	private String product;
	private String merchantName;
	private String merchantAddress;
	private String merchantPib;
	private String transactionId;
	private String transactionDate;
	private String sagaId;
	private String connectorId;
	/**
	 * Holds the raw text of the images child; nothing here splits it into separate entries.
	 */
	private String thumb_images;
	/**
	 * Holds the raw text of the variants child, unparsed.
	 */
	private String variant_id;

	/**
	 * Always returns null, so no sender address is carried.
	 */
	@Override
	public String getFrom()
	{
		return null;
	}

	/**
	 * Always returns null for the recipient.
	 */
	@Override
	public String getTo()
	{
		return null;
	}

	@Override
	public String getMessageNameSpace()
	{
		return NAMESPACE;
	}

	@Override
	public String getMessageName()
	{
		return MESSAGE_NAME;
	}

	/**
	 * No message type is given, so callers always get null.
	 */
	@Override
	public IMSharpSystemMessageType getMessageType()
	{
		return null;
	}

	/**
	 * Emits one child per field in chain order: the nineteen fields shared with
	 * SnaPiPreAuthResponseMessage first, then saga_id, connectorId, images and variants. There is
	 * no surrounding MESSAGE_NAME element. How a null field is written depends on
	 * createEscapeString.
	 */
	@Override
	public String getXmlContent()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(createTag(APP_NAME_TAG))
				.append(createEscapeString(appName))
				.append(createEndTag(APP_NAME_TAG))
				.append(createTag(MERCHANT_ID_TAG))
				.append(createEscapeString(merchantId))
				.append(createEndTag(MERCHANT_ID_TAG))
				.append(createTag(CONTACT_ID_TAG))
				.append(createEscapeString(contactId))
				.append(createEndTag(CONTACT_ID_TAG))
				.append(createTag(TRANSACTION_RESPONSE_TAG))
				.append(createEscapeString(transactionResponse))
				.append(createEndTag(TRANSACTION_RESPONSE_TAG))
				.append(createTag(TRANSACTION_TYPE_TAG))
				.append(createEscapeString(transactionType))
				.append(createEndTag(TRANSACTION_TYPE_TAG))
				.append(createTag(ORDER_ID_TAG))
				.append(createEscapeString(orderId))
				.append(createEndTag(ORDER_ID_TAG))
				.append(createTag(TOTAL_TAG))
				.append(createEscapeString(total))
				.append(createEndTag(TOTAL_TAG))
				.append(createTag(CURRENCY_TAG))
				.append(createEscapeString(currency))
				.append(createEndTag(CURRENCY_TAG))
				.append(createTag(SUCCESS_TAG))
				.append(createEscapeString(String.valueOf(success)))
				.append(createEndTag(SUCCESS_TAG))
				.append(createTag(ERROR_MESSAGE_TAG))
				.append(createEscapeString(errorMessage))
				.append(createEndTag(ERROR_MESSAGE_TAG))
				.append(createTag(TRANS_AUTH_CODE_TAG))
				.append(createEscapeString(transactionAuthCode))
				.append(createEndTag(TRANS_AUTH_CODE_TAG))
				.append(createTag(TRANS_HOST_REF_NUM_TAG))
				.append(createEscapeString(transactionHostRefNum))
				.append(createEndTag(TRANS_HOST_REF_NUM_TAG))
				.append(createTag(TRANS_PROC_RETURN_CODE_TAG))
				.append(createEscapeString(transactionProcReturnCode))
				.append(createEndTag(TRANS_PROC_RETURN_CODE_TAG))
				.append(createTag(PRODUCT_TAG))
				.append(createEscapeString(product))
				.append(createEndTag(PRODUCT_TAG))
				.append(createTag(MERCHANT_NAME_TAG))
				.append(createEscapeString(merchantName))
				.append(createEndTag(MERCHANT_NAME_TAG))
				.append(createTag(MERCHANT_ADDRESS_TAG))
				.append(createEscapeString(merchantAddress))
				.append(createEndTag(MERCHANT_ADDRESS_TAG))
				.append(createTag(MERCHANT_PIB_TAG))
				.append(createEscapeString(merchantPib))
				.append(createEndTag(MERCHANT_PIB_TAG))
				.append(createTag(TRANSACTION_ID_TAG))
				.append(createEscapeString(transactionId))
				.append(createEndTag(TRANSACTION_ID_TAG))
				.append(createTag(TRANSACTION_DATE_TAG))
				.append(createEscapeString(transactionDate))
				.append(createEndTag(TRANSACTION_DATE_TAG))
				.append(createTag(SAGA_ID_TAG))
				.append(createEscapeString(sagaId))
				.append(createEndTag(SAGA_ID_TAG))
				.append(createTag(CONNECTOR_ID_TAG))
				.append(createEscapeString(connectorId))
				.append(createEndTag(CONNECTOR_ID_TAG))
				.append(createTag(THUMB_IMAGES_TAG))
				.append(createEscapeString(thumb_images))
				.append(createEndTag(THUMB_IMAGES_TAG))
				.append(createTag(VARIANT_ID_TAG))
				.append(createEscapeString(variant_id))
				.append(createEndTag(VARIANT_ID_TAG));
		return buffer.toString();
	}

	/**
	 * Only assigns fields, so a repeated call overwrites the fields whose tags reappear and leaves
	 * the others as they were.
	 */
	@Override
	public void initMessage(List<IQChildElement> inData)
	{
		// A null or empty list returns at once with every field unchanged.
		if(inData == null || inData.size() == 0)
		{
			return;
		}

		for(IQChildElement element : inData)
		{
			// Only elements named MESSAGE_NAME are read. If several match, they are processed in
			// list order and later values win.
			if(element.getName().equals(MESSAGE_NAME))
			{
				List<IQChildElement> children = element.getChildren();

				// Children are compared by exact, case-sensitive name. A duplicated tag keeps the
				// value of its last occurrence.
				for(IQChildElement iqChildElement : children)
				{
					if(iqChildElement.getName().equals(APP_NAME_TAG))
					{
						appName = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(MERCHANT_ID_TAG))
					{
						merchantId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(CONTACT_ID_TAG))
					{
						contactId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANSACTION_RESPONSE_TAG))
					{
						transactionResponse = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANSACTION_TYPE_TAG))
					{
						transactionType = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(ORDER_ID_TAG))
					{
						orderId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TOTAL_TAG))
					{
						total = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(CURRENCY_TAG))
					{
						currency = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(SUCCESS_TAG))
					{
						// Boolean.valueOf yields true only for "true" in any letter case. So
						// "True" gives true, while "1" or a null value give false.
						success = Boolean.valueOf(iqChildElement.getValue());
					}
					else if(iqChildElement.getName().equals(ERROR_MESSAGE_TAG))
					{
						errorMessage = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANS_AUTH_CODE_TAG))
					{
						transactionAuthCode = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANS_HOST_REF_NUM_TAG))
					{
						transactionHostRefNum = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANS_PROC_RETURN_CODE_TAG))
					{
						transactionProcReturnCode = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(PRODUCT_TAG))
					{
						product = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(MERCHANT_NAME_TAG))
					{
						merchantName = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(MERCHANT_ADDRESS_TAG))
					{
						merchantAddress = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(MERCHANT_PIB_TAG))
					{
						merchantPib = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANSACTION_ID_TAG))
					{
						transactionId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(TRANSACTION_DATE_TAG))
					{
						transactionDate = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(SAGA_ID_TAG))
					{
						sagaId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(CONNECTOR_ID_TAG))
					{
						connectorId = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(THUMB_IMAGES_TAG))
					{
						thumb_images = iqChildElement.getValue();
					}
					else if(iqChildElement.getName().equals(VARIANT_ID_TAG))
					{
						variant_id = iqChildElement.getValue();
					}
					else
					{
						// An unrecognised child is logged at debug level and then skipped, so the
						// remaining children are still read.
						Log.d("GPEKRM", "Unknown message tag: " + iqChildElement.toString());
					}
				}
			}
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getMerchantId()
	{
		return merchantId;
	}

	public String getContactId()
	{
		return contactId;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getTotal()
	{
		return total;
	}

	public String getCurrency()
	{
		return currency;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getTransactionResponse()
	{
		return transactionResponse;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getTransactionAuthCode()
	{
		return transactionAuthCode;
	}

	public String getTransactionHostRefNum()
	{
		return transactionHostRefNum;
	}

	public String getTransactionProcReturnCode()
	{
		return transactionProcReturnCode;
	}

	public String getProduct()
	{
		return product;
	}

	public String getMerchantName()
	{
		return merchantName;
	}

	public String getMerchantAddress()
	{
		return merchantAddress;
	}

	public String getMerchantPib()
	{
		return merchantPib;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public String getTransactionDate()
	{
		return transactionDate;
	}

	/**
	 * This getter and the three after it return the extra fields' parsed text unchanged, or null
	 * when the child was absent.
	 */
	public String getSagaId()
	{
		return sagaId;
	}

	public String getConnectorId()
	{
		return connectorId;
	}

	public String getThumbImages()
	{
		return thumb_images;
	}

	public String getVariantId()
	{
		return variant_id;
	}

}
