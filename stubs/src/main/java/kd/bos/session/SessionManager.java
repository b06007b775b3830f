/*
 * Stand-in for the host platform's session manager: a CSRF token per session, made on first use.
 */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session data.
 */
public class SessionManager {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /**
     * Returns the CSRF token of session globalSessionId.
     */
    public static String getCSRFTokenValue(String globalSessionId) {
        return TOKENS.computeIfAbsent(globalSessionId, k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
