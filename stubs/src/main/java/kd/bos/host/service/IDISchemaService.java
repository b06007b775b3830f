/*
 * Stand-in for the host platform's data-insight schema service. It runs no schema: each call is
 * logged and kept in memory, where calls() shows it.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs the insight schemas of a bill.
 */
public class IDISchemaService {

    private static final Log log = LogFactory.getLog(IDISchemaService.class);

    private static final List<Map<String, Object>> CALLS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs the schemas of the bill's page (entity entityNumber, bill entityId).
     */
    public static void executeSchemaByPageId(Object entityId, String entityNumber, String s3, Map<String, Object> ext) {
        record("executeSchemaByPageId", entityId, entityNumber, null, ext);
    }

    /**
     * Runs the listed schemas on the bill (entity entityNumber, bill entityId).
     */
    public static void executeSchemaByList(Object entityId, String entityNumber, List<String> schemaNumbers, String s4, Map<String, Object> ext) {
        record("executeSchemaByList", entityId, entityNumber, schemaNumbers, ext);
    }

    /**
     * The calls made so far, oldest first, each with method, entityId, entityNumber,
     * schemaNumbers (null for a page call) and ext.
     */
    public static List<Map<String, Object>> calls() {
        return CALLS;
    }

    private static void record(String method, Object entityId, String entityNumber, List<String> schemaNumbers, Map<String, Object> ext) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", method);
        call.put("entityId", entityId);
        call.put("entityNumber", entityNumber);
        call.put("schemaNumbers", schemaNumbers == null ? null : new ArrayList<>(schemaNumbers));
        call.put("ext", new LinkedHashMap<>(ext));
        CALLS.add(call);
        log.info("IDISchemaService.{}: {}", method, call);
    }
}
