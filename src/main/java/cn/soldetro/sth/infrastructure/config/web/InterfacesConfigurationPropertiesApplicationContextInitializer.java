/*
 * Adds an interfaces XML properties file, whose name depends on the active Spring profile, to the
 * base initializer's list of property file paths. The parent's paths are added first, so the
 * interfaces file always comes last in the list.
 */
package cn.soldetro.sth.infrastructure.config.web;

import cn.soldetro.sth.infrastructure.config.ConfigurationPropertiesApplicationContextInitializer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfacesConfigurationPropertiesApplicationContextInitializer extends ConfigurationPropertiesApplicationContextInitializer {
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(InterfacesConfigurationPropertiesApplicationContextInitializer.class);

    /**
     * Interfaces properties file location.
     */
    public static final String INTERFACES_PROPERTIES_LOCATION = "WEB-INF/properties/interfaces-${spring.profiles.active}.xml";

    @Override
    protected void addPropertiesPaths(List<String> paths) {
        super.addPropertiesPaths(paths);

        // The placeholder stays unresolved here; with active profile dev the path would name
        // interfaces-dev.xml.
        paths.add(INTERFACES_PROPERTIES_LOCATION);
    }

}
