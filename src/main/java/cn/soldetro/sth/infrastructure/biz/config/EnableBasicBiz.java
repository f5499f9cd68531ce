package cn.soldetro.sth.infrastructure.biz.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.context.annotation.Import;

/**
 * <pre>
 * This annotation is used to enable the basic biz beans by importing {@link BasicBizConfig}.
 *
 * Basically, these annotation can be applied on spring boot project configuration class or common used configuration class.
 * </pre>
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Import(BasicBizConfig.class)
public @interface EnableBasicBiz {

}
