/*
 * Reconciles one attachment type's rows in a stored pre-processing record ("entryentity") with the
 * bill's current attachments, then runs the subclass's processing and an audit call.
 * processMultiModal removes rows whose attachment is gone and adds rows for new attachments,
 * saving after each step. It then calls enhance and, if enabled, seal OCR and tamper detection.
 * processBillAudit checks that the record exists and then calls gptCall. Both phases run their
 * steps through doRunnable, which stops at the first step that marks the shared result failed or
 * throws. The helper and type must be set first, and modalPreResult is replaced after every save
 * or reload so later steps see the newest copy.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessRetryScope;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.seal.SealHelper;
import kd.fi.fgptas.business.audit.tamper.TamperDetectionHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

/**
 * 模态作业的抽象类，定义了处理多模态的基本流程。
 */
public abstract class AbsBillAudit {

    /**
     * 不同模态的预处理结果数据。
     */
    protected DynamicObject modalPreResult;
    /**
     * 本次处理的附件类型
     */
    protected String type;
    /**
     * Supplies the attachment list, the stored pre-result and the run parameters; every phase
     * dereferences it, so it must be set before either process method is called.
     */
    protected BillAttachPreProcessHelper billAttachPreProcessHelper;
    /**
     * One result object shared by all steps and returned by both process methods; a step reports
     * failure by setting success to false, which stops doRunnable before the next step.
     */
    protected final BillAuditResult result = new BillAuditResult();
    private static final Log log = LogFactory.getLog(AbsBillAudit.class);
    /**
     * Assigned through setContext; OcrBillAudit reads it for the parameter and the audit config.
     */
    protected FGPTASAuditHelper context;
    protected DynamicObject auditConfig;
    protected DynamicObject billAudit;

    /**
     * Starts out successful, so a step only has to mark failure and never has to confirm success.
     */
    public AbsBillAudit() {
        result.setSuccess(true);
    }

    public void setContext(FGPTASAuditHelper context) {
        this.context = context;
    }

    /**
     * 单据内部的附件来源（附件面板与附件字段），绑定时需要记录相对路径、访问地址和预览地址。
     */
    private static final Set<String> INNER_SOURCE = new HashSet<>(Arrays.asList(
            AttachmentSource.ATTACHMENT.getSource(),
            AttachmentSource.ATTACHMENT_FIELD.getSource()
    ));

    /**
     * 根据不同的模态类型执行多模态处理操作。
     */
    public final BillAuditResult processMultiModal() {
        // Fetched once and passed to exclusion, binding and enhance, so all three work on the same
        // list; afterEnhance fetches its own copy.
        List<Map<String, Object>> attachInfos = billAttachPreProcessHelper.getAttachInfosByType(type);

        // Must run before the steps because excludeAttachment dereferences modalPreResult at once;
        // a null record there throws, and doRunnable turns that into an unexpected-error result.
        loadSingleModalPreResult();

        // Exclusion runs before binding so that binding compares against the rows that survived,
        // and each save reassigns modalPreResult so the next step works on the persisted object.
        doRunnable(
                new NamedRunnable("excludeAttachment", () -> excludeAttachment(attachInfos)),
                new NamedRunnable("bindAttachment", () -> bindAttachment(attachInfos)),
                new NamedRunnable("enhance", () -> enhance(attachInfos)),
                new NamedRunnable("afterEnhance", this::afterEnhance)
        );
        return result;
    }

    /**
     * 执行单据审核操作。
     */
    public final BillAuditResult processBillAudit() {
        // checkModalPreResult marks failure when no record exists, so doRunnable returns before
        // gptCall runs.
        doRunnable(
                new NamedRunnable("checkModalPreResult", this::checkModalPreResult),
                new NamedRunnable("gptCall", this::gptCall)
        );
        return result;
    }

    /**
     * 从预处理帮助类中加载预处理结果
     */
    private void loadSingleModalPreResult() {
        modalPreResult = billAttachPreProcessHelper.getModalPreResult();
    }

