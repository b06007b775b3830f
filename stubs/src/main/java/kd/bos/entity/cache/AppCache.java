/*
 * Stand-in for the host platform's app cache: in-memory key-value regions, one per app, with an
 * optional expiry per entry.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache region of one app.
 */
public class AppCache {

    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

    /** Values with their expiry time in ms since the epoch (Long.MAX_VALUE: none). */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /**
     * Returns the region of app appKey.
     */
    public static AppCache get(String appKey) {
        return REGIONS.computeIfAbsent(appKey, k -> new AppCache());
    }

    /**
     * Returns the value of key, or null when it is absent or expired.
     */
    public <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return type.cast(entry[0]);
    }

    /**
     * Keeps value under key without expiry.
     */
    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    /**
     * Keeps value under key for timeoutSeconds seconds.
     */
    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
