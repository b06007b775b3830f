/*
 * Runs the document-based audit of a bill's attachments in two passes that share the
 * `modalPreResult` bill object and the `stop` flag. The first pass handles each attachment whose
 * entry is due for a retry. It extracts the file text, asks the LLM to match an attachment
 * template and, when the template needs audit elements and the first-page text is not the whole
 * file, builds a knowledge-base record. The second pass runs after every attachment has been
 * built. For each entry whose attachment type is "1" and that the first pass marked in
 * `extractMap`, it gathers input text and has the LLM extract the audit elements. Each stage saves
 * the bill and reassigns `modalPreResult` from the returned array, so later steps work on the
 * object the save hands back.
 */
package kd.fi.fgptas.business.audit.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.helper.KmHelper;
import kd.fi.fgptas.business.audit.helper.PdfParseHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.audit.pojo.TextOcrInfo;
import kd.fi.fgptas.business.audit.strategy.impl.AttachContentServiceImpl;
import kd.fi.fgptas.business.enums.ErrorStep;
import kd.fi.fgptas.business.enums.ErrorType;
import kd.fi.fgptas.business.enums.MatchWayEnum;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachContent;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachContentService;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.commons.lang3.StringUtils;

public class KmBillAudit extends AbsBillAudit {

	private static final Log log = LogFactory.getLog(KmBillAudit.class);

	/**
	 * Entity that `extractAuditElement` queries by `kmid` for the upload status; it is also the
	 * split-config key and the search collection in `buildGptTxtInput`.
	 */
	private static final String KM_ENTITY = "fgptas_km_audit_gp";

	/**
	 * Only ever set by OR-ing in `KmHelper.buildKm` results, so once true it stays true for this
	 * instance; when true, `enhance` waits before the extraction pass.
	 */
	private boolean stop = false;

	public KmBillAudit() {
		type = "1";
	}

	/**
	 * Returns true unconditionally, so any base-class step gated on this check always runs for
	 * this strategy.
	 */
	@Override
	protected boolean isSealOcrEnabled() {
		return true;
	}

	/**
	 * Needs `modalPreResult` to be loaded, since `findEntry` and both passes read and save its
	 * entries.
	 */
	@Override
	protected void enhance(List<Map<String, Object>> attachInfos) {

		// A null or empty list returns before any save, so neither pass runs.
		if (attachInfos == null || attachInfos.isEmpty()) {
			return;
		}

		// Keys are source + "_" + uniqueId; for example, source "s" and uniqueid "42" give "s_42".
		// A value of true marks the attachment for the second pass, and a later duplicate key
		// overwrites an earlier one.
		Map<String, Boolean> extractMap = new HashMap<>(10);
		for (Map<String, Object> attachInfo : attachInfos) {

			// Attachments without a matching entry never get a map key, so the second pass treats
			// them as false.
			DynamicObject entry = findEntry(attachInfo);

			if(entry == null) {
				continue;
			}

			String source = entry.getString("source");
			String uniqueId = entry.getString("uniqueid");

			boolean retry = shouldRetry(entry);
			extractMap.put(source + "_" + uniqueId, retry);
			if (!retry) {
				continue;
			}

			// The order matters: `matchTemplate` reads the `ocrstatus` and `ocrresult_tag` written
			// by `saveFileContent`, and both `needExtractAuditElement` and `buildKm` read the
			// template that `matchTemplate` sets.
			saveFileContent(entry, attachInfo);
			matchTemplate(entry);

			// When the template needs no audit elements, the key is flipped back to false so the
			// second pass leaves the entry's status as it is.
			if(!needExtractAuditElement(entry)) {
				extractMap.put(source + "_" + uniqueId, false);
				continue;
			}

			buildKm(entry, attachInfo);
		}

		// Pauses the fixed five seconds only when some knowledge-base build returned true.
		if (stop) {
			waitSeconds(5);
		}

		// 所有附件构建完知识库，再对所有附件进行审核要素提取
		List<DynamicObject> entryEntity = modalPreResult
				.getDynamicObjectCollection("entryentity")
				.stream()
				.filter(d -> type.equals(d.getString("attachtype")))
				.collect(Collectors.toList());
		// Each entry is saved straight after its extraction, so results from earlier entries are
		// stored even if a later entry's save fails.
		for(DynamicObject entry: entryEntity) {
			extractAuditElement(entry, extractMap);
			modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
		}
	}

