/*
 * Spring configuration that imports the placeholder-configurer setup and exposes a
 * ConfigurationProperties bean built from the injected Environment, which Spring sets before the
 * bean method runs.
 */
package cn.soldetro.sth.infrastructure.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

@Configuration
@Import(value = { PropertySourcesPlaceHolderConfig.class })
public class CommonApplicationContextConfig {

    @Autowired
    private Environment environment;

    @Bean
    public ConfigurationProperties configurationProperties() {
        return new ConfigurationProperties(this.environment);
    }
}
