/*
 * Lists the error codes that attachment pre-processing can report, each paired with a message that
 * is translated when it is read. The steps covered include OCR, file download and saving, visual
 * recognition service calls, template matching, large model calls and tamper detection. Callers
 * either hold a constant directly or turn a stored code string back into one through getByErrCode;
 * contains is a yes-or-no form of that same lookup. Each constant keeps only its code and a
 * message bridge, so the enum holds no changing state.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSONObject;

import kd.bos.multilang.MultiLangEnumBridge;

public enum PreProcessError {
    /**
     * SUCCESS is the only code outside the 1xxxx range, which lets callers tell success apart from
     * every failure by its code alone.
     */
    SUCCESS("00000", new MultiLangEnumBridge("成功", "PreProcessError_9", "fi-fgptas-business")),
    NO_GENERAL_OCR("10001", new MultiLangEnumBridge("无通用OCR配置", "PreProcessError_0", "fi-fgptas-business")),
    OCR_INSTANCE_FAILED("10002", new MultiLangEnumBridge("实例化OCR插件失败", "PreProcessError_1", "fi-fgptas-business")),
    FILE_DOWNLOAD_FAILED("10003", new MultiLangEnumBridge("文件下载失败", "PreProcessError_2", "fi-fgptas-business")),
    OCR_CONFIG_MISS_PARAM("10004", new MultiLangEnumBridge("OCR系统配置参数缺失", "PreProcessError_3", "fi-fgptas-business")),
    GET_OCR_RESULT_EXCEPTION("10005", new MultiLangEnumBridge("获取OCR结果异常", "PreProcessError_4",  "fi-fgptas-business")),
    GET_OCR_TOKEN_EXCEPTION("10006", new MultiLangEnumBridge("获取OCR系统token异常", "PreProcessError_5",  "fi-fgptas-business")),
    FILE_ENCODE_ERROR("10008", new MultiLangEnumBridge("文件编码错误","PreProcessError_7",  "fi-fgptas-business")),
    NO_OCR_SYSTEM("10009", new MultiLangEnumBridge("未找到OCR系统配置","PreProcessError_8",  "fi-fgptas-business")),
    CONNECT_TIMED_OUT("10010", new MultiLangEnumBridge("连接超时","PreProcessError_10",  "fi-fgptas-business")),
    READ_TIMED_OUT("10011", new MultiLangEnumBridge("读取超时","PreProcessError_11",  "fi-fgptas-business")),
    ALI_GENERATE_SIGNATURE_EXCEPTION("10022", new MultiLangEnumBridge("阿里云计算签名异常", "PreProcessError_22", "fi-fgptas-business")),
    ALI_API_REQUEST_EXCEPTION("10023", new MultiLangEnumBridge("阿里云接口调用异常","PreProcessError_23", "fi-fgptas-business")),
    SEAL_OCR_FAIL("10024", new MultiLangEnumBridge("印章OCR失败","PreProcessError_24", "fi-fgptas-business")),
    OCR_FAILED("10037",new MultiLangEnumBridge("OCR识别失败","PreProcessError_37",  "fi-fgptas-business")),

    /**
     * Declaration order does not follow code order, and lookup never depends on position. A new
     * constant only needs a code that no other constant uses, because getByErrCode returns the
     * first match.
     */
    NO_PRE_PROCESS_RESULT("10017", new MultiLangEnumBridge("无附件预处理结果。","PreProcessError_17",  "fi-fgptas-business")),
    PRE_PROCESS_DOING_PLEASE_RETRY("10018", new MultiLangEnumBridge("附件要素AI解析中，请稍后刷新重试。","PreProcessError_18",  "fi-fgptas-business")),
    PRE_PROCESS_FAILED("10019", new MultiLangEnumBridge("附件预处理失败。","PreProcessError_19",  "fi-fgptas-business")),
    NO_ATTACHMENT("10020", new MultiLangEnumBridge("附件不存在。","PreProcessError_20",  "fi-fgptas-business")),
    AI_PARSER_EXCEPTION("10021", new MultiLangEnumBridge("AI解析异常。","PreProcessError_21",  "fi-fgptas-business")),
    FILE_SAVE_ERROR("10029", new MultiLangEnumBridge("文件转存到附件服务器失败","PreProcessError_29", "fi-fgptas-business")),

    CVP_DOC_CLASSIFY_NOT_FOUND("10030", new MultiLangEnumBridge("未找到对应的视觉识别服务文档分类基础资料，请先进行数据同步","PreProcessError_30",  "fi-fgptas-business")),
    CVP_MSERVICE_CALL_EXCEPTION("10031", new MultiLangEnumBridge("视觉识别服务微服务接口调用异常","PreProcessError_31",  "fi-fgptas-business")),
    CVP_MSERVICE_CALL_FAILED("10032", new MultiLangEnumBridge("视觉识别服务微服务接口调用失败","PreProcessError_32",  "fi-fgptas-business")),
    CVP_CLASSIFY_FAILED("10033", new MultiLangEnumBridge("视觉识别服务分类失败","PreProcessError_33",  "fi-fgptas-business")),
    CVP_DOC_EXTRACT_NOT_FOUND("10034", new MultiLangEnumBridge("不存在文档信息提取同步信息，无法进行字段解析","PreProcessError_34",  "fi-fgptas-business")),
    CVP_DATA_MISS_THIS_FILE("10041", new MultiLangEnumBridge("视觉识别服务返回数据无该附件","PreProcessError_41",  "fi-fgptas-business")),
    CVP_PROCESSING("10047", new MultiLangEnumBridge("视觉识别服务处理中","PreProcessError_47",  "fi-fgptas-business")),
    PRE_PROCESS_PARAM_MISS("10012", new MultiLangEnumBridge("预处理参数缺失","PreProcessError_12",  "fi-fgptas-business")),
    PRE_PROCESS_DOING("10013", new MultiLangEnumBridge("预处理正在执行","PreProcessError_13", "fi-fgptas-business")),
    EMPTY_TEMPLATE("10016", new MultiLangEnumBridge("空模板","PreProcessError_16",  "fi-fgptas-business")),
    ATTACH_TEMPLATE_NOT_FOUND("10007", new MultiLangEnumBridge("未匹配到附件模板","PreProcessError_6",  "fi-fgptas-business")),
    PLUGIN_TRANSFER_ERROR("10015", new MultiLangEnumBridge("插件解析审核要素异常","PreProcessError_15",  "fi-fgptas-business")),
    GPT_CALL_EXCEPTION("10025", new MultiLangEnumBridge("大模型调用异常","PreProcessError_25",  "fi-fgptas-business")),
    LINK_BILL_MISS("10027", new MultiLangEnumBridge("关联单据未命中","PreProcessError_27",  "fi-fgptas-business")),
    PDF_FILE_PARSER_EXCEPTION("10036", new MultiLangEnumBridge("PDF文件解析异常","PreProcessError_36",  "fi-fgptas-business")),
    ATTACH_TEMPLATE_DISABLED("10038", new MultiLangEnumBridge("模板已被禁用", "PreProcessError_38", "fi-fgptas-business")),
    FILE_CONTENT_EXTRACT_EXCEPTION("10040", new MultiLangEnumBridge("文件内容提取异常","PreProcessError_40",  "fi-fgptas-business")),

    /**
     * The 50M limit appears only in the message text; this enum checks no file size.
     */
    FILE_LARGE_THEN_50M("10035",new MultiLangEnumBridge("文件大小超过50M，无法进行OCR","PreProcessError_35",  "fi-fgptas-business")),

    NO_KM_CONTENT("10039",new MultiLangEnumBridge("无文件内容，无法进行要素提取","PreProcessError_39",  "fi-fgptas-business")),

    AUDIT_ELEMENT_EXTRACT_FAILED("10042", new MultiLangEnumBridge("审核要素提取失败", "PreProcessError_42", "fi-fgptas-business")),
    TAMPER_DETECTION_CALL_EXCEPTION("10043", new MultiLangEnumBridge("篡改检测接口调用异常", "PreProcessError_43", "fi-fgptas-business")),
    TAMPER_DETECTION_CALL_FAILED("10044", new MultiLangEnumBridge("篡改检测接口调用失败", "PreProcessError_44", "fi-fgptas-business")),
    TAMPER_DETECTED("10045", new MultiLangEnumBridge("检测到篡改行为", "PreProcessError_45", "fi-fgptas-business")),
    TAMPER_DETECTING("10046", new MultiLangEnumBridge("篡改检测中，请稍候", "PreProcessError_46", "fi-fgptas-business")),
    ;
    private final String errCode;
    private final MultiLangEnumBridge bridge;

    /**
     * The constructor stores the bridge rather than a resolved string, so the message language is
     * not fixed when the class loads.
     */
    PreProcessError(String errCode,MultiLangEnumBridge bridge) {
        this.errCode = errCode;
        this.bridge = bridge;
    }

    public String getErrCode() {
        return errCode;
    }

    /**
     * Resolves the text through the bridge on every call, so the result follows whatever language
     * is in effect at the time of the call.
     */
    public String getErrMsg() {
        return bridge.loadKDString();
    }

    /**
     * Delegates to fastjson, so logging or string concatenation of a constant follows fastjson's
     * enum output rather than the plain constant name.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    /**
     * Returns true exactly when getByErrCode finds a match, so both null and unused codes give
     * false.
     */
    public static boolean contains(String errCode){
        return getByErrCode(errCode)!=null;
    }

    /**
     * Does a linear scan of values(), which makes a new array on each call, and returns the
     * constant whose code equals the argument. For example, "10018" returns
     * PRE_PROCESS_DOING_PLEASE_RETRY, while "10014" returns null because no constant uses that
     * code.
     */
    public static PreProcessError getByErrCode(String errCode){
        // Returns null straight away for a null code; the loop would also end with null, since
        // equals(null) is false.
        if (errCode == null) {
            return null;
        }
        for (PreProcessError error : values()) {
            if (error.getErrCode().equals(errCode)) {
                return error;
            }
        }
        return  null;
    }
}