    /**
     * 检查预处理结果是否存在，确保预处理结果存在后再进入后续处理。
     */
    protected void checkModalPreResult() {
        loadSingleModalPreResult();
        // A missing record means pre-processing never produced one for this bill; the failure flag
        // halts the remaining steps.
        if (modalPreResult == null) {
            result.setSuccess(false);
            result.setError(AuditErrorCode.MODAL_PROCESSOR_NOT_STARTED);
        }
    }

    public void setBillAttachPreProcessHelper(BillAttachPreProcessHelper billAttachPreProcessHelper) {
        this.billAttachPreProcessHelper = billAttachPreProcessHelper;
    }

    /**
     * 剔除无关附件。例如单据中同时包含图片、PDF、音频等多种类型的附件，但当前正在处理的是“文档”类型的附件。这时候就需要把与“文档”无关的附件信息删除。
     *
     * @param attachInfos 当前类型的附件列表，这些附件将不会被移除。
     */
    protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
        // A null or empty list becomes an empty one, so the grouping below yields an empty map and
        // every top-level row of this type is removed.
        if (attachInfos == null || attachInfos.isEmpty()) {
            log.error("no image attachment");
            attachInfos = new ArrayList<>(0);
        }
        // attPkId is turned into a string with String.valueOf so it can be compared with the
        // string uniqueid of each row.
        Map<String/* source */, Set<String>/* fileIds */> groupFileIdSet = attachInfos.stream()
                .collect(Collectors.groupingBy(attach -> (String) attach.get("source"),
                        Collectors.mapping(attach -> String.valueOf(attach.get("attPkId")), Collectors.toSet())));

        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entry.iterator();
        while (iterator.hasNext()) {
            DynamicObject attach = iterator.next();
            String attachType = attach.getString("attachtype");
            if (!attachType.equals(type)) {
                // 其他类型的附件不在此次处理的目标范围内。
                continue;
            }
            if (StringUtils.isNotEmpty(attach.getString("parentuniqueid"))) {
                // 子级附件不在此处过滤
                continue;
            }
            String source = attach.getString("source");
            String uniqueId = attach.getString("uniqueid");
            Set<String> fileIdSet = groupFileIdSet.get(source);
            // A row is removed when its source has no current attachments or its uniqueid is
            // missing from them; for current infos {A: {"1","2"}}, rows (A,"1"), (A,"3") and
            // (B,"1") of this type leave only (A,"1").
            boolean needRemove = fileIdSet == null || !fileIdSet.contains(uniqueId);
            log.info("附件分类{}中的文件{}是否需要移除：{}", source, uniqueId, needRemove);
            if (needRemove) {
                // Removing through the iterator keeps the loop valid while the collection shrinks.
                iterator.remove();
            }
        }
        // 移除所属父级已不存在的子级附件
        Set<String> survivedUniqueIds = entry.stream()
                .filter(e -> StringUtils.isEmpty(e.getString("parentuniqueid")))
                .map(e -> e.getString("uniqueid"))
                .collect(Collectors.toSet());
        // Only top-level ids of all types are collected, so a child row is dropped when its parent
        // was removed above, and also when its parent is itself a child row.
        entry.removeIf(attach -> {
            String parentId = attach.getString("parentuniqueid");
            return StringUtils.isNotEmpty(parentId) && !survivedUniqueIds.contains(parentId);
        });

