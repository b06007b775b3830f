/*
 * Builds the default vision LLM configuration from the audit initialization record, returning null
 * when there is no record or it has no extraction way. Only the models matching the extraction way
 * are copied, while the llm number is always set.
 */
package kd.fi.fgptas.business.audit.cvp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;

public class CvpLlmHelper {
    public static CvpLlmConfig getAuditInitCvpConfig() {
        // With no filter, queryOne reads a single record of fgptas_audit_init.
        DynamicObject auditInit = QueryServiceHelper.queryOne("fgptas_audit_init", "cvp_extract_way,cvp_multi_model,cvp_docparse_model,cvp_text_model,llm", null);
        if (auditInit == null || StringUtils.isEmpty(auditInit.getString("cvp_extract_way"))) {
            return null;
        }

        String extractWay = auditInit.getString("cvp_extract_way");
        CvpLlmConfig cvpLlmConfig = new CvpLlmConfig(extractWay);
        if ("multi_model_extract".equals(extractWay)) {
            cvpLlmConfig.setMultiModel(auditInit.getString("cvp_multi_model"));
        } else if ("llm_extract".equals(extractWay)) {
            cvpLlmConfig.setDocParseModel(auditInit.getString("cvp_docparse_model"));
            cvpLlmConfig.setTextModel(auditInit.getString("cvp_text_model"));
        }
        cvpLlmConfig.setLlmNumber(auditInit.getString("llm"));

        return cvpLlmConfig;
    }
}
