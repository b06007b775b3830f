/*
 * Stand-in for the host platform's image-system view of a bill.
 */
package kd.bos.image.pojo;

import java.util.List;

/**
 * The images of a bill.
 */
public class BillImageDetail {

    private final List<ImageDetail> imageDetailList;

    public BillImageDetail(List<ImageDetail> imageDetailList) {
        this.imageDetailList = imageDetailList;
    }

    public List<ImageDetail> getImageDetailList() {
        return imageDetailList;
    }
}
