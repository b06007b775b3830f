/*
 * Turns class names stored in OCR system configuration into IOcr4Picture instances by reflection.
 * A configuration id is looked up in the caller's cache, then in fgptas_ocrsys_config for its
 * plugin field, and the class name found there is instantiated. The caller owns the cache map, so
 * instances are shared per id for as long as the caller keeps it. Every failure gives null and is
 * never cached, so a later call tries again.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;

/**
 * OCR实例化帮助类
 */
public class OcrInstanceFactory {

    private static final Log log = LogFactory.getLog(OcrInstanceFactory.class);


    /**
     * 根据plugin字符串实例化IOcr4Picture对象
     *
     * @param plugin 插件实现类全路径
     * @return IOcr4Picture实现类实例
     */
    public static IOcr4Picture createOcrInstance(String plugin) {
        // A null or empty class name gives null without logging.
        if (plugin == null || plugin.isEmpty()) {
            return null;
        }
        try {
            // The class must have an accessible no-argument constructor; only the three caught
            // exception types become null, and any other failure propagates.
            @SuppressWarnings("unchecked")
            Class<IOcr4Picture> clazz = (Class<IOcr4Picture>) Class.forName(plugin);
            return clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("实例化IOcr4Picture异常，plugin=" + plugin + "：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 根据OCR系统配置记录动态对象实例化IOcr4Picture对象
     *
     * @param ocrSysConfig OCR系统配置记录（包含plugin字段）
     * @return IOcr4Picture实现类实例
     */
    public static IOcr4Picture createOcrInstance(DynamicObject ocrSysConfig) {
        if (ocrSysConfig == null) {
            return null;
        }
        String plugin = ocrSysConfig.getString("plugin");
        return createOcrInstance(plugin);
    }

    /**
     * 获取或创建OCR实例（带缓存机制）
     *
     * @param ocrCache  OCR实例缓存
     * @param ocrSysId  OCR系统ID
     * @return IOcr4Picture实现类实例
     */
    public static IOcr4Picture getOrCreateOcrInstance(Map<Long, IOcr4Picture> ocrCache, Long ocrSysId) {
        // A cache hit skips the database query entirely.
        IOcr4Picture instance = ocrCache.get(ocrSysId);
        if (instance != null) {
            return instance;
        }

        // 缓存未命中，查询数据库
        DynamicObject ocrSysConfig = QueryServiceHelper.queryOne(
                "fgptas_ocrsys_config",
                "plugin",
                new QFilter[]{new QFilter("id", "=", ocrSysId)}
        );

        if (ocrSysConfig == null) {
            log.error("未找到OCR系统配置，ocrSysId=" + ocrSysId);
            return null;
        }

        // 创建实例
        instance = createOcrInstance(ocrSysConfig.getString("plugin"));
        // Only a successful instance is cached, so a missing or broken configuration is queried
        // again on the next call.
        if (instance != null) {
            ocrCache.put(ocrSysId, instance);
        }
        return instance;
    }
}
