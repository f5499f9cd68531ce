/*
 * Marks a controller parameter whose value arrives as JSON text in a request parameter; runtime
 * retention lets the resolver read its settings by reflection.
 */
package cn.soldetro.sth.infrastructure.web.argumentresovler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a handler method parameter to a request parameter holding JSON.
 *
 * @see JsonParamArgumentResolver
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JsonParam {

    /**
     * The request parameter name; empty for the method parameter's own name.
     */
    String value() default "";

    /**
     * Whether the parameter must be present; defaultValue applies only when this is false.
     */
    boolean required() default true;

    /**
     * The JSON used when the parameter is missing and not required.
     */
    String defaultValue() default "null";
}
