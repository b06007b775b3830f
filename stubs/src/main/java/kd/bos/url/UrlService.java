/*
 * Stand-in for the host platform's URL service. The base URL is the system property
 * fgptas.base.url, by default http://127.0.0.1:8080/ierp.
 */
package kd.bos.url;

/**
 * Builds the platform's URLs.
 */
public class UrlService {

    /**
     * Returns the base URL of the platform, without a trailing '/'.
     */
    public static String getDomainContextUrl() {
        return System.getProperty("fgptas.base.url", "http://127.0.0.1:8080/ierp").replaceFirst("/+$", "");
    }

    /**
     * Returns the preview URL of the attachment at path.
     */
    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
