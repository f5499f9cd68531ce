package cn.soldetro.sth.infrastructure.web.handlebars;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 在Spring Boot集成Handlebars时开启配置增强
 * <p>
 * 可以通过实现{@link HandlebarsConfigurer}来配置自定义的Helper
 * </p>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(SthHandlebarsConfig.class)
public @interface EnableSthHandlebars {
}
