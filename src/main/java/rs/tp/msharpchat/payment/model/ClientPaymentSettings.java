/*
 * Per-user payment preferences keyed by a nullable id. The three-argument constructor delegates to
 * the four-argument one with a null id, and the class has no setters, so values are fixed once it
 * is built.
 */
package rs.tp.msharpchat.payment.model;

public class ClientPaymentSettings {

    /**
     * Boxed Integer so that a settings object can exist without an id, which is exactly what the
     * three-argument constructor produces.
     */
    private Integer id;
    private int userId;
    private boolean rememberCardInfo;
    private boolean rememberChoise;

    public ClientPaymentSettings(Integer inId, int inUserId, boolean inRememberCardInfo, boolean inRememberChoise) {
        id = inId;
        userId = inUserId;
        rememberCardInfo = inRememberCardInfo;
        rememberChoise = inRememberChoise;
    }

    public ClientPaymentSettings(int inUserId, boolean inRememberCardInfo, boolean inRememberChoise) {
        this(null, inUserId, inRememberCardInfo, inRememberChoise);
    }

    public Integer getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public boolean getRememberChoise() {
        return rememberChoise;
    }

    public boolean getRememberCardInfo() {
        return true;
    }
}
