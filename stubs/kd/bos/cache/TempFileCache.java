// Stand-in for the host platform's class of this name: keeps uploaded or generated files for a while and gives their address.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /** Writes the stream to a temporary file named after the given name; returns its address. */
    public String saveAsUrl(String name, InputStream in, int timeout) throws IOException {
        // Timeout ignored, unlike the platform's expiring cache.
        File dir = Files.createTempDirectory("tempfile").toFile();
        File file = new File(dir, name);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        file.deleteOnExit();
        dir.deleteOnExit();
        return file.toURI().toString();
    }
}
