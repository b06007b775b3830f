/*
 * A rule repository check, named by class in the plugin field of fgptas_rule_repo; DecisionExecution
 * creates it by class name. RuleEr0013Plugin and RuleEr0015Plugin implement it.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用检查项执行插件
 */
public interface RuleRepoExecutionPlugin {

    /**
     * 执行检查
     *
     * @param parameter 检查项参数
     * @param ruleRepo  规则库
     * @param modalPre  附件预处理结果
     * @return 检查结果
     */
    DecisionResultItem process(RuleRepoParam parameter, DynamicObject ruleRepo, DynamicObject modalPre);
}
