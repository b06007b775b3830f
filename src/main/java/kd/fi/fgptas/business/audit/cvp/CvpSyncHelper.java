/*
 * Runs one synchronisation at a time of attachment templates and business ranges to the visual
 * recognition service, then records on each attachment template whether it still needs syncing.
 * syncCvp takes a distributed lock, resolves the model config and sets a cache flag. It then runs
 * the extraction sync and the classification sync and passes both result maps to
 * setAttachTemplateSyncStatus. That method loads the affected templates, sets their isneedsync
 * field, saves them and returns error messages keyed by template number. Any entry in that map
 * turns the overall success to false.
 */
package kd.fi.fgptas.business.audit.cvp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;
import kd.fi.fgptas.business.audit.cvp.pojo.SyncCvpResult;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 同步视觉识别服务帮助类
 */
public class CvpSyncHelper {
    /**
     * Every caller shares this lock path, so a second syncCvp call fails with a message instead of
     * running alongside the first.
     */
    private static final String SYNC_LOCK_PATH = "sync_cvp_lock";
    private static final Log log = LogFactory.getLog(CvpSyncHelper.class);

    /**
     * Key in the "fgptas" AppCache that holds "1" while the sync calls run; the finally block
     * removes it.
     */
    public static final String SYNC_DOING = "fgptasSyncBdToCVP";

    /**
     * 同步视觉识别服务
     */
    public static Map<String, Object> syncCvp(boolean isReplaceLlm, CvpLlmConfig cvpLlmConfig) {
        // Keys used: success, errorMsg, docMsgExtractResult, classifyResult and detail; callers
        // check success before reading the others.
        Map<String, Object> resultMap = new HashMap<>(4);
        try(DLock dLock = DLock.create(SYNC_LOCK_PATH)) {
            // tryLock(3000) gives up after a bounded wait rather than blocking until the running
            // sync ends, which leads to the "task in progress" branch.
            if (dLock.tryLock(3000)) {
                // A null argument means the stored audit-init configuration is used instead.
                cvpLlmConfig = cvpLlmConfig == null ? CvpLlmHelper.getAuditInitCvpConfig() : cvpLlmConfig;
                // If no configuration exists at all, the call returns before setting the cache
                // flag or calling either sync.
                if (cvpLlmConfig == null) {
                    resultMap.put("success", false);
                    resultMap.put("errorMsg", ResManager.loadKDString("请先完成【AI附件审核配置】中的视觉识别服务配置后再操作。","CvpSyncHelper_2", "fi-fgptas-business"));
                    return resultMap;
                }

                AppCache.get("fgptas").put(SYNC_DOING, "1");
                try {
                    //同步附件模板到视觉识别服务
                    Map<String, SyncCvpResult> docMsgExtractResultMap = CvpDocMsgExtractHelper.syncAttachTemplateToCvpMouldPlan(isReplaceLlm, cvpLlmConfig);

                    //同步业务范围到视觉识别服务
                    Map<String, SyncCvpResult> classifyResultMap = CvpDocClassifyHelper.syncDocClassify(isReplaceLlm, cvpLlmConfig);

                    resultMap.put("success", true);
                    resultMap.put("docMsgExtractResult", docMsgExtractResultMap);
                    resultMap.put("classifyResult", classifyResultMap);
                    // Both result maps are complete at this point, so template statuses reflect
                    // the extraction and the classification outcomes together.
                    Map<String, String> detailMap = setAttachTemplateSyncStatus(docMsgExtractResultMap, classifyResultMap);
                    resultMap.put("detail", detailMap);
                    // Both sync calls can return normally and still count as a failure; for
                    // example, one template whose classification failed gives detail {number:
                    // message} and success false.
                    if (!detailMap.isEmpty()) {
                        resultMap.put("success", false);
                    }
                } catch (Exception e) {
                    resultMap.put("success", false);
                    resultMap.put("errorMsg", String.format(ResManager.loadKDString("同步视觉识别服务异常：%1$s。","CvpSyncHelper_1", "fi-fgptas-business"), e.getMessage()));
                    log.error("同步视觉识别服务异常：" + e.getMessage(), e);
                } finally {
                    // Only the sync that set the flag clears it; a call refused the lock leaves
                    // the running sync's flag in place.
                    AppCache.get("fgptas").remove(SYNC_DOING);
                }
            } else {
                resultMap.put("success", false);
                resultMap.put("errorMsg", ResManager.loadKDString("存在同步中的任务，请稍后重试。","CvpSyncHelper_0", "fi-fgptas-business"));
            }
        }
        return resultMap;
    }

