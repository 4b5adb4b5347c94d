/*
 * Keeps a list of up to MAX_RECENT file paths, newest first, stored as one comma-joined value in a
 * properties file in the per-user app data directory. The constructor loads the file once. load()
 * turns the stored value back into a list, and addFile() works on a list the caller passes in. A
 * caller therefore reads with load() and then hands that list to addFile(), which reorders it,
 * caps it and saves it through save().
 */
package com.lorrenex.minit.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecentFilesConfig {

    private static final String CONFIG_FILE = "recent_files.properties";
    public static final int MAX_RECENT = 20;
    private static final String KEY_RECENT_FILES = "recent.files.list";

    private final Properties properties;
    final File configFile;

    public RecentFilesConfig() {
        this(createForAppName("minit"));
    }

    RecentFilesConfig(File configDir) {
        this.configFile = new File(configDir, CONFIG_FILE);
        this.properties = new Properties();
        loadFromFile();
    }

    /**
     * A failed directory creation is ignored here; the later write then fails and that failure is
     * logged by writeFile.
     */
    public static RecentFilesConfig forTest(File appDir) {
        try {
            Files.createDirectories(appDir.toPath());
        } catch (IOException ignored) {
            // caught by calls on real config file
        }
        return new RecentFilesConfig(appDir);
    }

    static File createForAppName(String appName) {
        return UserDirectory.getAppDataDirectory(appName).toFile();
    }

    private void loadFromFile() {
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                properties.load(input);
            }
            catch (IOException e) {
                log.error("Failed to load recent files config: {}", e.getMessage());
            }
        }
    }

    public List<String> load() {
        // A missing key or an empty value gives a new empty, mutable list.
        String rawFiles = properties.getProperty(KEY_RECENT_FILES, "");
        if (rawFiles.isEmpty()) {
            return new ArrayList<>();
        }

        // Blank pieces are dropped, so "a, ,b" loads as [a, b].
        String[] split = rawFiles.split(",");
        List<String> result = new ArrayList<>(split.length);
        for (String s : split) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    public void addFile(String absolutePath, List<String> current) {
        List<String> updated = new ArrayList<>(current);
        // Removing first moves a repeated path to the front instead of duplicating it: adding "a"
        // to [b, a] gives [a, b].
        updated.remove(absolutePath);
        updated.add(0, absolutePath);
        // With 20 entries already present, adding a new path makes 21, and the oldest, last entry
        // is cut off.
        if (updated.size() > MAX_RECENT) {
            updated = updated.subList(0, MAX_RECENT);
        }
        save(updated);
    }

    public void save(List<String> files) {
        String joined = String.join(",", files);
        properties.setProperty(KEY_RECENT_FILES, joined);
        writeFile(joined);
    }

    private void writeFile(String val) {
        try (OutputStream out = new FileOutputStream(configFile)) {
            properties.store(out, "Recently processed EDI files");
        } catch (IOException e) {
            log.error("Failed to save recent files config: {}", e.getMessage());
        }
    }
}
