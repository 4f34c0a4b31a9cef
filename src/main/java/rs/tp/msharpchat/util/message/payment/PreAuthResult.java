package rs.tp.msharpchat.util.message.payment;

/**
 * What the transaction result screen reads from a pre-auth reply; both reply versions
 * (SnaPiPreAuthResponseMessage and SnaPiPreAuthResponseMessage2) carry it.
 */
public interface PreAuthResult {
	String getMerchantAddress();
	String getMerchantName();
	String getMerchantPib();
	String getOrderId();
	String getProduct();
	String getTotal();
	String getTransactionAuthCode();
	String getTransactionDate();
	String getTransactionId();
	String getTransactionProcReturnCode();
	String getTransactionResponse();
	boolean isSuccess();
}
