/*
 * Extends the Handlebars engine when the view resolver bean is created: Spring passes every
 * initialized bean through postProcessAfterInitialization, and only a HandlebarsViewResolver
 * triggers work. The built-in helpers are registered first, then each HandlebarsConfigurer bean
 * receives the same Handlebars instance. Spring sets the bean factory on this BeanFactoryAware
 * post-processor before it processes beans, so the configurer lookup can rely on it.
 */
package cn.soldetro.sth.infrastructure.web.handlebars;

import cn.soldetro.sth.infrastructure.web.handlebars.helper.JsonConvertHelper;
import cn.soldetro.sth.infrastructure.web.handlebars.helper.NumberFormatHelper;
import cn.soldetro.sth.infrastructure.web.handlebars.helper.StringDisplayHelper;
import cn.soldetro.sth.infrastructure.web.handlebars.helper.StringOperationHelper;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.springmvc.HandlebarsViewResolver;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Once the {@link HandlebarsViewResolver} bean is initialized, registers the infrastructure helpers on
 * its {@link Handlebars}, then hands it to every {@link HandlebarsConfigurer} bean.
 *
 * @see EnableSthHandlebars
 */
public class SthHandlebarsConfig implements BeanPostProcessor, BeanFactoryAware {

    private ListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // The cast requires a listable factory, which the getBeansOfType lookup needs.
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Beans pass through unchanged before initialization; all work waits for the initialized
        // resolver.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof HandlebarsViewResolver) {
            Handlebars handlebars = ((HandlebarsViewResolver) bean).getHandlebars();
            handlebars.registerHelper(JsonConvertHelper.NAME, JsonConvertHelper.INSTANCE);
            handlebars.registerHelper(NumberFormatHelper.NAME, NumberFormatHelper.INSTANCE);
            handlebars.registerHelper(StringDisplayHelper.NAME, StringDisplayHelper.INSTANCE);
            handlebars.registerHelper(StringOperationHelper.NAME, StringOperationHelper.INSTANCE);

            // Configurers run after the built-in helpers are in place; getBeansOfType may create
            // configurer beans at this point.
            for (HandlebarsConfigurer configurer : beanFactory.getBeansOfType(HandlebarsConfigurer.class).values()) {
                configurer.configureHandlebars(handlebars);
            }
        }
        return bean;
    }
}
