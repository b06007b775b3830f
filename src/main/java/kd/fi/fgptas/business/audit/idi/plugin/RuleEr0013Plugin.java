/*
 * Checks that every pick-up date read from ride-hailing trip-sheet attachments falls on a day
 * covered by the expense bill's trip start and end dates. process uses the rule repository's bill
 * list, template list and rule_mapping rows to find which attachment templates hold the pick-up
 * date and which bill fields hold the trip bounds. If any of these is absent, it returns a miss or
 * an error. It then reads each matching attachment's structured JSON through getData into a set of
 * date strings per file name. Next it queries the bill's date ranges and expands them into day
 * strings, and it passes only if every extracted date is among those days.
 */
package kd.fi.fgptas.business.audit.idi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.idi.util.DateParser;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 网约车行程单的上车日期（结构化） 在 报销单行程起止时间范围内
 * 规则编号：ER0013
 */
public class RuleEr0013Plugin implements RuleRepoExecutionPlugin {

    private static final Log log = LogFactory.getLog(RuleEr0013Plugin.class);
    /**
     * Resource bundle name passed to every ResManager.loadKDString call in this class.
     */
    private static final String RESOURCE = "fi-fgptas-business";


    private static final String FORMAT = "format";

    private static final String CHECKIN = "checkin";

    private static final String CHECKOUT = "checkout";


