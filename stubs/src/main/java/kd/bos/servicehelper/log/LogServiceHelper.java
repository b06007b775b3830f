/*
 * Stand-in for the host platform's operation-log service: entries are kept in memory and
 * printed to stderr.
 */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.OpLogAppInfo;

/**
 * Writes operation logs.
 */
public class LogServiceHelper {

    private static final List<OpLogAppInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Keeps info and prints it.
     */
    public static void addLog(OpLogAppInfo info) {
        LOGS.add(info);
        System.err.println("[oplog] " + info);
    }
}
