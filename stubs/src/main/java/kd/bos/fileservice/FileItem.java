/*
 * Stand-in for the host platform's file upload item.
 */
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * A file to upload: the path to store it at and its content (the name passed in is not kept).
 */
public class FileItem {

    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
