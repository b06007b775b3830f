/*
 * Stand-in for the host platform's metrics reporter: each record is printed to stderr.
 */
package kd.bos.government.observe;

import java.util.Map;

/**
 * Records metrics.
 */
public class ObserveReporter {

    /**
     * Prints one line with the metric, its labels, the count and the time taken.
     */
    public static void record(String app, String group, String metricName, Object extra, Map<String, String> labels,
                              long count, long costMillis) {
        System.err.println("[metric] " + app + " " + metricName + " " + labels + " count=" + count
                + " cost=" + costMillis + "ms");
    }
}
