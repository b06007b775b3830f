/*
 * Maps the op string of a mixed-invoice sub-message to an AliTemplateType by delegating to
 * AliTemplateType.match4String.
 */
package kd.fi.fgptas.business.audit.ali;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AliTemplateTypeJudgement {

    private static final Log log = LogFactory.getLog(AliTemplateTypeJudgement.class);

	/**
	 * 根据mixInvoice返回的type确定对应的阿里模板类型
	 * */
	public static AliTemplateType determineType(String number){
        return AliTemplateType.match4String(number);
	}
}
