/*
 * Holds the text OCR result for one file: whether it is a scan, its page count, a content summary
 * with a flag for whether that summary is complete, the full content, and a flag named
 * isExtResult. It is a plain mutable holder with no logic, filled through its setters.
 */
package kd.fi.fgptas.business.audit.pojo;

public class TextOcrInfo {

    private boolean isScanFile;

    /**
     * Stays 0 until setPageCount is called, and the setter accepts any int, negative values
     * included.
     */
    private int pageCount;

    private String prePageContent;

    /**
     * When true, a reader can use prePageContent and need not go to allContent.
     */
    private boolean prePageIsAll;

    /**
     * Either text field may be null if its setter was never called, since nothing sets a default.
     */
    private String allContent;

    /**
     * Has no default beyond false and no comment; it is only read back through isExtResult().
     */
    private boolean isExtResult;

    /**
     * 是否为扫描件
     */
    public boolean isScanFile() {
        return isScanFile;
    }

    public void setScanFile(boolean scanFile) {
        isScanFile = scanFile;
    }

    /**
     * 页数
     */
    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * 摘要信息
     */
    public String getPrePageContent() {
        return prePageContent;
    }

    public void setPrePageContent(String prePageContent) {
        this.prePageContent = prePageContent;
    }

    /**
     * 摘要信息是否为全部内容
     */
    public boolean isPrePageIsAll() {
        return prePageIsAll;
    }

    public void setPrePageIsAll(boolean prePageIsAll) {
        this.prePageIsAll = prePageIsAll;
    }

    public String getAllContent() {
        return allContent;
    }

    public void setAllContent(String allContent) {
        this.allContent = allContent;
    }

    public boolean isExtResult() {
        return isExtResult;
    }

    public void setExtResult(boolean extResult) {
        isExtResult = extResult;
    }
}
