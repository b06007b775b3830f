/*
 * Sends document files to a remote OCR service and turns its JSON replies into PictureOcrInfo,
 * JSONObject or SealOcrResponse results. Each public entry point opens the file, either from a URL
 * or from the attachment file service, and hands the content to doPost. doPost builds a signed
 * query URL from the configuration row and posts the raw bytes. doPost reads and closes the stream
 * it is given, so a second call on the same file must reopen it. Every call records its elapsed
 * time through ObserveReporter, with labels naming the API kind, the file and the page.
 */
package kd.fi.fgptas.business.audit.ali;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.helper.PdfParseHelper;
import kd.fi.fgptas.business.audit.pojo.PictureOcrInfo;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

import org.apache.pdfbox.pdmodel.PDDocument;

public class AliOcrRequestHelper {

	private static final Log log = LogFactory.getLog(AliOcrRequestHelper.class);

	/**
	 * Action names are sent as the Action query parameter; RecognizeAllText serves general text,
	 * single PDF pages and seal recognition alike.
	 */
	private static final String ACTION_RECOGNIZE_ALL_TEXT = "RecognizeAllText";
	private static final String ACTION_RECOGNIZE_MIX_INVOICES = "RecognizeMixedInvoices";

	/*
	 * 阿里ocr适配
	 * 
	 * 混贴发票识别+通用结构化识别混合使用
	 * 
	 */
	public static PictureOcrInfo mixInvoiceAndAllTxtOcr(String filePath, String fileType) {
		// 读取文件
		InputStream is = null;
		// Paths beginning with "http" are fetched over HTTP, and anything else is read through the
		// attachment file service; any failure becomes a FILE_DOWNLOAD_FAILED KDException carrying
		// the cause's message.
		try {
			is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
					: FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
		} catch (Exception e) {
			throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
		}

		// 增加性能和监控指标
		long start = System.currentTimeMillis();
		// The timer covers only the mixed-invoice call; the follow-up general-text call is timed
		// separately inside allTxtOcr.
		Map<String, String> labels = new HashMap<>();
		labels.put("ocrAPI", "multiple");
		labels.put("ocrSystem", "AL");
		labels.put("filePath", filePath);

		// With no extra parameters and no byte array, doPost reads the whole stream, posts it and
		// closes it.
		String mixInvoiceResult = AliOcrRequestHelper.doPost(ACTION_RECOGNIZE_MIX_INVOICES, null, null, is);

		long cost = System.currentTimeMillis() - start;
		ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
		// A failed or unhelpful mixed-invoice reply is not treated as an error here; it only
		// selects the general-text fallback.
		boolean needRecognizeAllText = needRecognizeAllText(mixInvoiceResult);
		PictureOcrInfo ocrInfo = new PictureOcrInfo();
		ocrInfo.setIsGeneralResult(needRecognizeAllText);

		if (needRecognizeAllText) {
			// doPost has already closed the stream, so allTxtOcr reopens the file from filePath;
			// it returns the raw reply as a string under "result", which is parsed back here.
			JSONObject allTxtResult = allTxtOcr(filePath, fileType);
			// The mixed-invoice reply is kept as the multiple result even when it carried an error
			// Code, so callers can still inspect it.
			ocrInfo.setMultipleResult(JSONObject.parseObject(mixInvoiceResult));
			ocrInfo.setOcrDetail(JSONObject.parseObject(allTxtResult.getString("result")));
		} else {
			ocrInfo.setOcrDetail(JSONObject.parseObject(mixInvoiceResult));
		}
		return ocrInfo;
	}

	/**
	 * Returns a JSONObject whose "result" holds the raw reply string, with "isGeneralResult" set
	 * to true and "multipleResult" left empty. An error body is stored unchanged, because doPost
	 * returns the service's error text instead of throwing.
	 */
	public static JSONObject allTxtOcr(String filePath, String fileType) {
		// 读取文件
		InputStream is = null;
		try {
			is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
					: FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
		} catch (Exception e) {
			throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
		}

		// 增加性能和监控指标
		long start = System.currentTimeMillis();
		Map<String, String> labels = new HashMap<>();
		labels.put("ocrAPI", "general");
		labels.put("ocrSystem", "AL");
		labels.put("filePath", filePath);

		// OutputStamp asks for stamp data as well; values are strings because the parameter map
		// and the URL encoding take only strings.
		String allTextResult = AliOcrRequestHelper.doPost(ACTION_RECOGNIZE_ALL_TEXT, new HashMap<String, String>() {
			{
				put("Type", "Advanced");
				put("OutputStamp", "true");
			}
		}, null, is);
		long cost = System.currentTimeMillis() - start;
		ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
		JSONObject finalResult = new JSONObject();
		finalResult.put("isGeneralResult", true);
		finalResult.put("result", allTextResult);
		finalResult.put("multipleResult", "");

		return finalResult;
	}

