/*
 * Extends Spring's CollectionUtils so callers reach isEmpty and isNotEmpty from one class; null
 * counts as empty.
 */
package cn.soldetro.sth.infrastructure.util;

import java.util.Collection;

import org.springframework.util.CollectionUtils;

/**
 * Spring's {@link CollectionUtils} plus its null-safe counterpart isNotEmpty.
 */
public class SthCollectionUtils extends CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
