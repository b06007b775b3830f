/*
 * Content of the page before a text attachment, as given by IAttachContentService.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件上一页内容
 */
public class AttachContent {

    private String prePageContent;

    private boolean prePageIsAll;

    public String getPrePageContent() {
        return prePageContent;
    }

    public void setPrePageContent(String prePageContent) {
        this.prePageContent = prePageContent;
    }

    /**
     * Whether prePageContent already holds the full text, so no knowledge base record is built.
     */
    public boolean isPrePageIsAll() {
        return prePageIsAll;
    }

    public void setPrePageIsAll(boolean prePageIsAll) {
        this.prePageIsAll = prePageIsAll;
    }
}
