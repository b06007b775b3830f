/*
 * Decides whether a bill goes through attachment pre-processing. It looks up one enabled filter
 * configuration for the bill's entity code and branches on its type. Type "2" turns a stored JSON
 * rule into a query filter and checks whether this bill matches it. Type "1" loads a configured
 * class by name and lets it decide. Any path that cannot reach a decision returns true, so
 * pre-processing runs unless a rule or service says no: no configuration, an unknown type, blank
 * settings, or a parse or reflection failure.
 */
package kd.fi.fgptas.business.audit.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件智能审核 - 过滤条件判断工具类
 * <p>
 * 根据附件审核流程启动时传入的实体类型和ID，判断该单据是否符合预处理的筛选条件。
 * </p>
 * <p>
 * <b>判断逻辑：</b>
 * <ol>
 *   <li>从 fgptas_attachfilter 表中按 srcbilltype.number（实体编码）和 enable=1 查询过滤条件</li>
 *   <li>若未配置或未启用，直接返回 true（执行预处理）</li>
 *   <li>根据 filtertype：
 *     <ul>
 *       <li>"1" → 扩展服务：从 extsvcname 字段获取服务类名，反射调用</li>
 *       <li>"2" → 过滤规则：解析 filterjson_tag 中的过滤规则，结合单据ID在当前实体中查询是否存在匹配数据</li>
 *     </ul>
 *   </li>
 * </ol>
 * </p>
 * <p>
 * <b>参考DEMO：</b>{@link AttachFilterExtServiceDemo}
 * </p>
 *
 */
public class AttachFilterHelper {

    private static final Log log = LogFactory.getLog(AttachFilterHelper.class);

    public static final String ENTITY_NAME = "fgptas_attachfilter";

    private static final String FIELD_ENTITY_OBJECT = "srcbilltype";
    private static final String FIELD_STATUS = "enable";
    private static final String FIELD_FILTER_TYPE = "filtertype";
    private static final String FIELD_EXT_SERVICE = "extsvcname";
    private static final String FIELD_FILTER_CONDITION = "filterjson_tag";

    /**
     * The enable flag and the filter types are compared as strings with equals, so a stored value
     * such as " 2" matches neither type.
     */
    private static final String STATUS_ENABLE = "1";
    private static final String FILTER_TYPE_EXT = "1";
    private static final String FILTER_TYPE_RULE = "2";

    private AttachFilterHelper() {
    }

    /**
     * 判断当前单据是否符合预处理筛选条件
     * <p>
     * 根据 entityNumber 和 entityId 从 fgptas_attachfilter 配置表中查询过滤条件，
     * 然后根据 filterType 调用不同的判定逻辑：
     * <ul>
     *   <li>filterType=1：通过反射调用扩展服务</li>
     *   <li>filterType=2：解析过滤规则 JSON，结合单据ID在当前实体中查询</li>
     * </ul>
     * </p>
     *
     * @param param 附件审核启动参数，包含 entityNumber 和 entityId
     * @return true 表示符合预处理筛选条件，执行预处理；false 表示不符合，跳过预处理
     */
    public static boolean shouldExecutePreAudit(BillAuditHelperParam param) {
        String entityNumber = param.getEntityNumber();
        Object entityId = param.getEntityId();

        // Both filters apply together: the configuration must be enabled, and the number of its
        // source bill type must equal the current entity code, e.g. arap_payablebill.
        QFilter statusFilter = new QFilter(FIELD_STATUS, "=", STATUS_ENABLE);
        QFilter entityFilter = new QFilter(FIELD_ENTITY_OBJECT + ".number", "=", entityNumber);

        // Only the fields that the branching below reads are selected. A null result means no
        // enabled configuration exists for this entity.
        DynamicObject filterConfig = QueryServiceHelper.queryOne(
                ENTITY_NAME,
                "id," + FIELD_FILTER_TYPE + "," + FIELD_EXT_SERVICE + "," + FIELD_FILTER_CONDITION,
                new QFilter[]{statusFilter, entityFilter});

        if (filterConfig == null) {
            log.info("AttachFilterHelper: 实体[{}]未配置过滤条件，执行预处理", entityNumber);
            return true;
        }

        String filterType = filterConfig.getString(FIELD_FILTER_TYPE);
        log.info("AttachFilterHelper: 实体[{}] filterType={}", entityNumber, filterType);

        // Each comparison calls equals on the constant, so a null filterType falls into the else
        // branch instead of throwing.
        if (FILTER_TYPE_RULE.equals(filterType)) {
            return checkByFilterRule(filterConfig, entityNumber, entityId);
        } else if (FILTER_TYPE_EXT.equals(filterType)) {
            return checkByExtService(filterConfig, entityNumber, entityId);
        } else {
            log.warn("AttachFilterHelper: 实体[{}] 未知 filterType={}, 默认执行预处理", entityNumber, filterType);
            return true;
        }
    }

