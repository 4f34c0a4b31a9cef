/*
 * Holds five fixed uppercase word strings, among them "YES", "NO" and "REGISTRATION REQUIRED".
 */
package rs.tp.msharpchat.helper;

public class ReturnStatus {

    public static final String DISABLE_SEND_MESSAGE = "DISABLE SEND MESSAGE";
    public static final String REGISTRATION_REQUIRED = "REGISTRATION REQUIRED";
    public static final String FROM = "FROM";
    public static final String YES = "YES";
    public static final String NO = "NO";
}
