/*
 * Adds splitting with trimming and null-tolerant regex matching to commons-lang3 StringUtils.
 */
package cn.soldetro.sth.infrastructure.util;

import org.apache.commons.lang3.StringUtils;

/**
 * commons-lang3 {@link StringUtils} plus the string helpers the infrastructure needs.
 */
public class SthStringUtils extends StringUtils {

    /**
     * Splits the text on the separator and trims every part, e.g. "a , b" gives ["a", "b"].
     */
    public static String[] splitAndTrim(String str, String separator) {
        // StringUtils.split treats each character of separator as a delimiter and merges adjacent
        // ones, so "a,,b" gives ["a", "b"]; null input returns null.
        String[] parts = split(str, separator);
        // Null text becomes an empty array rather than null.
        if (parts == null) {
            return new String[0];
        }
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Null never matches; otherwise the whole text must match the regular expression.
     */
    public static boolean nullSafeMatches(String str, String regex) {
        return str != null && str.matches(regex);
    }
}
