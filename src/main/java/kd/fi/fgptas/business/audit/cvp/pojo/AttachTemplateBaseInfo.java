/*
 * Reads an attachment template record once in its constructor and keeps its number, name,
 * description, Excel-picture flag and a derived need-to-extract flag. CvpClassify.addTemplateInfo
 * turns it into a CvpClassifyTemplate entry.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AttachTemplateBaseInfo {
    private String number;
    private String name;
    private String description;
    /**
     * Computed only in the constructor and has no setter, unlike the descriptive fields.
     */
    private final boolean needExtract;
    private boolean excelHasPic;

    public AttachTemplateBaseInfo(DynamicObject attachTemplate) {
        this.number = attachTemplate.getString("number");
        this.name = attachTemplate.getString("name");
        this.description = attachTemplate.getString("description");
        this.excelHasPic = attachTemplate.getBoolean("excelhaspic");

        // needExtract is true only when isextract is set and either seal OCR is on or some audit
        // element lies outside the "sealentry" group. With isextract true, issealocr false and
        // only sealentry rows, the result is false.
        boolean isExtract = attachTemplate.getBoolean("isextract");
        if (!isExtract) this.needExtract = false;
        else {
            boolean isSealOcr = attachTemplate.getBoolean("issealocr");
            // Read only when isextract is true; an empty entry makes the anyMatch false.
            DynamicObjectCollection auditElementEntry = attachTemplate.getDynamicObjectCollection("entryentity");
            boolean hasAnyOtherAuditElement = auditElementEntry.stream().anyMatch(entry -> !"sealentry".equals(entry.getString("auditelementgroupno")));
            this.needExtract = isSealOcr || hasAnyOtherAuditElement;
        }

    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNeedExtract() {
        return needExtract;
    }

    public boolean isExcelHasPic() {
        return excelHasPic;
    }
}
