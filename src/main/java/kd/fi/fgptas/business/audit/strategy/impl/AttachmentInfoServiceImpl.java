/*
 * Gathers the attachment maps shown on every attachment panel of one bill and tags each map with
 * the ATTACHMENT source.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService;

public class AttachmentInfoServiceImpl implements IAttachmentInfoService
{
    
    @Override
    public List<Map<String, Object>> getAttachments( String entityNumber, Object billPK )
    {
        List<Map<String, Object>> attachInfoList = new ArrayList<>( 16 );
        //根据单据Id，获得当前单据的附件面板
        Set<String> panels = AttachmentServiceHelper.getAttachmentsForApi( entityNumber, billPK ).keySet();
        for (String attachKey : panels) {
            // 获得指定面板展示的附件信息
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments( entityNumber, new Object[]{billPK}, attachKey, false );
            // A panel with no entry for the bill yields an empty list.
            List<Map<String, Object>> attachInfos = attachments.getOrDefault( String.valueOf( billPK ), new ArrayList<>( 8 ) );
            
            // The source is written into the maps the helper returned, changing them in place
            // rather than copying them.
            attachInfos.forEach( map -> map.put( "source", AttachmentSource.ATTACHMENT.getSource() ) );
            
            attachInfoList.addAll( attachInfos );
        }
        
        return attachInfoList;
    }
    
}
