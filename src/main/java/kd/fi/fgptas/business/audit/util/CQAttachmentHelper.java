/*
 * Wraps the platform attachment file service for knowledge-base files. getKnlFileUploadPath builds
 * a path scoped by tenant, account and date, uploadAttachmentFile stores a stream there after
 * checking its extension, and parseFileContent turns a stream into text through a parser whose
 * split type is chosen from the extension. getRealPath, getPreviewUrl, checkFileExist and
 * deleteFile then act on stored paths. The nested FileServiceHolder creates the shared file
 * service and forbidden-extension list on first use of either, so loading the outer class alone
 * does not touch the file service.
 */
package kd.fi.fgptas.business.audit.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件操作工具 <br>
 * 封装文件上传、解析、预览及删除等操作
 *
 */
public class CQAttachmentHelper {

	/** 系统标识 */
	private static final String SYSTEM_TYPE = "fi-fgptas-business";
	
	private static final Log logger = LogFactory.getLog(CQAttachmentHelper.class);

	/**
	 * 解析文件内容
	 * 
	 * @param fileType：文件类型(docx,pdf,txt,jpg,png,xlsx,java)
	 * @param in:要解析的文件输入流
	 * @param url:文件地址
	 * @param entityNumber：实体标识
	 * @param isQAKnl：是否为问答知识库（影响Excel的分段方式）
	 * @return String 文件解析后的内容
	 */
	public static String parseFileContent(String fileType, InputStream in, String url,String entityNumber, boolean isQAKnl) {
		// A blank file type returns an empty string before any parser is requested, so the stream
		// is left unread.
		if (StringUtils.isBlank(fileType)) {
			return "";
		}
		// A blank entity number is normalised to an empty string before it is passed to the
		// factory.
		DocParser parser = FileParseFactory.getParser(fileType, StringUtils.isBlank(entityNumber)?"":entityNumber);
		// 设置分段方式
		parser.setSplitType(getSplitTypeByExtension(fileType, isQAKnl));
		// 设置是否开启OCR能力（不开启）
		parser.setEnableOCR(false);
		String content = null;
		try {
			// The listener never reports progress and never asks to stop, so parsing always runs
			// to completion; the stream is not closed here and stays with the caller.
			content = parser.parse(in, url, new ParseListener() {

				@Override
				public void updateProgress(String message) {
				}

				@Override
				public boolean getStop() {
					return false;
				}
			});
		} catch (IOException e) {
			// The checked IOException is rethrown as an unchecked business exception whose message
			// is the exception's string form.
			throw new KDBizException(e.toString());
		}

		return content;
	}

	/**
	 * 上传文件
	 * 
	 * @param fileName      文件名(包含后缀名)
	 * @param uploadPath    上传的路径
	 * @param is            文件读取流
	 * @return 返回文件路径
	 */
	public static String uploadAttachmentFile(String fileName, String uploadPath, InputStream is) {
		//获取文件后缀
		String fileType = fileName.substring(fileName.lastIndexOf(".")+1);
		// 判断当前类型文件服务器是否支持上传
		if (!FileServiceHolder.forbiddenExtensions.contains(fileType.toLowerCase())) {
			// The extension is everything after the last dot, e.g. "report.v2.pdf" gives "pdf";
			// with no dot, lastIndexOf is -1 and the whole name becomes the extension. It is
			// compared in lower case, so "EXE" is refused as "exe" is, and the list includes the
			// java and ts entries added by the holder.
			FileItem fileItem = new FileItem(fileName, uploadPath, is);
			// The incoming upload path is replaced by the path the file service returns; a blank
			// return is treated as failure and raised with the file name in the message.
			uploadPath = FileServiceHolder.fileService.upload(fileItem);
			if (StringUtils.isBlank(uploadPath))
				throw new KDBizException(
						String.format(ResManager.loadKDString("%1$s：文件上传失败，请检查文件服务后重试。", "CQAttachmentHelper_1", SYSTEM_TYPE), fileName));
			return uploadPath;
		} else
			throw new KDBizException(ResManager.loadKDString("文件服务器不支持上传该类型文件。", "CQAttachmentHelper_5", SYSTEM_TYPE));
	}

