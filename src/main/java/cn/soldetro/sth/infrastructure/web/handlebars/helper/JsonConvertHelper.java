/*
 * Helper named jsonConvert that renders its context as JSON through SthObjectMapperUtils, or as an
 * empty string when the context is null.
 */
package cn.soldetro.sth.infrastructure.web.handlebars.helper;

import cn.soldetro.sth.infrastructure.util.SthObjectMapperUtils;

import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;

import java.io.IOException;

/**
 * 对象JSON转换Helper.
 *
 */
public class JsonConvertHelper implements Helper<Object> {

    public static final String NAME = "jsonConvert";

    public static final JsonConvertHelper INSTANCE = new JsonConvertHelper();

    @Override
    public CharSequence apply(Object context, Options options) throws IOException {
        // A null context renders nothing, so the template never shows a JSON null.
        if (context != null) {
            return SthObjectMapperUtils.JSON.stringify(context, null);
        }

        return "";
    }
}
