/*
 * Stand-in for the host platform's part in calling this module: one short example that loads the
 * data directory (system property fgptas.data.dir), makes the one call named on its command line
 * the way the platform would, prints what comes back, waits for queued work and writes the data
 * back. It starts nothing else; the OCR stand-in server is started on its own
 * (kd.bos.host.ocr.OcrStandInServer).
 */
package kd.bos.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.cvp.CvpLlmHelper;
import kd.fi.fgptas.business.audit.cvp.CvpSyncHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.PreProcessRetrySchemaHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.idi.DecisionExecution;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

/**
 * Command line: {@code <command> [arguments]}; see {@link #USAGE}.
 */
public class HostExample {

    static final String USAGE = String.join("\n",
            "usage: HostExample <command> [arguments]   (data directory: -Dfgptas.data.dir=DIR)",
            "  preaudit <entity> <billId> [k=v ...]     BillAuditHelper.process, then the pre-process result",
            "  result <billId>                          BillAttachPreProcessHelper.getPreProcessResult",
            "  decision llm|rule <parameter JSON>       DecisionExecution.execute",
            "  task <task class> [k=v ...]              a scheduled task's execute",
            "  cvpsync [replaceLlm]                     CvpSyncHelper.syncCvp",
            "  retryschema <taskId> <scene> <billId> <schemaNo>   PreProcessRetrySchemaHelper.setRetrySchema",
            "  billaudit <entity> <pk> [configIds [mode]]   BillAuditHelper.searchBillAudit (no ids: the two-argument form) and the risk status",
            "  repair insert <billAuditPk> | repair query [top] [maxPriority]   RetryOrmHelper.insert/query");

    public static void main(String[] args) throws Exception {
        Object result;
        try {
            DataStore.dataDir();
            result = run(args);
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassNotFoundException e) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        ThreadService.awaitQuiet();
        System.out.println(result instanceof String ? result : SerializationUtils.toJsonString(result));
        DataStore.flush();
        System.exit(0);
    }

    /**
     * Makes the one call named by args and returns what it gave back.
     */
    static Object run(String[] args) throws Exception {
        String command = args[0];
        switch (command) {
            case "preaudit": {
                BillAuditHelperParam param = new BillAuditHelperParam().entityNumber(args[1]).entityId(Long.parseLong(args[2]));
                for (String kv : Arrays.copyOfRange(args, 3, args.length)) {
                    setParam(param, kv);
                }
                Object submitted = BillAuditHelper.process(param);
                ThreadService.awaitQuiet();
                Map<String, Object> out = new HashMap<>();
                out.put("process", submitted);
                out.put("result", BillAttachPreProcessHelper.getPreProcessResult(Long.parseLong(args[2])));
                return out;
            }
            case "result":
                return BillAttachPreProcessHelper.getPreProcessResult(Long.parseLong(args[1]));
            case "decision": {
                if (!"llm".equals(args[1]) && !"rule".equals(args[1])) {
                    throw new IllegalArgumentException(args[1]);
                }
                DecisionExecution execution = new DecisionExecution();
                execution.setLlm("llm".equals(args[1]));
                return execution.execute(args[2]);
            }
            case "task": {
                AbstractTask task = (AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance();
                Map<String, Object> params = new HashMap<>();
                for (String kv : Arrays.copyOfRange(args, 2, args.length)) {
                    params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
                task.execute(RequestContext.get(), params);
                return "task done: " + args[1];
            }
            case "cvpsync":
                return CvpSyncHelper.syncCvp(args.length > 1 && Boolean.parseBoolean(args[1]), CvpLlmHelper.getAuditInitCvpConfig());
            case "retryschema":
                PreProcessRetrySchemaHelper.setRetrySchema(args[1], args[2], Long.parseLong(args[3]), args[4]);
                return PreProcessRetrySchemaHelper.getRetrySchema(Long.parseLong(args[3]));
            case "billaudit": {
                DynamicObject billAudit;
                if (args.length > 3) {
                    List<Long> configIds = new ArrayList<>();
                    for (String id : args[3].split(",")) {
                        configIds.add(Long.parseLong(id));
                    }
                    BillAuditHelperParam param = new BillAuditHelperParam().entityNumber(args[1]).entityId(Long.parseLong(args[2]))
                            .configIds(configIds).mode(args.length > 4 ? args[4] : BillAuditHelperParam.MODE_SEARCH);
                    billAudit = BillAuditHelper.searchBillAudit(param);
                } else {
                    billAudit = BillAuditHelper.searchBillAudit(args[1], Long.parseLong(args[2]));
                }
                if (billAudit == null) {
                    return "no bill audit";
                }
                Map<String, Object> out = new HashMap<>();
                out.put("billAudit", billAudit);
                out.put("enableRisk", BillAuditHelper.enableRisk(billAudit));
                out.put("riskStatus", BillAuditHelper.enableRisk(billAudit) ? BillAuditHelper.riskStatus(billAudit) : null);
                out.put("riskRunning", BillAuditHelper.riskRunning(billAudit));
                return out;
            }
            case "repair":
                if ("insert".equals(args[1])) {
                    return RetryOrmHelper.insert(BusinessDataServiceHelper.loadSingle(Long.parseLong(args[2]), "fgptas_billaudit"));
                }
                if (!"query".equals(args[1])) {
                    throw new IllegalArgumentException(args[1]);
                }
                Map<String, Object> params = new HashMap<>();
                params.put("top", args.length > 2 ? args[2] : null);
                params.put("maxPriority", args.length > 3 ? args[3] : null);
                return RetryOrmHelper.query(params);
            default:
                throw new IllegalArgumentException(command);
        }
    }

    /**
     * Calls the fluent setter of BillAuditHelperParam named k with v (e.g. scene=isomerism,
     * forceAll=true, schemaNumbers=A,B).
     */
    private static void setParam(BillAuditHelperParam param, String kv) throws Exception {
        String key = kv.substring(0, kv.indexOf('='));
        String value = kv.substring(kv.indexOf('=') + 1);
        for (Method method : BillAuditHelperParam.class.getMethods()) {
            if (method.getName().equals(key) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object arg = type == boolean.class ? Boolean.parseBoolean(value)
                        : type == long.class ? Long.parseLong(value)
                        : type == int.class ? Integer.parseInt(value)
                        : type == List.class ? new ArrayList<>(Arrays.asList(value.split(",")))
                        : value;
                method.invoke(param, arg);
                return;
            }
        }
        throw new IllegalArgumentException(key);
    }
}
