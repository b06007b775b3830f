/*
 * Sends a bill's attachments to an external document classification service and turns the replies
 * into audit elements stored on the preprocessing result rows. The inherited modalPreResult record
 * is the shared state. Nearly every step reads its "entryentity" rows, edits them in place, saves
 * with saveRequiresNew and replaces modalPreResult with the returned copy, so later steps must
 * re-read the collection. excludeAttachment drops rows that are not in the final attachment list,
 * and bindAttachment copies external files into attachment storage. enhance submits classification
 * tasks in batches, records the task ids on rows, waits, and then polls for results. A result can
 * add rows: one per mixed-paste plan, one per Excel sheet, and one child row per image inside a
 * sheet.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.PreProcessRetryScope;
import kd.fi.fgptas.business.audit.cvp.CvpDocClassifyHelper;
import kd.fi.fgptas.business.audit.cvp.CvpDocMsgExtractHelper;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.audit.util.CQAttachmentHelper;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.fi.fgptas.business.enums.ErrorStep;
import kd.fi.fgptas.business.enums.ErrorType;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

/**
 * Subclass of AbsBillAudit that relies on the inherited modalPreResult and
 * billAttachPreProcessHelper fields and overrides the base hooks, leaving gptCall empty.
 */
public class CvpBillAudit extends AbsBillAudit {

	private static final Log log = LogFactory.getLog(CvpBillAudit.class);

	/**
	 * 单据模型 - 附件模板
	 */
	private static final String ATTACH_TEMPLATE_ENTITY = "fgptas_attachtemplate";

	/**
	 * 返回的errorCode
	 *   0 - 成功
	 */
	private static final int ERROR_CODE_SUCCESS = 0;

	/**
	 * 单据附件来源
	 */
	private static final Set<String> INNER_SOURCE = new HashSet<>(
	    Arrays.asList(AttachmentSource.ATTACHMENT.getSource(), AttachmentSource.ATTACHMENT_FIELD.getSource()));

	/**
	 * 构造函数
	 *
	 * @param helper 预处理帮助类
	 */
	public CvpBillAudit(BillAttachPreProcessHelper helper) {
		// The helper supplies the run parameters read later: the retry scope and the entity number
		// used to pick a classifier.
		this.billAttachPreProcessHelper = helper;
	}

	/**
	 * CVP关闭篡改检测
	 */
	@Override
	protected boolean isTamperDetectionEnabled() {
		return false;
	}

