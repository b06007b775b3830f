/*
 * Pairs a CvpLlmConfig with a reserved token count for extraction; both stay null until set.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

/**
 * cvp提取配置
 */
public class CvpMouldPlanConfig {
    private CvpLlmConfig llmConfig;
    /**
     * Boxed, so an unset value stays null and is not the same as zero.
     */
    private Integer reserveTokens;

    public CvpLlmConfig getLlmConfig() {
        return llmConfig;
    }

    public void setLlmConfig(CvpLlmConfig llmConfig) {
        this.llmConfig = llmConfig;
    }

    public Integer getReserveTokens() {
        return reserveTokens;
    }

    public void setReserveTokens(Integer reserveTokens) {
        this.reserveTokens = reserveTokens;
    }

    @Override
    public String toString() {
        return "CvpMouldPlanConfig{" +
                "llmConfig=" + llmConfig +
                ", reserveTokens=" + reserveTokens +
                '}';
    }
}
