/*
 * Defines the keys of the fgptas_modal_pre_new entity used for attachment recognition. The outer
 * class holds header fields, and the nested Entry class holds fields of the attachment entry rows:
 * location, OCR output, knowledge-base state, element checks, seal recognition and tamper
 * detection. Some keys have their allowed values defined beside them, such as the RAG status codes
 * I, S and F and the element status codes 1 to 4.
 */
package kd.fi.fgptas.business.constant;

/**
 * 凭证识别
 */
public class FGPTASModalPre {
    /**
     * Entity key used when loading or saving records of this form; BILL_ID on the header links a
     * record to its related bill.
     */
    public static final String ENTITY_NAME = "fgptas_modal_pre_new";

    public static final String ENTITY_OBJECT = "entityobject";

    /** 相关单据 */
    public static final String BILL_ID = "billid";

    /** 单据编号 */
    public static final String BILL_NO = "billno";

    /** 状态 */
    public static final String STATUS = "status";

    public static final String MODIFY_TIME = "modifytime";
    public static final String EXECUTE_TIME = "executetime";

    /**
     * Entry keys name fields of the entryentity rows rather than the header, so they are read per
     * attachment row.
     */
    public static class Entry {
        /** 票据信息 */
        public static final String ENTITY_NAME = "entryentity";
        /** 标准化附件类别 */
        public static final String ATTACH_TYPE = "attachtype";
        /** 唯一标识 */
        public static final String UNIQUE_ID = "uniqueid";
        /** 父唯一标识 */
        public static final String PARENT_UNIQUE_ID = "parentuniqueid";
        /** 附件来源 */
        public static final String ATTACH_SOURCE = "source";
        /** 附件名称 */
        public static final String ATTACH_NAME = "attachname";
        /** 附件地址 */
        public static final String ATTACH_PATH = "relativepath";
        /** URL */
        public static final String ATTACH_URL = "attachurl";
        /** 预览URL */
        public static final String ATTACH_PREVIEW_URL = "previewurl";
        /** OCR结果 */
        public static final String OCR_RESULT = "ocrresult";
        /** OCR结果文本 */
        public static final String OCR_RESULT_TAG = "ocrresult_tag";
        /** OCR系统 */
        public static final String OCR_SYS = "ocrsys";
        /** OCR状态 */
        public static final String OCR_STATUS = "ocrstatus";
        /** 混贴类型 */
        public static final String MIX_SEQ = "mixseq";
        /** 未知附件数 */
        public static final String UNKNOW_COUNT = "unknowncount";
        /** OCR任务id */
        public static final String CVP_TASK_ID = "cvptaskid";

        /** 附件所在的知识仓库ID */
        @Deprecated
        public static final String GAI_REPO = "gairepo";
        /** 附件的知识库物料标识（KM通道） */
        public static final String KM_KEY = "km_key";
        /** 附件的知识库ID（进度条通道） */
        public static final String KM_ID = "kmid";
        /** RAG独立执行状态 */
        public static final String RAG_STATUS = "runtimestatus";
        /** RAG独立执行状态： 新附件 */
        public static final String RAG_STATUS_NEW = "I";
        /** RAG独立执行状态： 成功添加 */
        public static final String RAG_STATUS_DONE = "S";
        /** RAG独立执行状态： 执行失败 */
        public static final String RAG_STATUS_FAIL = "F";
        /**模板匹配->标准模板票据模板*/
        public static final String ATTACH_TEMPLATE = "attachtemplate";


        /**元素检测结果*/
        public static final String AUDIT_ELEMENT_RESULT = "auditelementresult";
        /**元素检测结果 大文本*/
        public static final String AUDIT_ELEMENT_RESULT_TAG = "auditelementresult_tag";

        /**元素检测状态
         * 1结构性要素检测完成  成功
         * 2检测完成  成功
         * 3检测完成  失败
         * 4已识别定票  不满足模板匹配条件
         */
        public static final String AUDIT_ELEMENT_STATUS = "auditelementstatus";

        /**
         * These four codes are the only values defined for AUDIT_ELEMENT_STATUS; they are strings,
         * so they are compared with the field value as text, not as numbers.
         */
        public static final String AUDIT_ELEMENT_STATUS_OK_STRUCTURE  = "1";
        public static final String AUDIT_ELEMENT_STATUS_OK  = "2";
        public static final String AUDIT_ELEMENT_STATUS_FAIL  = "3";
        public static final String AUDIT_ELEMENT_STATUS_NONE = "4";

        /**
         * 是否调用过大模型
         */
        public static final String LLM_PARTICIPATES="llmparticipatestatus";

        /**
         * 模版匹配成本
         */
        public static final String MATCH_TEMPLATE_COST = "matchtemplatecost";

        /**
         * 通用提取成本
         */
         public static final String EXTRA_ELEMENT_COST = "extractelementcost";

        /**
         * 是否多扫描pdf
         */
         public static final String MULTI_SCAN_PDF="ismultiscanpdf";

        /**
         * 印章识别状态
         */
         public static final String SEAL_OCR_STATUS ="sealocrstatus";

        /**
         * 印章识别结果
         */
         public static final String SEAL_RESULT ="sealresult";

        /**
         * Large-text companion of SEAL_RESULT, following the same _tag suffix used for the OCR
         * result and the element result.
         */
        public static final String SEAL_RESULT_TAG = "sealresult_tag";

        /**
         * 文件篡改检测 0 未检测 1：检测完成
         */
        public static final String TAMPER_DETECTION_STATUS = "tamperdetectionstatus";
        /**
         * 文件篡改检测 任务ID
         */
        public static final String TAMPER_TASK_ID = "tampertaskid";
        /**
         * 文件篡改检测结果 文本
         */
        public static final String TAMPER_RESULT_TAG = "tamperresult_tag";

        /**
         * Template-matching and extraction request IDs are stored per entry row, next to the
         * matching and extraction cost fields.
         */
        public static final String TEMPLATE_REQUEST_ID = "templaterequestid";

        public static final String EXTRACT_REQUEST_ID = "extractrequestid";


    }
}
