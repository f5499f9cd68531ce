/*
 * Helper named formatNumber that formats its number using the first template parameter as the
 * pattern, or defaultFormat when none is given.
 */
package cn.soldetro.sth.infrastructure.web.handlebars.helper;

import cn.soldetro.sth.infrastructure.util.SthNumberUtils;

import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;

import java.io.IOException;

/**
 * 数字格式化Helper.
 *
 */
public class NumberFormatHelper implements Helper<Number> {

    public static final String NAME = "formatNumber";

    public static final NumberFormatHelper INSTANCE = new NumberFormatHelper();

    /**
     * 默认格式化规则
     */
    private String defaultFormat = "###,###.##";

    @Override
    public CharSequence apply(Number context, Options options) throws IOException {
        // {{formatNumber price}} uses "###,###.##"; {{formatNumber price "0.00"}} uses "0.00".
        String format = options.param(0, defaultFormat);

        return SthNumberUtils.format(context, format);
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    /**
     * INSTANCE is shared, so changing its default affects every template that uses it.
     */
    public void setDefaultFormat(String defaultFormat) {
        this.defaultFormat = defaultFormat;
    }
}