    /**
     * 设置附件模板同步到CVP状态
     */
    private static Map<String, String> setAttachTemplateSyncStatus(Map<String, SyncCvpResult> docMsgExtractResultMap, Map<String, SyncCvpResult> docClassifyResultMap) {
        // Maps template number to an error message; an empty map means every loaded template
        // synced.
        Map<String, String> resultMap = new HashMap<>(16);
        // Without classification results no template is loaded, changed or saved.
        if (docClassifyResultMap == null || docClassifyResultMap.isEmpty()) return resultMap;

        // Collects template numbers from the extraction result keys plus the template number lists
        // carried by each classification result, so templates that appear in only one of them are
        // still covered.
        Set<String> baseAttachTemplateSet = new HashSet<>();
        if (docMsgExtractResultMap != null && !docMsgExtractResultMap.isEmpty())
            baseAttachTemplateSet.addAll(docMsgExtractResultMap.keySet());
        for (Map.Entry<String, SyncCvpResult> docClassifyEntry : docClassifyResultMap.entrySet()) {
            List<String> attachTemplateNumberList = docClassifyEntry.getValue().getAttachTemplateNumberList();
            if (attachTemplateNumberList != null)
                baseAttachTemplateSet.addAll(attachTemplateNumberList);
        }

        if (baseAttachTemplateSet.isEmpty()) return resultMap;
        // Loads only the fields read or written below, filtered to the collected numbers.
        DynamicObject[] attachTemplates = BusinessDataServiceHelper.load("fgptas_attachtemplate", "id,number,isneedsync,linkbill", new QFilter[]{new QFilter("number", "in", baseAttachTemplateSet)});
        for (DynamicObject attachTemplate : attachTemplates) {
            String number = attachTemplate.getString("number");
            // An extraction failure decides the outcome on its own: the template is flagged for
            // resync and its classifications are not checked.
            SyncCvpResult syncCvpResult = docMsgExtractResultMap.get(number);
            if (syncCvpResult != null && !syncCvpResult.isSuccess()) {
                attachTemplate.set("isneedsync", "1");
                resultMap.put(number, ResManager.loadKDString("同步视觉识别服务文档信息提取失败。","CvpSyncHelper_3", "fi-fgptas-business"));
                continue;
            }
            DynamicObjectCollection linkBill = attachTemplate.getDynamicObjectCollection("linkbill");
            //判断关联业务范围对应的视觉识别服务文档分类是否同步成功
            String errorMsg = "";
            boolean syncSuccess = true;
            if (linkBill != null && !linkBill.isEmpty()) {
                // Takes the linked business entity ids from the linkbill rows, with duplicates
                // removed.
                Set<String> entityNumberSet = linkBill.stream().map(dyn -> dyn.getString("fbasedataid_id")).collect(Collectors.toSet());
                for (String entityNumber : entityNumberSet) {
                    SyncCvpResult classifyResult = docClassifyResultMap.get(entityNumber);
                    // A missing classification result counts as a failure, the same as a failed
                    // one. For example, with entities A and B where B failed, errorMsg names
                    // "IDI_B". When several fail, the message names the last one in set iteration
                    // order.
                    if (classifyResult != null && classifyResult.isSuccess()) continue;
                    errorMsg = String.format(ResManager.loadKDString("同步视觉识别服务文档分类%1$s失败。","CvpSyncHelper_4", "fi-fgptas-business"), CvpDocClassifyHelper.CVP_NUMBER_PREFIX + entityNumber);
                }
            } else {
                // Templates with no linked bill depend on the shared "generalNoLinkBill"
                // classification. Unlike the linked case, a missing entry here counts as success.
                SyncCvpResult generalSyncResult = docClassifyResultMap.get(CvpDocClassifyHelper.GENERAL_CLASSIFY_NUMBER);
                if (generalSyncResult != null && !generalSyncResult.isSuccess())
                    errorMsg = String.format(ResManager.loadKDString("同步视觉识别服务文档分类%1$s失败。","CvpSyncHelper_4", "fi-fgptas-business"), CvpDocClassifyHelper.CVP_NUMBER_PREFIX + CvpDocClassifyHelper.GENERAL_CLASSIFY_NUMBER);
            }

            if (StringUtils.isNotEmpty(errorMsg)) {
                syncSuccess = false;
                resultMap.put(number, errorMsg);
            }

            // Every loaded template is rewritten: "0" when synced, "1" when it needs another sync.
            attachTemplate.set("isneedsync", syncSuccess ? "0" : "1");
        }
        // Saves all loaded templates in one call, including those whose flag is unchanged.
        SaveServiceHelper.save(attachTemplates);
        return resultMap;
    }
}
