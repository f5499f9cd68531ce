/*
 * Runtime-visible marker on destination fields or methods that SkipConfigurableMatchingStrategy
 * uses to decide whether to refuse mapping into them.
 */
package cn.soldetro.sth.infrastructure.util.modemapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD, ElementType.METHOD })
@Documented
public @interface SkipMapperEnable {

    // Source types to exclude; the empty default excludes every source.
    Class<?>[] value() default {};
}
