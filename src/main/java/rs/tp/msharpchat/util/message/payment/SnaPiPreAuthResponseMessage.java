/*
 * Holds the result of a payment pre-authorization as a system message with eighteen text fields
 * and one boolean. initMessage walks an incoming element list, takes the element named
 * MESSAGE_NAME, and copies each recognised child's value into the matching field. getXmlContent
 * writes every field back out as one child element, in a fixed order. Both directions use the same
 * tag constants, so renaming a constant changes both the parsed and the emitted name. The getters
 * expose the parsed values; a field whose child was absent stays null, or false for success.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.io.Serializable;
import java.util.List;

public class SnaPiPreAuthResponseMessage extends SystemMessage implements Serializable, PreAuthResult
{
	/**
	 * initMessage looks for this element name among the top-level elements and ignores the
	 * children of any other element.
	 */
	public static final String MESSAGE_NAME = "preauthresponsemessage";
	public static final String NAMESPACE = "rs.tp.snapi.preauthresponsemessage";

	/**
	 * getXmlContent and initMessage both use these child element names; a parsed child that
	 * matches none of them is only logged.
	 */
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

	/**
	 * Always returns null, so this message carries no sender address of its own.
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
	 * Builds the body with one child element per field, in the order of this chain rather than the
	 * order the constants are declared; for example, transaction_response follows contact_id. The
	 * output holds only these children, with no surrounding element named MESSAGE_NAME. How a null
	 * field is written depends on createEscapeString.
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
				.append(createEndTag(TRANSACTION_DATE_TAG));
		return buffer.toString();
	}

	/**
	 * Fills fields from a parsed element list and only ever assigns. A second call overwrites the
	 * fields whose tags reappear and keeps all the others.
	 */
	@Override
	public void initMessage(List<IQChildElement> inData)
	{
		// A null or empty list returns at once and leaves every field unchanged.
		if(inData == null || inData.size() == 0)
		{
			return;
		}

		for(IQChildElement element : inData)
		{
			// Only elements named MESSAGE_NAME are read. If several match, each is processed in
			// turn and the later values win.
			if(element.getName().equals(MESSAGE_NAME))
			{
				List<IQChildElement> children = element.getChildren();

				// Children are matched by exact, case-sensitive name. A repeated child tag
				// overwrites the value taken from the earlier one.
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
						// "TRUE" gives true, while "1", "yes" or a null value give false.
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
					else
					{
						// An unrecognised child is written to the debug log and otherwise skipped,
						// so extra tags do not stop the remaining children from being read.
						Log.d("GPEKRM", "Unknown message tag: " + iqChildElement.toString());
					}
				}
			}
		}
	}

	/**
	 * The getters return the values exactly as they were parsed. Amounts such as total stay as
	 * text, so any numeric conversion is up to the caller.
	 */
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

	/**
	 * Reflects the last success child parsed, or false if none was seen.
	 */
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
}
