/*
 * Stand-in for the host platform's image-system file of a bill.
 */
package kd.bos.image.pojo;

/**
 * One image of a bill.
 */
public class ImageDetail {

    private final String fileName;
    private final String downloadUrl;
    private final String source;
    private final Object fileId;

    /**
     * downloadUrl is an http URL or a path of the attachment file service; source names the
     * image system.
     */
    public ImageDetail(String fileName, String downloadUrl, String source, Object fileId) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.source = source;
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSource() {
        return source;
    }

    public Object getFileId() {
        return fileId;
    }
}
