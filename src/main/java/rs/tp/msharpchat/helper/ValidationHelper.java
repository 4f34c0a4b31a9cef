package rs.tp.msharpchat.helper;

import android.util.Patterns;

/**
 * Validation of user input fields.
 */
public class ValidationHelper {

    /**
     * A null address is not valid.
     */
    public static boolean isEmailValid(String inEmail) {
        return inEmail != null && Patterns.EMAIL_ADDRESS.matcher(inEmail).matches();
    }
}
