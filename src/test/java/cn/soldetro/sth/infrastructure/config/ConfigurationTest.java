/*
 * Checks how the configuration initializers layer property files and system properties into a
 * context's Environment, and how loading fails. Each scenario builds a fresh context as an
 * application starts it: profile, initializer, configuration classes, refresh. The Holder's
 * injected fields then show which source won each key. System properties set by a test are cleared
 * after it.
 */
package cn.soldetro.sth.infrastructure.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.soldetro.sth.infrastructure.config.web.InterfacesConfigurationPropertiesApplicationContextInitializer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;

public class ConfigurationTest {

    /**
     * Each field resolves one key during refresh.
     */
    public static class Holder {
        @Value("${app.base}")
        String base;
        @Value("${app.profile}")
        String profile;
        @Value("${app.override}")
        String override;
    }

    /** A context loaded by the initializer, as an application starts it. */
    public static AnnotationConfigApplicationContext context(
            ApplicationContextInitializer<ConfigurableApplicationContext> initializer, String profile, Class<?>... classes) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The profile is set before the initializer runs, because the profile-specific file is
        // chosen from it.
        if (profile != null) {
            context.getEnvironment().setActiveProfiles(profile);
        }
        // Running the initializer before refresh makes the loaded properties available to @Value
        // resolution.
        initializer.initialize(context);
        context.register(CommonApplicationContextConfig.class);
        context.register(classes);
        context.refresh();
        return context;
    }

    private static Holder load(ApplicationContextInitializer<ConfigurableApplicationContext> initializer, String profile) {
        // Closing the context leaves the returned Holder's injected values intact.
        try (AnnotationConfigApplicationContext context = context(initializer, profile, Holder.class)) {
            return context.getBean(Holder.class);
        }
    }

    @After
    public void clearSystemProperties() {
        // System properties are JVM-wide, so leaving them set would leak into later tests.
        System.clearProperty(ConfigurationPropertiesApplicationContextInitializer.OVERRIDE_PROPERTIES_LOCATION_PROPERTY_NAME);
        System.clearProperty("app.profile");
    }

    @Test
    public void baseThenProfileThenOverrideFiles() {
        // Base, profile and override files stack, each later file winning for the keys it defines.
        System.setProperty("config.override", "classpath:properties/override.xml");
        Holder holder = load(new ConfigurationPropertiesApplicationContextInitializer(), "springtest");
        assertEquals("base", holder.base);
        assertEquals("springtest", holder.profile);
        assertEquals("override", holder.override);

        // a file path resolves against the working directory, and the last file wins
        System.setProperty("config.override",
                "classpath:properties/override.xml,src/test/resources/WEB-INF/properties/interfaces-springtest.xml");
        assertEquals("interfaces", load(new ConfigurationPropertiesApplicationContextInitializer(), "springtest").override);
    }

    @Test
    public void aSystemPropertyOverridesALoadedKey() {
        // A system property outranks every loaded file for the same key.
        System.setProperty("app.profile", "system");

        assertEquals("system", load(new ConfigurationPropertiesApplicationContextInitializer(), "springtest").profile);
    }

    @Test
    public void theInterfacesFileIsAddedLast() {
        // This initializer adds the interfaces file last, so its override value wins without any
        // system property.
        Holder holder = load(new InterfacesConfigurationPropertiesApplicationContextInitializer(), "springtest");

        assertEquals("springtest", holder.profile);
        assertEquals("interfaces", holder.override);
    }

    @Test
    public void theProfileMayComeFromTheSpringProfilesActiveProperty() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The profile arrives only through a property source, not setActiveProfiles, and still
        // selects the springtest file.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.<String, Object>singletonMap(OverridablePropertiesFactoryBean.ACTIVE_PROFILES_ENV_NAME, "springtest")));

        // initialize alone, without refresh, puts the loaded keys into the Environment.
        new ConfigurationPropertiesApplicationContextInitializer().initialize(context);

        assertEquals("springtest", context.getEnvironment().getProperty("app.profile"));
    }

    /**
     * Drives OverridablePropertiesFactoryBean without a context and returns the
     * IllegalStateException message, or null when loading succeeds.
     */
    private static String loadError(String... profiles) throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        environment.setActiveProfiles(profiles);
        OverridablePropertiesFactoryBean factoryBean = new OverridablePropertiesFactoryBean();
        factoryBean.setEnvironment(environment);
        factoryBean.setResourceLoader(new DefaultResourceLoader());
        factoryBean.setPropertiesPaths(ConfigurationPropertiesApplicationContextInitializer.PROJECT_PROPERTIES_LOCATION);
        try {
            factoryBean.populateProperties();
            return null;
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void loadErrors() throws Exception {
        // No profile, two profiles and a profile without a project file each fail with their own
        // message.
        assertEquals("-Dspring.profiles.active=[profile] missing.", loadError());
        assertEquals("More than one active profile : springtest, develop", loadError("springtest", "develop"));
        assertEquals("Failed to load configuration properties. Resource - classpath:properties/project-nope.xml",
                loadError("nope"));
        try {
            // Through the initializer and a context, a missing profile surfaces with the general
            // load failure message.
            load(new ConfigurationPropertiesApplicationContextInitializer(), null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Failed to load configuration properties.", e.getMessage());
        }
    }
}
