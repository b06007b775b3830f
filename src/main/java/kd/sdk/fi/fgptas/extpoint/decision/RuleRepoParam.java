/*
 * Parameters of a decision check run by a rule repository plugin: the fgptas_rule_repo record.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 通用检查项（规则库）参数
 */
public class RuleRepoParam extends FGPTASDecisionParam {

    private long ruleRepoId;

    public long getRuleRepoId() {
        return ruleRepoId;
    }

    public void setRuleRepoId(long ruleRepoId) {
        this.ruleRepoId = ruleRepoId;
    }
}
