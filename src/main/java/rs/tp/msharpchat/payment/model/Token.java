package rs.tp.msharpchat.payment.model;

/**
 * API result that carries the merchant token issued for a chat user.
 */
public class Token extends ApiResult {

    private String token;
    private String xmppUser;

    /**
     * Argument order is success, token, error, xmppUser.
     */
    public Token(boolean success, String token, String error, String xmppUser) {
        super(success, error);
        this.token = token;
        this.xmppUser = xmppUser;
    }

    public String getToken() {
        return token;
    }
}
