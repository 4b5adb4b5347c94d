/*
 * Unchecked exception that only carries a message and, optionally, the underlying cause.
 */
package com.lorrenex.minit.config;

public class LicenseNotActivatedException extends RuntimeException {

    public LicenseNotActivatedException(String message) {
        super(message);
    }

    public LicenseNotActivatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
