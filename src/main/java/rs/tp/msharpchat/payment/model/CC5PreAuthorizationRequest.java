package rs.tp.msharpchat.payment.model;

/**
 * Request data for a pre-authorization call: the post-authorization fields plus the amount and the
 * card. All values are fixed at construction.
 */
public class CC5PreAuthorizationRequest extends CC5PostAuthorizationRequest {

    private String total;
    private String currency;
    private String cardNo;
    private String cardExpDate;
    private String cardSecurityCode;

    /**
     * Argument order is name, password, clientId, authType, total, currency, cardNo, cardExpDate,
     * cardSecurityCode, orderId. The order id comes last here, unlike in the parent.
     */
    public CC5PreAuthorizationRequest(String name, String password, String clientId, String authType, String total, String currency,
                                      String cardNo, String cardExpDate, String cardSecurityCode, String orderId) {
        super(name, password, clientId, authType, orderId);
        this.total = total;
        this.currency = currency;
        this.cardNo = cardNo;
        this.cardExpDate = cardExpDate;
        this.cardSecurityCode = cardSecurityCode;
    }

    public String getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardExpDate() {
        return cardExpDate;
    }

    public String getCardSecurityCode() {
        return cardSecurityCode;
    }
}
