/*
 * Scenes that start a pre-audit, each with the text carried in BillAuditHelperParam.scene and
 * stored in the scene field of fgptas_retry_execschema.
 */
package kd.fi.fgptas.business.enums;

/**
 * 预处理触发场景
 */
public enum PreAuditScene {
    // 异构系统
    ISOMERISM("isomerism"),
    // 影像就绪
    IMAGE_READY("imageReady"),
    // 调度重试
    SCHEDULE_RETRY("scheduleRetry");

    private final String scene;

    PreAuditScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }
}
