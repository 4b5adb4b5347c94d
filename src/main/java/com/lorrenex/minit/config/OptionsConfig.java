/*
 * Persists four user options in a properties file inside the per-user app data directory. The
 * constructor loads the file once, if it exists, and getters then read only the in-memory copy,
 * filling in defaults: empty strings for both directories, false for deleting inputs and true for
 * the CSV header. Each setter updates memory and then rewrites the whole file. Load and save
 * failures are only logged, so the in-memory values stay usable.
 */
package com.lorrenex.minit.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OptionsConfig {

    public static final String CONFIG_FILE = "options.properties";
    public static final String KEY_INPUT_DIR  = "input.directory";
    public static final String KEY_OUTPUT_DIR = "output.directory";
    public static final String KEY_DELETE_INPUT_FILES = "delete.input.files.on.done";
    public static final String KEY_PRODUCE_CSV_HEADER = "produce.csv.header.line";

    private final Properties properties;
    private final File configFile;

    public OptionsConfig() {
        // Uses the same "minit" app data directory that RecentFilesConfig resolves for its own
        // file.
        this(RecentFilesConfig.createForAppName("minit"));
    }

    /**
     * Package-private so a test can point the options at another directory.
     */
    OptionsConfig(File configDir) {
        this.configFile = new File(configDir, CONFIG_FILE);
        this.properties = new Properties();
        loadFromFile();
    }

    private void loadFromFile() {
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            }
            catch (IOException e) {
                log.error("Failed to load options: {}", e.getMessage());
            }
        }
    }

    public String getInputDirectory() {
        return properties.getProperty(KEY_INPUT_DIR, "");
    }

    public String getOutputDirectory() {
        return properties.getProperty(KEY_OUTPUT_DIR, "");
    }

    public void setInputDirectory(String path) {
        // Null becomes an empty string because Properties rejects null values, and the getter
        // treats empty as unset.
        properties.setProperty(KEY_INPUT_DIR, path == null ? "" : path);
        writeFile();
    }

    public void setOutputDirectory(String path) {
        properties.setProperty(KEY_OUTPUT_DIR, path == null ? "" : path);
        writeFile();
    }

    public boolean isDeleteInputFilesOnDone() {
        // parseBoolean yields true only for "true" in any case; any other stored text reads as
        // false.
        return Boolean.parseBoolean(properties.getProperty(KEY_DELETE_INPUT_FILES, "false"));
    }

    public void setDeleteInputFilesOnDone(boolean delete) {
        properties.setProperty(KEY_DELETE_INPUT_FILES, String.valueOf(delete));
        writeFile();
    }

    /**
     * Whether the CSV output should begin with a header line. Defaults to true.
     */
    public boolean isProduceCsvHeader() {
        return Boolean.parseBoolean(properties.getProperty(KEY_PRODUCE_CSV_HEADER, "true"));
    }

    public void setProduceCsvHeader(boolean produce) {
        properties.setProperty(KEY_PRODUCE_CSV_HEADER, String.valueOf(produce));
        writeFile();
    }

    private void writeFile() {
        try (OutputStream out = new FileOutputStream(configFile)) {
            // store replaces the file with every current property and a comment line, not just the
            // changed key.
            properties.store(out, "Mini Translator options");
        } catch (IOException e) {
            log.error("Failed to save options: {}", e.getMessage());
        }
    }
}
