/*
 * Stand-in for the host platform's image-system service: the images of a bill are records of the
 * platform entity bos_billimage (bill id, file name, download url, image system, file id).
 */
package kd.bos.servicehelper.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.BillImageDetail;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the images of bills.
 */
public class ImageServiceNewHelper {

    /**
     * Returns a map with "success" (true) and "billImageDetail", the images of bill billId in
     * record order.
     */
    public static Map<String, Object> getBillImageDetail(Long billId) {
        List<ImageDetail> images = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_billimage", "filename,downloadurl,source,fileid",
                new QFilter[]{new QFilter("billid", "=", billId)}, "id")) {
            images.add(new ImageDetail(row.getString("filename"), row.getString("downloadurl"),
                    row.getString("source"), row.getString("fileid")));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("billImageDetail", new BillImageDetail(images));
        return result;
    }
}