	/**
	 * 排除非选定附件 - 删除审核结果对应的无效附件行
	 * @param attachInfos 附件信息
	 */
	@Override
	protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
		// A null or empty list becomes an empty list, so every group lookup below returns null and
		// every top-level row is removed.
		if (attachInfos == null || attachInfos.isEmpty()) {
			attachInfos = new ArrayList<>(0);
		}
		// 最终送审的附件列表分组
		Map<String, Set<String>> groupFileIdSet = attachInfos.stream().collect(
		    Collectors.groupingBy(attach -> (String) attach.get("source"), Collectors.mapping(attach -> attach.get("attPkId") + "", Collectors.toSet())));
		// 当前单据已保存的附件
		DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
		// An explicit iterator is used so rows can be removed while walking. Child rows, which
		// have a parentuniqueid, are skipped here and are dropped later only if their parent is
		// gone.
		for (Iterator<DynamicObject> iterator = entry.iterator(); iterator.hasNext();) {
			DynamicObject attach = iterator.next();
			if (StringUtils.isNotEmpty(attach.getString("parentuniqueid")))
				continue;
			//不是顶层附件不处理，交给parentuniqueid统一处理
			// 分类
			String source = attach.getString("source");
			// 附件ID
			String uniqueId = attach.getString("uniqueid");
			// 对应的最终附件列表
			Set<String> fileIdSet = groupFileIdSet.get(source);
			//不在范围内，表示需要删除
			boolean needRemove = fileIdSet == null || !fileIdSet.contains(uniqueId);
			log.info("附件分类{}中的文件{}是否需要移除：{}", source, uniqueId, needRemove);
			if (!needRemove) {
				continue;
			}
			// The row is removed before the file check, so it disappears even when its stored copy
			// is not deleted.
			iterator.remove();

			// 智能识别删除的不处理其它系统转存的文件，避免删除鉴权文件
			if (!INNER_SOURCE.contains(source)) {
				// Rows from INNER_SOURCE reference files owned by the bill itself, so this branch
				// never deletes them; only other sources can point to copies made by this module.
				String attachUrl = attach.getString("attachurl");
				//包含fgptas的路径为审核转存的文件，可删除
				if (attachUrl != null && attachUrl.contains("fgptas")) {
					log.info("删除转存的附件：" + attachUrl);
					// Only URLs containing "fgptas" are treated as copies stored by the audit; any
					// other URL is left in place.
					CQAttachmentHelper.deleteFile(attachUrl);
				}
			}
		}
		// 删除没有选取的 parentuniqueid 附件
		Set<String> survivedUniqueIds = entry.stream().filter(e -> StringUtils.isEmpty(e.getString("parentuniqueid")))
				.map(e -> e.getString("uniqueid"))
				.collect(Collectors.toSet());
		// survivedUniqueIds holds the uniqueids of top-level rows still present. If parent P was
		// removed above, every row with parentuniqueid P is removed here too.
		entry.removeIf(attach -> {
			String parentId = attach.getString("parentuniqueid");
			return StringUtils.isNotEmpty(parentId) && !survivedUniqueIds.contains(parentId);
		});
		// Saved in a new transaction, and the returned copy replaces modalPreResult so that later
		// steps start from the stored state.
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
	}

	/**
	 * 保存附件
	 *
	 * @param attachInfos 附件信息
	 */
	@Override
	protected void bindAttachment(List<Map<String, Object>> attachInfos) {
		// The base class binds first. The list must not be null, since isEmpty is called on it
		// right after.
		super.bindAttachment(attachInfos);
		// No attachments means no download or upload is attempted.
		if (attachInfos.isEmpty()) {
			return;
		}

		// 检查单据上面的附件是否已经保存到附件管理，没有的话保存到附件管理
		saveAttachments(attachInfos);
	}

	/**
	 * 检查单据上面的附件是否已经保存到附件管理，没有的话保存到附件管理
	 *
	 * @param attachInfos 附件信息
	 */
	private void saveAttachments(List<Map<String, Object>> attachInfos) {
		// Walks every row, child rows included. Inner-source rows are skipped because their files
		// already live in attachment management.
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			String attachSource = entry.getString("source");
			// 单据上附件字段传递过来的附件就是在附件管理里面的附件，不需要重复保存
			if (INNER_SOURCE.contains(attachSource))
				continue;
			String attachPath = entry.getString("relativepath");
			String attachUrl = entry.getString("attachurl");
			// checkFileExist judges from relativepath and attachurl whether the stored copy is
			// already there; only rows whose file is missing are downloaded and uploaded.
			boolean isFileExist = CQAttachmentHelper.checkFileExist(attachPath, attachUrl);
			log.info("attachPath={}，attachUrl={}，文件是否存在{}", attachPath, attachUrl, isFileExist);
			if (!isFileExist) {
				// 文件保存到附件管理
				String attachName = entry.getString("attachname");
				// The matching entry in attachInfos supplies the original download url. A row
				// without a match is logged and left unchanged.
				Map<String, Object> attachInfo = findAttach(entry, attachInfos);
				if (attachInfo == null) {
					log.info(attachName + "没有找到对应的附件信息");
					continue;
				}
				// 原始下载链接
				String url = attachInfo.get("url") + "";
				String uploadPath = null;
				String savePath = null;
				// try-with-resources closes the download stream whether the upload succeeds or
				// throws.
				try (InputStream is = HttpUtil.getInputStreamByHttpUrl(url)) {
					try {
						// Names may arrive URL-encoded, so they are decoded before the storage
						// path is built from them.
						attachName = URLDecoder.decode(attachName, "UTF-8");
					} catch (Exception e) {
						log.info("文件名解码异常，attachName = " + attachName);
						// 如果文件名解码异常，使用时间戳加原始后缀作为文件名
						String suffix = attachName.contains(".") ? attachName.substring(attachName.lastIndexOf(".")) : "";
						// The fallback keeps the last extension: a name ending in ".pdf" becomes
						// the current millis followed by ".pdf", and a name with no dot gets no
						// suffix.
						attachName = System.currentTimeMillis() + suffix;
					}
					// 附件上传到附件服务器
					savePath = CQAttachmentHelper.getKnlFileUploadPath(attachName);
					// attachurl is set to the planned save path before the upload and set again
					// after it succeeds.
					entry.set("attachurl", savePath);
					uploadPath = CQAttachmentHelper.uploadAttachmentFile(attachName, savePath, is);
				} catch (Exception e) {
					log.error(attachName + "上传到附件系统失败", e);
					// Any failure in download, decoding or upload marks only this row failed with
					// FILE_SAVE_ERROR and the stack trace; the loop then moves on to the next row.
					AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP,
						PreProcessError.FILE_SAVE_ERROR, Arrays.toString(e.getStackTrace()));
					entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
					entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
					continue;
				}
				// On success the row points to the stored copy. relativepath holds the path
				// returned by the upload, and later steps use it as the URL sent for
				// classification and as the key for matching results.
				entry.set("relativepath", uploadPath);
				entry.set("attachurl", savePath);
				entry.set("attachname", attachName);
			}
		}
		// One save covers every row changed in the loop, failed rows included.
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
	}

	/**
	 * cvp智能分类
	 *
	 * @param attachInfos 附件信息
	 */
	@Override
	protected void enhance(List<Map<String, Object>> attachInfos) {
		// With no attachments, nothing is submitted and nothing is polled.
		if (attachInfos.isEmpty()) {
			return;
		}
		// 判断重试类型
		String retryScope = billAttachPreProcessHelper.getParameter().getRetryScope();
		// 判断是否全部都要重试
		boolean isAll = PreProcessRetryScope.ALL.getScope().equals(retryScope);
		// 如果全部都要重试，则直接替换原有的附件信息
		// 如果重试失败的，则获取失败的分类信息，并更新预处理结果表，然后进行更新分类结果信息
		if (!isAll) {
			// For any scope other than ALL, results of earlier tasks are fetched first without
			// waiting. Rows whose tasks have finished are therefore settled before the code
			// decides which rows still need a new submission.
			getCvpResultAndTransferAuditElementResult(0);
		}
		// 获取预处理结果主体信息
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		// 再次判断是否需要重试的附件信息
		Set<String> retryUniqueIds = new HashSet<>(8);
		// retryUniqueIds is filled as a side effect with "source_uniqueid" keys. fileUrls holds
		// the relativepath of each top-level row to resubmit.
		Set<String> fileUrls = collectRetryFileUrls(retryUniqueIds, entryEntity);

		//如果没有需要重试的文件，直接获取任务结果
		if (fileUrls.isEmpty()) {
			// Nothing to resubmit: wait 5 seconds, then poll the tasks already recorded on rows.
			getCvpResultAndTransferAuditElementResult(5);
			return;
		}

		// 清理旧的子分录
		removeDerivedEntriesForRetry(retryUniqueIds);

		// 批量提交视觉文档分类接口，通过附件路径进行关联
		String entityNumber = billAttachPreProcessHelper.getParameter().getEntityNumber();
		// The classifier number is derived from the bill's entity number. Without one, every
		// collected URL is marked failed with CVP_DOC_CLASSIFY_NOT_FOUND and the method ends
		// without polling.
		String classifyNumber = CvpDocClassifyHelper.getCvpDocClassifyByEntityNumber(entityNumber);
		if (StringUtils.isEmpty(classifyNumber)) {
			// 没有视觉文档分类，将文件标记为失败
			batchSetFailed(PreProcessError.CVP_DOC_CLASSIFY_NOT_FOUND, "", fileUrls);
			return;
		}

		// URL放入列表
		List<String> fileUrlList = new ArrayList<>(fileUrls);
		// 每次批量任务调用cvp最多50个url，按批次提交
		int batchSize = 50; // 每批处理50个url
		// Links each submitted relativepath to its batch's task id. URLs from failed batches never
		// enter it, so they keep the failure set by batchSetFailed.
		Map<String, String> urlTaskIdMap = new HashMap<>(fileUrlList.size());// 用于任务提交后，记录url和任务ID的集合

		// Batches hold at most 50 URLs. For example, 120 URLs give subList ranges 0-50, 50-100 and
		// 100-120, logged as batches 1/3, 2/3 and 3/3.
		for (int i = 0; i < fileUrlList.size(); i += batchSize) {
			List<String> batch = fileUrlList.subList(i, Math.min(i + batchSize, fileUrlList.size()));
			// 调用cvp视觉文档分类接口
			JSONObject result = new JSONObject();
			try {
				log.info("调用视觉文档分类接口，参数：classiferNumber = {}，urls = {}，批次 {}/{}", classifyNumber, batch,
						(i / batchSize) + 1, (int) Math.ceil((double) fileUrlList.size() / batchSize));
				// Positional arguments are the classifier number, two empty strings and the URL
				// batch. The reply is a JSON string whose data field holds the task id.
				String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService",
						"createClassifyFilesTask", new Object[] { classifyNumber, "", "", batch });
				log.info("调用视觉文档分类接口，结果：" + resultStr);
				result = JSONObject.parseObject(resultStr);
			} catch (Exception e) {
				// A thrown call fails only this batch's rows, and the loop continues with the next
				// batch.
				batchSetFailed(PreProcessError.CVP_MSERVICE_CALL_EXCEPTION, Arrays.toString(e.getStackTrace()), new HashSet<>(batch));
				continue;
			}
			// A missing errorCode counts as -1, so a reply without it is handled as a failed call.
			int errorCode = (int) result.getOrDefault("errorCode", -1);
			if (ERROR_CODE_SUCCESS != errorCode) {
				batchSetFailed(PreProcessError.CVP_MSERVICE_CALL_FAILED, result.toJSONString(), new HashSet<>(batch));
				continue;
			}
			// 获取任务ID
			String taskId = result.getString("data");
			// All URLs in one batch share a single task id.
			for (String url : batch) {
				urlTaskIdMap.put(url, taskId);
			}
		}
		// 更新预处理结果列表数据-taskid
		if (!urlTaskIdMap.isEmpty()) {
			// Submitted rows are stored as FAILED with CVP_PROCESSING. shouldRetry does not retry
			// that error code on a partial retry, and polling collects failed rows, so these rows
			// are picked up when results are fetched rather than submitted again.
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP,
					PreProcessError.CVP_PROCESSING, "");
			String errMsg = SerializationUtils.toJsonString(errorInfo);
			// 获取最新状态
			entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
			entryEntity.forEach(entry -> {
				String attachPath = entry.getString("relativepath");
				// Rows are matched by relativepath, so every row carrying the submitted path
				// receives the task id.
				if (urlTaskIdMap.containsKey(attachPath)) {
					entry.set("cvptaskid", urlTaskIdMap.get(attachPath));
					//显示为失败，外部前端可避免重复执行
					entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
					entry.set("auditelementresult_tag", errMsg);
				}
			});
			// 保存当前状态
			modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
		}
		//前面提交任务后，相当于人为间隔5s中
		getCvpResultAndTransferAuditElementResult(5);
	}

	/**
	 * 清理旧的子分录，每个需要重试的附件只保留一条分录
	 *
	 * @param retryUniqueIds 需要重试的uniqueid集合
	 */
	private void removeDerivedEntriesForRetry(Set<String> retryUniqueIds) {
		// 重新获取最新数据
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		// 删除需要重试附件的子分录
		entryEntity.removeIf(entry -> {
			// Child rows whose "source_parentuniqueid" key is marked for retry are dropped,
			// because the new classification recreates them.
			String parentUniqueId = entry.getString("parentuniqueid");
			if (StringUtils.isEmpty(parentUniqueId)) {
				return false;
			}
			// Same key format as collectRetryFileUrls, so parent and child rows of one attachment
			// map to one key.
			String key = entry.getString("source") + "_" + parentUniqueId;
			return retryUniqueIds.contains(key);
		});

		// 每个需要重试的附件只保留第一条分录
		Map<String, Boolean> kept = new HashMap<>(retryUniqueIds.size());
		// Among top-level rows of each retried attachment only the first survives. Earlier copies
		// made for sheets or mixed-paste plans share its source and uniqueid, so they are removed.
		for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext();) {
			DynamicObject entry = iterator.next();
			String key = entry.getString("source") + "_" + entry.getString("uniqueid");
			if (retryUniqueIds.contains(key)) {
				// 保留第一条
				if (kept.containsKey(key)) {
					// 删除后面几条
					iterator.remove();
					continue;
				}
				// The kept row is reset to mixseq 0 so that it acts as the main row again before
				// results rebuild any copies.
				kept.put(key, true);
				// 设置为主要分录记录信息
				entry.set("mixseq", 0);
				String attachName = entry.getString("attachname");
				// Undoes the suffix added by copyEntryForSheet: "reportsheet2.xlsx" becomes
				// "report.xlsx", and stacked suffixes such as "asheet2sheet3.xlsx" all go, giving
				// "a.xlsx".
				if (attachName != null && attachName.matches(".*sheet\\d+\\.\\w+$")) {
					String suffix = attachName.substring(attachName.lastIndexOf("."));
					String nameWithoutSuffix = attachName.substring(0, attachName.lastIndexOf("."));
					String cleanName = nameWithoutSuffix.replaceAll("(sheet\\d+)+$", "") + suffix;
					entry.set("attachname", cleanName);
				}
			}
		}
		// 保存当前状态
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
	}

	/**
	 * 收集需要重试的文件URL，并返回这些文件的URL集合
	 *
	 * @param retryUniqueIds 存储需要重试的uniqueid
	 * @param entryEntity    预处理结果主体
	 * @return 需要重试的文件URL集合
	 */
	private Set<String> collectRetryFileUrls(Set<String> retryUniqueIds, DynamicObjectCollection entryEntity) {
		// 收集需要重试的uniqueid
		for (DynamicObject entry : entryEntity) {
			// A retrying child row marks its parent's key, so the whole attachment is resubmitted
			// rather than the child alone.
			if (shouldRetry(entry)) {
				String source = entry.getString("source");
				String parentUniqueId = entry.getString("parentuniqueid");
				if (StringUtils.isNotEmpty(parentUniqueId)) {
					retryUniqueIds.add(source + "_" + parentUniqueId);
				} else {
					retryUniqueIds.add(source + "_" + entry.getString("uniqueid"));
				}
			}
		}

		// 收集需要重试的文件URL
		Set<String> fileUrls = new HashSet<>(retryUniqueIds.size());
		// The second pass takes only top-level rows with a marked key. A blank relativepath is
		// skipped, so such a row is never submitted.
		for (DynamicObject entry : entryEntity) {
			String key = entry.getString("source") + "_" + entry.getString("uniqueid");
			if (retryUniqueIds.contains(key) && StringUtils.isEmpty(entry.getString("parentuniqueid"))) {
				String fileUrl = entry.getString("relativepath");
				if (StringUtils.isNotBlank(fileUrl)) {
					fileUrls.add(fileUrl);
				}
			}
		}
		// Rows sharing one path collapse into one URL, since the result is a set.
		return fileUrls;
	}

	/**
	 * 批量设置为失败信息，如果fileUrls为null，则不设置任何分录
	 *
	 * @param error    错误类型
	 * @param errorMsg 错误信息
	 * @param fileUrls 需要设置失败的文件URL集合
	 */
	private void batchSetFailed(PreProcessError error, String errorMsg, Set<String> fileUrls) {
		// Rows are matched by relativepath. A null fileUrls changes no row, but the record is
		// still saved.
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		entryEntity.forEach(entry -> {
			String attachPath = entry.getString("relativepath");
			if (fileUrls != null && fileUrls.contains(attachPath)) {
				entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
				AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.KM, error, errorMsg);
				entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			}
		});
		// 保存当前状态
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
	}

	/**
	 * 判断是否需要重试
	 *
	 * @param entry 分录
	 * @return true - 需要重试，false - 不需要重试
	 */
	@Override
	protected boolean shouldRetry(DynamicObject entry) {
		// 审核要素状态
		String auditElementStatus = entry.getString("auditelementstatus");
		// Checks run in order. A brand-new row with no status and no task id is retried under any
		// scope; ALL then retries everything; PARTIAL retries only failed rows whose error code is
		// not CVP_PROCESSING.
		String cvpTaskId = entry.getString("cvptaskid");
		// 判断重试类型
		String retryScope = billAttachPreProcessHelper.getParameter().getRetryScope();
		// 如果既没有状态也没有任务id，则认为是新增的
		if (StringUtils.isEmpty(auditElementStatus) && StringUtils.isEmpty(cvpTaskId)) {
			// 如果没有任务ID，也没有状态，说明是新增的记录需要执行cvp提交任务
			return true;
		}
		// 如果是全部重试，则直接返回true
		if (PreProcessRetryScope.ALL.getScope().equals(retryScope)) {
			return true;
		}
		// 部分重试且之前是失败数据，需要判断具体的错误信息
		if (PreProcessRetryScope.PARTIAL.getScope().equals(retryScope) && AuditElementStatus.isFailed(auditElementStatus)) {
			// A result tag that cannot be parsed is treated as retryable.
			String auditElementResult = entry.getString("auditelementresult_tag");
			try {
				AuditElementErrorInfo errorInfo = SerializationUtils.fromJsonString(auditElementResult,
						AuditElementErrorInfo.class);
				// 部分重试时，除处理中的任务外，失败的都需要重试
				if (!PreProcessError.CVP_PROCESSING.getErrCode().equals(errorInfo.getErrorCode())) {
					return true;
				}
			} catch (Exception e) {
				// 如果解析失败，直接当作重试处理
				log.info("审核要素解析错误:" + auditElementResult);
				return true;
			}
		}
		// 除此之外，都是不需要重试
		return false;
	}

	/**
	 * 等待指定秒数后获取图片分类结果并转换为审核要素
	 *
	 * @param waitSecond 等待秒数
	 */
	private void getCvpResultAndTransferAuditElementResult(int waitSecond) {
		// If no row has a task id, nothing has been submitted yet, so the method returns without
		// sleeping.
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		// 首先检查所有分录的任务ID，如果全部为空，则认为是第一次进入，直接返回
		boolean noCvpTaskId = entryEntity.stream()
				.allMatch(entry -> StringUtils.isEmpty(entry.getString("cvptaskid")));
		if (noCvpTaskId) {
			log.info("所有分录的任务ID都为空，认定为第一次进入");
			return;
		}
		// 让当前执行等待指定秒数
		if (waitSecond > 0) {
			try {
				// Blocks the current thread. An interrupt is only logged, and polling goes on.
				Thread.sleep(waitSecond * 1000L);
			} catch (Exception e) {
				log.error(e);
			}
		}
		boolean isAll = PreProcessRetryScope.ALL.getScope()
				.equals(billAttachPreProcessHelper.getParameter().getRetryScope());

		// 收集所有需要查询的任务
		Set<String> taskIdsToFetch = new HashSet<>(4);
		// Under ALL, every recorded task id is polled; otherwise only task ids on failed rows are
		// polled, which includes rows marked CVP_PROCESSING after submission.
		for (DynamicObject entry : entryEntity) {
			String auditElementStatus = entry.getString("auditelementstatus");
			String cvpTaskId = entry.getString("cvptaskid");
			if (StringUtils.isNotEmpty(cvpTaskId)) {
				// 如果是全部重试，则所有任务都需要收集
				// 如果不是全部重试，则只收集失败的任务
				if (isAll || AuditElementStatus.isFailed(auditElementStatus)) {
					taskIdsToFetch.add(cvpTaskId);
				}
			}
		}

		// No task to poll means no cleanup and no save.
		if (taskIdsToFetch.isEmpty()) {
			return;
		}

		// 删除这些任务对应的子分录和重复分录
		removeEntriesForTaskIds(taskIdsToFetch);

		// 重新获取最新数据
		entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");

		// 缓存，避免重复调用同一任务ID
		Map<String, Map<String, Object>> cvpResultMap = new HashMap<>(8);
		// Stores the serialized error of a task that failed once, so other rows of the same task
		// receive it without another call.
		Map<String, String> taskExceptionMap = new HashMap<>(8);
		// The size is taken before the loop, so rows appended while handling results (sheet
		// copies, plan copies, image children) are not visited in this pass.
		int originalSize = entryEntity.size();
		for (int i = 0; i < originalSize; i++) {
			DynamicObject entry = entryEntity.get(i);
			String cvpTaskId = entry.getString("cvptaskid");
			if (StringUtils.isNotEmpty(cvpTaskId) && taskIdsToFetch.contains(cvpTaskId)) {
				// 相同的任务异常，直接处理为失败
				String taskException = taskExceptionMap.get(cvpTaskId);
				if (taskException != null) {
					entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
					entry.set("auditelementresult_tag", taskException);
					// 保存当前状态
					modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
					continue;
				}
				// 检查当前cvp任务id对应的任务结果是否已调用过，如果未调用过，则调用该任务id进行查询结果
				Map<String, Object> taskResult = cvpResultMap.get(cvpTaskId);
				if (taskResult == null) {
					// 调用视觉文档分类结果查询接口
					try {
						// Called once per task id. The reply map is cached in cvpResultMap and
						// reused for the remaining rows of that task.
						taskResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "cvp",
								"OcrClassifierService", "queryClassifyResult", new Object[] { cvpTaskId });
						log.info("调用视觉文档分类结果查询接口，参数：taskId = {}，结果：{}", cvpTaskId, taskResult);
						// 缓存任务结果
						cvpResultMap.put(cvpTaskId, taskResult);
					} catch (Exception e) {
						// A failed query marks this row failed with the stack trace and records
						// the error for the task's other rows.
						entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
						AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP,
							PreProcessError.CVP_MSERVICE_CALL_EXCEPTION, Arrays.toString(e.getStackTrace()));
						String errMsg = SerializationUtils.toJsonString(errorInfo);
						entry.set("auditelementresult_tag", errMsg);
						// 数据保存完以后，下次进来直接异常，局部刷新仍要重试，全部重试重新执行任务
						taskExceptionMap.put(cvpTaskId, errMsg);
						continue;
					}
				}
				// 查询成功
				if (String.valueOf(ERROR_CODE_SUCCESS).equals(taskResult.get("errorCode"))) {
					// 取cvp模型返回结果
					String result = (String) taskResult.get("data");
					JSONObject resultJson = JSONObject.parseObject(result);
					// 转换为审核要素信息
					transAuditElement(entry, resultJson);
				} else {
					// CVP服务不正常了
					String failMsg = (String) taskResult.get("errorMsg");
					AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP,
						PreProcessError.CVP_MSERVICE_CALL_FAILED, failMsg);
					String errMsg = SerializationUtils.toJsonString(errorInfo);
					entry.set("auditelementresult_tag", errMsg);
					entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
					// 数据保存完以后，下次进来直接异常，局部刷新仍要重试，全部重试重新执行任务
					taskExceptionMap.put(cvpTaskId, errMsg);
				}
				// Saves after this row's result, including any rows added while converting it.
				modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
			}
		}
	}

	/**
	 * 清理指定任务ID对应的子分录和重复分录
	 *
	 * @param taskIdsToFetch 需要清理的任务ID集合
	 */
	private void removeEntriesForTaskIds(Set<String> taskIdsToFetch) {
		// Prepares rows for a fresh conversion. For every row tied to a polled task, child rows
		// go, and among top-level rows with the same uniqueid only the first stays. Unlike
		// removeDerivedEntriesForRetry, duplicates here are keyed by uniqueid alone, without the
		// source.
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");

		// 用uniqueId去重
		Map<String, Boolean> kept = new HashMap<>(4);
		for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext();) {
			DynamicObject entry = iterator.next();
			String cvpTaskId = entry.getString("cvptaskid");
			if (taskIdsToFetch.contains(cvpTaskId)) {
				// 删除指定任务ID对应的子分录
				String parentUniqueId = entry.getString("parentuniqueid");
				if (StringUtils.isNotEmpty(parentUniqueId)) {
					iterator.remove();
					continue;
				}
				String uniqueId = entry.getString("uniqueid");
				if (kept.containsKey(uniqueId)) {
					// 删除后面几条
					iterator.remove();
					continue;
				}
				// The kept row goes back to mixseq 0, and its sheet suffix is stripped so that
				// conversion can rebuild the sheet copies.
				kept.put(uniqueId, true);
				// 设置为主要分录记录信息
				entry.set("mixseq", 0);
				String attachName = entry.getString("attachname");
				if (attachName != null && attachName.matches(".*sheet\\d+\\.\\w+$")) {
					// 去掉文件名中的sheet部分，只保留原始文件名和后缀
					String suffix = attachName.substring(attachName.lastIndexOf("."));
					String nameWithoutSuffix = attachName.substring(0, attachName.lastIndexOf("."));
					// 去掉末尾所有sheet pattern
					String cleanName = nameWithoutSuffix.replaceAll("(sheet\\d+)+$", "") + suffix;
					entry.set("attachname", cleanName);
				}
			}
		}
		// 保存当前状态
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
	}

	/**
	 * 转换为审核要素信息
	 *
	 * @param entry     预处理结果分录
	 * @param cvpResult cvp返回结果
	 */
	private void transAuditElement(DynamicObject entry, JSONObject cvpResult) {
		// relativepath is the URL that was submitted, so it is the key for finding this row's file
		// among claFileInfos.
		String attachPath = entry.getString("relativepath");
		// 获取分类结果
		JSONObject claData = cvpResult.getJSONObject("claData");
		// 提取内容识别结果集合
		JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
		// Several items can match one path; processExcelFile treats each matched excel item as a
		// sheet.
		List<JSONObject> matchedFileInfos = matchClaFileInfos(attachPath, claFileInfos);
		// No match fails the row with CVP_DATA_MISS_THIS_FILE.
		if (matchedFileInfos.isEmpty()) {
			log.info(attachPath + "没有找到对应文件的预处理结果");
			setEntryFailed(entry, PreProcessError.CVP_DATA_MISS_THIS_FILE, null);
			return;
		}

		// 检查是否为Excel文件
		boolean isExcel = matchedFileInfos.stream().anyMatch(f -> "excel".equals(f.getString("sourceType")));
		// A single matched item with sourceType "excel" sends the row down the Excel path;
		// otherwise only the first match is used.
		if (isExcel) {
			processExcelFile(entry, matchedFileInfos, claData, claFileInfos);
		} else {
			processNormalFile(entry, matchedFileInfos, claData);
		}
	}

	/**
	 * 设置分录为失败状态
	 *
	 * @param entry       预处理结果分录
	 * @param error       错误类型
	 * @param errorDetail 错误详情
	 */
	private void setEntryFailed(DynamicObject entry, PreProcessError error, String errorDetail) {
		// ErrorStep and ErrorType are always CVP here, and errorDetail may be null.
		entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
		AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP, error, errorDetail);
		entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
	}

	/**
	 * 匹配附件路径对应的提取内容
	 *
	 * @param attachPath   附件路径
	 * @param claFileInfos 提取内容识别结果集合
	 * @return 匹配的文件信息列表
	 */
	private List<JSONObject> matchClaFileInfos(String attachPath, JSONArray claFileInfos) {
		// Uses exact string comparison between the row path and originalFileUrl, keeping the order
		// of claFileInfos.
		List<JSONObject> matched = new ArrayList<>();
		for (int i = 0; i < claFileInfos.size(); i++) {
			JSONObject fileInfo = claFileInfos.getJSONObject(i);
			String originalFileUrl = fileInfo.getString("originalFileUrl");
			if (attachPath.equals(originalFileUrl)) {
				matched.add(fileInfo);
				log.info("找到{}对应的imageId={}", attachPath, fileInfo.getString("imageId"));
			}
		}
		return matched;
	}

	/**
	 * 校验claFileInfo状态并返回imageId
	 * 
	 * @param entry       预处理结果分录
	 * @param claFileInfo 提取内容识别结果
	 * @return imageId，如果状态不正确则返回null
	 */
	private String validateAndGetImageId(DynamicObject entry, JSONObject claFileInfo) {
		// Three outcomes. While the item is still processing, it returns null and leaves the row
		// untouched. On success with an imageId, it returns the imageId. For any other status,
		// including success without an imageId, it returns null after failing the row with the
		// item's JSON.
		String imageId = claFileInfo.getString("imageId");
		String status = claFileInfo.getString("status");
		log.info("imageId = {}的状态为{}", imageId, status);

		// 一直没有结果的，需要接着等待
		if (isProcessingStatus(status)) {
			return null;
		}

		// 成功且有imageId时返回imageId
		if ("success".equals(status) && !StringUtils.isEmpty(imageId)) {
			return imageId;
		}
		// 其他情况将当前分录设置为失败
		setEntryFailed(entry, PreProcessError.CVP_CLASSIFY_FAILED, JSONObject.toJSONString(claFileInfo));
		return null;
	}

	/**
	 * 判断状态是否为处理中
	 */
	private boolean isProcessingStatus(String status) {
		// These four intermediate stages count as in progress; any other status, null included,
		// counts as final.
		return "running".equals(status) || "extractSuc".equals(status) || "classifySuc".equals(status)
				|| "recognizeSuc".equals(status);
	}

	/**
	 * 处理识别结果
	 *
	 */
	private void processRecognizeResults(DynamicObject entry, JSONObject claData, JSONObject claFileInfo) {
		// Finds recognition data by imageId. Only the mixed-paste branch stops at the first match,
		// so a later item with the same imageId overwrites the row.
		JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");
		for (int i = 0; i < claRecoginzeDatas.size(); i++) {
			JSONObject recoginzeData = claRecoginzeDatas.getJSONObject(i);
			if (recoginzeData.getString("imageId").equals(claFileInfo.getString("imageId"))) {
				// isMultiple hands the item to per-plan handling and ends the method.
				boolean isMultiple = recoginzeData.getBooleanValue("isMultiple");
				if (isMultiple) {
					handleMultipleResults(entry, recoginzeData, claFileInfo);
					return;
				}
				// A templateId of 0 means there is no extraction template, so the row is matched
				// to an attach template by the returned templateName. Any other id drives lookup
				// of the field mapping and extraction.
				long cvpTemplateId = Long.parseLong(recoginzeData.getString("templateId"));
				// 根据分类结果判断是否调用cvp提取（分类是否成功）
				if (cvpTemplateId == 0) {
					String cvpTemplateName = recoginzeData.getString("templateName");
					setTemplate(entry, cvpTemplateName);
				} else {
					// A null mapping means checkAndSetTemplate has already set the row's status,
					// so nothing more is written.
					JSONObject fieldMapping = checkAndSetTemplate(entry, cvpTemplateId);
					if (fieldMapping != null) {
						String auditElement = transAuditElement(recoginzeData.getJSONObject("tieResult"),
								fieldMapping);
						entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
						entry.set("auditelementresult_tag", auditElement);
						// 附件识别记录OCR结果数据
						JSONObject ocrResult = new JSONObject();
						ocrResult.put("claFileInfo", claFileInfo);
						ocrResult.put("ocrInfo", recoginzeData);
						// Only the extraction branch stores OCR data; the name-only branch writes
						// no OCR fields.
						entry.set("ocrresult_tag", JSONObject.toJSONString(ocrResult));
						entry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
					}
				}
			}
		}
	}

	/**
	 * 处理混贴识别的多策略结果，每个有提取数据的策略结果对应一个分录
	 *
	 */
	private void handleMultipleResults(DynamicObject entry, JSONObject recoginzeData, JSONObject claFileInfo) {
		// 获取多策略结果
		JSONArray multiplePlanResults = recoginzeData.getJSONArray("multiplePlanResults");
		// Without plans, the row is left as it was.
		if (multiplePlanResults == null || multiplePlanResults.isEmpty()) {
			return;
		}

		// mixSeq counts only plans that have data. For plans [empty, A, B], A reuses the original
		// row and B gets a copy with mixseq 1.
		int mixSeq = 0;
		for (int j = 0; j < multiplePlanResults.size(); j++) {
			JSONObject planResult = multiplePlanResults.getJSONObject(j);
			String clsTypeName = planResult.getString("clsTypeName");
			String ieMouldId = planResult.getString("ieMouldId");

			JSONArray llmDatas = planResult.getJSONArray("llmDatas");
			if (llmDatas == null || llmDatas.isEmpty()) {
				continue;
			}

			// 每个策略结果对应一个分录，使用第一条提取数据转换
			DynamicObject dataEntry = getOrCopyEntry(entry, mixSeq);
			// Only the first llmDatas item is converted.
			JSONObject llmData = llmDatas.getJSONObject(0);

			// An empty or non-numeric ieMouldId stays 0 and falls back to matching by clsTypeName.
			long cvpTemplateId = 0;
			if (StringUtils.isNotEmpty(ieMouldId)) {
				try {
					cvpTemplateId = Long.parseLong(ieMouldId);
				} catch (NumberFormatException e) {
					log.info("混贴 ieMouldId 解析失败: {}", ieMouldId);
				}
			}

			// 根据ieMouldId判断是否调用cvp提取
			if (cvpTemplateId == 0) {
				setTemplate(dataEntry, clsTypeName);
			} else {
				JSONObject fieldMapping = checkAndSetTemplate(dataEntry, cvpTemplateId);
				if (fieldMapping != null) {
					String auditElement = transAuditElement(llmData, fieldMapping);
					dataEntry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
					dataEntry.set("auditelementresult_tag", auditElement);
				}
			}

			// 转存OCR结果
			JSONObject ocrResult = new JSONObject();
			// Every plan row stores the whole recognition item, unlike the single-result branch,
			// which stores OCR data only after extraction.
			ocrResult.put("claFileInfo", claFileInfo);
			ocrResult.put("ocrInfo", recoginzeData);
			dataEntry.set("ocrresult_tag", JSONObject.toJSONString(ocrResult));
			dataEntry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());

			mixSeq++;
		}
	}

	/**
	 * 处理普通文件（非Excel），判断状态并处理识别结果
	 *
	 */
	private void processNormalFile(DynamicObject entry, List<JSONObject> matchedFileInfos, JSONObject claData) {
		// Only the first matched item is used. An in-progress item leaves the row for the next
		// poll.
		JSONObject claFileInfo = matchedFileInfos.get(0);
		String imageId = validateAndGetImageId(entry, claFileInfo);
		if (imageId == null) {
			return;
		}
		processRecognizeResults(entry, claData, claFileInfo);
	}

	/**
	 * 处理Excel文件，分别转换每个sheet的分类结果，并为excelImage创建子分录
	 *
	 */
	private void processExcelFile(DynamicObject entry, List<JSONObject> matchedFileInfos, JSONObject claData,
			JSONArray claFileInfos) {
		// 分离sheet信息和excelImage信息
		List<JSONObject> excelSheets = new ArrayList<>();
		// Every matched excel item is a sheet, and its imageId is what image items name as
		// parentImageId.
		Set<String> sheetImageIds = new HashSet<>(4);
		for (JSONObject fileInfo : matchedFileInfos) {
			if ("excel".equals(fileInfo.getString("sourceType"))) {
				excelSheets.add(fileInfo);
				sheetImageIds.add(fileInfo.getString("imageId"));
			}
		}

		// 查找excel文件对应的excelImage信息
		List<JSONObject> excelImages = new ArrayList<>();
		// 先检查Excel文件的所有sheet是否处理完成，如果都处理完成了，再去拿excel里的图片信息
		boolean hasProcessing = excelSheets.stream()
				.anyMatch(f -> isProcessingStatus(f.getString("status")));
		// Images are looked up only after every sheet has finished. An image belongs to this
		// workbook when its parentImageId is one of the sheet imageIds.
		if (!hasProcessing) {
			for (int i = 0; i < claFileInfos.size(); i++) {
				JSONObject fileInfo = claFileInfos.getJSONObject(i);
				if ("excelImage".equals(fileInfo.getString("sourceType"))
						&& sheetImageIds.contains(fileInfo.getString("parentImageId"))) {
					excelImages.add(fileInfo);
					if (isProcessingStatus(fileInfo.getString("status"))) {
						hasProcessing = true;
					}
				}
			}
		}

		// 有处理中的数据时跳过 - 重试机制自然会处理处理中的数据
		if (hasProcessing) {
			// Anything still in progress leaves the row unconverted. It stays FAILED with
			// CVP_PROCESSING, so the next poll picks it up again.
			log.info("Excel文件{}存在处理中的分录，跳过本次解析，等待下次重试",
					entry.getString("attachname"));
			return;
		}

		// 处理每个sheet的分类结果，为每个sheet创建独立分录
		Map<String, DynamicObject> sheetEntryMap = processExcelSheets(entry, excelSheets, claData);

		// 为每个excelImage创建子分录（使用parentuniqueid关联到对应的sheet分录）
		processExcelImages(sheetEntryMap, excelImages, excelSheets, claData, entry);
	}

	/**
	 * 处理Excel的每个sheet，为每个sheet创建或复用分录
	 * 
	 * @param entry       主分录
	 * @param excelSheets Excel sheet信息列表
	 * @param claData     分类结果数据
	 * @return sheetImageId到DynamicObject的映射，用于后续为excelImage创建子分录
	 */
	private Map<String, DynamicObject> processExcelSheets(DynamicObject entry, List<JSONObject> excelSheets,
			JSONObject claData) {
		// LinkedHashMap keeps sheet order, so map iteration follows the order of the matched
		// items.
		Map<String, DynamicObject> sheetEntryMap = new LinkedHashMap<>(4);

		for (int sheetIndex = 0; sheetIndex < excelSheets.size(); sheetIndex++) {
			JSONObject sheetFileInfo = excelSheets.get(sheetIndex);
			String sheetImageId = sheetFileInfo.getString("imageId");
			DynamicObject sheetEntry;

			// The first sheet reuses the row. Later sheets get copies numbered sheetIndex + 1, so
			// the third sheet is named with "sheet3".
			if (sheetIndex == 0) {
				// 第一个sheet使用当前分录
				sheetEntry = entry;
			} else {
				// 从第二个sheet开始复制分录
				sheetEntry = copyEntryForSheet(entry, sheetIndex + 1);
			}

			// 记录sheetImageId到分录的映射
			sheetEntryMap.put(sheetImageId, sheetEntry);

			// 检查当前sheet的状态并处理结果
			String imageId = validateAndGetImageId(sheetEntry, sheetFileInfo);
			if (imageId != null) {
				processRecognizeResults(sheetEntry, claData, sheetFileInfo);
			}
		}
		return sheetEntryMap;
	}

	/**
	 * 为Excel的sheet复制分录
	 *
	 * @param originalEntry 原始分录
	 * @param sheetNumber   sheet编号
	 * @return 新创建的分录
	 */
	private DynamicObject copyEntryForSheet(DynamicObject originalEntry, int sheetNumber) {
		// The copy shares uniqueid, relativepath and task id with the original and has no
		// parentuniqueid, so later cleanup finds it as a duplicate top-level row.
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		DynamicObject newEntry = entryEntity.addNew();

		// 复制基本字段
		newEntry.set("source", originalEntry.getString("source"));
		newEntry.set("previewurl", originalEntry.getString("previewurl"));
		newEntry.set("uniqueid", originalEntry.getString("uniqueid"));
		newEntry.set("relativepath", originalEntry.getString("relativepath"));
		newEntry.set("attachurl", originalEntry.getString("attachurl"));
		newEntry.set("cvptaskid", originalEntry.getString("cvptaskid"));

		// 修改文件名，添加sheet标识
		String originalName = originalEntry.getString("attachname");
		// The name needs a dot; without one lastIndexOf gives -1 and substring throws.
		String suffix = originalName.substring(originalName.lastIndexOf("."));
		String prefix = originalName.substring(0, originalName.lastIndexOf("."));
		String newName = prefix + "sheet" + sheetNumber + suffix;
		// 长度校验
		if (newName.length() > 50) {
			newName = prefix + sheetNumber + suffix;
			if (newName.length() > 50) {
				newName = originalName;
			}
		}
		newEntry.set("attachname", newName);

		return newEntry;
	}

	/**
	 * 处理Excel的excelImage，为每个excelImage创建子分录
	 * excelImage的parentImageId对应sheetImageId，通过映射找到对应的sheet分录作为parentuniqueid
	 *
	 * @param sheetEntryMap  sheetImageId到分录的映射
	 * @param excelImages    Excel图片信息列表
	 * @param excelSheets    Excel sheet信息列表
	 * @param claData        分类结果数据
	 * @param originalEntry  原始主分录
	 */
	private void processExcelImages(Map<String, DynamicObject> sheetEntryMap, List<JSONObject> excelImages,
			List<JSONObject> excelSheets, JSONObject claData, DynamicObject originalEntry) {
		// 构建sheetImageId到sheetIndex的映射，用于处理文件命名冲突
		Map<String, Integer> sheetIndexMap = new LinkedHashMap<>(excelSheets.size());
		// Maps each sheet imageId to its position so that image names can carry the sheet number.
		for (int i = 0; i < excelSheets.size(); i++) {
			sheetIndexMap.put(excelSheets.get(i).getString("imageId"), i);
		}

		for (JSONObject imageFileInfo : excelImages) {
			String childImageId = imageFileInfo.getString("imageId");
			String parentImageId = imageFileInfo.getString("parentImageId");

			// 根据parentImageId（即sheetImageId）找到对应的sheet分录
			DynamicObject parentSheetEntry = sheetEntryMap.get(parentImageId);
			// An image whose parent sheet has no row is skipped, and no child row is created for
			// it.
			if (parentSheetEntry == null) {
				log.info("excelImage {} 的 parentImageId {} 找不到对应的sheet分录", childImageId, parentImageId);
				continue;
			}

			// 创建excelImage子分录
			DynamicObject childEntry = createExcelImageEntry(parentSheetEntry, imageFileInfo, sheetIndexMap);

			// 检查excelImage分录的状态并处理结果
			String status = imageFileInfo.getString("status");
			// 如果是处理中状态，先不要处理，等待下次重试
			if (isProcessingStatus(status)) {
				// The child row already exists, so an in-progress image keeps a row with no status
				// until a later poll.
				continue;
			}
			// 如果excelImage失败，将子分录设置为失败状态（不影响主分录和其他分录）
			if (!"success".equals(status)) {
				// A failed image marks only its child row, leaving the sheet rows as they are.
				setEntryFailed(childEntry, PreProcessError.CVP_CLASSIFY_FAILED, JSONObject.toJSONString(imageFileInfo));
				continue;
			}

			// Image items are converted like sheets, with their own imageId selecting the
			// recognition data.
			processRecognizeResults(childEntry, claData, imageFileInfo);
		}
	}

	/**
	 * 创建excelImage子分录，通过parentuniqueid关联到对应的sheet分录
	 */
	private DynamicObject createExcelImageEntry(DynamicObject parentSheetEntry, JSONObject imageFileInfo,
			Map<String, Integer> sheetIndexMap) {
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		// Adds a new child row to the current modalPreResult; it is saved with the row being
		// polled.
		DynamicObject childEntry = entryEntity.addNew();

		String childImageId = imageFileInfo.getString("imageId");
		String parentImageId = imageFileInfo.getString("parentImageId");
		String parentUniqueId = parentSheetEntry.getString("uniqueid");

		// 设置uniqueid为excelImage的imageId，parentuniqueid关联到sheet分录的uniqueid
		childEntry.set("uniqueid", childImageId);
		childEntry.set("parentuniqueid", parentUniqueId);
		childEntry.set("source", parentSheetEntry.getString("source"));

		// 设置附件名称 - 处理文件命名冲突
		String imageName = imageFileInfo.getString("imageName");
		Integer sheetIdx = sheetIndexMap.get(parentImageId);
		// Images on the first sheet keep their name. On the second sheet "img.png" becomes
		// "imgsheet2.png", falls back to "img2.png" if that exceeds 50 characters, and stays
		// "img.png" if still too long.
		if (sheetIdx != null && sheetIdx > 0) {
			// 非默认sheet(sheetIndex > 0)的excelImage加上sheet索引以区分
			String prefix = imageName.substring(0, imageName.lastIndexOf("."));
			String suffix = imageName.substring(imageName.lastIndexOf("."));
			String newName = prefix + "sheet" + (sheetIdx + 1) + suffix;
			if (newName.length() > 50) {
				newName = prefix + (sheetIdx + 1) + suffix;
			}
			if (newName.length() <= 50) {
				imageName = newName;
			}
		}
		childEntry.set("attachname", imageName);

		// 设置附件路径，优先使用originalFileUrl，没有时使用imagePath
		String originalFileUrl = imageFileInfo.getString("originalFileUrl");
		// Uses imagePath when originalFileUrl is empty; both path fields receive the same value.
		if (StringUtils.isEmpty(originalFileUrl)) {
			originalFileUrl = imageFileInfo.getString("imagePath");
		}
		childEntry.set("attachurl", originalFileUrl);
		childEntry.set("relativepath", originalFileUrl);
		// Sharing the task id lets polling find the child, and removeEntriesForTaskIds deletes it
		// on the next poll so it can be rebuilt.
		childEntry.set("cvptaskid", parentSheetEntry.getString("cvptaskid"));

		// 不设置mixseq字段

		return childEntry;
	}

	/**
	 * 设置附件模板
	 *
	 * @param entry 预处理结果主体信息
	 */
	private void setTemplate(DynamicObject entry, String attachTemplateName) {
		// cvp分类返回 not found 时直接设置为未匹配模板
		if ("not found".equals(attachTemplateName)) {
			// The literal reply "not found" skips the database lookup and marks the row
			// NOT_MATCH_TEMPLATE.
			entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(null, null,
					PreProcessError.ATTACH_TEMPLATE_NOT_FOUND, null);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			return;
		}

		// Templates are matched by name. A missing template gives NOT_MATCH_TEMPLATE; a found one
		// sets the template id and SUCCESS and clears the result tag.
		DynamicObject attachTemplate = QueryServiceHelper.queryOne(ATTACH_TEMPLATE_ENTITY,
				"id", new QFilter[] { new QFilter("name", "=", attachTemplateName) });
		if (attachTemplate == null) {
			entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(null, null,
					PreProcessError.ATTACH_TEMPLATE_NOT_FOUND, null);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			return;
		}

		entry.set("attachtemplate", attachTemplate.getLong("id"));
		entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
		entry.set("auditelementresult_tag", null);
	}


	/**
	 * 转换为审核要素信息
	 */
	private String transAuditElement(JSONObject recoginzeData, JSONObject fieldMapping) {
		// 初始化审核要素信息
		Map<String, Object> auditElementMap = new HashMap<>();
		// 解析ocr识别数据
		JSONObject llmInfo = recoginzeData.getJSONObject("llmInfo");
		// 解析表格识别信息
		JSONObject llmTableInfo = recoginzeData.getJSONObject("llmTableInfo");
		// Builds a flat map from the mapping and returns it as a JSON string.
		Set<Map.Entry<String, Object>> fieldMappingEntrySet = fieldMapping.entrySet();
		for (Map.Entry<String, Object> fieldMappingEntry : fieldMappingEntrySet) {
			String auditKey = fieldMappingEntry.getKey();
			String cvpKey = fieldMappingEntry.getValue().toString();
			// Dotted keys are table fields handled by parseEntry. A mapping {"amount":"total"}
			// with llmInfo.total [{"text":"100"}] yields {"amount":"100"}.
			if (auditKey.contains(".")) {
				continue;
			}
			// 获取识别的字段信息
			JSONArray infoArray = llmInfo.getJSONArray(cvpKey);
			String cvpValue = "";
			// 如果字段没有信息，则统一为空
			// 如果有信息，则取第一个信息
			if (infoArray != null && !infoArray.isEmpty()) {
				// Only the first recognized value is kept; a missing or empty array gives "".
				cvpValue = infoArray.getJSONObject(0).getString("text");
			}
			// 审核要素字段对应的值
			auditElementMap.put(auditKey, cvpValue);
		}
		// 解析分录字段信息
		Map<String, JSONArray> entryAuditElement = parseEntry(llmTableInfo, fieldMapping);
		// 合并分录字段
		auditElementMap.putAll(entryAuditElement);
		// 返回审核要素信息
		return JSONObject.toJSONString(auditElementMap);
	}

	/**
	 * 检查并设置附件模板
	 * @param entry          预处理结果分录
	 * @param cvpTemplateId  CVP模板ID
	 * @return 字段映射JSON对象，如果没有找到则返回null
	 */
	private JSONObject checkAndSetTemplate(DynamicObject entry, long cvpTemplateId) {
		// The sync record links the classification template id to an attach template number in
		// fgptas_bd_number and to the mapping JSON in field_mapping_tag.
		DynamicObject syncInfo = CvpDocMsgExtractHelper.getSyncInfo(cvpTemplateId);

		// 判断附件模板是否为【无需提取自动通过】
		String attachTemplateNo = "";
		long attachTemplateId = 0;
		boolean isEmptyAuditElement = false;
		if (syncInfo != null) {
			attachTemplateNo = syncInfo.getString("fgptas_bd_number");
			if (StringUtils.isNotEmpty(attachTemplateNo)) {
				// 查询附件模板
				DynamicObjectCollection attachTemplateCollection = QueryServiceHelper.query(
						ATTACH_TEMPLATE_ENTITY,
						"id,issealocr,isextract,entryentity.auditelementgroupno",
						new QFilter[] { new QFilter("number", "=", attachTemplateNo) });
				// The query joins template entry rows, so it returns one row per entry; header
				// fields are read from the first row.
				if (attachTemplateCollection != null && !attachTemplateCollection.isEmpty()) {
					attachTemplateId = attachTemplateCollection.get(0).getLong("id");
					boolean isExtract = attachTemplateCollection.get(0).getBoolean("isextract");
					// With nothing to extract, the row counts as passing. That holds when
					// isextract is off, or when issealocr is off and every entry group is
					// "sealentry"; for example, isextract true, issealocr false and only sealentry
					// rows.
					boolean isSealOcr = attachTemplateCollection.get(0).getBoolean("issealocr");
					// 过滤掉公章
					boolean hasOtherAuditElement = attachTemplateCollection.stream()
							.anyMatch(attachTemplate -> !"sealentry"
									.equals(attachTemplate.getString("entryentity.auditelementgroupno")));
					// 没有任何提取项，则认为是无需提取自动通过
					isEmptyAuditElement = !isExtract || (!isSealOcr && !hasOtherAuditElement);
				}
			}
		}
		// 未找到附件模板
		if (syncInfo == null || StringUtils.isEmpty(attachTemplateNo) || attachTemplateId == 0) {
			// A missing sync record, number or template all give NOT_MATCH_TEMPLATE, and no
			// template id is set.
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(null, null,
					PreProcessError.ATTACH_TEMPLATE_NOT_FOUND, null);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
			return null;
		}
		
		// Checked before the mapping, so a no-extraction template passes even without
		// field_mapping_tag.
		if (isEmptyAuditElement) {
			// 如果是无需提取的附件模板，则直接设置为成功
			entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
			entry.set("auditelementresult_tag", null);
			return null;
		}
		
		String fieldMappingTag = syncInfo.getString("field_mapping_tag");
		// 没有字段映射，视为未找到对应的视觉文档提取项
		if (StringUtils.isEmpty(fieldMappingTag)) {
			// Without a mapping the row fails with CVP_DOC_EXTRACT_NOT_FOUND, and the template id
			// stays unset.
			entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP, ErrorType.CVP,
				PreProcessError.CVP_DOC_EXTRACT_NOT_FOUND, null);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			return null;
		}
		// 设置附件模板ID
		entry.set("attachtemplate", attachTemplateId);
		return JSONObject.parseObject(fieldMappingTag);
	}

	/**
	 * 解析分录字段
	 */
	private Map<String, JSONArray> parseEntry(JSONObject llmTableInfo, JSONObject fieldMapping) {
		// 过滤出分录字段（包含"."的键），并按分录前缀分组
		Map<String, List<String>> groupAuditKeyMap = fieldMapping.keySet().stream()
				.filter(key -> key.contains(".")).collect(Collectors.groupingBy(key -> key.split("\\.")[0]));
		// 如果没有分录字段，则直接返回空的分录
		if (groupAuditKeyMap.isEmpty()) {
			// Dotted keys are grouped by the part before the dot; "items.name" and "items.qty"
			// form the group "items".
			return new HashMap<>();
		}
		// 批量处理分录字段
		Map<String, JSONArray> entryAuditElement = new HashMap<>(groupAuditKeyMap.size());
		// 遍历分录字段，解析分录字段信息
		for (Map.Entry<String, List<String>> entry : groupAuditKeyMap.entrySet()) {
			// Mapping values are dotted too. The part after the dot names the column in each table
			// row.
			List<String> fullKeyList = entry.getValue();
			// 每次只处理一个分录的子字段
			Map<String, String> subFieldMap = new HashMap<>(fullKeyList.size());
			for (String fullKey : fullKeyList) {
				String key = fullKey.split("\\.")[1];
				String value = fieldMapping.getString(fullKey).split("\\.")[1];
				subFieldMap.put(key, value);
			}
			// 提取出第一个子字段的json信息
			// 第一个分录字段的key相同，所以只需要取第一个
			String cvpTableKey = fieldMapping.getString(fullKeyList.get(0)).split("\\.")[0];
			// The table name is taken from the first key of the group only, so all keys in a group
			// are read from that one table.
			JSONArray cvpTableValue = llmTableInfo.getJSONArray(cvpTableKey);
			// A missing or empty table leaves the group out of the result rather than giving it an
			// empty array.
			if (cvpTableValue == null || cvpTableValue.isEmpty()) {
				continue;
			}
			// 存储解析出来的审核要素信息
			JSONArray entryAuditElementValue = new JSONArray();
			// 遍历当前字段值，转换为审核要素信息
			for (int i = 0; i < cvpTableValue.size(); i++) {
				JSONObject auditElement = new JSONObject();
				JSONObject cvpTableRow = cvpTableValue.getJSONObject(i);
				// 遍历子字段，解析分录字段信息
				for (Map.Entry<String, String> subFieldEntry : subFieldMap.entrySet()) {
					String subValue = "";
					// A missing or empty cell gives "" for that field.
					JSONObject cellInfo = cvpTableRow.getJSONObject(subFieldEntry.getValue());
					if (cellInfo != null && !cellInfo.isEmpty()) {
						subValue = cellInfo.getString("text");
					}
					auditElement.put(subFieldEntry.getKey(), subValue);
				}
				entryAuditElementValue.add(auditElement);
			}
			// 保存当前类型所有行的审核要素信息
			String auditElementKey = entry.getKey();
			// Stored under the group name, one JSON object per table row.
			entryAuditElement.put(auditElementKey, entryAuditElementValue);
		}
		return entryAuditElement;
	}

	/**
	 * 提取图片中的要素信息，此处无需处理
	 */
	@Override
	protected void gptCall() {
	}

	/**
	 * 获取或复制预处理结果分录
	 * 
	 * @param entry            原始分录
	 * @param imageResultIndex 图片索引（0表示使用原始分录，大于0表示复制新分录）
	 * @return 预处理结果分录
	 */
	private DynamicObject getOrCopyEntry(DynamicObject entry, int imageResultIndex) {
		// 如果是第一条结果，使用原始分录
		if (imageResultIndex == 0) {
			// Index 0 returns the row itself and adds nothing.
			return entry;
		}
		// 复制文件信息到新的分录
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		DynamicObject newEntry = entryEntity.addNew();
		newEntry.set("uniqueid", entry.getString("uniqueid"));
		// Copies identity, path and task id with mixseq set to the index, so the copy is polled
		// and cleaned up together with the original; a copy of a child row stays a child.
		newEntry.set("parentuniqueid", entry.getString("parentuniqueid"));
		newEntry.set("source", entry.getString("source"));
		newEntry.set("attachname", entry.getString("attachname"));
		newEntry.set("relativepath", entry.getString("relativepath"));
		newEntry.set("attachurl", entry.getString("attachurl"));
		newEntry.set("previewurl", entry.getString("previewurl"));
		newEntry.set("cvptaskid", entry.getString("cvptaskid"));
		newEntry.set("mixseq", imageResultIndex);
		// 返回本次分类的信息
		return newEntry;
	}
}
