/*
 * Holds the entity key and field keys of fgptas_decision as string constants, so code that reads
 * or writes decision records names each property through one shared constant.
 */
package kd.fi.fgptas.business.constant;

/**
 * 决策常量
 */
public class FGPTASDecision {
    // 实体标识
    public static final String ENTITY_NAME = "fgptas_decision";
    //所属单据
    public static final String BILL_ID = "billid";
    //修改人
    public static final String MODIFIER = "modifier";
    //修改时间
    public static final String MODIFYTIME = "modifytime";
    public static final String TRACEID = "traceid";
    //展示文本
    public static final String SHOW_TEXT= "show_text";
    /**
     * SHOW_TEXT_TAG is the companion key of SHOW_TEXT, using the same _tag suffix as the input and
     * output rule keys.
     */
    public static final String SHOW_TEXT_TAG = "show_text_tag";
    //执行状态
    public static final String EXEC_STATUS = "exec_status";
    //输入规则
    public static final String INPUT_TEXT_TAG="input_text_tag";
    //输出规则
    public static final String OUTPUT_TEXT_TAG="output_text_tag";
    public static final String SCHEMA = "schema";
    public static final String DID = "did";
    public static final String RID = "rid";
    //会话
    public static final String CHAT_SESSION = "chat_session";
    public static final String LLM = "llm";
    // LLM是否参与了业务流程
    public static final String LLMPARTICIPATESTATUS = "llmparticipatestatus";
    public static final String TASKID = "taskid";
}