        // 保存剔除后的结果
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
    }

    /**
     * 绑定附件
     *
     * @param attachInfos 附件信息列表，每个元素是一个包含附件信息的Map对象。
     *                    Map中应包含以下键值对：
     *                    - "source": 当前附件的来源。
     *                    - "name": 附件的名称。
     *                    - "attPkId": 附件的主键ID。
     */
    protected void bindAttachment(List<Map<String, Object>> attachInfos) {
        // No current attachments means nothing to add, and the save is skipped.
        if (attachInfos.isEmpty()) {
            log.info("the image attachments are ready.");
            return;
        }

        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        // Built once before the loop from rows of every type, including child rows; because rows
        // added below are not put into it, two infos with the same source and attPkId both add a
        // row.
        Map<String/*source*/, Set<String>/*attachId*/> preResultMap = entry.stream()
                .collect(Collectors.groupingBy(e -> e.getString("source"),
                        Collectors.mapping(e -> e.getString("uniqueid"), Collectors.toSet())));

        for (Map<String, Object> attachInfo : attachInfos) {
            String source = (String) attachInfo.get("source");
            Set<String> fileIdSet = preResultMap.getOrDefault(source, new HashSet<>());
            String fileId = String.valueOf(attachInfo.get("attPkId"));
            // Only attachments with no row for the same source and id get a new row; existing rows
            // keep their status and data.
            if (!fileIdSet.contains(fileId)) {
                DynamicObject newEntry = entry.addNew();
                String fileName = (String) attachInfo.get("name");
                log.info(String.format("绑定附件 fileId = %s, fileName = %s", fileId, fileName));
                newEntry.set("attachname", fileName);
                // New rows start with the NEW analysis status and are tagged with the current
                // type, so the next exclusion treats them as in scope.
                newEntry.set("ocrstatus", PictureAnalysisStatus.NEW.getValue());
                newEntry.set("source", source);
                newEntry.set("attachtype", type);
                newEntry.set("uniqueid", fileId);

                String relativeUrl = (String) attachInfo.get("relativeUrl");
                // Inner and external-system sources store relative path, access url and preview
                // url even when those are null; image-system stores only a non-empty relative
                // path; any other source stores none of them.
                if (INNER_SOURCE.contains(source) || AttachmentSource.EXTERNAL_SYSTEM.getSource().equals(source)) {
                    newEntry.set("relativepath", relativeUrl);
                    newEntry.set("attachurl", attachInfo.get("url"));
                    newEntry.set("previewurl", attachInfo.get("previewurl"));
                }
                // 影像系统只需要相对路径
                else if (AttachmentSource.IMAGE_SYSTEM.getSource().equals(source) && StringUtils.isNotEmpty(relativeUrl)) {
                    newEntry.set("relativepath", relativeUrl);
                }
            }
        }
        // The saved copy replaces the in-memory record so enhance receives the persisted row data.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
    }

    /**
     * 启动多模态处理。
     */
    protected abstract void enhance(List<Map<String, Object>> attachInfos);

    /**
     * 是否启用印章OCR。
     * <p>
     * 默认返回false，支持印章OCR的子类可重写此方法。
     */
    protected boolean isSealOcrEnabled() {
        return false;
    }

    /**
     * 是否启用防篡改处理。
     * <p>
     * 默认返回true（是否检测由附件模板的支付记录篡改检测开关决定），不支持防篡改的子类可重写此方法。
     */
    protected boolean isTamperDetectionEnabled() {
        return true;
    }

    /**
     * 多模态处理结束后，如果启用了相应的配置，则执行对应的处理策略。
     * <p>
     * 注意：印章和防篡改处理执行前，都会重新加载一遍预处理结果。
     */
    protected void afterEnhance() {
        // Fetches a fresh list instead of reusing the one from processMultiModal. Seal OCR runs
        // where a subclass turns it on and tamper detection unless a subclass turns it off; each
        // helper then acts only on the entries whose template asks for it.
        List<Map<String, Object>> attachInfos = billAttachPreProcessHelper.getAttachInfosByType(type);
        if (isSealOcrEnabled()) {
            // Reloading first makes the seal step read what enhance persisted, not the in-memory
            // copy; the helper's return value then replaces modalPreResult.
            reloadModalPreResult();
            modalPreResult = SealHelper.handleSealOcr(modalPreResult, attachInfos);
        }
        if (isTamperDetectionEnabled()) {
            // Reloaded again so tamper detection starts from the stored record rather than the
            // seal step's in-memory result.
            reloadModalPreResult();
            modalPreResult = TamperDetectionHelper.handleTamperDetection(modalPreResult);
        }
    }

    /**
     * Rows never pre-processed always qualify; otherwise ALL retries every row, PARTIAL only rows
     * whose status counts as failed, and any other scope value, null included, none.
     */
    protected boolean shouldRetry(DynamicObject entry) {
        String auditElementStatus = entry.getString("auditelementstatus");
        if (StringUtils.isEmpty(auditElementStatus)) {
            // 没有预处理过的肯定是要处理的
            return true;
        } else {
            String retryScope = billAttachPreProcessHelper.getParameter().getRetryScope();
            if (PreProcessRetryScope.ALL.getScope().equals(retryScope)) {
                return true;
            } else if (PreProcessRetryScope.PARTIAL.getScope().equals(retryScope)) {
                return AuditElementStatus.isFailed(auditElementStatus);
            } else {
                return false;
            }
        }
    }

    /**
     * 根据附件信息中的source与uniqueid字段在modalPreResult中的entryentity中查找匹配附件
     *
     * @param attach 附件信息
     * @return 如找到则返回附件对象，否则返回null。
     */
    protected DynamicObject findEntry(Map<String, Object> attach) {
        String source = (String) attach.get("source");
        String fileId = String.valueOf(attach.get("attPkId"));
        // Linear scan that returns the first row matching both source and uniqueid; a null attPkId
        // becomes the text "null" and matches only a row with that uniqueid.
        Optional<DynamicObject> firstItem = modalPreResult.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(e -> source.equals(e.getString("source")) && fileId.equals(e.getString("uniqueid")))
                .findFirst();
        return firstItem.orElse(null);
    }

    /**
     * 在给定的附件信息列表中查找与指定附件实体匹配的附件信息。
     *
     * @param entry 目标附件实体，用于匹配的目标属性包括“source”和“uniqueid”。
     * @param attachInfoList 附件信息列表，其中每个元素是一个包含附件信息的Map。
     * @return 如果找到匹配的附件信息，则返回对应的Map；如果未找到，则返回null。
     */
    protected Map<String, Object> findAttach(DynamicObject entry, List<Map<String, Object>> attachInfoList) {
        String entrySource = entry.getString("source");
        String uniqueId = entry.getString("uniqueid");
        // Mirror of findEntry in the other direction: returns the first info whose source and
        // string id match the row, or null when none do.
        for (Map<String, Object> attach : attachInfoList) {
            String attachSource = (String) attach.get("source");
            if (attachSource.equals(entrySource)) {
                String fileId = String.valueOf(attach.get("attPkId"));
                if (uniqueId.equals(fileId)) {
                    return attach;
                }
            }
        }
        return null;
    }

    /**
     * 检查给定的字符串是否为有效的JSON格式。
     *
     * @param auditElementResult 需要检查的字符串，可能是一个JSON字符串。
     * @return 如果字符串是有效的JSON格式返回 `true`，否则返回 `false`。
     */
    protected boolean isValidJSON(String auditElementResult) {
        // Null, empty or whitespace-only text counts as invalid without being parsed.
        if (auditElementResult == null || auditElementResult.trim().isEmpty()) {
            return false;
        }
        try {
            JSONObject.parseObject(auditElementResult); // 如果解析失败，说明不是有效的JSON格式
            return true;
        } catch (JSONException jsonException) {
            return false;
        }
    }

    /**
     * 根据bill_id 获取最新的 modalPreResult
     */
    protected void reloadModalPreResult() {
        // Reloads by the current record's billid, so modalPreResult must already be loaded; the
        // loaded object replaces it entirely.
        QFilter billIdFilter = new QFilter("billid", "=", modalPreResult.getLong("billid"));
        modalPreResult = BusinessDataServiceHelper.loadSingle(
                "fgptas_modal_pre_new", new QFilter[] { billIdFilter });
    }

    /**
     * 依次执行一组 Runnable，并捕获异常。
     * 如果其中一步返回失败（result.setSuccess(false)），将执行 {@link #beforeFailureReturn()} 并提前结束。
     * 执行过程中会记录每个步骤的耗时，并将结果统一记录到日志中。
     *
     * @param runs 命名的 Runnable 列表，每个 Runnable 对应一个具体处理步骤。
     */
    private void doRunnable(NamedRunnable... runs) {
        // LinkedHashMap keeps the timings in step order for the final log line.
        Map<String, Long> times = new LinkedHashMap<>(runs.length);
        String name = "";
        long startAll = System.currentTimeMillis();
        try {
            // start is taken once before the loop, so each recorded time is cumulative; steps
            // taking 100 ms and 50 ms are logged as 100 and 150.
            long start = System.currentTimeMillis();
            for (NamedRunnable run : runs) {
                // The label is built before the step runs so the catch block can name the step
                // that threw.
                name = getClass().getSimpleName() + "#" + run.name
                        + "#bill-" + billAttachPreProcessHelper.getParameter().getEntityId();
                run.run();
                times.put(type + "#" + run.name, System.currentTimeMillis() - start);
                if (!result.isSuccess()) {
                    log.error("fail to " + name);
                    beforeFailureReturn();
                    // Overwrites the entry so the logged time also covers beforeFailureReturn.
                    times.put(type + "#" + run.name, System.currentTimeMillis() - start);
                    return;
                }
            }
        } catch (Throwable ex) {
            // Any Throwable, Errors included, ends the sequence; the step label and the full stack
            // trace go into the error code stored on the result.
            log.error("fail to " + name + "\n", ex);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorCode errorCode = AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(name + ":\n" + sw);
            result.setSuccess(false);
            result.setError(errorCode);
            beforeFailureReturn();
        } finally {
            // Runs after normal completion, early failure and exceptions alike, so beforeFinally
            // is called exactly once per phase.
            beforeFinally();
            times.put(type + "#total", System.currentTimeMillis() - startAll);
            log.info("附件审核#" + type + "耗时:" + times);
        }
    }

    /**
     * Hook that subclasses can override; it runs once at the end of every doRunnable call,
     * whatever the outcome.
     */
    protected void beforeFinally() {

    }

    /**
     * 执行GPT调用。
     */
    @Deprecated
    protected abstract void gptCall();

    /**
     * 处理失败时返回之前的最后动作。
     */
    protected void beforeFailureReturn() {
    }

    /**
     * 一个空实现，用于在没有有效处理需求的情况下作为占位符。
     * 继承自AbsBillAudit类，重写了enhance和gptCall方法以不执行任何操作，并在beforeFinally中将结果重置为成功。
     */
    public static final AbsBillAudit NullBillAudit = new AbsBillAudit() {
        @Override
        protected void enhance(List<Map<String, Object>> attachInfos) {
        }

        @Override
        protected void gptCall() {
        }

        @Override
        protected void beforeFinally() {
            // Because this reset runs in the finally block, the placeholder always reports success
            // with no error, even when a step failed or threw, such as a missing record in
            // checkModalPreResult; as one static instance, its helper, type and result are shared
            // by every caller.
            this.result.setSuccess(true);
            this.result.setError(null);
        }
    };

    /**
     * 是一个辅助静态类，用于定义一个带有名称的可运行对象。
     * 这个类封装了一个使用Runnable接口的对象，并允许为其命名以便于日志记录和调试目的。
     */
    private static class NamedRunnable {
        String name;
        Runnable runnable;


        /**
         * The name is used both in the log label and as part of the timing key.
         */
        public NamedRunnable(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        public void run() {
            runnable.run();
        }
    }

}
