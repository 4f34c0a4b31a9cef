/*
 * Validates registration input with static checks. The two checkRegistrationDetails overloads run
 * the username, password, confirmation and, in the four-argument form, email checks in a fixed
 * order. They return the first failure as a RegistrationError, or NO_ERROR. The phone-number
 * checks use Android's Patterns.PHONE plus a length limit of 1 to 20 characters.
 */
package rs.tp.msharpchat.registration;

import android.util.Patterns;

import rs.tp.msharpchat.helper.ValidationHelper;

public class RegistrationValidator {
    /**
     * Email is optional: an empty string skips its check, but inEmail must be non-null. Checks
     * stop at the first failure, so a bad username and a bad password together report only
     * INVALID_USERNAME.
     */
    public static RegistrationError checkRegistrationDetails(String inUsername, String inPassword, String inPasswordConfirm, String inEmail){
        if (!isValidPhoneNumberFormatForRegistration(inUsername)) {
            return RegistrationError.INVALID_USERNAME;
        }

        if (!isValidPasswordFormat(inPassword)) {
            return RegistrationError.INVALID_PASSWORD;
        }

        if (!inPassword.equals(inPasswordConfirm)) {
            return RegistrationError.PASS_CONFIRMATION_FAILURE;
        }

        if (!inEmail.isEmpty()) {
            if (!ValidationHelper.isEmailValid(inEmail)){
                return RegistrationError.INVALID_EMAIL;
            }
        }

        return RegistrationError.NO_ERROR;
    }

    public static RegistrationError checkRegistrationDetails(String inUsername, String inPassword, String inPasswordConfirm){
        if (!isValidPhoneNumberFormatForRegistration(inUsername)) {
            return RegistrationError.INVALID_USERNAME;
        }

        if (!isValidPasswordFormat(inPassword)) {
            return RegistrationError.INVALID_PASSWORD;
        }

        if (!inPassword.equals(inPasswordConfirm)) {
            return RegistrationError.PASS_CONFIRMATION_FAILURE;
        }

        return RegistrationError.NO_ERROR;
    }

    /**
     * True for any string of at least one character.
     */
    private static Boolean isValidPhoneCountryCode(String inPhoneCountryCode) {
        if (inPhoneCountryCode.length() < 1) {
            return false;
        }
        return true;
    }

    /**
     * Stricter than the registration check: the number must also start with '+' and contain no
     * spaces. For example, "+381641234567" passes while "381641234567" fails.
     */
    public static Boolean isValidPhoneNumberFormat(String inPhoneNumber) {
        if (!inPhoneNumber.startsWith("+")) {
            return false;
        }

        if (inPhoneNumber.contains(" ")) {
            return false;
        }

        if (!Patterns.PHONE.matcher(inPhoneNumber).matches()) {
            return false;
        }

        if (inPhoneNumber.length() <= 20 && inPhoneNumber.length() >= 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidPhoneNumberFormatForRegistration(String inPhoneNumber) {
        if (!Patterns.PHONE.matcher(inPhoneNumber).matches()) {
            return false;
        }

        if (inPhoneNumber.length() <= 20 && inPhoneNumber.length() >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts 5 to 20 characters inclusive, with no rules on content; for example, "abcd" fails
     * and "abcde" passes.
     */
    public static Boolean isValidPasswordFormat(String inPassword) {
        if (inPassword.isEmpty()) {
            return false;
        }

        if (inPassword.length() < 5) {
            return false;
        }

        if (inPassword.length() > 20) {
            return false;
        }

        return true;
    }
}
