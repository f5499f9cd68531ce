/*
 * Adds pattern-based formatting to commons-lang3 NumberUtils, building a new DecimalFormat per
 * call so that no formatter is shared between threads.
 */
package cn.soldetro.sth.infrastructure.util;

import java.text.DecimalFormat;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * commons-lang3 {@link NumberUtils} plus number formatting.
 */
public class SthNumberUtils extends NumberUtils {

    /**
     * Formats the number with a {@link DecimalFormat} pattern, e.g. 1234.5 with "###,###.##" gives "1,234.5".
     */
    public static String format(Number number, String pattern) {
        return new DecimalFormat(pattern).format(number);
    }
}