	/**
	 * 获取知识库文件上传路径-本地上传
	 * @param fileName 文件名(包含后缀)
	 * @return 上传路径
	 */
	public static String getKnlFileUploadPath(String fileName) {
		// A request context with a non-blank tenant ID and account ID is required; each missing
		// piece raises its own business exception.
		RequestContext requestContext = RequestContext.get();
		if (null == requestContext)
			throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "CQAttachmentHelper_2", SYSTEM_TYPE));
		// 获取根路径, 路径格式应为/<level 1>/<level 2>/...
		String rootPath = System.getProperty("attachment.rootpath", "/");
		// 路径修正
		if (!rootPath.startsWith("/"))
			rootPath = "/" + rootPath;
		// The root is normalised to a leading slash and no trailing slash, e.g. "att/" becomes
		// "/att" and the default "/" becomes empty, so the format below never yields a double
		// slash.
		if (rootPath.endsWith("/"))
			rootPath = rootPath.substring(0, rootPath.length() - 1);

		String tenantId = requestContext.getTenantId();
		if (StringUtils.isBlank(tenantId))
			throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。", "CQAttachmentHelper_3", SYSTEM_TYPE));

		String accountId = requestContext.getAccountId();
		if (StringUtils.isBlank(accountId))
			throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。", "CQAttachmentHelper_4", SYSTEM_TYPE));

		// SimpleDateFormat is not thread-safe, so a new one is made per call; the date uses the
		// server's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String formatDate = sdf.format(new Date());

		// Example: root "/att", tenant t1 and account a1 give
		// "/att/t1/a1/<yyyyMMdd>/fgptas/<random UUID>/name.pdf"; the random UUID folder keeps
		// files with the same name apart.
		return rootPath + String.format("/%s/%s/%s/fgptas/%s/%s", tenantId, accountId, formatDate, UUID.randomUUID(),
				fileName);
	}

	/**
	 * 获取真实路径
	 * @param path 文件路径
	 * @return 真实路径
	 */
	public static String getRealPath(String path) {
		return FileServiceHolder.fileService.getFileServiceExt().getRealPath(path);
	}

	/**
	 * 获取文件预览地址
	 * @param path 文件路径
	 * @return 预览地址
	 */
	public static String getPreviewUrl(String path) {
		// Paths without a leading slash are first resolved through getRealPath; paths with one go
		// straight to the preview URL service.
		if (!path.startsWith("/")) {
			path = getRealPath(path);
		}
		return UrlService.getAttachmentPreviewUrl(path);
	}
	
	/**
	 * 判断附件是否存在（attachUrl不为空时使用attachUrl判断，否则使用relativePath判断）
	 * @param relativePath 相对路径
	 * @param attachUrl 数据库字段值
	 * @return 附件是否存在
	 */
	public static boolean checkFileExist(String relativePath, String attachUrl) {
		// Returns false without calling the file service when both values are null or empty;
		// otherwise attachUrl takes precedence over relativePath.
		if (StringUtils.isAllEmpty(relativePath, attachUrl)) {
			return false;
		}
		if (StringUtils.isNotEmpty(attachUrl)) {
			return FileServiceHolder.fileService.exists(attachUrl);
		} else {
			return FileServiceHolder.fileService.exists(relativePath);
		}
	}
	
	/**
	 * 文件服务相关EntityHolder
	 * <p>
	 * 此类加载时，将会初始化FileService及禁止上传的文件后缀
	 */
	private static class FileServiceHolder {
		/**
		 * Both fields are initialised once, when any helper method first touches this holder;
		 * forbiddenExtensions is the list obtained from the service, and the static block appends
		 * java and ts to it.
		 */
		private final static FileService fileService = FileServiceFactory.getAttachmentFileService();
		private static final List<String> forbiddenExtensions = fileService.getForbiddenExtensions();

		// 添加禁止的几种扩展名
		static {
			forbiddenExtensions.add("java");
			forbiddenExtensions.add("ts");
		}
	}

	/**
	 * 根据不同Extension获取不同拆分Type
	 */
	private static String getSplitTypeByExtension(String ext, boolean isQAKnl) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(ext))
			return "common";
		// java and ts get language-specific split types, and xls/xlsx get "qa" for question-answer
		// knowledge bases and "excel" otherwise. Every other extension, including pdf, docx and
		// txt, falls to "common", and matching is case-sensitive, so "XLSX" also gives "common".
		switch (ext) {
		case "java":
			return "java";
		case "ts":
			return "kingscript";
		case "xls":
		case "xlsx":
			return isQAKnl?"qa":"excel";
		case "pdf":
		case "docx":
		case "txt":
		default:
			return "common";
		}
	}

	/**
	 * 删除文件：根据文件路径
	 */
	public static void deleteFile(String path) {
		// Deletes through the same shared attachment file service used for upload and existence
		// checks.
		FileServiceHolder.fileService.delete(path);
	}

}
