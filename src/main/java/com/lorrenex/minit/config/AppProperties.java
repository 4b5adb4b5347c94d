/*
 * Singleton holding application.properties merged with build-info.properties, created eagerly at
 * class load; a key present in both files takes the build-info value because that file is merged
 * second.
 */
package com.lorrenex.minit.config;

import java.util.Properties;

public class AppProperties {
    private static AppProperties instance = new AppProperties();
    private Properties props;

    private AppProperties() {
        this.props = ConfigLoader.loadProperties("application.properties");
        this.props.putAll(ConfigLoader.loadProperties("build-info.properties"));
    }

    public static AppProperties getInstance() {
        return instance;
    }

    public String get(String key) {
        return props.getProperty(key);
    }
}
