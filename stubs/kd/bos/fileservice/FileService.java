// Stand-in for the host platform's class of this name: the file service; an uploaded file's url is its temporary file.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileService {
    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (IOException e) {
            throw new IllegalStateException("no file at " + url, e);
        }
    }

    /** Stores the file as a temporary file; its url is that file's path. */
    public String upload(FileItem item) throws IOException {
        java.io.File file = java.io.File.createTempFile("upload", "-" + item.getName());
        file.deleteOnExit();
        java.nio.file.Files.copy(item.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }
}