    /**
     * 根据过滤规则判定
     * <p>
     * 解析配置的过滤规则，与单据ID组合后在当前实体中查询。找到匹配数据则返回 true。
     * </p>
     *
     * @param filterConfig 过滤条件配置数据（DynamicObject 类型）
     * @param entityNumber 当前单据实体编码
     * @param entityId     当前单据ID，用于与规则条件组合进行精确查询
     * @return true 表示找到匹配数据
     */
    private static boolean checkByFilterRule(DynamicObject filterConfig, String entityNumber, Object entityId) {
        // A blank rule means there is no restriction, so the bill is approved without querying.
        String conditionJson = filterConfig.getString(FIELD_FILTER_CONDITION);
        if (StringUtils.isBlank(conditionJson)) {
            log.info("AttachFilterHelper: 实体[{}] 配置规则为空，执行预处理", entityNumber);
            return true;
        }

        try {
            // Blank text was handled above, so a null here means the JSON deserialised to nothing.
            // That case is also treated as no restriction.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
            if (filterCondition == null) {
                log.info("AttachFilterHelper: 实体[{}] 配置规则条件为空，执行预处理", entityNumber);
                return true;
            }

            // The rule is built against the current bill's entity metadata, so its field paths
            // refer to that entity. If building fails, the catch below approves pre-processing.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, true);
            filterBuilder.buildFilter(false);
            QFilter ruleFilter = filterBuilder.getQFilter();

            // Combining the rule with an id filter limits the check to this one bill: exists is
            // true only if this bill satisfies the rule. If the builder yields no filter, only the
            // id is checked, so any existing bill passes.
            QFilter idFilter = new QFilter("id", "=", entityId);
            QFilter combinedFilter = ruleFilter != null ? idFilter.and(ruleFilter) : idFilter;

            boolean exists = QueryServiceHelper.exists(entityNumber, new QFilter[]{combinedFilter});
            log.info("AttachFilterHelper: 实体[{}] id=[{}] 规则过滤结果={}", entityNumber, entityId, exists);
            return exists;
        } catch (Exception e) {
            log.error("AttachFilterHelper: 实体[{}] 解析过滤规则异常，默认执行预处理", entityNumber, e);
            return true;
        }
    }

    /**
     * 根据扩展服务判定
     * <p>
     * 通过反射创建配置的扩展服务类实例，调用其 shouldExecutePreAudit 方法。
     * 扩展服务类需实现 {@link IAttachFilterExtService} 接口。
     * </p>
     *
     * @param filterConfig 过滤条件配置数据（DynamicObject 类型）
     * @param entityNumber 当前单据实体编码
     * @param entityId     当前单据ID
     * @return true 表示符合预处理筛选条件
     */
    private static boolean checkByExtService(DynamicObject filterConfig, String entityNumber, Object entityId) {
        String className = filterConfig.getString(FIELD_EXT_SERVICE);
        if (StringUtils.isBlank(className)) {
            log.warn("AttachFilterHelper: 实体[{}] 扩展服务名称为空，默认执行预处理", entityNumber);
            return true;
        }

        try {
            // The class must load by name and have an accessible no-argument constructor. A new
            // instance is created on every call, so no instance state carries over between bills.
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getDeclaredConstructor().newInstance();

            // A class that loads but does not implement the interface is logged as an error and,
            // like the other failures, yields true.
            if (!(instance instanceof IAttachFilterExtService)) {
                log.error("AttachFilterHelper: 类[{}] 未实现 IAttachFilterExtService 接口，默认执行预处理", className);
                return true;
            }

            IAttachFilterExtService extService = (IAttachFilterExtService) instance;
            boolean result = extService.shouldExecutePreAudit(entityNumber, entityId);
            log.info("AttachFilterHelper: 实体[{}] 扩展服务[{}] 返回={}", entityNumber, className, result);
            return result;
        } catch (Exception e) {
            log.error("AttachFilterHelper: 反射调用扩展服务[{}]异常，默认执行预处理", className, e);
            return true;
        }
    }
}
