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
}
