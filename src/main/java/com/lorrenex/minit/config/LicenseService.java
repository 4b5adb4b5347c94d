package com.lorrenex.minit.config;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads and validates the JWT license token persisted in {@link UserSettings}.
 *
 * <p>Token is a JWT. This service only decodes the payload; the signature
 * is not verified.
 */
@Slf4j
public class LicenseService {

    private static LicenseService instance;

    private String appName = "";

    private boolean  proLicense = false;
    private LicenseInfo licenseInfo = null;

    /**
     * Decoded JWT payload fields.
     *
     * @param application value of the {@code application} claim
     * @param email   value of the {@code email} claim (empty string if absent)
     * @param license  value of the {@code license} claim (e.g. "pro")
     * @param expires  value of the {@code expires} claim (Unix timestamp)
     */
    public static final class LicenseInfo {
        public final String application;
        public final String email;
        public final String license;
        public final long   expires;
        public final String expiresFormatted;

        public LicenseInfo(String application, String license, long expires) {
            this(application, "", license, expires);
        }

        public LicenseInfo(String app, String email, String license, long expires) {
            this.application = app;
            this.email       = email.isEmpty() ? "" : email;
            this.license     = license;
            this.expires     = expires;
            this.expiresFormatted = LocalDateTime.ofInstant(
                    Instant.ofEpochSecond(expires), ZoneId.systemDefault())
                    .format(US_DATE_FORMAT);
        }
    }

    /**
     * Result of attempting to apply a new license token.
     */
    public static final class TokenValidationResult {
        public final boolean valid;
        public final String  message;   // empty on success, human-readable error otherwise

        private TokenValidationResult(boolean valid, String message) {
            this.valid   = valid;
            this.message = message;
        }

        static TokenValidationResult ok()                {
            return new TokenValidationResult(true, "");
        }

        static TokenValidationResult error(String msg)   {
            return new TokenValidationResult(false, msg);
        }
    }

    public static final String JWT_TOKEN_KEY = "jwt.token";

    private static final DateTimeFormatter US_DATE_FORMAT =
            DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** @return the singleton; creates it if necessary. */
    public static LicenseService getInstance() {
        if (instance == null) {
            instance = new LicenseService();
        }
        return instance;
    }

    private LicenseService() {
    }

    /**
     * Initialises from persisted settings.
     *
     * @param userSettings the persisted user settings store
     */
    public void initialize(UserSettings userSettings) {
        Properties buildInfo = ConfigLoader.loadProperties("build-info.properties");
        appName = buildInfo.getProperty("app.name", "").trim();
        log.info("License service initialized, expected app name: '{}'", appName);

        String token = userSettings.get(JWT_TOKEN_KEY, "").trim();
        if (token.isEmpty()) {
            log.info("No license token found \u2014 running in Basic mode");
            return;
        }

        TokenValidationResult result = applyToken(token);
        if (!result.valid) {
            log.warn("Saved license token is not valid: {}", result.message);
        }
    }

    /**
     * Verifies the supplied token against all constraints and, on success,
     * activates Pro mode in memory.
     *
     * <p>Validation rules:
     * <ul>
     *   <li>Token is a well-formed three-part JWT with a decodable payload</li>
     *   <li>{@code application} matches the built-in {@code app.name} when one is set</li>
     *   <li>{@code expires} is not in the past</li>
     *   <li>{@code license} is "pro" (case-insensitive)</li>
     * </ul>
     *
     * @param token   raw JWT string
     * @return a {@link TokenValidationResult} describing success or the first failure
     */
    public TokenValidationResult applyToken(String token) {
        Optional<LicenseInfo> decoded = decodeToken(token);
        if (decoded.isEmpty()) {
            proLicense = false;
            licenseInfo = null;
            return TokenValidationResult.error("Token is invalid or malformed.");
        }

        LicenseInfo info = decoded.get();

        // 1. Application name must match
        if (!appName.isEmpty() && !appName.equalsIgnoreCase(info.application)) {
            log.warn("App name mismatch: expected '{}', token contains '{}'", appName, info.application);
            proLicense = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token is for application \"" + info.application
                            + "\", but this application is \"" + appName + "\".");
        }

        // 2. Token must not be expired
        long nowEpoch = Instant.now().getEpochSecond();
        if (info.expires < nowEpoch) {
            log.warn("License token expired on {}", info.expiresFormatted);
            proLicense = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "License token expired on " + info.expiresFormatted + ".");
        }

        // 3. License type must be "pro"
        if (!"pro".equalsIgnoreCase(info.license)) {
            log.warn("License type is not pro: {}", info.license);
            proLicense = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token does not grant a Pro license (type: \"" + info.license + "\").");
        }

        // Token passed all checks
        proLicense = true;
        licenseInfo = info;
        log.info("Pro license active, expires {}", info.expiresFormatted);
        return TokenValidationResult.ok();
    }

    /**
     * Attempts to decode JWT payload claims without verifying the signature.
     *
     * @param token raw JWT string
     * @return decoded {@link LicenseInfo}, or empty if the token is malformed
     */
    public Optional<LicenseInfo> decodeToken(String token) {
        if (token == null || token.isBlank()) return Optional.empty();

        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return Optional.empty();
        }

        try {
            byte[] payloadBytes = Base64.getUrlDecoder().decode(padBase64(parts[1]));
            String payload = new String(payloadBytes, StandardCharsets.UTF_8);
            log.debug("JWT payload: {}", payload);

            String appName = extractString(payload, "application");
            String license = extractString(payload, "license");
            long   expires = extractLong(payload, "expires");

            if (appName == null || license == null || expires == 0) {
                log.warn("JWT payload missing required fields: {}", payload);
                return Optional.empty();
            }

            String email = extractString(payload, "email");
            if (email == null) {
                email = "";
            }

            return Optional.of(new LicenseInfo(appName, email, license, expires));
        }
        catch (Exception e) {
            log.warn("Failed to decode JWT token: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /** Removes the active license and reverts to Basic mode in memory. */
    public void clear() {
        proLicense = false;
        licenseInfo = null;
    }

    /** @return {@code true} if a valid Pro license is currently active. */
    public boolean isProLicense() {
        return proLicense;
    }

    /** @return decoded license details, or {@code null} if Basic mode is active. */
    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    // ── private helpers ────────────────────────────────────────────────────

    /** Pads a Base64url string so its length is a multiple of 4. */
    private static String padBase64(String s) {
        int rem = s.length() % 4;
        return rem == 0 ? s : s + "=".repeat(4 - rem);
    }

    /**
     * Extracts a string value for {@code key} from a JSON object.
     * Works on simple flat JSON without full parsing.
     */
    private static String extractString(String json, String key) {
        Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Extracts a long value for {@code key} from a JSON object.
     * Works on simple flat JSON without full parsing.
     */
    private static long extractLong(String json, String key) {
        Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)");
        Matcher m = p.matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }
}
