/*
 * Enum singleton wrapping one Jackson ObjectMapper whose dates use the default pattern; objectify
 * parses text into a given JavaType and stringify writes JSON, optionally limited to a view.
 */
package cn.soldetro.sth.infrastructure.util;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON reading and writing with the default date format.
 */
public enum SthObjectMapperUtils {

    /**
     * The single constant means every caller shares this one mapper, configured here with the date
     * format before its first use.
     */
    JSON(new ObjectMapper().setDateFormat(SthDateUtils.getDefaultDateFormat()));

    private final ObjectMapper objectMapper;

    SthObjectMapperUtils(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public <T> T objectify(String text, JavaType type) throws IOException {
        return objectMapper.readValue(text, type);
    }

    /**
     * Writes only the properties of the given Jackson view; a null view writes every property.
     */
    public String stringify(Object object, Class<?> view) throws IOException {
        if (view == null) {
            return objectMapper.writeValueAsString(object);
        }
        return objectMapper.writerWithView(view).writeValueAsString(object);
    }
}
