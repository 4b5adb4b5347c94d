/*
 * Keeps one settings file from the data folder in memory. The constructor reads it once if it
 * exists, get and set touch only the in-memory Properties, and nothing reaches the disk until save
 * rewrites the whole file.
 */
package com.lorrenex.minit.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * User settings kept as a properties file in the application's data folder.
 */
@Slf4j
public class UserSettings {

    private final Path file;
    private final Properties properties = new Properties();

    public UserSettings(String appName, String fileName) {
        this.file = UserDirectory.getAppDataDirectory(appName).resolve(fileName);
        // A missing file is not an error: the settings simply start empty.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // A read failure is only logged, and the object goes on with whatever was loaded,
                // possibly nothing.
                log.error("Failed to load settings {}: {}", file, e.getMessage());
            }
        }
    }

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void set(String key, String value) {
        properties.setProperty(key, value);
    }

    public void save() {
        // newOutputStream truncates an existing file, so each save replaces all earlier contents
        // with the current properties.
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "User settings");
        } catch (IOException e) {
            log.error("Failed to save settings {}: {}", file, e.getMessage());
        }
    }
}
