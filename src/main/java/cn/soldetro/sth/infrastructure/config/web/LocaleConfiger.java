/*
 * Holds constants for the locale request parameter name and the default locale, simplified
 * Chinese.
 */
package cn.soldetro.sth.infrastructure.config.web;

import java.util.Locale;

public class LocaleConfiger {
    public static final String DEFAULT_LOCALE_PARAM_NAME = "locale";

    public static final Locale DEFAULT_LOCALE = Locale.SIMPLIFIED_CHINESE;

	
}