	/**
	 * 不需要提取审核要素时，直接返回 false
	 * @return true-需要提取审核要素，false-直接返回不需要走下文流程
	 */
	private boolean needExtractAuditElement(DynamicObject entry) {
		// With no template, the helper's verdict alone decides and no status is written here, so
		// the earlier `NOT_MATCH_TEMPLATE` or `FAILED` status stays.
		DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
		if (!AttachTemplateHelper.needExtractAuditElement(attachTemplate)) {
			if(attachTemplate != null) {
				// 匹配到模板但无需提取审核要素时，视为提取成功
				entry.set("auditelementstatus", AuditElementStatus.SUCCESS.getStatus());
			}
			return false;
		}
		return true;
	}

	/**
	 * 文件预处理：提取附件文件内容并保存提取结果
	 */
	private void saveFileContent(DynamicObject entry, Map<String, Object> attachInfo) {

		// 判断是否已提取过OCR
		String ocrStatus = entry.getString("ocrstatus");
		// Text that was already extracted is never re-read, and this early return also skips the
		// save at the end.
		if (PictureAnalysisStatus.SUCCESS.getValue().equals(ocrStatus)) {
			return;
		}

		// The file type comes from the attachment info and is compared with "pdf"
		// case-insensitively.
		String type = (String) attachInfo.get("type");

		if ("pdf".equalsIgnoreCase(type)) {
			try {
				TextOcrInfo textOcrInfo = PdfParseHelper.getPdfContent(entry, attachInfo);
				entry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
				entry.set("ocrresult_tag", SerializationUtils.toJsonString(textOcrInfo));
				// The scan flag reported by the PDF parser is kept on the entry next to the
				// serialized text.
				entry.set("ismultiscanpdf", textOcrInfo.isScanFile());
			} catch (KDBizException e) {

				// Any parse failure sets `ocrstatus` to `ERROR`, which makes `matchTemplate`
				// return at once. The same error JSON goes into both the OCR and audit-element
				// fields, and the status becomes `FAILED`.
				entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());

				// 错误码属于预定义错误码时使用该错误码，否则使用默认错误码；错误信息用错误码的 message
				String errCode = PreProcessError.contains(e.getErrorCode().getCode())? e.getErrorCode().getCode(): PreProcessError.PDF_FILE_PARSER_EXCEPTION.getErrCode();
				AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.KM, ErrorType.FILE_PARSER, errCode, e.getErrorCode().getMessage());
				String errorJson = SerializationUtils.toJsonString(errorInfo);
				entry.set("ocrresult_tag", errorJson);

				entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
				entry.set("auditelementresult_tag", errorJson);
			} catch (Exception e) {
				// Unexpected errors always use the PDF parser error code, with the stack trace as
				// the detail.
				entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());

				AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.KM, ErrorType.FILE_PARSER, PreProcessError.PDF_FILE_PARSER_EXCEPTION, Arrays.toString(e.getStackTrace()));
				String errorMsg = SerializationUtils.toJsonString(errorInfo);
				entry.set("ocrresult_tag", errorMsg);

				entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
				entry.set("auditelementresult_tag", errorMsg);
			}
		} else {

			// 提取非 pdf 附件中的文件内容
			// 1、先判断是否有插件调用提取
			// 2、若无插件则调用默认方法
			try {

				String attachSource = (String) attachInfo.get("source");
				String fileUrl = (String) attachInfo.get("relativeUrl");
				// The relative URL is preferred, and the plain URL is used only when the relative
				// one is null or empty.
				if(StringUtils.isEmpty(fileUrl)) {
					fileUrl = (String) attachInfo.get("url");
				}
				// A separate local is needed because `fileUrl` is reassigned, so it cannot be
				// captured by the lambda below.
				String filePath = fileUrl;

				PluginProxy<IAttachContentService> pluginProxy = PluginProxy.create(new AttachContentServiceImpl(), IAttachContentService.class, "kd.sdk.fi.fgptas.extpoint.attachment.IAttachContentService");
				List<AttachContent> attachContents = pluginProxy.callReplaceIfPresent(o -> o.getPrePageContent(AttachmentSource.getAttachmentSource(attachSource), type, filePath));

				// Only the first returned content is used; an empty list throws here and is
				// recorded as a content-extraction failure by the catch below.
				AttachContent attachContent = attachContents.get(0);
				TextOcrInfo textOcrInfo = new TextOcrInfo();
				// Marks the text as plugin-produced whenever at least one plugin is registered.
				textOcrInfo.setExtResult(!pluginProxy.getPlugins().isEmpty());
				textOcrInfo.setPrePageContent(attachContent.getPrePageContent());
				textOcrInfo.setPrePageIsAll(attachContent.isPrePageIsAll());

				entry.set("ocrstatus", PictureAnalysisStatus.SUCCESS.getValue());
				entry.set("ocrresult_tag", SerializationUtils.toJsonString(textOcrInfo));
			} catch (Exception e) {
				entry.set("ocrstatus", PictureAnalysisStatus.ERROR.getValue());

				AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.KM, ErrorType.FILE_PARSER, PreProcessError.FILE_CONTENT_EXTRACT_EXCEPTION, Arrays.toString(e.getStackTrace()));
				String errorMsg = SerializationUtils.toJsonString(errorInfo);
				entry.set("ocrresult_tag", errorMsg);

				entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
				entry.set("auditelementresult_tag", errorMsg);
			}
		}

		// Persists the extraction result before the slower template match starts.
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
	}

	/**
	 * 匹配附件模板
	 */
	private void matchTemplate(DynamicObject entry) {

		// 如果文件内容提取报错，则不进行下一步操作
		String ocrStatus = entry.getString("ocrstatus");
		// Nothing is saved on this path, so the entry keeps its error status.
		if(!PictureAnalysisStatus.SUCCESS.getValue().equals(ocrStatus)) {
			return;
		}

		// 获取匹配方式，根据匹配方式选择不同输入值
		String matchWay = ParameterConfig.getParameterValue("matching_text");
		String matchText = entry.getString("attachname");

		// By default the attachment name is matched. Under the content match mode, the stored
		// first-page text replaces it only when it is non-empty; a blank first page falls back to
		// the name.
		if(MatchWayEnum.CONTENT.getType().equals(matchWay)) {
			String ocrContent = entry.getString("ocrresult_tag");
			if(StringUtils.isNotEmpty(ocrContent)) {
				JSONObject ocrInfoJson = JSONObject.parseObject(ocrContent);
				String prePageContent = ocrInfoJson.getString("prePageContent");
				if(StringUtils.isNotEmpty(prePageContent)) {
					matchText = prePageContent;
				}
			}
		}

		String entityNumber = modalPreResult.getString("entityobject_id");
		DynamicObject attachTemplate = null;
		// The timer starts before the LLM call, so the recorded cost covers both that call and the
		// template load.
		long matchStart = System.currentTimeMillis();
		AuditElementErrorInfo errorInfo = null;
		try {
			// 获取附件模板
			Tuple<String, String> templateType = AttachTemplateHelper.getTxtTemplateTypeWithGpt(matchText, entityNumber);
			String gptTemplateNo = templateType.item1;
			String templateRequestId = templateType.item2;
			entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus());
			log.info("调用大模型匹配到的附件模板："+gptTemplateNo);
			// Any template number other than "999" is loaded by number; "999" leaves
			// `attachTemplate` null, which sends the entry into the not-matched branch below.
			if(!"999".equals(gptTemplateNo)) {
				attachTemplate = BusinessDataServiceHelper.loadSingle("fgptas_attachtemplate", new QFilter[] {new QFilter("number", "=", gptTemplateNo)});
				entry.set("attachtemplate", attachTemplate);
				long matchEnd = System.currentTimeMillis();
				long matchCost = matchEnd - matchStart;
				log.info("匹配附件模板，耗时：" + matchCost);
				entry.set("matchtemplatecost", matchCost);
				// Clears results from an earlier run so that the extraction pass decides the final
				// status.
				entry.set("auditelementstatus", null);
				entry.set("auditelementresult_tag", null);
				entry.set("templaterequestid", templateRequestId);
			}
		} catch(KDException e) {
			log.error("匹配模板失败", e);
			// The exception message is kept only for the LLM-call error code; other codes record
			// the stack trace.
			String detail = PreProcessError.GPT_CALL_EXCEPTION.getErrCode().equals(e.getErrorCode().getCode()) ? e.getMessage() :  Arrays.toString(e.getStackTrace());
			errorInfo = new AuditElementErrorInfo(ErrorStep.MATCH_TEMPLATE, ErrorType.LLM, PreProcessError.GPT_CALL_EXCEPTION, detail);
		} catch(Exception e) {
			log.error("匹配模板失败", e);
			errorInfo = new AuditElementErrorInfo(ErrorStep.MATCH_TEMPLATE, ErrorType.LLM, PreProcessError.GPT_CALL_EXCEPTION, Arrays.toString(e.getStackTrace()));
		}

		// Covers both a failed call and a template that could not be loaded. The error from the
		// catch is reused when there is one, otherwise the template-not-found error is stored.
		if(attachTemplate == null) {
			// Set again because an exception may have skipped the assignment inside the try.
			entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus());
			entry.set("auditelementstatus", AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus());
			// 如果此时模板有数据，则清除
			entry.set("attachtemplate", null);
			if(errorInfo == null) {
				errorInfo = new AuditElementErrorInfo(null, null, PreProcessError.ATTACH_TEMPLATE_NOT_FOUND, null);
			}
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
		}

		modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
	}

	/**
	 * 构建知识库
	 */
	private void buildKm(DynamicObject entry, Map<String, Object> attachInfo) {

		// Needs both a matched template and stored text; otherwise no knowledge-base record is
		// built.
		DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
		if (attachTemplate == null) {
			return;
		}

		String ocrInfo = entry.getString("ocrresult_tag");
		if (StringUtils.isEmpty(ocrInfo)) {
			return;
		}
		TextOcrInfo textOcrInfo = SerializationUtils.fromJsonString(ocrInfo, TextOcrInfo.class);

		boolean prePageIsAll = textOcrInfo.isPrePageIsAll();

		// 全文有值则直接从全文中搜索，无需知识库
		if(!prePageIsAll) {
			// 生成一条知识库数据
			String billNo = modalPreResult.getString("billno");
			// A blank bill number falls back to the bill id. For example, billid 1001, source "s"
			// and uniqueid "u" give the number "1001_s_u".
			billNo = StringUtils.isBlank(billNo) ? (modalPreResult.getLong("billid") + "") : billNo;
			String number = billNo + "_" + entry.getString("source") + "_" + entry.getString("uniqueid");
			stop |= KmHelper.buildKm(number, attachInfo, entry, textOcrInfo.getAllContent());

			modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
		}

	}

	/**
	 * 提取审核要素
	 */
	private void extractAuditElement(DynamicObject entry, Map<String, Boolean> extractMap) {

		String source = entry.getString("source");
		String uniqueId = entry.getString("uniqueid");
		// A missing key counts as false, so only attachments the first pass marked are extracted.
		boolean needRetry = extractMap.getOrDefault(source + "_" + uniqueId, false);
		// 只处理重试的附件
		if(!needRetry) {
			return;
		}

		String ocrInfo = entry.getString("ocrresult_tag");
		if (StringUtils.isEmpty(ocrInfo)) {
			return;
		}

		DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");

		TextOcrInfo textOcrInfo = SerializationUtils.fromJsonString(ocrInfo, TextOcrInfo.class);
		// This is the default input; it is used unchanged only when the first page already holds
		// the whole text.
		String extractContent = textOcrInfo.getPrePageContent();
		long llmExtraElementBegin = System.currentTimeMillis();
		String errMsg = "";
		// 全文有值则直接从全文中搜索，无需知识库
		if(!textOcrInfo.isPrePageIsAll()) {
			// 查询知识库上传情况
			long kmId = entry.getLong("kmid");
			// A missing knowledge-base row is treated as blank content rather than as an error.
			DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "uploadstatus", new QFilter[] { new QFilter("id", "=", kmId) });
			// 知识库为空直接视作提取到空白内容
			if(km == null) {
				extractContent = "";
			} else {
				String kmUploadStatus = km.getString("uploadstatus");
				// The upload status is copied to the entry. Only "S" leads to a vector search; any
				// other value leaves the content blank.
				entry.set("runtimestatus", kmUploadStatus);
				if("S".equals(kmUploadStatus)) {
					Map<String, Object> searchResult = buildGptTxtInput(attachTemplate, kmId);
					// Safe to unbox because `buildGptTxtInput` always puts a Boolean under
					// "success".
					boolean success = (boolean)searchResult.get("success");
					String result = (String)searchResult.get("result");
					if(!success) {
						extractContent = "";
						errMsg = result;
					} else {
						extractContent = (String)searchResult.get("gptTxtInput");
					}
				} else {
					extractContent = "";
				}
			}
		}

		// Blank input fails with `NO_KM_CONTENT`. The message is empty unless the vector search
		// failed, and the LLM status and cost fields are left untouched.
		if(StringUtils.isBlank(extractContent)) {
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.KM, ErrorType.KM, PreProcessError.NO_KM_CONTENT, errMsg);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
			entry.set("auditelementstatus", AuditElementStatus.FAILED.getStatus());
			return;
		}

		String result = "";
		boolean success = true;
		boolean isEmptyTemplate = false;
		try {
			Tuple<String, String> extractRes = AttachTemplateHelper.extractTxtAndFormatWithGpt(extractContent, attachTemplate.getLong("id"));
			result = extractRes.item1;
			entry.set("extractrequestid", extractRes.item2);
		} catch(KDException e) {
			success = false;
			log.info("提取审核要素异常", e);
			String errCode = e.getErrorCode().getCode();
			// A template with no audit elements is reported through this error code and counts as
			// success. In that case `auditelementresult_tag` is not overwritten.
			if(PreProcessError.EMPTY_TEMPLATE.getErrCode().equals(errCode)) {
				// 无审核要素
				success = true;
				isEmptyTemplate = true;
			}
			errMsg = e.getErrorCode().getMessage();
		} catch(Exception e) {
			success = false;
			errMsg = Arrays.toString(e.getStackTrace());
			log.info("提取审核要素异常", e);
		}

		long llmExtraElementEnd = System.currentTimeMillis();
		// Measured from before the knowledge-base query, so the cost includes vector search time
		// as well as the LLM call, truncated to int milliseconds.
		int extractCost = (int)(llmExtraElementEnd - llmExtraElementBegin);
		log.info("大模型提取审核要素，耗时：" + extractCost);

		String status = AuditElementStatus.SUCCESS.getStatus();
		if(success) {
			// 无审核要素模板时直接成功
			if(isEmptyTemplate) {
				status = AuditElementStatus.SUCCESS.getStatus();
			} else {
				// Output that is not valid JSON is still stored, but marked `NO_STRUCTURED`
				// instead of `SUCCESS`.
				status = isValidJSON(result) ? AuditElementStatus.SUCCESS.getStatus() : AuditElementStatus.NO_STRUCTURED.getStatus();
				entry.set("auditelementresult_tag", result);
			}
		} else {
			status = AuditElementStatus.FAILED.getStatus();
			// 提取审核要素异常
			AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.EXTRACT, ErrorType.LLM, PreProcessError.GPT_CALL_EXCEPTION, errMsg);
			entry.set("auditelementresult_tag", SerializationUtils.toJsonString(errorInfo));
		}

		entry.set("auditelementstatus", status);

		// 更新大模型的参与情况
		String llmStatus = entry.getString("llmparticipatestatus");
		// An entry whose template was matched by the LLM in this run becomes `ALL`; otherwise only
		// extraction is recorded.
		entry.set("llmparticipatestatus", LLMParticipateStatus.MATCH_TEMPLATE.getStatus().equals(llmStatus) ? LLMParticipateStatus.ALL.getStatus() : LLMParticipateStatus.EXTRACT_AUDIT_ELEMENT.getStatus());
		entry.set("extractelementcost", extractCost);
	}

	/**
	 * Returns a map with "success", "result" (the stack trace on failure, otherwise empty) and
	 * "gptTxtInput". The input holds one line per audit element, joined by newlines, and lines
	 * built before a failure are kept.
	 */
	private Map<String, Object> buildGptTxtInput(DynamicObject attachTemplate, long kmId) {

		boolean success = true;
		String result = "";
		StringJoiner gptTxtInput = new StringJoiner("\n");
		try {
			SplitConfig splitConfig = KMConfigService.create().getSplitConfig(KM_ENTITY);
			// The embedding model comes from the split config of the knowledge-base entity, so
			// searches use the model that config names.
			VectorService vectorService = VectorService.create(splitConfig.getDynamicEmbeddingModel());

			// 遍历审核要素，逐个进行向量检索
			Map<Long, Map<String, Object>> infosWithTemplates = AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singleton(attachTemplate.getLong("id")), false);
			// The info map is keyed by template id; its "details" list holds one map per element
			// group.
			Map<String, Object> infos = infosWithTemplates.get(attachTemplate.getLong("id"));
			List<Map<String, Object>> details = (List<Map<String, Object>>)infos.get("details");
			for(Map<String, Object> detail: details) {
				String groupNo = (String)detail.get("groupNo");
				// Groups numbered "sealentry" are never searched.
				if("sealentry".equals(groupNo)) {
					continue;
				}
				Object groupName = detail.get("groupName");
				// Time and count are totalled per group and reported once per group with the
				// `kmId` and `searchCount` labels.
				long totalCost = 0L;
				int searchCount = 0;
				List<Map<String, Object>> auditElementList = (List<Map<String, Object>>)detail.get("auditElementList");
				for(Map<String, Object> element: auditElementList) {
					Object elementName = element.get("elementName");
					// String concatenation turns a null element name into the text "null" instead
					// of failing.
					String input = elementName + "";
					long start = System.currentTimeMillis();
					List<VectorResult> vectorResults = vectorService.search(Collections.singletonList(KM_ENTITY), Collections.singletonList(kmId), null, input, 3);
					totalCost += System.currentTimeMillis() - start;
					searchCount++;

					StringJoiner info = new StringJoiner(";");
					for(VectorResult vectorResult: vectorResults) {
						Chunk chunk = vectorResult.getChunk();
						String content = chunk.getContent();
						info.add(content);
					}
					// Each line is built as group.element|chunk;chunk. For example, group "Head"
					// and element "Amount" with two chunks give "Head.Amount|c1;c2".
					String elementInfo = groupName + "." + input + "|" +  info;
					gptTxtInput.add(elementInfo);
				}
				Map<String, String> labels = new HashMap<>(2);
				labels.put("kmId", String.valueOf(kmId));
				labels.put("searchCount", String.valueOf(searchCount));
				ObserveReporter.record("fgptas", "", "fgptas_textAttchToRepository", null, labels, 1L, totalCost);
			}
		} catch(Exception e) {
			log.error("构建gpt输入异常", e);
			success = false;
			result = Arrays.toString(e.getStackTrace());
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("success", success);
		resultMap.put("result", result);
		resultMap.put("gptTxtInput", gptTxtInput.toString());
		return resultMap;
	}

	/**
	 * 等待n秒
	 * @param second 若大于5，以5秒为上限。单位：秒
	 */
	private void waitSeconds(int second) {
		// Caps the wait at five seconds and converts it to milliseconds: 8 gives 5000. A negative
		// value makes `Thread.sleep` throw `IllegalArgumentException`, which is caught and logged.
		second = Math.min(second, 5) * 1000;
		try {
			Thread.sleep(second);
		} catch(Exception e) {
			log.error(e);
		}
	}

	/**
	 * Does nothing, because in this strategy the LLM calls are made from `matchTemplate` and
	 * `extractAuditElement`.
	 */
	@Override
	protected void gptCall() {

	}

	@Override
	protected void beforeFinally() {
		// A final save, so entry changes made after the last save in `enhance` are also stored.
		modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
	}
}
