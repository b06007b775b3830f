/*
 * Stand-in for the host platform's file service factory: the attachment file service keeps its
 * files under <data dir>/files/.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.DataStore;

/**
 * Hands out the file services.
 */
public class FileServiceFactory {

    /**
     * Returns the attachment file service, whose root is the folder "files" of the data
     * directory.
     */
    public static FileService getAttachmentFileService() {
        return new LocalFileService();
    }

    private static class LocalFileService implements FileService, FileService.FileServiceExt {

        private static Path resolve(String path) {
            Path root = DataStore.dataDir().resolve("files");
            return root.resolve(path.replaceFirst("^/+", "")).normalize();
        }

        @Override
        public String upload(FileItem item) {
            Path target = resolve(item.getPath());
            try {
                Files.createDirectories(target.getParent());
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return item.getPath();
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public boolean exists(String path) {
            return Files.isRegularFile(resolve(path));
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public List<String> getForbiddenExtensions() {
            return new ArrayList<>(Arrays.asList("exe", "bat", "cmd", "sh"));
        }

        @Override
        public FileServiceExt getFileServiceExt() {
            return this;
        }

        @Override
        public String getRealPath(String path) {
            return resolve(path).toAbsolutePath().toString();
        }
    }
}
