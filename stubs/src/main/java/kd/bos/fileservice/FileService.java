/*
 * Stand-in for the host platform's file service interface.
 */
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.List;

/**
 * Stores files by path. Paths are relative to the service's root; a leading '/' is allowed.
 */
public interface FileService {

    /**
     * Stores the item's content at its path and returns that path.
     */
    String upload(FileItem item);

    /**
     * Opens the file at path; the caller closes the stream.
     */
    InputStream getInputStream(String path);

    boolean exists(String path);

    /**
     * Deletes the file at path, if there is one.
     */
    void delete(String path);

    /**
     * Returns a new, modifiable list of the extensions (lower case, without dot) that may not be
     * uploaded.
     */
    List<String> getForbiddenExtensions();

    FileServiceExt getFileServiceExt();

    /**
     * Extra functions of the file service.
     */
    interface FileServiceExt {

        /**
         * Returns the absolute file-system path of the file at path.
         */
        String getRealPath(String path);
    }
}
