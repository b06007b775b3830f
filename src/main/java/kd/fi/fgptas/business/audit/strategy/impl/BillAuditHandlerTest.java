/*
 * Default IBillAuditHandler: only logs that the attachment pre-processing of a bill was saved.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler;

/**
 * 附件预处理完成后的默认处理
 */
public class BillAuditHandlerTest implements IBillAuditHandler {

    private static final Log log = LogFactory.getLog(BillAuditHandlerTest.class);

    @Override
    public void afterExecuteBillAudit(boolean forceAll, Object entityId, String entityNumber, long modalPreId) {
        log.info("附件预处理完成，entityNumber={}，entityId={}，modalPreId={}，forceAll={}",
                entityNumber, entityId, modalPreId, forceAll);
    }
}
