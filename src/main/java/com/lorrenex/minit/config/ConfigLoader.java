package com.lorrenex.minit.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads properties files from the classpath.
 */
@Slf4j
public class ConfigLoader {

    private ConfigLoader() {
    }

    /** Returns the classpath resource {@code name} as Properties, empty when it is absent. */
    public static Properties loadProperties(String name) {
        Properties props = new Properties();
        try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            log.error("Failed to load {}: {}", name, e.getMessage());
        }
        return props;
    }
}
