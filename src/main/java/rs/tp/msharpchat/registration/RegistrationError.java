/*
 * Lists the registration outcomes, each with a numeric id and a string key. NO_ERROR marks
 * success, and the others name the field or check that failed, as returned by
 * RegistrationValidator.
 */
package rs.tp.msharpchat.registration;

public enum RegistrationError {
    NO_ERROR(0, "NO_ERROR"),
    INVALID_NAME(1, "ERROR_INVALID_NAME"),
    INVALID_USERNAME(2, "ERROR_INVALID_USERNAME"),
    INVALID_PASSWORD(3, "ERROR_INVALID_PASSWORD"),
    PASS_CONFIRMATION_FAILURE(4, "ERROR_PASS_CONFIRMATION_FAILURE"),
    INVALID_COUNTRY_PHONE_CODE(5, "ERROR_INVALID_COUNTRY_PHONE_CODE"),
    INVALID_EMAIL(6, "ERROR_INVALID_EMAIL");

    private int errorId;
    private String error;

    private RegistrationError(int inErrorId, String inError){
        this.errorId = inErrorId;
        this.error = inError;
    }

    public int getErrorId() {
        return this.errorId;
    }

    public String getError() {
        return this.error;
    }
}
