/*
 * Helper named stringDisplay that shows its context as text, cut to the Integer maximum length
 * given as the first parameter.
 */
package cn.soldetro.sth.infrastructure.web.handlebars.helper;

import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;

import java.io.IOException;

/**
 * 字符串显示Helper.
 *
 */
public class StringDisplayHelper implements Helper<Object> {

    public static final String NAME = "stringDisplay";

    public static final StringDisplayHelper INSTANCE = new StringDisplayHelper();

    private static final Object UNKNOWN_PARAM = new Object();

    @Override
    public CharSequence apply(Object context, Options options) throws IOException {
        Object maxLengthObj = options.param(0, UNKNOWN_PARAM);

        // A missing parameter arrives as UNKNOWN_PARAM and is rejected like any other non-Integer
        // value.
        if (!(maxLengthObj instanceof Integer)) {
            throw new IllegalArgumentException("#stringDisplay must be [string maxLength] parameters.");
        }

        String str = "";
        if (context != null) {
            str = String.valueOf(context);
        }

        //超出最大长度时截断并追加省略号
        Integer maxLength = (Integer) maxLengthObj;
        // Example: "abcdef" with maxLength 4 gives "abcd...", so output can be three characters
        // longer than maxLength; a null context gives "".
        if (str.length() > maxLength) {
            return str.substring(0, maxLength) + "...";
        } else {
            return str;
        }
    }

}
