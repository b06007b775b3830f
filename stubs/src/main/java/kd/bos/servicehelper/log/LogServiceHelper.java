/*
 * Stand-in for the host platform's operation-log service: entries are printed to stderr.
 */
package kd.bos.servicehelper.log;

import kd.bos.log.api.OpLogAppInfo;

/**
 * Writes operation logs.
 */
public class LogServiceHelper {

    /**
     * Prints info.
     */
    public static void addLog(OpLogAppInfo info) {
        System.err.println("[oplog] " + info);
    }
}
