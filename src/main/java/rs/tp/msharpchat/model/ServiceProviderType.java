/*
 * Lists the three kinds of provider a ServiceProvider can hold.
 */
package rs.tp.msharpchat.model;

public enum ServiceProviderType
{
	ECHO_TEST_VOIP, QR_CODE_PAYMENT, MERCHANT_PAYMENT
}
