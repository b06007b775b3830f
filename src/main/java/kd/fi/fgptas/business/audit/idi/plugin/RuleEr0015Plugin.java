/*
 * Fails an expense bill when any of its air-ticket trip entries matches an er_planebill order
 * whose ordertype is G or T, and lists those orders with their claimed amounts. process first
 * confirms the repository covers this bill entity and finds the bill field mapped to the
 * order-number rule field. It then queries the bill's trip entries, keeps er_planebill entries
 * whose operation type does not contain "7", and maps order number to amount. A second query
 * against er_planebill decides the outcome, and any exception in either query gives an error
 * result.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅平台中是否存在机票退改签订单
 * fileNames 中存放机票退改签的单号和金额msg
 */
public class RuleEr0015Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr0015Plugin.class);
    private static final String RESOURCE = "fi-fgptas-business";

    @Override
    public DecisionResultItem process(RuleRepoParam ruleRepoParam, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("RuleEr0015Plugin 入参：" + SerializationUtils.toJsonString(ruleRepoParam));

        String missText = String.format(ResManager.loadKDString("%1$s：未命中通用检查项", "DecisionResultItem_0",
                RESOURCE), ruleRepoParam.getDescript());

        // 1. 规则库是否适用当前单据
        String entityNumber = ruleRepoParam.getEntityNumber();
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");
        // Same repository-to-bill match as the other rules; if entityNumber is absent, the result
        // is a miss.
        Set<Object> billEntityNumbers = ruleRepoBills.stream().map(en
                -> en.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
        if (!billEntityNumbers.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中",
                    ruleRepo.getString("name"), billEntityNumbers, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }

        // 2. 获取“订单编号” 规则字段在当前单据的字段映射关系
        long ruleFieldId = 2473410484167308288L;
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        String billTag = "";
        // Only mappings for this entity count, and if several rows match, the last one wins.
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {
            long fieldId = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");
            if (ruleFieldId == fieldId && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                billTag = mapping;
            }
        }
        // Without the mapped field the order numbers cannot be read, so this is a configuration
        // error, not a miss.
        if (billTag.isEmpty()) {
            log.info(String.format("规则库[%s]未配置规则字段的单据映射，检查结果为错误", ruleRepo.getString("name")));
            String err = String.format(ResManager.loadKDString("%1$s：规则库配置异常", "DecisionResultItem_1",
                    RESOURCE), ruleRepoParam.getDescript());
            return DecisionResultItem.buildErr(err);
        }

        // 3. 查询当前单据的差旅明细，筛选出机票订单
        long billId = ruleRepoParam.getBillId();
        try {
            // The mapped order-number field is appended as the fourth selected field, so each
            // returned row carries it next to the entry's form id, operation type and amount.
            String selectFields = "tripentry.entryentity.orderformid,tripentry.entryentity.expenseitem.operationtype," +
                    "tripentry.entryentity.orientryamount," + billTag; // 订单编号
            QFilter billFilter = new QFilter("id", "=", billId);
            DynamicObjectCollection tripEntries = QueryServiceHelper.query(entityNumber, selectFields,
                    new QFilter[]{billFilter});

            Map<String/*订单号*/, String/*金额*/> orderAmountMap = new HashMap<>(8);
            for (DynamicObject entry : tripEntries) {
                String orderFormId = entry.getString("tripentry.entryentity.orderformid");
                String operationType = entry.getString("tripentry.entryentity.expenseitem.operationtype");
                // Entries from other order forms are dropped, and so are entries whose operation
                // type text contains "7"; a null operation type is kept.
                if (!"er_planebill".equals(orderFormId)) continue;
                if (operationType != null && operationType.contains("7")) continue;
                String orderNo = entry.getString(billTag);
                // toPlainString avoids exponent notation, so 1.2E+3 is stored as "1200".
                String amount = entry.getBigDecimal("tripentry.entryentity.orientryamount").toPlainString();
                if (StringUtils.isNotBlank(orderNo)) {
                    // A repeated order number keeps the amount of its last entry, and entries with
                    // a blank order number are ignored.
                    orderAmountMap.put(orderNo, amount);
                }
            }

            // Having no qualifying air-ticket entry counts as passing, not as a miss.
            if (orderAmountMap.isEmpty()) {
                log.info("未查询到符合条件的机票差旅明细，检查结果为通过");
                return DecisionResultItem.buildSuccess(ResManager.loadKDString("所有商旅机票不存在退改签订单",
                        "RuleEr0015Plugin_0", RESOURCE));
            }

            log.info("筛选出的商旅机票订单：" + orderAmountMap);


            // 4. 查询 er_planebill 中 ordertype 为 G/T 且 ordernum 在上述订单编号中的记录
            QFilter orderNoFilter = new QFilter("ordernum", "in", orderAmountMap.keySet());
            // Both filters apply together: ordernum must be one of the collected keys, and
            // ordertype must be G or T.
            QFilter orderTypeFilter = new QFilter("ordertype", "in", new String[]{"G", "T"});
            DynamicObjectCollection planeBills = QueryServiceHelper.query("er_planebill",
                    "ordernum,ordertype", new QFilter[]{orderNoFilter, orderTypeFilter});

            // No matching order means the check passes.
            if (planeBills == null || planeBills.isEmpty()) {
                log.info("商旅机票订单中不存在退改签订单");
                return DecisionResultItem.buildSuccess(ResManager.loadKDString("所有商旅机票不存在退改签订单",
                        "RuleEr0015Plugin_0", RESOURCE));
            }

            // 5. 存在退改签订单，通用检查项不通过
            List<String> failOrderNos = planeBills.stream()
                    .map(bill -> bill.getString("ordernum"))
                    .collect(Collectors.toList());

            log.info("存在退改签的机票订单号：" + failOrderNos);

            // 金额msg
            StringBuilder detail = new StringBuilder();
            // Each matching er_planebill row adds one entry, so an order with several rows appears
            // several times; an order missing from the map shows empty parentheses.
            for (String failOrderNo : failOrderNos) {
                String amount = orderAmountMap.getOrDefault(failOrderNo, "");
                detail.append(failOrderNo).append("(").append(amount).append(") ");
            }
            DecisionResultItem resultItem = DecisionResultItem.buildFail(ResManager.loadKDString("商旅机票存在退改签订单，请核实",
                    "RuleEr0015Plugin_1", RESOURCE));
            // Each element is "orderNo(amount)"; orders A1 at 500 and B2 at 80 build "A1(500)
            // B2(80) ", which trim and split turn into ["A1(500)", "B2(80)"].
            resultItem.setFileNames(detail.toString().trim().split(" "));
            return resultItem;

        } catch (Exception e) {
            // Failures in either query, or in reading entry values, are reported as an error with
            // the rule description.
            String err = String.format(ResManager.loadKDString("%1$s：通用检查项执行异常", "DecisionExecution_10",
                    RESOURCE), ruleRepoParam.getDescript());
            log.error(err, e);
            return DecisionResultItem.buildErr(err);
        }
    }
}
