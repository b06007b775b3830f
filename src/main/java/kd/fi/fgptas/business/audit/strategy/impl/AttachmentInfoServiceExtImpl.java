/*
 * Collects a bill's attachment maps from every attachment panel. For the single entity
 * "kdtest_fgptas_test_bill", it also reads the "attachmentfield" rows and builds maps with the
 * same keys the panel maps use, such as name, url, type and relativeUrl. Panel maps are tagged
 * ATTACHMENT and field maps ATTACHMENT_FIELD.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService;

public class AttachmentInfoServiceExtImpl implements IAttachmentInfoService {
    private static final Log log = LogFactory.getLog(AttachmentInfoServiceExtImpl.class);
    @Override
    public List<Map<String, Object>> getAttachments(String entityNumber, Object billPK) {
        log.info("AttachmentInfoServiceExtImpl.getAttachments,entityNumber:{},billPk:{}", entityNumber, billPK);
        List<Map<String, Object>> attachInfoList = new ArrayList<>(16);
        //根据单据Id，获得当前单据的附件面板
        Set<String> panels = AttachmentServiceHelper.getAttachmentsForApi(entityNumber, billPK).keySet();
        for (String attachKey : panels) {
            // 获得指定面板展示的附件信息
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments(entityNumber, new Object[]{billPK}, attachKey, false);
            // A bill with no entry in a panel's result contributes an empty list rather than null.
            List<Map<String, Object>> attachInfos = attachments.getOrDefault(String.valueOf(billPK), new ArrayList<>(8));
            attachInfos.forEach(map -> map.put("source", AttachmentSource.ATTACHMENT.getSource()));
            attachInfoList.addAll(attachInfos);
        }
        //指定表单获取业务体附件字段
        if("kdtest_fgptas_test_bill".equals(entityNumber)) {
            // Any failure while reading the attachment field is logged and swallowed. The panel
            // attachments already gathered are still returned.
            try{
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billPK,entityNumber, "attachmentfield");
                if(dynamicObject != null){
                    DynamicObjectCollection attachmentField = (DynamicObjectCollection) dynamicObject.get("attachmentfield");
                    String domainUrl = UrlService.getDomainContextUrl();
                    // Download and preview links are formed by appending the stored relative path
                    // to the domain context URL. The raw path is also kept under "relativeUrl",
                    // which AttachmentHandler prefers when reading the file.
                    String downloadUrl = domainUrl + "/attachment/download.do?path=";
                    String previewUrl = domainUrl + "/attachment/preview.do?path=";

                    for (DynamicObject field : attachmentField) {
                        // Each row's "fbasedataId" object supplies the file data; a missing one
                        // throws and ends the whole loop through the catch.
                        DynamicObject fbasedataId = field.getDynamicObject("fbasedataId");
                        Map<String,Object> file = new HashMap<>();
                        OrmLocaleValue name = (OrmLocaleValue)fbasedataId.get("name");
                        file.put("name",name.getLocaleValue());
                        file.put("url",downloadUrl + fbasedataId.get("url"));
                        file.put("type",fbasedataId.get("type"));
                        file.put("relativeUrl",fbasedataId.get("url"));
                        file.put("previewurl",previewUrl + fbasedataId.get("url"));
                        file.put("size",fbasedataId.get("size"));
                        file.put("attPkId",fbasedataId.getPkValue());
                        file.put("source",AttachmentSource.ATTACHMENT_FIELD.getSource());
                        attachInfoList.add(file);
                    }
                }
            }catch (Exception e){
                log.error("AttachmentInfoServiceExtImpl.getAttachments error:"+e);
            }
        }

        return attachInfoList;
    }
}
