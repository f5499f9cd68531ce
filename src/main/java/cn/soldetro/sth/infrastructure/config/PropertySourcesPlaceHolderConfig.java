/*
 * Registers the configurer that resolves ${...} placeholders in bean definitions against the
 * environment's property sources.
 */
package cn.soldetro.sth.infrastructure.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
public class PropertySourcesPlaceHolderConfig {

    /**
     * Declared static so Spring can create this bean factory post-processor before instantiating
     * the configuration class itself.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        return new PropertySourcesPlaceholderConfigurer();
    }

}
