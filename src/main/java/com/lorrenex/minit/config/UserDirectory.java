/*
 * Resolves the folder named by a dot plus the app name under the user.home system property and
 * creates it when missing. A creation failure becomes an unchecked exception, so callers need no
 * try block.
 */
package com.lorrenex.minit.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The per-user data folder of an application: {@code <user.home>/.<appName>}, created when missing.
 */
public class UserDirectory {

    private UserDirectory() {
    }

    public static Path getAppDataDirectory(String appName) {
        Path dir = Path.of(System.getProperty("user.home"), "." + appName);
        try {
            // createDirectories also succeeds when the folder already exists and returns the path,
            // so every call may go through here.
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create data folder " + dir, e);
        }
    }
}
