/*
 * Seeds the H2 database file edistddb.mv.db in the given directory on first run, copying a
 * classpath resource of the same name. An existing file is left alone, and a missing resource
 * leaves the directory unchanged without an error.
 */
package com.lorrenex.minit.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseCopy {

    private static final String DB_NAME = "edistddb";

    public void initialize(Path dbPath) throws IOException {
        if (isFirstRun(dbPath)) {
            copyInitialDatabase(dbPath);
        }
    }

    private boolean isFirstRun(Path dbPath) {
        Path dbFile = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
        try {
            // check if there is an H2 db
            return ! Files.exists(dbFile);
            }
        catch (Exception e) {
            log.error("Error copying database: {}", e.getMessage());
        }

        // This should never happen, but as a worst case return false
        return false;
    }

    private void copyInitialDatabase(Path dbPath) throws IOException {
        // getResourceAsStream returns null when the resource is not on the classpath, so the copy
        // is then skipped.
        try (InputStream is = getClass().getResourceAsStream(String.format("/%s.mv.db", DB_NAME))) {
            if (is != null) {
                Path target = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
                Files.copy(is, target);
            }
        }
    }
}
