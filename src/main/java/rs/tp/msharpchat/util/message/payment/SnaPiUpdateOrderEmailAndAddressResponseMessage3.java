/*
 * Carries the reply to an order e-mail and address update as six string fields. initMessage fills
 * them from the children of each incoming element named MESSAGE_NAME, the getters hand them out,
 * and getXmlContent writes the same six values back as tagged elements. The tag constants serve
 * both parsing and serializing, so renaming one changes both directions. Routing and type are not
 * set here: getTo, getFrom and getMessageType all return null.
 */
package rs.tp.msharpchat.util.message.payment;

import android.util.Log;

import com.tp.msharp.client.message.IMSharpSystemMessageType;
import com.tp.msharp.client.message.impl.SystemMessage;
import com.tp.msharp.client.smack.IQ.impl.IQChildElement;

import java.util.List;

public class SnaPiUpdateOrderEmailAndAddressResponseMessage3 extends SystemMessage {

	/**
	 * initMessage reads children only from elements whose name equals this value; getMessageName
	 * returns it.
	 */
	public static final String MESSAGE_NAME = "updateorderemailandaddressresponse3";

	public static final String NAMESPACE = "rs.tp.snapi3.updateorderemailandaddressresponse3";

	private static final String ORDER_ID_TAG = "orderId";
	private static final String CUSTOMER_EMAIL_TAG = "customerEmail";
	private static final String CUSTOMER_ADDRESS_TAG = "customerAddress";
	private static final String ERROR_CODE_TAG = "errorCode";
	private static final String ERROR_MESSAGE_TAG = "errorMessage";
	private static final String SAGA_ID_TAG = "sagaId";

	/**
	 * Each field stays null until initMessage meets its tag; if a tag appears more than once, the
	 * later value wins.
	 */
	private String orderId;
	private String customerEmail;
	private String customerAddress;
	private String errorCode;
	private String errorMessage;
	private String sagaId;
	
	public SnaPiUpdateOrderEmailAndAddressResponseMessage3() {
	}

	@Override
	public String getXmlContent() {

		// The append order fixes the element order in the output: orderId, customerEmail,
		// customerAddress, errorCode, errorMessage, sagaId.
		StringBuffer strBuff = new StringBuffer();

		strBuff.append(createTag(ORDER_ID_TAG));
		strBuff.append(createEscapeString(orderId));
		strBuff.append(createEndTag(ORDER_ID_TAG));
		
		strBuff.append(createTag(CUSTOMER_EMAIL_TAG));
		strBuff.append(createEscapeString(customerEmail));
		strBuff.append(createEndTag(CUSTOMER_EMAIL_TAG));
		
		strBuff.append(createTag(CUSTOMER_ADDRESS_TAG));
		strBuff.append(createEscapeString(customerAddress));
		strBuff.append(createEndTag(CUSTOMER_ADDRESS_TAG));
		
		strBuff.append(createTag(ERROR_CODE_TAG));
		// String.valueOf turns a null field into the text null before escaping, here and for the
		// next two values, while the first three fields are passed on as they are.
		strBuff.append(createEscapeString(String.valueOf(errorCode)));
		strBuff.append(createEndTag(ERROR_CODE_TAG));
		
		strBuff.append(createTag(ERROR_MESSAGE_TAG));
		strBuff.append(createEscapeString(String.valueOf(errorMessage)));
		strBuff.append(createEndTag(ERROR_MESSAGE_TAG));
		
		strBuff.append(createTag(SAGA_ID_TAG));
		strBuff.append(createEscapeString(String.valueOf(sagaId)));
		strBuff.append(createEndTag(SAGA_ID_TAG));

		return strBuff.toString();
	}

	@Override
	public String getMessageName() {
		return MESSAGE_NAME;
	}

	@Override
	public String getMessageNameSpace() {
		return NAMESPACE;
	}

	@Override
	public void initMessage(List<IQChildElement> inData) {
		// A null or empty list returns at once and leaves every field as it was.
		if (inData == null || inData.size() == 0)
			return;
		for (IQChildElement element : inData) {
			// Top-level elements with any other name are skipped without logging.
			if (element.getName().equals(MESSAGE_NAME)) {
				for (IQChildElement el : element.getChildren()) {
					if (el.getName().equals(ORDER_ID_TAG)) {
						this.orderId = el.getValue();
					} else if (el.getName().equals(CUSTOMER_EMAIL_TAG)) {
						this.customerEmail = el.getValue();
					} else if (el.getName().equals(CUSTOMER_ADDRESS_TAG)) {
						this.customerAddress = el.getValue();
					} else if (el.getName().equals(ERROR_CODE_TAG)) {
						this.errorCode = el.getValue();
					} else if (el.getName().equals(ERROR_MESSAGE_TAG)) {
						this.errorMessage = el.getValue();
					} else if (el.getName().equals(SAGA_ID_TAG)) {
						this.sagaId = el.getValue();
					}else {
						// A child with any other name is logged at debug level and skipped, so
						// parsing goes on with the next child.
						Log.d("SUOEAARM", "Unknown message tag: " + el.toString());
					}
				}
			}
		}
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public String getCustomerEmail() {
		return customerEmail;
	}
	
	public String getCustomerAddress() {
		return customerAddress;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getSagaId() {
		return sagaId;
	}

	@Override
	public String getTo() {
		return null;
	}

	@Override
	public String getFrom() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tp.msharp.client.message.impl.SystemMessage#getMessageType()
	 */
	@Override
	public IMSharpSystemMessageType getMessageType() {
		return null;
	}
}
