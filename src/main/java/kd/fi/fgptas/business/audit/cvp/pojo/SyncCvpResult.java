/*
 * Outcome of syncing one entity or template to the vision service: success, the service's reply
 * (or the error), and for a classification the numbers of the templates it covered.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

import java.util.List;

/**
 * 同步视觉识别服务结果
 */
public class SyncCvpResult {

    private final boolean success;

    private final String result;

    private List<String> attachTemplateNumberList;

    public SyncCvpResult(boolean success, String result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The service's reply or the error text; read when the sync result map is handed out.
     */
    public String getResult() {
        return result;
    }

    public List<String> getAttachTemplateNumberList() {
        return attachTemplateNumberList;
    }

    public void setAttachTemplateNumberList(List<String> attachTemplateNumberList) {
        this.attachTemplateNumberList = attachTemplateNumberList;
    }
}
