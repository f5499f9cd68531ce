/*
 * Turns a JavaBean into a nested map of its readable properties through java.beans introspection;
 * isBasicDataType decides which values are stored as they are and which are converted into maps of
 * their own.
 */
package cn.soldetro.sth.infrastructure.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapConverterUtils {

    /**
     * Null, numbers, strings, characters, booleans, dates and enums are stored as they are.
     */
    public static boolean isBasicDataType(Object value) {
        return value == null || value instanceof Number || value instanceof CharSequence
                || value instanceof Character || value instanceof Boolean || value instanceof Date
                || value instanceof Enum;
    }

    /**
     * The bean's readable properties, except "class", by name. A value that is not a basic data
     * type is itself converted to a map.
     */
    public static Map<String, Object> objectToMap(Object bean)
            throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        Map<String, Object> map = new HashMap<String, Object>();
        // getBeanInfo includes inherited getters, so superclass properties appear too, and a
        // getter without a setter is still read.
        for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            // Skipping "class" keeps getClass out of the map and avoids converting a Class object
            // into a map.
            if (property.getReadMethod() == null || "class".equals(property.getName())) {
                continue;
            }
            Object value = property.getReadMethod().invoke(bean);
            // Any other value, a nested bean or a collection alike, becomes a map of its own
            // readable properties.
            map.put(property.getName(), isBasicDataType(value) ? value : objectToMap(value));
        }
        return map;
    }
}
