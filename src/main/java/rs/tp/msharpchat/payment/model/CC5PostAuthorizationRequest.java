/*
 * Holds the credentials and order reference for a post-authorization request. The constructor
 * fills all five string fields, and because the class has only getters, its own methods cannot
 * change them afterwards.
 */
package rs.tp.msharpchat.payment.model;

public class CC5PostAuthorizationRequest {

    private String name;
    private String password;
    private String clientId;
    private String authType;
    private String orderId;

    /**
     * No argument is checked, so null or empty values are stored exactly as passed.
     */
    public CC5PostAuthorizationRequest(String name, String password, String clientId, String authType, String orderId) {
        this.name = name;
        this.password = password;
        this.clientId = clientId;
        this.authType = authType;
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public String getAuthType() {return authType;};

    public String getClientId() {
        return clientId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPassword() {
        return password;
    }
}