    @Override
    public DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre) {
        log.info("入参：" + SerializationUtils.toJsonString(parameter));

        String entityNumber = parameter.getEntityNumber();

        // 1.先看这个规则库是否适用于这个单据
        DynamicObjectCollection ruleRepoBills = ruleRepo.getDynamicObjectCollection("multi_bill");

        // Primary keys of the bills linked to the repository; contains uses equals, so
        // entityNumber matches only when these keys are equal strings.
        Set<Object> billEntityNumbers = ruleRepoBills.stream().map(en -> en.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());


        // Built once and reused by every miss exit, including the one returned from getData.
        String missText = String.format(ResManager.loadKDString("%1$s：未命中通用检查项", "DecisionResultItem_0",
                RESOURCE), parameter.getDescript());

        if (!billEntityNumbers.contains(entityNumber)) {
            log.info(String.format("规则库[%s]的关联单据%s不包含这个单据[%s]，检查结果为未命中", ruleRepo.getString("name"),
                    billEntityNumbers, entityNumber));
            return DecisionResultItem.buildMiss(missText);
        }

        // 2.规则库是否配置附件模板
        DynamicObjectCollection templates = ruleRepo.getDynamicObjectCollection("multi_template");

        if (templates == null || templates.isEmpty()) {
            log.info(String.format("规则库[%s]没有关联模板，检查结果为未命中", ruleRepo.getString("name")));
            return DecisionResultItem.buildMiss(missText);
        }

        // 3.规则库是否关联行程起始时间
        // 上车日期（结构化）
        long upCarDateFieldId = 2175690994027071488L;

        // 行程起始时间
        long tripBeginDateFieldId = 2168281326933979136L;

        // 行程终点时间
        long tripEndDateFieldId = 2168281402330911744L;

        // Maps template id to the dotted JSON path of the pick-up date in that template's result;
        // tripBeginTag and tripEndTag hold the bill field names for trip start and end, and an empty
        // string means not configured.
        Map<Long, String> templateTags = new HashMap<>(templates.size());
        String tripBeginTag = "";
        String tripEndTag = "";
        DynamicObjectCollection ruleRepoMappings = ruleRepo.getDynamicObjectCollection("rule_mapping");
        for (DynamicObject ruleRepoMapping : ruleRepoMappings) {

            long ruleField = ruleRepoMapping.getLong("rule_field_id");
            String type = ruleRepoMapping.getString("type");
            String pk = ruleRepoMapping.getString("primary_key");
            String mapping = ruleRepoMapping.getString("field_mapping_v");

            // 上车日期（结构化）关联的模板
            if (upCarDateFieldId == ruleField && "fgptas_attachtemplate".equals(type)) {
                // toLong yields 0 for a null or non-numeric key, so 0 doubles as the rejection
                // marker; pk "abc" is logged and skipped, and a later row for the same template
                // overwrites an earlier one.
                long templateKey = NumberUtils.toLong(pk, 0);
                if (templateKey == 0) {
                    log.warn(String.format("规则库[%s]存在脏数据，附件模板主键值[%s]不是长整型",
                            ruleRepo.getString("name"), pk));
                    continue;
                }
                templateTags.put(templateKey, mapping);
            }

            // 单据的起始时间
            if (tripBeginDateFieldId == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                tripBeginTag = mapping;
                continue;
            }

            // 单据的终点时间
            if (tripEndDateFieldId == ruleField && "bos_entityobject".equals(type) && entityNumber.equals(pk)) {
                tripEndTag = mapping;
            }
        }

        // 4.规则库可能未关联行程起始时间
        if( StringUtils.isAnyBlank(tripBeginTag, tripEndTag) || templateTags.isEmpty()) {
            // All three mappings are required, and a missing one is a configuration error, so this
            // returns buildErr rather than a miss.
            log.info(String.format("规则库[%s]配置异常[%s_%s]，检查结果为错误", ruleRepo.getString("name"), tripBeginTag, tripEndTag));
            String err = String.format(ResManager.loadKDString("%1$s：规则库配置异常", "DecisionResultItem_1",
                    RESOURCE), parameter.getDescript());
            return DecisionResultItem.buildErr(err);
        }

        // 5.附件是否存在规则库配置的上车日期字段
        DynamicObjectCollection attachDatas = modalPre.getDynamicObjectCollection("entryentity");

        // Miss when no attachment row uses any configured template, because there is nothing to
        // compare.
        boolean existTargetTemplate = attachDatas.stream().anyMatch(data ->
                templateTags.containsKey(data.getLong("attachtemplate_id")));

        if(!existTargetTemplate) {
            log.info("不存在附件模板。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 6.检查结构化数据是否存在
        boolean existFail = attachDatas.stream().anyMatch(data -> templateTags.containsKey(data.getLong("attachtemplate_id"))
                && !AuditElementStatus.SUCCESS.getStatus().equals(data.getString("auditelementstatus")));

        // One row of a mapped template whose auditelementstatus is not "1" turns the whole check
        // into a miss before any date is read, so a partly extracted set is never judged.
        if (existFail) {
            log.info("存在未能结构化成功的数据。");
            return DecisionResultItem.buildMiss(missText);
        }

        // 7.读取附件数据
        Map<String/*附件名称*/, Set<String>/*上车日期*/> attNameUpCarTimeListMap = new HashMap<>(16);
        // Any exception while parsing the structured results (for example malformed JSON) becomes
        // a miss, unlike the query failures below, which become errors.
        try {

            for (Map.Entry<Long, String> templateTagEntry : templateTags.entrySet()) {
                Long templateId = templateTagEntry.getKey();
                String templateTag = templateTags.get(templateId);
                // split takes a regex, so the dot is escaped to split on literal dots;
                // "items.date" gives ["items", "date"].
                String[] paths = templateTag.split("\\.");

                // Every row is scanned for each template and only rows of that template are kept.
                for (DynamicObject attachData : attachDatas) {
                    // 这个模板不对
                    if (templateId != attachData.getLong("attachtemplate_id")) {
                        continue;
                    }

                    // ***重点***: 取模型数据
                    String result = attachData.getString("auditelementresult_tag");
                    // 附件名称
                    String attachName = attachData.getString("attachname");
                    Set<String> upCarDateSet = new HashSet<>(16);
                    // 上车日期不做转换
                    DecisionResultItem resultItem = getData(result, paths, missText, templateTag, upCarDateSet, null);
                    // A non-null result is always a miss caused by a blank date value, and it ends
                    // the whole check at once; null means upCarDateSet was filled.
                    if (resultItem != null) {
                        return resultItem;
                    }

                    // Dates are merged by attachment name, so two attachments with the same name
                    // become one entry and one file name in the result.
                    Set<String> set = attNameUpCarTimeListMap.getOrDefault(attachName, new HashSet<>(10));
                    set.addAll(upCarDateSet);
                    attNameUpCarTimeListMap.put(attachName, set);
                }
            }
        } catch (Exception e) {
            log.error("提取结构化数据异常", e);
            return DecisionResultItem.buildMiss(missText);
        }

        log.info("附件模板上网约车行程单的上车日期："
                + JSONObject.toJSONString(attNameUpCarTimeListMap));

        // 8.检查差旅单
        long billId = parameter.getBillId();

        Set<String> tripDateList = new HashSet<>(10);

        try {
            // Only the two mapped fields are selected for this bill id; every returned row
            // contributes its own range, and all days are unioned into tripDateList.
            DynamicObjectCollection tripInBill = QueryServiceHelper.query(entityNumber,
                    String.join(",", tripBeginTag, tripEndTag),
                    new QFilter("id", "=", billId).toArray());

            // 获取到每个差旅明细中的日期区间
            for (DynamicObject trip : tripInBill) {

                Date startDate = trip.getDate(tripBeginTag);
                Date endDate = trip.getDate(tripEndTag);
                // 取区间内的每一天
                Set<String> betweenDays = DateParser.getDateBetweenDays(startDate, endDate);
                // A null from DateParser adds no days, which leaves dates from that row unmatched.
                if (betweenDays != null) {
                    tripDateList.addAll(betweenDays);
                }
            }

        } catch (Exception e) {
            // Query or date-expansion failure is reported as an error, not a miss.
            String err = String.format(ResManager.loadKDString("%1$s：通用检查项执行异常", "DecisionExecution_10",
                    RESOURCE), parameter.getDescript());
            log.error(err, e);
            return DecisionResultItem.buildErr(err);
        }

        log.info("单据上的差旅明细最终行程区间：" + tripDateList);

        // 判断租车时间有没有在差旅区间
        // 只要存在一张超限，就算不通过
        boolean pass = true;
        Set<String> failNames = new HashSet<>(10);
        // A file fails on its first date missing from the trip days, and the check is exact string
        // equality, so both sides must use the same text format. For example, a file with dates
        // {d1, d2} where only d1 is a trip day goes into failNames. A file with an empty date set
        // has nothing to fail and counts as passing.
        for (Map.Entry<String, Set<String>> taxiBill : attNameUpCarTimeListMap.entrySet()) {

            String fileName = taxiBill.getKey();
            Set<String> upCarDateSet = taxiBill.getValue();

            // 判断这个租车单的时间是否都合法
            boolean thisRight = true;
            for (String date : upCarDateSet) {

                boolean upCarRight = tripDateList.contains(date);
                log.info(String.format("上车日期%s，是否合法%s", date, upCarRight));

                if (!upCarRight) {
                    thisRight = false;
                    failNames.add(fileName);
                    break;
                }
            }

            // pass is ANDed across files and the loop does not stop early, so every failing file
            // name is collected.
            pass = pass && thisRight;
        }

        if (pass) {
            // 上车日期都在行程区间内
            DecisionResultItem resultItem = DecisionResultItem.buildSuccess(ResManager.loadKDString("出租车行程起止时间符合报销单行程", "RuleEr0013Plugin_0",
                    RESOURCE));
            // 存放文件名
            resultItem.setFileNames(attNameUpCarTimeListMap.keySet().toArray(new String[0]));
            // On success the result lists every checked attachment name; on failure only the
            // failing names are listed.
            return resultItem;
        }

        // 存在不在行程区间内的上车日期
        DecisionResultItem resultItem = DecisionResultItem.buildFail(ResManager.loadKDString("出租车行程起止时间不符合报销单行程", "RuleEr0013Plugin_1",
                RESOURCE));
        // 存放文件名
        resultItem.setFileNames(failNames.toArray(new String[0]));
        return resultItem;
    }

    /**
     * Parses one attachment's structured result, adds its date strings to upCarDateSet, and
     * returns a miss item on a blank value or null otherwise. Each leading segment is looked up on
     * the top-level object, so the array comes from the second-to-last segment. With "items.date",
     * every object in "items" supplies its "date". With the single segment "date" the loop never
     * runs, and the top-level "date" key is read directly. When function is given, it transforms
     * each string before it is stored.
     */
    private DecisionResultItem getData(String result, String[] paths, String missText, String tag, Set<String> upCarDateSet
            , Function<String, String> function) throws Exception {

        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONArray jsonArray = null;
        for (int i = 0; i < paths.length - 1; i++) {
            jsonArray = jsonObject.getJSONArray(paths[i]);
        }

        if (jsonArray != null) {
            for (Object obj : jsonArray) {
                // Array elements that are not JSON objects are skipped silently.
                if (obj instanceof JSONObject) {
                    String path = paths[paths.length - 1];
                    String dateString = ((JSONObject) obj).getString(path);
                    // One blank element makes the whole check a miss, even if other elements have
                    // dates.
                    if (StringUtils.isBlank(dateString)) {
                        log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                        return DecisionResultItem.buildMiss(missText);
                    }

                    if (function != null) {
                        dateString = function.apply(dateString);
                    }

                    upCarDateSet.add(dateString);
                }
            }
        } else {
            // tag is the whole unsplit path, so this lookup matches a top-level key only when the
            // path has no dots.
            String dateString = jsonObject.getString(tag);
            if (StringUtils.isBlank(dateString)) {
                log.info(String.format("存在结构化数据%s对应的字段%s没有值。", result, tag));
                return DecisionResultItem.buildMiss(missText);
            }

            if (function != null) {
                dateString = function.apply(dateString);
            }

            upCarDateSet.add(dateString);
        }

        // null tells the caller that extraction succeeded.
        return null;
    }
}
