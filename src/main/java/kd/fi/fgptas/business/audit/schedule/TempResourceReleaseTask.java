/*
 * Periodically removes leftover resources of original-document pre-audit records that have not
 * been modified for a number of days. Each run reads a checkpoint ID from the idi_param_config row
 * keyed preAuditTempResourceReleaseId and picks at most billCount pre-audit records whose ID is
 * above it and whose change time is before the cutoff; a record above it changed since the cutoff
 * keeps the pick below its own ID. It then collects their knowledge-model audit IDs and attachment
 * file URLs. removeKm retracts and deletes those audit records, and removeTempFile deletes the
 * files. Finally the checkpoint moves to the highest ID processed, so the next run continues after
 * it.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.util.CQAttachmentHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 原始单据预审计无用的临时资源释放的定时任务
 */
public class TempResourceReleaseTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(TempResourceReleaseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        log.info("临时资源清理定时任务参数：" + SerializationUtils.toJsonString(params));
        // 清理早于该天数修改的数据，以及每次处理的单据数量
        int days = NumberUtils.toInt((String) params.get("days"), 30);
        int billCount = NumberUtils.toInt((String) params.get("billCount"), 100);
        // 上一次比较到的ID，配置在通用参数中
        long preAuditId = 0;
        // 上一次比较到的ID
        DynamicObject generalConfig = BusinessDataServiceHelper
                .loadSingle("idi_param_config",
                        "param_val",
                        new QFilter[]{new QFilter("param_key", "=", "preAuditTempResourceReleaseId")});
        if (generalConfig != null) {
            String latestReleaseId = generalConfig.getString("param_val");
            log.info("上一次释放临时资源的ID：" + latestReleaseId);
            if (StringUtils.isNotEmpty(latestReleaseId)) {
                try {
                    preAuditId = Long.parseLong(latestReleaseId);
                } catch (Exception e) {
                    log.error("ID转换异常" + latestReleaseId);
                }
            }
        }
        // 时间范围条件
        Date timeBefore = new Date(System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L);
        // The cutoff uses long arithmetic, so large day counts do not overflow an int. For days =
        // 30 it lies 30 × 86,400,000 = 2,592,000,000 ms before now, and only records modified
        // strictly before it match.
        QFilter timeFilter = new QFilter("modifytime", "<", timeBefore);
        // ID范围条件
        QFilter preAuditFilter = new QFilter("id", ">", preAuditId);
        // A record past the checkpoint that changed since the cutoff holds the checkpoint below it,
        // so that record is still picked once it is old enough.
        List<Object> recentIdList = QueryServiceHelper.queryPrimaryKeys("fgptas_modal_pre_new",
                new QFilter[]{new QFilter("modifytime", ">=", timeBefore), preAuditFilter}, "id", 1);
        if (!recentIdList.isEmpty()) {
            preAuditFilter = preAuditFilter.and(new QFilter("id", "<", recentIdList.get(0)));
        }
        // 需要删除的原始单预审计数据ID
        List<Object> fidList = QueryServiceHelper.queryPrimaryKeys("fgptas_modal_pre_new",
                new QFilter[]{timeFilter, preAuditFilter},
                "id",
                billCount);
        // 没有需要释放的数据
        if (fidList == null || fidList.isEmpty()) {
            // When nothing is both old enough and past the checkpoint, the checkpoint is left
            // unchanged.
            return;
        }
        //　原始单预审表、原始单预审结果表数据
        DynamicObjectCollection modalPreCollection = QueryServiceHelper
                .query("fgptas_modal_pre_new",
                        "id,entryentity.attachurl, entryentity.kmid, entryentity.cvptaskid",
                        new QFilter[]{
                                new QFilter("id", "in", fidList.toArray()),
                        },
                        "id");

        // 需要处理的知识模型审计数据
        Set<Long> kmIdSet = new HashSet<>(10);
        // 需要处理的云影附件预审计数据
        Set<String> tempFileSaveUrlSet = new HashSet<>(10);
        // The query selects entry fields, so it yields one row per entry rather than one per
        // record, ordered by id.
        if (modalPreCollection != null) {
            for (DynamicObject modalPreEntry : modalPreCollection) {
                // 知识模型审计、CV审计数据ID
                long kmId = modalPreEntry.getLong("entryentity.kmid");
                // Zero means the entry has no linked audit record.
                if (kmId > 0L) {
                    kmIdSet.add(kmId);
                }
                // 云影数据
                String attachUrl = modalPreEntry.getString("entryentity.attachurl");
                String cvpTaskId = modalPreEntry.getString("entryentity.cvptaskid");
                // A URL is only collected when the entry has a CV task ID and the URL contains
                // "fgptas"; other attachments are left alone.
                if (StringUtils.isNotEmpty(cvpTaskId)) {
                    if (StringUtils.isNotEmpty(attachUrl)) {
                        if (attachUrl.contains("fgptas")) {
                            tempFileSaveUrlSet.add(attachUrl);
                        }
                    }
                }
                // Rows come sorted by id, so the last assignment leaves the largest processed ID,
                // which becomes the new checkpoint.
                preAuditId = modalPreEntry.getLong("id");
            }
        }
        // 处理知识模型审计
        removeKm(kmIdSet);
        // 处理临时文件
        removeTempFile(tempFileSaveUrlSet);
        // 更新最大ID
        if (generalConfig != null) {
            // Without a config row the checkpoint is never stored, so every run scans again from
            // ID 0.
            generalConfig.set("param_val", String.valueOf(preAuditId));
            SaveServiceHelper.save(new DynamicObject[]{generalConfig});
        }

    }

    /**
     * 删除知识模型审计相关数据
     */
    private void removeKm(Set<Long> kmIdSet) {
        // 没有需要处理的数据
        if (kmIdSet == null || kmIdSet.isEmpty()) {
            return;
        }
        // This looks up the current status of each collected ID; IDs that have no audit record
        // drop out here.
        DynamicObjectCollection kmCollection = QueryServiceHelper.query("fgptas_km_audit_gp",
                "id,status",
                new QFilter[]{new QFilter("id", "in", kmIdSet.toArray())});
        // 没有需要处理的数据
        if (kmCollection == null || kmCollection.isEmpty()) {
            return;
        }
        // 根据状态对ID分类
        Map<String, List<Long>> kmStatusIdListMap = kmCollection
                .stream()
                .collect(Collectors.groupingBy(km -> km.getString("status"),
                        Collectors.mapping(km -> km.getLong("id"), Collectors.toList())));
        // 已审核的数据，执行反审核操作
        List<Long> auditKmIdList = kmStatusIdListMap.get("C");
        // 待删除的知识模型审计数据ID
        List<Object> deleteKmIdList = new ArrayList<>(10);
        // Records with status "C" are unaudited first, which leaves them submitted ("B"), so they
        // are unsubmitted too. Only IDs whose operations succeeded are queued for deletion.
        if (auditKmIdList != null && !auditKmIdList.isEmpty()) {
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
                    "fgptas_km_audit_gp",
                    auditKmIdList.toArray(new Object[0]));
            deleteKmIdList.addAll(OperationServiceHelper.executeOperate("unsubmit", "fgptas_km_audit_gp",
                    unAuditResult.getSuccessPkIds().toArray()).getSuccessPkIds());
        }
        // 已提交的数据，执行反提交操作
        List<Long> commitKmIdList = kmStatusIdListMap.get("B");
        // Records with status "B" are unsubmitted, and again only the IDs that succeeded are kept.
        if (commitKmIdList != null && !commitKmIdList.isEmpty()) {
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit",
                    "fgptas_km_audit_gp",
                    commitKmIdList.toArray(new Object[0]));
            deleteKmIdList.addAll(unSubmitResult.getSuccessPkIds());
        }
        // 暂存的数据，直接删除
        List<Long> tempSaveKmIdList = kmStatusIdListMap.get("A");
        // Records with status "A" are queued for deletion without any prior operation; records
        // with any other status are never queued.
        if (tempSaveKmIdList != null && !tempSaveKmIdList.isEmpty()) {
            deleteKmIdList.addAll(tempSaveKmIdList);
        }
        // One delete operation covers all queued IDs, and its result is not checked.
        OperationServiceHelper.executeOperate("delete",
                "fgptas_km_audit_gp",
                deleteKmIdList.toArray(new Object[0]));
    }

    /**
     * 删除云影相关的临时文件
     */
    private void removeTempFile(Set<String> tempFileSaveUrlSet) {
        if (tempFileSaveUrlSet == null || tempFileSaveUrlSet.isEmpty()) {
            return;
        }

        for (String filePath : tempFileSaveUrlSet) {
            // Each URL is passed to CQAttachmentHelper.deleteFile once, because the set drops
            // duplicates shared by several entries.
            CQAttachmentHelper.deleteFile(filePath);
        }

    }
}
