package cn.soldetro.sth.infrastructure.web.handlebars;

import com.github.jknack.handlebars.Handlebars;

/**
 * 自定义配置{@link Handlebars}
 *
 */
public interface HandlebarsConfigurer {

    /**
     * 配置{@link Handlebars}
     *
     * @param handlebars {@link Handlebars}
     */
    void configureHandlebars(Handlebars handlebars);
}
