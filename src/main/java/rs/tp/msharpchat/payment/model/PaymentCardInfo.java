/*
 * Card details for one payment: PAN, owner, expiry month and year as strings, security code and a
 * 3-D authentication flag. Every value is set by a constructor and only read afterwards, since the
 * class has no setters.
 */
package rs.tp.msharpchat.payment.model;

public class PaymentCardInfo {

    private String pan;
    private String owner;
    private String expirationMonth;
    private String expirationYear;
    private String securityCode;
    private boolean is3dAuthenticated;

    /**
     * Takes the owner before the PAN, the reverse of the field declaration order, so swapped
     * string arguments still compile. The 3-D flag starts false here.
     */
    public PaymentCardInfo(String inOwner, String inPan, String inExpirationMonth, String inExpirationYear, String inSecurityCode) {
        pan = inPan;
        owner = inOwner;
        expirationMonth = inExpirationMonth;
        expirationYear = inExpirationYear;
        securityCode = inSecurityCode;
        is3dAuthenticated = false;
    }

    /**
     * Same argument order as the five-argument form, but the caller supplies the 3-D flag instead
     * of it defaulting to false.
     */
    public PaymentCardInfo(String inOwner, String inPan, String inExpirationMonth, String inExpirationYear, String inSecurityCode, boolean is3dAuthenticated) {
        pan = inPan;
        owner = inOwner;
        expirationMonth = inExpirationMonth;
        expirationYear = inExpirationYear;
        securityCode = inSecurityCode;
        this.is3dAuthenticated = is3dAuthenticated;
    }

    public String getOwner() {
        return owner;
    }

    public String getPan() {
        return pan;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public boolean getIs3dAuthenticated() {
        return is3dAuthenticated;
    }

}
