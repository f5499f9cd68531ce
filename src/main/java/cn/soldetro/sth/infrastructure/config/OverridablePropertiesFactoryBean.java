/*
 * Produces one Properties object merged from XML property files whose locations may hold the
 * ${spring.profiles.active} placeholder. populateProperties resolves the profile and substitutes
 * it into each location. It then loads the files in order, so later keys overwrite earlier ones,
 * and replaces any loaded key that the environment also defines with the environment's value. A
 * ResourceLoader, an Environment and the paths must be present first. Inside a container they come
 * from injection and @PostConstruct; otherwise they come from the setters plus an explicit call.
 */
package cn.soldetro.sth.infrastructure.config;

import cn.soldetro.sth.infrastructure.util.SthIOUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class OverridablePropertiesFactoryBean implements FactoryBean<Properties> {

    private static final Logger log = LoggerFactory.getLogger(OverridablePropertiesFactoryBean.class);

    /**
     * Fallback property consulted only when the Environment reports no active profiles.
     */
    public static final String ACTIVE_PROFILES_ENV_NAME = "SPRING_PROFILES_ACTIVE";

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private Environment environment;

    private String[] propertiesPaths;

    /**
     * Null until populateProperties runs; afterwards the same instance is handed out by every
     * getObject call.
     */
    private Properties properties;

    @Override
    public Properties getObject() throws Exception {
        return this.properties;
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @PostConstruct
    protected void populateProperties() throws IOException {
        // The profile is resolved before the null-paths check, so a missing profile fails even
        // when no paths were set.
        String[] refinedPropertiesPaths = refinePropertiesPath();

        // Null means no paths were configured: the result is an empty Properties with no
        // environment override.
        if (refinedPropertiesPaths != null) {
            this.properties = loadPropertiesFromPaths(this.resourceLoader, refinedPropertiesPaths);
            overrideByEnvironment();
        } else {
            this.properties = new Properties();
        }
    }

    private String[] refinePropertiesPath() {
        // find activeProfile
        String profile = null;
        // Resolution order: the environment's active profiles first, then SPRING_PROFILES_ACTIVE.
        // With none at all, validateActiveProfile throws. With active profiles set, profile stays
        // null here and exactly one is required: {"dev"} gives "dev", while {"dev","test"} throws.
        String[] activeProfiles = this.environment.getActiveProfiles();
        if (ArrayUtils.isEmpty(activeProfiles)) {
            profile = this.environment.getProperty(ACTIVE_PROFILES_ENV_NAME);
        }
        if (SthStringUtils.isBlank(profile)) {
            validateActiveProfile(activeProfiles);
            profile = activeProfiles[0];
        }

        // replace the profile placeholder in the properties paths
        if (this.propertiesPaths != null && this.propertiesPaths.length > 0) {
            String[] refinedPropertiesPaths = new String[this.propertiesPaths.length];
            int count = 0;
            for (String propertiesPath : this.propertiesPaths) {
                refinedPropertiesPaths[count++] = getLocationWithProfile(propertiesPath, profile);
            }
            return refinedPropertiesPaths;
        } else {
            return null;
        }
    }

    protected String getLocationWithProfile(String location, String profile) {
        // Replaces every occurrence of the placeholder:
        // "classpath:properties/project-${spring.profiles.active}.xml" with profile "dev" becomes
        // "classpath:properties/project-dev.xml". Locations without the placeholder are returned
        // unchanged.
        return location.replaceAll("\\$\\{spring.profiles.active}", profile);
    }

    private void validateActiveProfile(String[] activeProfiles) {
        if (ArrayUtils.isEmpty(activeProfiles)) {
            throw new IllegalStateException(
                    String.format("-D%s=[profile] missing.", AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME));
        }

        if (activeProfiles.length > 1) {
            throw new IllegalStateException(
                    String.format("More than one active profile : %s", SthStringUtils.join(activeProfiles, ", ")));
        }
    }

    /**
     * 设置属性文件路径
     *
     * @param propertiesPaths
     *            属性文件路径
     */
    public void setPropertiesPaths(String... propertiesPaths) {
        this.propertiesPaths = propertiesPaths;
    }

    protected Properties loadPropertiesFromPaths(ResourceLoader resourceLoader, String[] paths) {
        Properties configurationProperties = new Properties();
        log.info("Configuration : property file paths to load - {}", paths);
        for (String path : paths) {
            log.info("Configuration : Processing properties file - {}", path);
            // getResource does not check existence, so a missing file surfaces as an IOException
            // from getInputStream. That is wrapped below, and one bad file stops the whole load.
            Resource resource = resourceLoader.getResource(path);
            InputStream is = null;
            try {
                is = resource.getInputStream();
                Properties properties = new Properties();

                // Expects the java.util.Properties XML format; a plain key=value file fails here
                // with an IOException.
                properties.loadFromXML(is);
                // Later files win on duplicate keys: base db.url=a followed by project db.url=b
                // leaves b.
                configurationProperties.putAll(properties);
            } catch (IOException ex) {
                log.error("Failed to load configuration properties. Resource - {} ", path, ex);
                throw new IllegalStateException("Failed to load configuration properties. Resource - " + path, ex);
            } finally {
                SthIOUtils.closeQuietly(is);
            }
        }
        // only the keys are logged, values may contain secrets
        log.info("Configuration : Loaded configuration properties : {}", configurationProperties.stringPropertyNames());
        return configurationProperties;
    }

    /**
     * 环境属性覆盖
     */
    public void overrideByEnvironment() {
        // Only keys already loaded from the files are considered, and environment-only keys are
        // never added. stringPropertyNames returns a separate set, so setProperty inside the loop
        // does not disturb iteration.
        for (String key : this.properties.stringPropertyNames()) {
            if (!this.environment.containsProperty(key)) {
                continue;
            }
            // For example, a file value server.port=8080 with -Dserver.port=9090 in the
            // environment becomes 9090.
            String overriddenValue = this.environment.getProperty(key);
            this.properties.setProperty(key, overriddenValue);
        }
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
