/*
 * Audits image attachments, whose entry rows carry attachtype "2", by turning them into text and
 * then into audit elements. enhance takes one of two paths. When the analysis proxy reports no
 * plugins, it runs the configured general OCR system on each attachment, then does template
 * matching and element extraction. Otherwise the IPictureAnalysis plugins produce the text. Each
 * step writes onto the entryentity rows of the shared modalPreResult and saves it in a new
 * transaction, so later steps and reruns see earlier progress. gptCall later sends each successful
 * row's text to the AI prompt service and gathers the answers onto billAudit.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.OcrInstanceFactory;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.audit.strategy.impl.PictureAnalysis;
import kd.fi.fgptas.business.audit.strategy.impl.PicturePreprocess;
import kd.fi.fgptas.business.enums.ErrorStep;
import kd.fi.fgptas.business.enums.ErrorType;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.PreProcessResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * ocrStatus值：采用PictureAnalysisStatus的映射值
 */
public class OcrBillAudit extends AbsBillAudit {
	private static final Log log = LogFactory.getLog(OcrBillAudit.class);

	/**
	 * Proxy over IPictureAnalysis with PictureAnalysis as the default. Its plugin list decides
	 * which path enhance takes, and gptCallOne uses it to build prompts.
	 */
	private final PluginProxy<IPictureAnalysis> pluginProxy;

	/**
	 * Proxy for template matching and element extraction, used by pictureProcess. Only the first
	 * result it returns is used.
	 */
	private final PluginProxy<IAttachPicturePreProcess> picturePreProcessPluginProxy;

	public OcrBillAudit() {
		// Rows whose attachtype differs from this value are skipped in batchSetOcrFailed and
		// executeTemplateMatchAndExtract. Rows appended for mixed pastes are given this value.
		this.type = "2";
		pluginProxy = PluginProxy.create(new PictureAnalysis(), IPictureAnalysis.class, "kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis");
		picturePreProcessPluginProxy = PluginProxy.create(new PicturePreprocess(), IAttachPicturePreProcess.class, "kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess");
	}

	@Override
	protected boolean isSealOcrEnabled() {
		return true;
	}

	/**
	 * 将现有的影像组件结果转文本
	 */
	@Override
	public void enhance(List<Map<String, Object>> attachInfos) {
		// Null or empty input changes no row and saves nothing.
		if (attachInfos == null || attachInfos.isEmpty()) {
			return;
		}

		List<IPictureAnalysis> plugins = pluginProxy.getPlugins();
		if (plugins.isEmpty()) {
			enhanceWithNewPlugin(attachInfos);
		} else {
			enhanceWithOldPlugin(attachInfos);
		}
	}

	private void enhanceWithNewPlugin(List<Map<String, Object>> attachInfos) {
		//先尝试获取通用OCR信息
		DynamicObject ocrSysInfo = getGeneralOcrInfo();
		// Reached when the ocr_system parameter is empty or names no config row. Every type-2 row
		// not already successful is marked failed, and no extraction runs.
		if (ocrSysInfo == null) {
			batchSetOcrFailed(PreProcessError.NO_GENERAL_OCR);
			return;
		}
		String plugin = ocrSysInfo.getString("plugin");
		// The config's plugin field picks the implementation. A null instance fails the rows the
		// same way as a missing system.
		IOcr4Picture ocr4Picture = OcrInstanceFactory.createOcrInstance(plugin);
		if (ocr4Picture == null) {
			batchSetOcrFailed(PreProcessError.OCR_INSTANCE_FAILED);
			return;
		}

		log.info(String.format("获取到通用OCR系统编码%s，处理插件：%s", ocrSysInfo.getString("number"), plugin));
		//执行ocr解析
		executeOcrForAttachments(attachInfos, ocrSysInfo, ocr4Picture);
		//匹配模板与要素提取
		executeTemplateMatchAndExtract(attachInfos);
	}

