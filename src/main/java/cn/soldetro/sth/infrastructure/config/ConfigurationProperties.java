/*
 * Wraps the Spring Environment that configuration properties were loaded into, fixed at
 * construction.
 */
package cn.soldetro.sth.infrastructure.config;

import org.springframework.core.env.Environment;

/**
 * Holds the Environment into which the configuration properties were loaded.
 */
public class ConfigurationProperties {

    private final Environment environment;

    public ConfigurationProperties(Environment environment) {
        this.environment = environment;
    }
}
