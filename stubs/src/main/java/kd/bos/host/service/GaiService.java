/*
 * Stand-in for the host platform's AI knowledge-base service: ingestion of a knowledge-base
 * record into the vector store (KmChunks).
 */
package kd.bos.host.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Knowledge-base ingestion.
 */
public class GaiService {

    private static final Log log = LogFactory.getLog(GaiService.class);

    /**
     * Cuts the text (inputcontent_tag) of the knowledge-base record kmId into chunks for the
     * vector search and sets the record's upload status to S. Returns false when the record does
     * not exist.
     */
    public static boolean createSource(String appNumber, String repoType, String kmId, String options) {
        DynamicObject km = BusinessDataServiceHelper.loadSingle(Long.parseLong(kmId), KmChunks.KM_ENTITY);
        if (km == null) {
            log.error("createSource: knowledge-base record {} not found", kmId);
            return false;
        }
        int count = KmChunks.put(km.getLong("id"), km.getString("inputcontent_tag"));
        km.set("uploadstatus", "S");
        SaveServiceHelper.save(new DynamicObject[]{km});
        log.info("createSource {} {}: record {} split into {} chunks", appNumber, repoType, kmId, count);
        return true;
    }
}
