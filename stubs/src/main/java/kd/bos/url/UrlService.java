/*
 * Stand-in for the host platform's URL service. The base URL is the system property
 * fgptas.base.url, by default http://127.0.0.1:8080/ierp; on this machine, the attachment download
 * endpoint under it is served by kd.bos.host.AttachmentDownloadServer, started on first use.
 */
package kd.bos.url;

import kd.bos.host.AttachmentDownloadServer;

/**
 * Builds the platform's URLs.
 */
public class UrlService {

    /**
     * Returns the base URL of the platform, without a trailing '/'.
     */
    public static String getDomainContextUrl() {
        String base = System.getProperty("fgptas.base.url", "http://127.0.0.1:8080/ierp").replaceFirst("/+$", "");
        AttachmentDownloadServer.startFor(base);
        return base;
    }

    /**
     * Returns the preview URL of the attachment at path.
     */
    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
