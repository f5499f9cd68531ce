/*
 * Central date pattern plus a factory for formatters using it; SthObjectMapperUtils builds its
 * JSON mapper's date format from here.
 */
package cn.soldetro.sth.infrastructure.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SthDateUtils {

    /** The one date pattern of JSON, XML and query filters. */
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new instance each call, since {@link SimpleDateFormat} is not thread-safe.
     */
    public static DateFormat getDefaultDateFormat() {
        return new SimpleDateFormat(DEFAULT_DATE_PATTERN);
    }
}
