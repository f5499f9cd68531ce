/*
 * Spring MVC configuration that serves static and error-page assets from under /WEB-INF with
 * caching disabled, makes JSON the default content type, and tunes the first Jackson converter for
 * Hibernate entities, a shared date format and empty-string nulls. Public helpers let callers
 * register an open-entity-manager-in-view interceptor and interceptors that skip the static
 * resource path. It imports the placeholder configuration so property placeholders resolve. The
 * entity manager helper relies on the injected application context, so it must run after this bean
 * is wired.
 */
package cn.soldetro.sth.infrastructure.config.web;

import cn.soldetro.sth.infrastructure.config.PropertySourcesPlaceHolderConfig;
import cn.soldetro.sth.infrastructure.util.SthDateUtils;
import cn.soldetro.sth.infrastructure.web.interceptor.ApiTrackingInterceptor;
import cn.soldetro.sth.infrastructure.web.interceptor.SthHandlerInfoMDCInterceptor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

@Configuration
@Import({
    PropertySourcesPlaceHolderConfig.class
})
public class AbstractSthWebMvcConfig extends WebMvcConfigurationSupport {
    // The URL prefix and the /WEB-INF folder share this base, so /resources/x maps to
    // /WEB-INF/resources/x.
    public static final String RESOURCE_PATH_BASE = "/resources/";

    public static final String DEFAULT_RESOURCES_PATH = RESOURCE_PATH_BASE + "**";

    public static final String DEFAULT_RESOURCE_LOCATION = "/WEB-INF" + RESOURCE_PATH_BASE;

    // Same pattern as the static resources: /error-resources/x maps to /WEB-INF/error-resources/x.
    public static final String ERROR_RESOURCE_PATH_BASE = "/error-resources/";

    public static final String ERROR_RESOURCE_PATH = ERROR_RESOURCE_PATH_BASE + "**";

    public static final String ERROR_RESOURCE_LOCATION = "/WEB-INF" + ERROR_RESOURCE_PATH_BASE;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    protected void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Custom handlers are added before the superclass hook, so they are in the registry before
        // any handlers the parent adds.
        this.addStaticResourceHandler(registry);
        this.addErrorResourceHandler(registry);

        super.addResourceHandlers(registry);
    }

    @Override
    protected void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // Lets a request parameter (Spring's default name is format) pick the response media type,
        // ahead of the fallback below.
        configurer.favorParameter(true);
        configurer.defaultContentType(MediaType.APPLICATION_JSON);// 让没有ContentType的请求，解析成json格式。
    }

    /**
     * use jackson tool to generate json format data.
     */
    @SuppressWarnings("rawtypes")
	@Override
    protected void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Only the first Jackson converter is changed; the break below stops the loop, and
        // non-Jackson converters are skipped.
        for (HttpMessageConverter converter : converters) {
            if (!(converter instanceof MappingJackson2HttpMessageConverter)) {
                continue;
            }

            // The Hibernate module handles lazy entity proxies, and the date format from
            // SthDateUtils is applied to serialization here and to deserialization below, so dates
            // are parsed in the same form they are written.
            MappingJackson2HttpMessageConverter jacksonConverter = (MappingJackson2HttpMessageConverter) converter;
            // Jackson Hibernate Support.
            jacksonConverter.getObjectMapper().registerModule(new Hibernate4Module());
            // date format
            jacksonConverter.getObjectMapper().setConfig(jacksonConverter.getObjectMapper().getSerializationConfig().with(SthDateUtils.getDefaultDateFormat()));
            // Every null value is written as an empty string, so a null field comes out as
            // {"name":""} rather than {"name":null}.
            jacksonConverter.getObjectMapper().getSerializerProvider().setNullValueSerializer(new JsonSerializer <Object>() {

                @Override
                public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
                    jgen.writeString("");
                }
            });

            jacksonConverter.getObjectMapper().setConfig(jacksonConverter.getObjectMapper().getDeserializationConfig().with(SthDateUtils.getDefaultDateFormat()));
            break;
        }
    }

    private void addStaticResourceHandler(ResourceHandlerRegistry registry) {
        ResourceHandlerRegistration resourceHandlerRegistration = registry.addResourceHandler(DEFAULT_RESOURCES_PATH);
        resourceHandlerRegistration.addResourceLocations(DEFAULT_RESOURCE_LOCATION);
        // A cache period of 0 seconds tells clients not to cache these files, so changed assets
        // show up at once.
        resourceHandlerRegistration.setCachePeriod(0);
    }

    private void addErrorResourceHandler(ResourceHandlerRegistry registry) {
        ResourceHandlerRegistration resourceHandlerRegistration = registry.addResourceHandler(ERROR_RESOURCE_PATH);
        resourceHandlerRegistration.addResourceLocations(ERROR_RESOURCE_LOCATION);
        resourceHandlerRegistration.setCachePeriod(0);
    }

    // Registers the interceptor for every request unless the caller narrows the returned
    // registration; the bean factory comes from the injected context.
    public InterceptorRegistration addOpenEntityManagerInViewInterceptor(InterceptorRegistry registry, EntityManagerFactory entityManagerFactory) {
        OpenEntityManagerInViewInterceptor openEntityManagerInView = new OpenEntityManagerInViewInterceptor();
        openEntityManagerInView.setEntityManagerFactory(entityManagerFactory);
        openEntityManagerInView.setBeanFactory(applicationContext);

        return registry.addWebRequestInterceptor(openEntityManagerInView);
    }

    // Passing no patterns makes the varargs array empty rather than null, so the null check in the
    // helper passes.
    public InterceptorRegistration addHandlerInfoMDCInterceptor(InterceptorRegistry registry) {
        return this.addInterceptorExceptResources(registry, new SthHandlerInfoMDCInterceptor());
    }

    public InterceptorRegistration addApiTrackingInterceptor(InterceptorRegistry registry) {
        return this.addInterceptorExceptResources(registry, new ApiTrackingInterceptor());
    }

    protected InterceptorRegistration addInterceptorExceptResources(InterceptorRegistry registry, HandlerInterceptor interceptor, String... patterns) {
        Preconditions.checkNotNull(patterns, "no pattern.");

        InterceptorRegistration registration = registry.addInterceptor(interceptor);
        registration.addPathPatterns(patterns);
        // Only the static resource path is excluded here.
        String[] excludes = {
                DEFAULT_RESOURCES_PATH
        };
        registration.excludePathPatterns(excludes);

        return registration;
    }
}
