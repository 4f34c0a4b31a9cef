/*
 * Checks payment card details for the listed card types: the number must match a per-type digit
 * pattern, the expiry month and year must be well formed and not in the past, and every type
 * except DINA must also pass the Luhn checksum. isCardValid runs these checks in that order and
 * stops at the first failure. It reports the outcome and an error message through a
 * ValidationResult.
 */
package rs.tp.msharpchat.payment.validation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.tp.msharpchat.payment.model.ValidationResult;

public class CardValidator {
	private static final String TAG = "CardValidator";
    private List<Integer> visaStartingNumbers;

    public static final String VISA = "visa";
    public static final String MASTER = "master card";
    public static final String AMERICAN_EXPRESS = "american express";
    public static final String MAESTRO = "maestro";
    public static final String DINA = "dina";

    public enum CardType {
        VISA, MASTER, AMERICAN_EXPRESS, MAESTRO, DINA
    }

    public CardValidator() {
        visaStartingNumbers = new ArrayList<Integer>();
        visaStartingNumbers.add(4);
    }

    /**
     * Success is set only when every check passes. A Luhn failure gives the same message as a
     * pattern mismatch, and an expired date gives the date message. If any step throws, for
     * example on a null number or month, the exception is logged and the initial "Undefined
     * error!" result is returned.
     */
    public ValidationResult isCardValid(String cardNo, CardType cardType, String expirMonth, String expirYear) {
        ValidationResult result = new ValidationResult(false, "Undefined error!");
        try {
            if (isValidCardNumberFormat(cardNo, cardType)) {
                if (isValidCardExpirationDateFormat(expirMonth, expirYear)) {
                        if(cardType != CardType.DINA) {
                        if(isLuhnValid(cardNo)) {
                            result.setSuccess(true);
                        }
                        else {
                            result.setErrorMessage("Card format is not valid.");
                        }
                    }
                    // DINA cards skip the Luhn check
                    else {
                        result.setSuccess(true);
                    }
                } else {
                    result.setErrorMessage("Invalid date format.");
                }
            } else {
                result.setErrorMessage("Card format is not valid.");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only if the month is 1–12, with or without a leading zero, and the year is
     * either two digits or four digits starting with 2. The date must also not be before the
     * current month, so a card is accepted throughout its expiry month.
     */
    private boolean isValidCardExpirationDateFormat(String expirMonth, String expirYear) {

        // matches() requires the whole input to match, so both alternatives are effectively
        // anchored: "7" and "07" pass, while "13" and "00" fail.
        Pattern monthPattern = Pattern.compile("^(0?[1-9])|(1[0-2])$");
        Matcher monthMatcher = monthPattern.matcher(expirMonth);

        if (monthMatcher.matches()) {
            Pattern yearPattern = Pattern.compile("^(2[0-9])?[0-9][0-9]$");
            Matcher yearMatcher = yearPattern.matcher(expirYear);
            if (!yearMatcher.matches()) {
                return false;
            }
        } else {
            return false;
        }
        
        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        Integer expYear = Integer.parseInt(expirYear);
        Integer month = Integer.parseInt(expirMonth);

        // two-digit year: compare against the current year's last two digits
        if(expYear < 100) {
            currYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
        }

        // Calendar.MONTH is zero-based, so one is added to compare it with the 1–12 expiry month.
        int currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

        // For example, if the current month is 6, month 5 of the current year is rejected, month 6
        // is accepted, and any later year is accepted whatever its month.
        if (expYear > currYear) {
            return true;
        } else if (expYear == currYear && month >= currMonth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether the number fully matches the pattern for its type, digits only, with no
     * spaces. Visa has 13 or 16 digits starting with 4, Mastercard 16 starting 51–55 or 2221–2720,
     * and American Express 15 starting 34 or 37. Maestro and DINA have 12 to 20 digits including
     * their listed prefixes. A null type returns false.
     */
    public boolean isValidCardNumberFormat(String cardNo, CardType cardType) {
        Pattern pattern = null;
        if (cardType == CardType.VISA) {
            pattern = Pattern.compile("^(4)(\\d{12}|\\d{15})$");
        } else if (cardType == CardType.MASTER) {
            pattern = Pattern.compile("(((222[1-9])|(22[3-9][0-9])|(2[3-6][0-9]{2})|(27[0-1][0-9])|(2720))[0-9]{12})|(5[1-5][0-9]{14})");
        } else if (cardType == CardType.MAESTRO) {
            pattern = Pattern.compile("(((5018)|(5020)|(5038)|(5893)|(6304)|(6759)|(6761)|(6762)|(6763))[0-9]{8,16})|(((676770)|(676774))[0-9]{6,14})");
        } else if (cardType == CardType.AMERICAN_EXPRESS) {
            pattern = Pattern.compile("(3(4|7)[0-9]{13})");
        } else if (cardType == CardType.DINA) { 
            pattern = Pattern.compile("(((989104)|(989112)|(989101)|(989107)|(989164)|(989169)|(989115)|(989150)|(989153)|(989111)|(989144)|(989161)|(989114)|(989156)|(989119)|(989121)|(989146)|(989124)|(989187)|(989188)|(989186)|(989131)|(989155)|(989129)|(989180)|(989103)|(989149)|(989139)|(989113)|(989108)|(989168)|(989123)|(989143)|(989157)|(989166)|(989165)|(989167)|(989151)|(989106)|(989128)|(989159)|(989109)|(989152)|(989102)|(989118)|(989122)|(989140)|(989175)|(989117)|(989176)|(989177)|(989136)|(989125)|(989130)|(989141)|(989147)|(989189))[0-9]{6,14})");
        }
        else {
            return false;
        }
        Matcher matcher = pattern.matcher(cardNo);
        return matcher.matches();

    }

    /**
     * Walks the digits from the right and doubles every second one, starting with the
     * second-to-last. It adds the digit sum of each value, so n / 10 + n % 10 turns a doubled 14
     * into 5. The number is valid when the total is a multiple of ten: for "18", 8 + 2 = 10
     * passes. It relies on the caller having already checked that the string is all digits.
     */
    private boolean isLuhnValid(String cardNo) {		
		boolean isValid = false;
		try {
			int sum = 0;
			boolean alternate = false;
			for (int i = cardNo.length() - 1; i >= 0; i--) {
				int n = cardNo.charAt(i) - '0';
				if (alternate) {
					n *= 2;
				}
				sum = (sum + n / 10) + (n % 10);
				alternate = !alternate;
			}
			if (sum % 10 == 0) {
				isValid = true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return isValid;
	}

}