	/**
	 * 判断混贴识别结果是否有支持的类型，若结果出错、为空或其中没有任何一项支持的类型（枚举中都未定义），则返回true,需要做结构通用文字识别
	 * 
	 * @param mixInvoicesResult 混贴识别结果
	 * @return 是否需要做通用文字识别
	 */
	private static boolean needRecognizeAllText(String mixInvoicesResult) {

		// Any exception while parsing, such as a reply that is not JSON or that lacks Data, is
		// logged and answered with true, so this method never throws.
		try {
			JSONObject mixInvoicesJSON = JSONObject.parseObject(mixInvoicesResult);
			// An error reply carries a top-level Code key, which isError also relies on.
			if (mixInvoicesJSON.containsKey("Code")) {
				return true;
			}
			// Data is itself a JSON string inside the reply, hence the second parse.
			JSONObject dataJson = JSONObject.parseObject(mixInvoicesJSON.getString("Data"));
			int successCount = 0;
			// 获取子消息数组
			JSONArray invoices = dataJson.getJSONArray("subMsgs");

			// 没有子消息时需做通用文字识别
			if (invoices == null || invoices.isEmpty()) {
				return true;
			}

			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice = invoices.getJSONObject(i);
				String type = invoice.getString("op");
				// A template id of 0 means the op is not a supported type; for example, three
				// sub-messages of which only one maps to a non-zero id give successCount 1 and
				// return false.
				AliTemplateType aliTemplateType = AliTemplateTypeJudgement.determineType(type);
				Long templateId = aliTemplateType.getTemplateId();
				if (templateId != 0) {
					successCount++;
				}
			}
			if (successCount == 0) {
				return true;
			}

		} catch (Exception e) {
			log.error("混贴票据识别结果解析异常：" + e.getMessage(), e);
			return true;
		}
		return false;
	}

	/**
	 * Posts image bytes to the signed URL and returns the reply body as text. When dataByteArray
	 * is non-null it is what gets sent, and inputStream is only closed, never read; otherwise the
	 * stream is read to its end in 1 KB chunks. inputStream is closed in every case, so callers
	 * must not reuse it.
	 */
	private static String doPost(String action, Map<String, String> otherParams, byte[] dataByteArray,
			InputStream inputStream) {
		// buildCallUrl runs outside the try, so a missing configuration or a signing failure
		// propagates as its own KDException.
		String callUrl = buildCallUrl(action, otherParams);
		String result = null;
		HttpURLConnection connection = null;

		try {
			byte[] imgData;
			if (dataByteArray != null) {
				imgData = dataByteArray;
			} else {
				byte[] bytes = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int len;
				while ((len = inputStream.read(bytes)) != -1) {
					bos.write(bytes, 0, len);
				}
				imgData = bos.toByteArray();
			}

			URL url = new URL(callUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// The connect timeout is 5 s and the read timeout is 30 s; exceeding either lands in
			// the catch below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);

			try (OutputStream outputStream = connection.getOutputStream()) {
				outputStream.write(imgData);
			}

			try (InputStream responseStream = connection.getInputStream()) {
				result = readFromInputStream(responseStream);
			}
			log.info("阿里OCR调用结果：" + result);
		} catch (Exception e) {
			// Once a connection exists, any failure, including an HTTP error status, is answered
			// with the error-stream body instead of an exception; callers detect it through the
			// Code or Message keys. When there is no error body, readFromInputStream yields an
			// empty string.
			if (connection != null) {
				String errorMsg = readFromInputStream(connection.getErrorStream());
				log.info("阿里OCR调用异常：" + errorMsg);
				return errorMsg;
			}
			// Reached only when the failure happened before the connection was opened, for example
			// while reading the input stream or parsing the URL.
			throw new KDBizException(new ErrorCode(PreProcessError.ALI_API_REQUEST_EXCEPTION.getErrCode(),
					PreProcessError.ALI_API_REQUEST_EXCEPTION.getErrMsg() + e));
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					log.error("关闭流失败：" + e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/*
	 * 多页pdf文件识别使用
	 */
	public static JSONObject getMultiPdfOcrResult(String filePath, int pageNo) throws Throwable {
		// 读取文件
		InputStream is = null;
		try {
			is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
					: FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
		} catch (Exception e) {
			throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
		}
		JSONObject finalResult = new JSONObject();
		try {
			// PdfParseHelper extracts page pageNo as its own document bytes. Because those bytes
			// are passed to doPost, is is not read there, but doPost still closes it, and the
			// finally below closes it again.
			byte[] singlePageData = PdfParseHelper.getSinglePageData(is, pageNo);

			// 增加性能和监控指标
			long start = System.currentTimeMillis();
			Map<String, String> labels = new HashMap<>();
			labels.put("ocrAPI", "general");
			labels.put("ocrSystem", "AL");
			labels.put("filePath", filePath);
			labels.put("pageNo", String.valueOf(pageNo));

			String allTextResult = AliOcrRequestHelper.doPost(ACTION_RECOGNIZE_ALL_TEXT,
					new HashMap<String, String>() {
						{
							put("Type", "Advanced");
							// PageNo is "1" because the posted document holds only the requested
							// page.
							put("PageNo", "1");
						}
					}, singlePageData, is);

			long cost = System.currentTimeMillis() - start;
			ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
			// Only "result" is set; unlike allTxtOcr, there is no isGeneralResult or
			// multipleResult key.
			finalResult.put("result", allTextResult);
		} catch (Throwable e) {
			log.error(" Ali  OCR 调用出错!", e);
			// Every failure, including one from the PDF page extraction, is logged and rethrown
			// unchanged.
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.error("关闭流失败" + e.getMessage(), e);
				}
			}
		}
		return finalResult;
	}

	/**
	 * 阿里通用结构化印章OCR
	 */
	public static SealOcrResponse sealOcr(String filePath, String fileType, int prePageNum, int lastPageNum) {

		// 读取文件
		InputStream is = null;
		try {
			is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
					: FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
		} catch (Exception e) {
			throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
		}
		// Starts as a success with no code or message; the failure paths below return fresh
		// responses rather than modifying this one.
		SealOcrResponse sealOcrResponse = new SealOcrResponse(true, null, null);
		try {
			// 获取印章ocr调用结果
			ArrayList<SealOcrResult> sealOcrResults = new ArrayList<>();
			if ("pdf".equalsIgnoreCase(fileType)) {
				try (PDDocument pdDocument = PDDocument.load(is);
						PDDocument newDoc = new PDDocument(); // 新建一个文档，仅包含需要处理的单页
				) {
					int totalPageNum = pdDocument.getNumberOfPages();
					Set<Integer> pageNumSet = new HashSet<>(10);
					// Pages are tested with a zero-based i and chosen when i < prePageNum or i >=
					// lastPageBegin. With 10 pages, prePageNum 2 and lastPageNum 3, lastPageBegin
					// is 7, so pages 1, 2, 8, 9 and 10 are chosen. A lastPageNum of 0 makes
					// lastPageBegin 10, leaving only the first prePageNum pages.
					int lastPageBegin = lastPageNum == 0 ? totalPageNum : totalPageNum - lastPageNum;
					// 当前缀及后缀页面设置为均为-1时，取所有页面
					if (prePageNum == -1 && lastPageNum == -1) {
						// With both values at -1, a lastPageBegin of 0 selects every page;
						// prePageNum at -1 on its own selects no prefix pages.
						lastPageBegin = 0;
					}
					for (int i = 0; i < totalPageNum; i++) {
						if ((i < prePageNum) || (i >= lastPageBegin)) {
							pageNumSet.add(i + 1);
						}
					}
					log.info("总页数{}，需要识别的页码集合{}", totalPageNum, pageNumSet.toString());
					// The set drops duplicate page numbers where the prefix and suffix ranges
					// overlap; results follow the set's iteration order, which is not guaranteed
					// to be page order.
					for (int pageNum : pageNumSet) {
						// 新文档最开始为空，每次只需添加一页即可，然后删除
						newDoc.addPage(pdDocument.getPage(pageNum - 1));
						// newDoc holds exactly one page at a time, so each save produces a
						// single-page PDF that is posted on its own.
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// 保存仅包含一页的新文档得到对应的字节流
						newDoc.save(byteArrayOutputStream);
						// 单页pdf字节数组
						byte[] pageBytes = byteArrayOutputStream.toByteArray();
						// A failed page throws out of doSealOcr, which ends the loop and discards
						// the results of earlier pages.
						sealOcrResults.add(doSealOcr(filePath, pageNum, pageBytes, null));
						// 移除该页，保证新文档每次只含一页
						newDoc.removePage(0);
					}

				}
			} else {
				// 非pdf一页
				sealOcrResults.add(doSealOcr(filePath, 1, null, is));
			}
			sealOcrResponse.setSuccess(true);
			sealOcrResponse.setSealOcrResultList(sealOcrResults);
		} catch (KDException e) {
			// Errors raised as KDException keep their own code and message in the failure
			// response.
			return new SealOcrResponse(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage());
		} catch (Throwable e) {
			log.error("调用AL印章OCR失败：", e);
			// Any other failure, such as a PDF that cannot be loaded, is reported with the
			// FILE_ENCODE_ERROR code and the stack trace as its message.
			return new SealOcrResponse(false, PreProcessError.FILE_ENCODE_ERROR.getErrCode(),
					Arrays.toString(e.getStackTrace()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.error("关闭流失败：" + e.getMessage(), e);
				}
			}
		}
		return sealOcrResponse;
	}

	/**
	 * Sends one page to RecognizeAllText with stamp output and reduces the reply to the StampInfo
	 * objects of its sub-images. Content comes from imgData when it is non-null and from
	 * inputStream otherwise, since doPost prefers the byte array.
	 */
	private static SealOcrResult doSealOcr(String path, int pageNum, byte[] imgData, InputStream inputStream) {
		SealOcrResult sealOcrResult = new SealOcrResult();
		// 增加性能和监控指标
		long start = System.currentTimeMillis();
		Map<String, String> labels = new HashMap<>();
		labels.put("ocrAPI", "seal");
		labels.put("ocrSystem", "AL");
		labels.put("filePath", path);
		labels.put("pageNo", String.valueOf(pageNum));

		// 每一次请求必须重新生成请求参数
		String resultStr = AliOcrRequestHelper.doPost(ACTION_RECOGNIZE_ALL_TEXT, new HashMap<String, String>() {
			{
				put("Type", "Advanced");
				put("PageNo", "1");// 传给接口必须为String,int get时会报类型转不了错
				put("OutputStamp", "true");
			}
		}, imgData, inputStream);
		long cost = System.currentTimeMillis() - start;
		ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
		JSONObject resultObject = JSONObject.parseObject(resultStr);
		// isError treats a null reply, an empty reply, or one with Code or Message as a failure;
		// the raw reply is formatted into the SEAL_OCR_FAIL message.
		if (isError(resultObject)) {
			throw new KDBizException(new ErrorCode(PreProcessError.SEAL_OCR_FAIL.getErrCode(),
					String.format(PreProcessError.SEAL_OCR_FAIL.getErrMsg(), resultStr)));
		}
		sealOcrResult.setSuccess(true);
		JSONArray subImages = resultObject.getJSONObject("Data").getJSONArray("SubImages");
		// Each sub-image contributes its StampInfo entry, in order, and the list is serialised
		// back to a JSON string for SealOcrResult.
		List<JSONObject> stampInfoList = subImages.stream()
				.map(json -> ((JSONObject) json).getJSONObject("StampInfo")).collect(Collectors.toList());
		sealOcrResult.setData(JSONObject.toJSONString(stampInfoList));
		return sealOcrResult;
	}

	/*
	 * 识别结果为空或者是Code或Message说明调用ocr失败
	 */
	public static boolean isError(JSONObject result) {
		if (result == null || result.isEmpty() || result.containsKey("Code") || result.containsKey("Message")) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the common request parameters plus the action; otherParams are merged last, so they
	 * override any common key of the same name.
	 */
	private static Map<String, String> buildParams(String accessKeyId, String action, Map<String, String> otherParams) {
		Map<String, String> params = new HashMap<>(16);
		// 构造公共请求参数
		// 版本号见对应API文档
		params.put("Version", "2021-07-07");
		params.put("Format", "JSON");
		params.put("AccessKeyId", accessKeyId);
		// 推荐每次请求使用随机数
		params.put("SignatureNonce", UUID.randomUUID().toString());
		// 格式为yyyy-MM-ddTHH:mm:ssZ
		params.put("Timestamp", Instant.now().with(ChronoField.NANO_OF_SECOND, 0).toString());
		// The method and version named here must match the HmacSHA1 computation in
		// generateSignature.
		params.put("SignatureMethod", "HMAC-SHA1");
		params.put("SignatureVersion", "1.0");
		params.put("Action", action);

		// 添加其他额外的参数
		if (otherParams != null && !otherParams.isEmpty()) {
			params.putAll(otherParams);
		}

		return params;
	}

	/**
	 * Keys are sorted, each key and value is percent-encoded and joined as key=value with &, and
	 * the whole string is encoded again after "POST&%2F&". For {Action=A, Format=JSON} the
	 * canonical string is Action=A&Format=JSON, and the string to sign is
	 * POST&%2F&Action%3DA%26Format%3DJSON.
	 */
	private static String generateSignature(Map<String, String> parameters, String accessKeySecret) throws KDException {
		try {
			// 将参数key按字典顺序排序
			StringBuilder canonicalString = new StringBuilder();
			List<String> sortedKeys = new ArrayList<>(parameters.keySet());
			Collections.sort(sortedKeys);

			// 遍历排序后的参数key，并将其对应的value编码后拼接成规范化字符串
			for (String key : sortedKeys) {
				canonicalString.append("&").append(percentEncode(key)).append("=")
						.append(percentEncode(parameters.get(key)));
			}
			// The map is never empty here, because buildParams always adds the common keys, so
			// there is always a leading & to remove.
			canonicalString.deleteCharAt(0); // 删除开头的&符号
			// 构造StringToSign字符串
			String stringToSign = "POST&" + percentEncode("/") + "&" + percentEncode(canonicalString.toString());

			// 按照RFC2104的定义，使用HMAC-SHA1算法计算签名
			String secret = accessKeySecret + "&";
			byte[] hmacKey = secret.getBytes(StandardCharsets.UTF_8);
			// Any exception while signing is replaced by ALI_GENERATE_SIGNATURE_EXCEPTION, and the
			// original cause is not kept.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(hmacKey, "HmacSHA1"));
			byte[] signatureBytes = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));

			// 对开头计算的结果进行Base64编码，得到签名值
			return Base64.getEncoder().encodeToString(signatureBytes);
		} catch (Exception e) {
			// 签名生成异常
			throw new KDException(new ErrorCode(PreProcessError.ALI_GENERATE_SIGNATURE_EXCEPTION.getErrCode(),PreProcessError.ALI_GENERATE_SIGNATURE_EXCEPTION.getErrMsg()));
		}
	}

	/**
	 * Produces the encoding the signature rules expect: URLEncoder output with + turned into %20,
	 * * into %2A and %7E back to ~, so "a b*~" becomes a%20b%2A~. A null value stays null.
	 */
	private static String percentEncode(String value) {
		try {
            return value != null ? URLEncoder.encode(value, "UTF-8").replace("+", "%20")
							.replace("*", "%2A")
							.replace("%7E", "~")
					: null;
        } catch (UnsupportedEncodingException ignore) {
			return value;
        }

	}

	/**
	 * Credentials and endpoint are read from the configuration on every call, so a configuration
	 * change applies to the next request.
	 */
	private static String buildCallUrl(String action, Map<String, String> otherParams) {
		DynamicObject aliOcrConfig = getAliOcrConfig();
		String accessKey = aliOcrConfig.getString("clientid");
        String accessKeySecret = aliOcrConfig.getString("clientsecret");
		String endpoint = aliOcrConfig.getString("url");

		Map<String, String> params = buildParams(accessKey, action, otherParams);
		String signature = generateSignature(params, accessKeySecret);

		StringBuilder urlBuilder = new StringBuilder(endpoint);
		// 添加请求路径，默认是根路径 "/"
		urlBuilder.append("/?");
		// Query order follows HashMap iteration and differs from the signing order, which does not
		// matter because the signature covers the sorted set; the trailing & is cut off before
		// Signature is appended last.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			urlBuilder.append(entry.getKey()).append("=").append(percentEncode(entry.getValue())).append("&");
		}
		String unsignedUrl = urlBuilder.substring(0, urlBuilder.length() - 1);
		return unsignedUrl + "&Signature=" + percentEncode(signature);

	}

	/**
	 * Looks up the configuration row whose number is "AL"; without one, every request fails with
	 * NO_OCR_SYSTEM before any connection is made.
	 */
	private static DynamicObject getAliOcrConfig() {
		DynamicObject ocrSysConfig = QueryServiceHelper.queryOne("fgptas_ocrsys_config",
				"url,clientid,clientsecret,plugin,number", new QFilter[] { new QFilter("number", "=", "AL") });
        if (ocrSysConfig == null) {
            throw new KDException(new ErrorCode(PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg()));
		}
		return ocrSysConfig;
	}

	/**
	 * Reads the whole stream as UTF-8 text and joins its lines with "\n"; any failure, including a
	 * null stream, yields an empty string, and the reader closes the stream.
	 */
	private static String readFromInputStream(InputStream source) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.joining("\n"));
		} catch (Exception e) {
			return "";
		}
	}
}
