/*
 * Runs before the Spring context refreshes and loads XML property files into its environment. It
 * builds an ordered list of locations: the base file, the profile-specific project file, then any
 * paths from the config.override system property. It hands them to an
 * OverridablePropertiesFactoryBean that it configures by hand, with the context as resource
 * loader. The merged Properties become one property source. Any load failure stops startup with an
 * IllegalStateException.
 */
package cn.soldetro.sth.infrastructure.config;

import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 加载配置文件:<br>
 * 1. project-base.xml<br>
 * 2. project-${spring.profiles.active}.xml<br>
 * 3. -Dconfig.override 指定的配置文件<br>
 * 后加载的配置覆盖先加载的配置<br>
 */
public class ConfigurationPropertiesApplicationContextInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final Logger log = LoggerFactory
            .getLogger(ConfigurationPropertiesApplicationContextInitializer.class);

    /**
     * Name under which the merged properties are registered in the environment's property sources.
     */
    public static final String CONFIGURATION_PROPERTIES_SOURCE_NAME = "_sth_configuration_properties_property_source_";

    public static final String BASE_PROPERTIES_LOCATION = "classpath:properties/project-base.xml";

    public static final String PARENT_PROPERTIES_LOCATION = "classpath:properties/parent-${spring.profiles.active}.xml";

    public static final String PROJECT_PROPERTIES_LOCATION = "classpath:properties/project-${spring.profiles.active}.xml";

    public static final String OVERRIDE_PROPERTIES_LOCATION_PROPERTY_NAME = "config.override";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Collect configuration file paths
        List<String> paths = new ArrayList<>();
        // Populate configuration files
        addPropertiesPaths(paths);

        // Populate configuration override properties if any
        populateConfigOverride(paths);

        // The factory bean is created here rather than by Spring, so @Autowired and @PostConstruct
        // do not apply. The three setters must supply everything before populateProperties is
        // called, because profile resolution reads the environment.
        OverridablePropertiesFactoryBean configurationFactoryBean = new OverridablePropertiesFactoryBean();
        configurationFactoryBean.setPropertiesPaths(paths.toArray(new String[paths.size()]));
        configurationFactoryBean.setResourceLoader(applicationContext);
        configurationFactoryBean.setEnvironment(applicationContext.getEnvironment());

        try {
            // getObject returns null until this call has run, so the order of these two lines
            // matters.
            configurationFactoryBean.populateProperties();
            Properties configurationProperties = configurationFactoryBean.getObject();
            // Added last, so that the other property sources take precedence
            // over the configuration properties.
            PropertiesPropertySource propertySource = new PropertiesPropertySource(
                    CONFIGURATION_PROPERTIES_SOURCE_NAME, configurationProperties);
            applicationContext.getEnvironment().getPropertySources().addLast(propertySource);
            // The log shows the active profiles joined with commas, for example "dev". If there
            // are none, it falls back to the SPRING_PROFILES_ACTIVE property value.
            log.info("Configuration : Project Configuration loaded for profile {}", SthStringUtils.defaultIfEmpty(
                    SthStringUtils.join(applicationContext.getEnvironment().getActiveProfiles(), ","),
                    applicationContext.getEnvironment().getProperty(OverridablePropertiesFactoryBean.ACTIVE_PROFILES_ENV_NAME)));
        } catch (Exception e) {
            log.error("Failed to load configuration properties. Resources - {}", paths, e);
            // Callers get only this message; the cause and the full path list appear in the error
            // log line above.
            throw new IllegalStateException("Failed to load configuration properties.");
        }
    }

    /**
     * 添加配置文件位置
     *
     * @param paths
     */
    protected void addPropertiesPaths(List<String> paths) {
        // Order decides precedence, because each file's keys overwrite those loaded before it.
        // Override paths are appended after these, so they win. The method is protected so a
        // subclass can change the list.
        paths.add(BASE_PROPERTIES_LOCATION);
        paths.add(PROJECT_PROPERTIES_LOCATION);

    }

    private void populateConfigOverride(List<String> paths) {
        // Read from JVM system properties (-Dconfig.override=...) only, not from the Spring
        // environment.
        String overridePropertyResourcePaths = System.getProperty(OVERRIDE_PROPERTIES_LOCATION_PROPERTY_NAME);
        log.info("{} : {}", OVERRIDE_PROPERTIES_LOCATION_PROPERTY_NAME, overridePropertyResourcePaths);

        // A null or empty value adds no override files.
        if (SthStringUtils.isEmpty(overridePropertyResourcePaths)) {
            return;
        }

        // Entries are comma-separated and kept in their given order, so a later override file
        // beats an earlier one; entries are not trimmed.
        for (String overridePropertyResourcePath : overridePropertyResourcePaths.split(",")) {
            addConfigOverridePropertiesToPaths(paths, overridePropertyResourcePath);
        }

    }

    private void addConfigOverridePropertiesToPaths(List<String> paths, String overridePropertyResourcePath) {
        // Any entry containing "classpath:" is passed through unchanged. Any other entry is a
        // filesystem path resolved against the working directory, so "conf/app.xml" run from
        // /opt/app becomes "file:/opt/app/conf/app.xml".
        if (overridePropertyResourcePath.contains("classpath:")) {
            paths.add(overridePropertyResourcePath);
        } else {
            String overridePropertyFileFullPath = new File(overridePropertyResourcePath).getAbsolutePath();
            log.info("Configuration : config.override Full Path : {}", overridePropertyFileFullPath);
            paths.add("file:" + overridePropertyFileFullPath);
        }
    }

}
