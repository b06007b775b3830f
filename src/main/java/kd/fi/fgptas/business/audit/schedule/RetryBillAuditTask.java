/*
 * Replays queued bill-audit calls from a scheduled job: it logs the job parameters, loads retry
 * records through RetryOrmHelper, and reads each record's stored JSON "parameter" into a
 * BillAuditHelperParam. Only records whose "method" is "preaudit" are passed to
 * BillAuditHelper.process, and records with other methods are skipped silently.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

/**
 * 重新执行审核任务
 */
public class RetryBillAuditTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RetryBillAuditTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        log.info("RetryBillAuditTask:" + SerializationUtils.toJsonString(params));
        DynamicObjectCollection retryList = RetryOrmHelper.getRetryList(params);
        // A null or empty retry list ends the run without any work.
        if (retryList == null || retryList.isEmpty()) {
            return;
        }
        for (DynamicObject retry : retryList) {
            String parameterJson = retry.getString("parameter");
            // Deserialization runs before the method check, so every record's parameter is parsed
            // even when the record is then skipped.
            BillAuditHelperParam parameter = SerializationUtils.fromJsonString(parameterJson, BillAuditHelperParam.class);
            String method = retry.getString("method");
            if ("preaudit".equals(method)) {
                BillAuditHelper.process(parameter);
            }
        }

    }
}
