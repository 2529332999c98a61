// Stand-in for the host platform's class of this name: a file to upload, its name, path and content.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public class FileItem implements AutoCloseable {
    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