	private void enhanceWithOldPlugin(List<Map<String, Object>> attachInfos) {
		// Each plugin returns its own list. Flattening them lets every result be matched to its
		// row independently.
		List<List<PictureAnalysisResult>> resultsList = pluginProxy.callReplaceIfPresent(p -> p.toText(attachInfos));
		List<PictureAnalysisResult> results = resultsList.stream().flatMap(Collection::stream).collect(Collectors.toList());
		for (PictureAnalysisResult pictureAnalysisResult : results) {
			Map<String, Object> attachInfo = pictureAnalysisResult.getAttachInfo();
			if (attachInfo == null) {
				continue;
			}
			DynamicObject entry = findEntry(attachInfo);
			// 找不到对应的entryentity记录 不处理
			if (entry == null) {
				continue;
			}
			// Read before the row is updated, so that only non-error results go on to template
			// matching.
			boolean ocrFailed = pictureAnalysisResult.getStatus() == PictureAnalysisStatus.ERROR;
			//更新识别结果
			entry.set("ocrresult_tag", pictureAnalysisResult.getResult());
			//更新状态
			entry.set("ocrstatus", pictureAnalysisResult.getStatus().getValue());
			//更新未提取到的信息次数
			entry.set("unknowncount", pictureAnalysisResult.getUnknownCount());
			// Saved once per result, so earlier rows stay persisted if a later one throws.
			FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult});
			//ocr识别成功，后续步骤匹配模板、提取关键信息
			if (!ocrFailed) {
				OcrData ocrData = buildOcrDataByEntry(entry, attachInfo);
				//对应的附件生成
				pictureProcess(entry, ocrData);
			}
		}
	}

	/**
	 * 执行OCR解析
	 * @param attachInfos 附件信息
	 * @param ocrSysInfo 可用的ocr系统
	 * @param ocr4Picture ocr解析插件
	 */
	private void executeOcrForAttachments(List<Map<String, Object>> attachInfos, 
		  DynamicObject ocrSysInfo, IOcr4Picture ocr4Picture) {
		// Rows already at SUCCESS are skipped, so a rerun only repeats OCR for missing or failed
		// attachments.
		for (Map<String, Object> attachInfo : attachInfos) {
			DynamicObject entry = findEntry(attachInfo);
			if (entry == null) {
				continue;
			}
			String ocrStatus = entry.getString("ocrstatus");
			log.info("{}的ocr状态为{}",attachInfo.get("name"),ocrStatus);
			if (PictureAnalysisStatus.SUCCESS.getValue().equals(ocrStatus)) {
				continue;
			}
			OcrResponse ocrResponse = doOcr(ocr4Picture, attachInfo);
			parseOcrResponse(ocrSysInfo, entry, ocrResponse);
		}
	}

	/**
	 * 执行模板匹配与要素提取
	 * @param attachInfos 附件信息
	 */
	private void executeTemplateMatchAndExtract(List<Map<String, Object>> attachInfos) {
		//重新加载此前保存的ocr解析结果
		reloadModalPreResult();
		// Rows appended by handleMixedPaste were saved before this point, so they are iterated
		// here alongside the original rows.
		DynamicObjectCollection entryCollection = modalPreResult.getDynamicObjectCollection("entryentity");
		if (entryCollection == null || entryCollection.isEmpty()) {
			return;
		}
		for (DynamicObject picEntry : entryCollection) {
			String attachType = picEntry.getString("attachtype");
			String ocrStatus = picEntry.getString("ocrstatus");
			String fileName = picEntry.getString("attachname");
			String auditElementStatus = picEntry.getString("auditelementstatus");
			if (!attachType.equals(this.type)) {
				continue;
			}
			log.info("{}的ocr状态为{}，审核要素状态为{}", fileName, ocrStatus, auditElementStatus);
			// Only rows whose OCR succeeded, and which shouldRetry accepts, reach pictureProcess.
			if (!ocrStatus.equals(PictureAnalysisStatus.SUCCESS.getValue())) {
				continue;
			}
			if (!shouldRetry(picEntry)) {
				continue;
			}
			Map<String, Object> attach = findAttach(picEntry, attachInfos);
			if (attach == null) {
				continue;
			}
			OcrData ocrData = buildOcrDataByEntry(picEntry, attach);
			//对应的附件生成
			pictureProcess(picEntry, ocrData);
		}
	}

	private void parseOcrResponse(DynamicObject ocrSys, DynamicObject entry, OcrResponse ocrResponse) {
		// Set before the success check, so failed rows also record which OCR system was tried.
		entry.set("ocrsys", ocrSys.getLong("id"));
		if (!ocrResponse.isSuccess()) {
			setOcrFailedStatus(entry, ocrResponse);
			return;
		}
		OcrData ocrData = ocrResponse.getData();
		List<OcrResult> ocrResultList = ocrData.getOcrResultList();
		// An empty result list leaves status and text untouched and triggers no save here.
		if (ocrResultList == null || ocrResultList.isEmpty()) {
			// 无需匹配模板
			return;
		}
		List<OcrResult> successOcrResult = ocrResultList.stream()
			  .filter(OcrResult::isSuccess)
			  .collect(Collectors.toList());
		int successCount = successOcrResult.size();
		// When every result failed, the row is marked failed and saved. handleMixedPaste then
		// loops zero times, so the failure status stays.
		if (successCount == 0) {
			setOcrFailedStatus(entry, ocrResponse);
		}
		// Example: 3 results with 1 failing gives successCount 2 and failedCount 1. Both resulting
		// rows get unknowncount 1.
		int failedCount = ocrResultList.size() - successCount;
		//处理混贴解析
		handleMixedPaste(entry, successOcrResult, failedCount, ocrData, ocrResultList);
	}

	private void setOcrFailedStatus(DynamicObject entry, OcrResponse ocrResponse) {
		// 传参：阶段、错误类型、错误代码、错误信息
		AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.OCR, ErrorType.OCR, 
																	ocrResponse.getErrCode(), ocrResponse.getErrMsg());
		// The same error JSON fills both the OCR result and the element result, so either view
		// shows the cause.
		String errorJson = SerializationUtils.toJsonString(errorInfo);
		entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());
		entry.set("ocrresult_tag", errorJson);
		entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
		entry.set("auditelementresult_tag", errorJson);
		entry.set("llmparticipatestatus", LLMParticipateStatus.NONE.getStatus());
		FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult});
	}

	/**
	 * 先尝试混贴解析，会自动生成额外的分录（附件id、表体类型、通用ocr解析保持一致）
	 * 先进行解析的是entry上原有的分录，后面的都需要自己添加行
	 */
	private void handleMixedPaste(DynamicObject entry, List<OcrResult> successResults, 
					   int failedCount, OcrData ocrData, List<OcrResult> ocrResultList) {

		int successCount = successResults.size();
		// Example with successes A and B: at i=0 the existing row takes A and mixseq 1. At i=1 a
		// new row is appended with B and mixseq 2, copying the identifying fields.
		for (int i = 0; i < successResults.size(); i++) {
			// ocrData's list is narrowed to one result on each pass. After the loop it holds only
			// the last success.
			ocrData.setOcrResultList(successResults.subList(i, i + 1));
			if (i == 0) {
				entry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
				entry.set("ocrresult_tag", successResults.get(0).getResult().toJSONString());
				entry.set("unknowncount", failedCount);
				// A single success leaves mixseq unset, which marks the row as not mixed.
				if (successCount > 1) {
					entry.set("mixseq", 1);
				}
			} else {
				log.info("识别到混贴，自动追加分录，mixSeq = " + (i + 1));
				DynamicObject newEntry = modalPreResult.getDynamicObjectCollection("entryentity").addNew();
				newEntry.set("attachtype", this.type);
				newEntry.set("uniqueid", entry.getString("uniqueid"));
				newEntry.set("source", entry.getString("source"));
				newEntry.set("attachname", entry.getString("attachname"));
				newEntry.set("relativepath", entry.getString("relativepath"));
				newEntry.set("attachurl", entry.getString("attachurl"));
				newEntry.set("previewurl", entry.getString("previewurl"));
				newEntry.set("ocrsys", entry.getLong("ocrsys"));
				newEntry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
				newEntry.set("ocrresult_tag", successResults.get(i).getResult().toJSONString());
				newEntry.set("unknowncount", failedCount);
				newEntry.set("mixseq", i + 1);
				// Later rows copy their fields from the row just added. Those fields equal the
				// original's, so the copies stay consistent.
				entry = newEntry;
			}
			// Saved after every row, so each appended row is persisted even if a later iteration
			// fails.
			FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult});
		}
	}

	/**
	 * 图片处理，匹配模板、提取关键信息
	 */
	private void pictureProcess(DynamicObject entry, OcrData ocrData) {
		// Captured before the plugin call, so the comparison below can detect the plugin switching
		// ocrData to another OCR system.
		String ocrSysNo = ocrData.getOcrSysNo();
		String entityName = modalPreResult.getString("entityobject_id");
		// 模板匹配与要素提取
		List<PreProcessResult> preProcessResults = picturePreProcessPluginProxy
			.callReplaceIfPresent(p -> p.processPicture(ocrData, entityName));
		// Only the first plugin's result is used.
		PreProcessResult preProcessResult = preProcessResults.get(0);
		Long attachTemplateId = preProcessResult.getAttachTemplateId();
		// 记录模板匹配与要素提取的请求id
		entry.set("templaterequestid", preProcessResult.getTemplateRequestId());
		entry.set("extractrequestid", preProcessResult.getExtractRequestId());
		DynamicObject attachTemplate = null;
		// The template reference is written only when an id came back and that record loads.
		if (attachTemplateId != null) {
			// 模板配置
			attachTemplate = BusinessDataServiceHelper.loadSingle(attachTemplateId, "fgptas_attachtemplate");
			if (attachTemplate != null) {
				entry.set("attachtemplate", attachTemplate);
			}
		}

		//如果更换了ocr系统，需要更新ocr结果
		String nowOcrSysNo = ocrData.getOcrSysNo();
		// On a system change, the row's ocrsys is repointed when the number is found, and its text
		// is replaced by the new first result.
		if (!nowOcrSysNo.equals(ocrSysNo)) {
			DynamicObject ocrSys = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "id",
					 new QFilter[]{new QFilter("number", "=", nowOcrSysNo)});
			if (ocrSys != null) {
				entry.set("ocrsys", ocrSys.getLong("id"));
			}
			List<OcrResult> ocrResultList = ocrData.getOcrResultList();
			if (ocrResultList != null && !ocrResultList.isEmpty()) {
				entry.set("ocrresult_tag", ocrResultList.get(0).getResult());
			}
		}

		// Element status is applied before the single save, so the request ids, template and
		// results land together.
		applyAuditElementResult(entry, preProcessResult, attachTemplate);
		FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult});
	}

	/**
	 * 将要素提取结果，应用到分录上（包含要素真正的提取结果、llm参与状态、耗时）
	 */
	private void applyAuditElementResult(DynamicObject entry, PreProcessResult preProcessResult, 
					  DynamicObject attachTemplate) {
		AuditElementParseResponse parseResponse = preProcessResult.getAuditElementParseResponse();
		//当前llm的参与阶段
		LLMParticipateStatus llmParticipateStatus = preProcessResult.getLlmParticipateStatus();
		// LLM stage and both timings are recorded whatever the outcome.
		entry.set("llmparticipatestatus", llmParticipateStatus.getStatus());
		entry.set("matchtemplatecost", preProcessResult.getMatchTemplateCost());
		entry.set("extractelementcost", preProcessResult.getExtractAuditElementCost());
		//模板匹配异常
		boolean success = parseResponse.isSuccess();
		if (!success) {
			String errCode = parseResponse.getErrCode();
			ErrorStep errorStep = null;
			ErrorType errorType = null;
			// 匹配模板阶段的错误
			if (PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode().equals(errCode) ||
				PreProcessError.ATTACH_TEMPLATE_DISABLED.getErrCode().equals(errCode) ||
				PreProcessError.LINK_BILL_MISS.getErrCode().equals(errCode)) {
				// Template-stage errors (not found, disabled, missing linked bill) give
				// NOT_MATCH_TEMPLATE and leave errorStep and errorType null.
				entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
				//清空此前错误的模板id
				entry.set("attachtemplate", null);
			} else {
				//正式进入错误状态
				entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
				//根据llm参与阶段确定错误阶段，根据errCode区分是否为gpt服务异常
				if(LLMParticipateStatus.MATCH_TEMPLATE == llmParticipateStatus) {
					// errorStep is set only for MATCH_TEMPLATE or ALL. Any other LLM stage leaves
					// it null.
					errorStep = ErrorStep.MATCH_TEMPLATE;
				} else if (LLMParticipateStatus.ALL == llmParticipateStatus) {
					errorStep = ErrorStep.EXTRACT;
				}
				// Only GPT_CALL_EXCEPTION is typed LLM. Every other code becomes UNKNOW.
				errorType = PreProcessError.GPT_CALL_EXCEPTION.getErrCode().equals(errCode) ?
					ErrorType.LLM : ErrorType.UNKNOW;
			}
			// 传参：阶段、错误类型、错误代码、错误信息
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(errorStep, errorType, errCode, parseResponse.getErrMsg());
			// Written for both failure kinds, so the row always carries the code and message.
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
		} else if (attachTemplate != null) {
			// 匹配模板成功
			boolean isExtract = attachTemplate.getBoolean("isextract");
			if (!isExtract) {
				entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
			} else {
				String errCode = parseResponse.getErrCode();
				// An EMPTY_TEMPLATE code counts as success and writes no element result.
				if (PreProcessError.EMPTY_TEMPLATE.getErrCode().equals(errCode)) {
					// 要素模板中无要素
					entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
				} else {
					String result = parseResponse.getData();
					entry.set("auditelementresult_tag", result);
					//检查result是否结构化
					boolean isStructured = isValidJSON(result);
					// Data that isValidJSON rejects is still stored but marked NO_STRUCTURED
					// instead of SUCCESS.
					entry.set("auditelementstatus", isStructured ? AuditElementStatus.SUCCESS.getStatus() : AuditElementStatus.NO_STRUCTURED.getStatus());
				}
			}
		}
	}

	private OcrResponse doOcr(IOcr4Picture instance, Map<String, Object> attach) {
		// relativeUrl is preferred, and url is used when it is empty.
		String filePath = (String) attach.get("relativeUrl");
		String fileName = (String) attach.get("name");
		String fileType = (String) attach.get("type");
		String sourceImageSys = (String) attach.get("sourceImageSys");
		String source = (String) attach.get("source");
		if (StringUtils.isEmpty(filePath)) {
			filePath = (String) attach.get("url");
		}
		log.info("开始做ocr，fileName = {}， filePath = {}",fileName,filePath);

		OcrResponse ocrResponse = null;
		try {
			ocrResponse = instance.getOcrResult(filePath, fileType, AttachmentSource.getAttachmentSource(source), sourceImageSys);
		} catch (Exception e) {
			// Any exception becomes a failed response holding the stack trace as message. One bad
			// attachment therefore marks only its own row failed and the loop continues.
			log.error("获取OCR结果异常：" + e.getMessage(), e);
			ocrResponse = new OcrResponse();
			ocrResponse.setSuccess(false);
			ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
			ocrResponse.setErrMsg(Arrays.toString(e.getStackTrace()));
		}
		return ocrResponse;
	}

	private void batchSetOcrFailed(PreProcessError error) {
		DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
		// Rows of other attachment types and rows already at SUCCESS keep their state. The message
		// is null because only the error code is known.
		for (DynamicObject entry : entryEntity) {
			String attachType = entry.getString("attachtype");
			if (!attachType.equals(this.type)) {
				continue;
			}
			String ocrStatus = entry.getString("ocrstatus");
			if (ocrStatus.equals(PictureAnalysisStatus.SUCCESS.getValue())) {
				continue;
			}
			// 传参：阶段、错误类型、错误代码、错误信息
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.OCR, ErrorType.OCR, error.getErrCode(), null);
			String errorMsg = SerializationUtils.toJsonString(errorInfo);
			entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());
			entry.set("ocrresult_tag", errorMsg);
			entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
			entry.set("auditelementresult_tag", errorMsg);
			entry.set("llmparticipatestatus", LLMParticipateStatus.NONE.getStatus());
		}

		// One save covers all rows changed in the loop.
		FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult});
	}

	private DynamicObject getGeneralOcrInfo() {
		// Returns null when the parameter is empty. queryOne returns null when no config has that
		// number.
		String ocrSysNo = ParameterConfig.getParameterValue("ocr_system");
		if (StringUtils.isNotEmpty(ocrSysNo)) {
			return QueryServiceHelper.queryOne("fgptas_ocrsys_config", "id,clientid,clientsecret,plugin,number",
				new QFilter[]{new QFilter("number", "=", ocrSysNo)});
		}
		return null;
	}

	private OcrData buildOcrDataByEntry(DynamicObject entry, Map<String, Object> attachInfo) {
		String filePath = (String) attachInfo.get("relativeUrl");
		String fileType = (String) attachInfo.get("type");
		String sourceImageSys = (String) attachInfo.get("sourceImageSys");
		String source = (String) attachInfo.get("source");
		if (StringUtils.isEmpty(filePath)) {
			filePath = (String) attachInfo.get("url");
		}
		log.info("构建OcrData，准备参与到匹配模板与审核要素提取， filePath = " + filePath);

		OcrData ocrData = new OcrData();
		// enhanceWithOldPlugin never sets ocrsys. Its rows take the null branch unless an earlier
		// general OCR run set it.
		DynamicObject ocrSys = entry.getDynamicObject("ocrsys");
		String ocrSysNo = ocrSys == null ? "" : ocrSys.getString("number");
		ocrData.setOcrSysNo(ocrSysNo);
		log.info("ocrData所用的ocr系统是：" + ocrSysNo);
		ocrData.setFileType(fileType);
		ocrData.setFileUrl(filePath);
		ocrData.setAttachmentSource(AttachmentSource.getAttachmentSource(source));
		ocrData.setSourceImgSys(sourceImageSys);
		// The stored text is passed on as a string under ocrInfo with oldExtResult true, rather
		// than being parsed as JSON.
		if (ocrSys == null) {
			// 未关联ocr系统，视为此前的提取结果
			OcrResult ocrResult = new OcrResult();
			JSONObject ocrInfo = new JSONObject();
			ocrInfo.put("oldExtResult", true);
			ocrInfo.put("ocrInfo", entry.getString("ocrresult_tag"));
			ocrResult.setSuccess(true);
			ocrResult.setResult(ocrInfo);
			ocrData.setOcrResultList(Collections.singletonList(ocrResult));
		} else {
			String ocrResult = entry.getString("ocrresult_tag");
			log.info("进行匹配模板及要素提取时的ocr信息：" + ocrResult);
			// Here the stored tag is parsed as a JSON object and wrapped as a single successful
			// result.
			ocrData.setOcrResultList(Collections.singletonList(new OcrResult(true, JSONObject.parseObject(ocrResult))));
		}
		return ocrData;
	}

	@Override
	protected void beforeFailureReturn() {
		// nothing to implement
	}

	@Override
	protected void beforeFinally() {
		// The instance returned by the save replaces the field, so later use sees the persisted
		// state.
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
	}

	@Override
	public void gptCall() {
		// A bill already at SUCCESS is skipped unless the run forces everything.
		boolean success = OcrStatus.SUCCESS.getKey().equals(billAudit.getString("ocr_status"));
		if (!context.getParameter().isForceAll() && success){
			return;
		}
		DynamicObject configEntity = context.getAuditConfig().getConfigDyo();
		// 从配置中获取图片提示词的id
		DynamicObject promptImgObj = configEntity.getDynamicObject("prompt_img");
		// A missing prompt reference or a non-numeric pk both yield 0, which stops with
		// NO_OCR_PROMPT before any row is processed.
		long promptImg = promptImgObj == null ? 0 : NumberUtils.toLong(promptImgObj.getPkValue() + "", 0);
		if (promptImg == 0) {
			result.setError(AuditErrorCode.NO_OCR_PROMPT);
			log.error(configEntity.getString("name") + "[prompt_img] is not configured");
			return;
		}
		gptCallOne(modalPreResult.getDynamicObjectCollection("entryentity"));
	}

	private void gptCallOne(DynamicObjectCollection ocrEntry) {
		StringJoiner gptBackResult = new StringJoiner("\n");
		StringJoiner errorInfo = new StringJoiner("\n");

		// Incremented only for rows that pass the status check, so titles number the successful
		// attachments 1, 2, and so on.
		int count = 1;
		for (DynamicObject object : ocrEntry) {
			// Checks the row's status field, not ocrstatus, against the SUCCESS value.
			String status = object.getString("status");
			String curAttachName = object.getString("attachname");
			// 处理异常数据
			if (!PictureAnalysisStatus.SUCCESS.getValue().equals(status)) {
				errorInfo.add(curAttachName + " has no ocr result.");
				continue;
			}
			// 处理正常数据
			String title = String.format(ResManager.loadKDString("附件%1$s的信息：", "OcrBillAudit_2", "fi-fgptas-business"), count++);

			String promptV1 = null;
			try {
				// Uses the first plugin's prompt. An exception is only logged, and the resulting
				// blank prompt skips the row without adding to errorInfo.
				promptV1 = pluginProxy.callReplaceIfPresent((p) -> {
					return p.toPrompt(object.getString("ocrresponse_tag"));
				}).get(0);
			} catch(Exception exception) {
				log.error(curAttachName + " occurs error during generating prompt", exception);
			}
			if (StringUtils.isBlank(promptV1)) {
				continue;
			}
			DynamicObject configEntity = context.getAuditConfig().getConfigDyo();
			// 从配置中获取图片提示词的id
			long promptImg = NumberUtils.toLong(configEntity.getDynamicObject("prompt_img").getPkValue() + "", 0);
			String v1 = title + promptV1;
			String v2 = billAudit.getString("ocr_element");
			v2 = StringUtils.isBlank(v2) ? ResManager.loadKDString("文件中的信息", "AuditConfig_1", "fi-fgptas-business") : v2;
			Map<String, String> variableMap = new HashMap<>(8);
			variableMap.put("v1", v1);
			variableMap.put("v2", v2);

			log.info("ocr element:" + v2 + ", ocr response:" + v1);

			Object[] params = new Object[]{promptImg, ResManager.loadKDString("请根据附件信息，提取关键信息", "OcrBillAudit_1", "fi-fgptas-business"),
					variableMap};
			// Arguments are the prompt id, a fixed instruction and the v1/v2 variables that fill
			// the prompt.
			Object gptResult = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
					"syncCall", params);
			if (gptResult == null) {
				errorInfo.add(curAttachName + " get null from GaiPromptService.syncCall.");
				log.error("ocr name:" + curAttachName + ", gptcall response is null");
				continue;
			}
			String jsonString = JSON.toJSONString(gptResult);
			JSONObject gptJsonObject = JSON.parseObject(jsonString);
			// Success requires errCode to be the string "0". Any other value is recorded as an
			// error with the full response JSON.
			if ("0".equals(gptJsonObject.get("errCode"))) {
				String llmValue = ((Map<?, ?>) gptJsonObject.get("data")).get("llmValue") + "";
				llmValue = FGPTASAuditHelper.renderLLMValue(llmValue);

				//从分录中获取附件的主键
				String attpk = object.getString("attpk");
				// Each answer is preceded by its attachment key, so the combined output can be
				// split by attachment.
				gptBackResult.add("attachmentid：" + attpk);
				gptBackResult.add(llmValue);
				continue;
			}

			errorInfo.add(curAttachName + " GaiPromptService.syncCall:" + jsonString);
			log.error("ocr name:" + curAttachName + ", gptcall response:" + jsonString);
		}

		String gptResult = gptBackResult.toString();
		String error = errorInfo.toString();

		// Errors are set first, then cleared if any answer came back. Example: 2 rows, one
		// answered and one null, end as SUCCESS with the null message kept in ocr_error.
		if(StringUtils.isNotBlank(error)) {
			result.setError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(error));
		}
		if (StringUtils.isNotBlank(gptResult)) {
			billAudit.set("ocr_output_tag", gptResult);
			billAudit.set("ocr_status", OcrStatus.SUCCESS.getKey());
			// Marks the result changed only when at least one answer was produced.
			result.setChanged(true);
			result.setError(null);
			billAudit.set("ocr_error", error);
		}
	}
}
