/*
 * Error codes that a bill audit reports through BillAuditResult and stores in the bill-audit
 * record. Where PreProcessError already names the same fault, its code and message are reused, so
 * one code means one fault across the module.
 */
package kd.fi.fgptas.business.audit.error;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.fgptas.business.audit.PreProcessError;

/**
 * 单据稽核错误码
 */
public class AuditErrorCode {

    /**
     * 附件预处理尚未执行（无预处理结果）
     */
    public static final ErrorCode MODAL_PROCESSOR_NOT_STARTED = new ErrorCode(
            PreProcessError.NO_PRE_PROCESS_RESULT.getErrCode(), PreProcessError.NO_PRE_PROCESS_RESULT.getErrMsg());

    /**
     * 附件不存在; RetryOrmHelper looks for this code in ocr_error to leave such bills out of retries
     */
    public static final ErrorCode NO_ATTACHMENT = new ErrorCode(
            PreProcessError.NO_ATTACHMENT.getErrCode(), PreProcessError.NO_ATTACHMENT.getErrMsg());

    /**
     * 稽核配置未设置图片提示词
     */
    public static final ErrorCode NO_OCR_PROMPT = new ErrorCode("NO_OCR_PROMPT",
            ResManager.loadKDString("稽核配置未设置图片提示词。", "AuditErrorCode_0", "fi-fgptas-business"));

    /**
     * Builds the error of an unexpected failure, with the given text (a step name and stack trace,
     * or collected messages) as its message.
     */
    public static final Function<String, ErrorCode> UNEXPECTED_ERROR_BUILDER =
            message -> new ErrorCode("UNEXPECTED_ERROR", message);
}
