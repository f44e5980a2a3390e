package tv.pandora.plup.common;

import java.util.HashMap;
import java.util.Locale;

/**
 * Phone numbers in international form, so the same number matches whether it was typed with a
 * local trunk prefix or with the country code.
 */
public class PhoneNumberUtils {

    /** Calling codes of the countries the app serves, by ISO country code. */
    static final HashMap<String, String> CALLING_CODES = new HashMap<String, String>();

    static {
        CALLING_CODES.put("KR", "82");
        CALLING_CODES.put("JP", "81");
        CALLING_CODES.put("HK", "852");
        CALLING_CODES.put("SG", "65");
        CALLING_CODES.put("TW", "886");
        CALLING_CODES.put("CN", "86");
        CALLING_CODES.put("US", "1");
    }

    /**
     * Keeps only digits (and a leading '+'), then turns a local number into "+<code><number>"
     * without its leading 0, e.g. "010-1234-5678" with "KR" gives "+821012345678". A number
     * already starting with '+', or one from a country not in the table, keeps its digits as
     * they are. An empty or null number is returned as given.
     */
    public static String insertCountryNumber(String number, String countryIso) {
        if (number == null || number.trim().length() == 0) {
            return number;
        }
        // Removes everything but digits, the '+' too. It is put back below only if the trimmed
        // input began with it.
        String digits = number.trim().replaceAll("[^0-9]", "");
        if (number.trim().startsWith("+")) {
            return "+" + digits;
        }
        // Upper-cased with Locale.US so the lookup does not depend on the device locale.
        String code = countryIso == null ? null : CALLING_CODES.get(countryIso.toUpperCase(Locale.US));
        if (code == null) {
            return digits;
        }
        // The length test keeps short local numbers that begin with the code. With "KR", "821234"
        // has 6 digits, not over 10, so the result is "+82821234".
        if (digits.startsWith(code) && digits.length() > code.length() + 8) {
            // Already international, only the '+' was left out.
            return "+" + digits;
        }
        // All leading zeros go. For example, "0312345678" with "JP" gives "+81312345678".
        return "+" + code + digits.replaceFirst("^0+", "");
    }
}
