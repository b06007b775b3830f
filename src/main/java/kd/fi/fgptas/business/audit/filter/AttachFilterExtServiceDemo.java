/*
 * Sample extension service for the attachment pre-audit filter. It logs the entity code and bill
 * id it is given, then always approves pre-processing, so an extension-type filter that points at
 * this class never skips a bill.
 */
package kd.fi.fgptas.business.audit.filter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService;

/**
 * 附件智能审核过滤条件扩展服务 Demo 实现类
 * <p>
 * <b>扩展方式：</b>通过反射调用
 * <p>
 * 本类是 {@link kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService} 的示例实现，
 * 返回 true 表示符合预处理筛选条件，会执行预处理。
 * 客户可自行修改逻辑或继承重写。
 * </p>
 * <p>
 * <b>配置方式：</b>
 * <ul>
 *   <li>在《附件智能审核过滤条件》(fgptas_attachfilter) 单据中，
 *       将 filterType 设置为 "1"（扩展服务）</li>
 *   <li>选择对应的实体（如 arap_payablebill），
 *       扩展服务名称填写本类全路径：kd.fi.fgptas.business.audit.filter.AttachFilterExtServiceDemo</li>
 *   <li>确保该过滤条件 enable=1</li>
 * </ul>
 * </p>
 * <p>
 * <b>定制示例：</b>客户可继承本类并重写，添加自定义逻辑，例如根据 entityId 查询业务数据、
 * 检查特定字段值等条件。
 * 定制后需在 fgptas_attachfilter 表单单据配置中将扩展服务名称修改为定制类的全路径。
 * </p>
 *
 */
public class AttachFilterExtServiceDemo implements IAttachFilterExtService {

    private static final Log log = LogFactory.getLog(AttachFilterExtServiceDemo.class);

    @Override
    public boolean shouldExecutePreAudit(String entityNumber, Object entityId) {
        // This call only logs. The result never depends on either argument, and a null argument
        // only changes the log text.
        log.info("AttachFilterExtServiceDemo: entityNumber={}, entityId={}", entityNumber, entityId);

        // Demo 示例：默认返回 true（符合预处理筛选条件，执行预处理）
        // 客户定制时可添加自定义逻辑，例如根据 entityId 查询业务数据，判断金额、供应商等

        return true;
    }
}
