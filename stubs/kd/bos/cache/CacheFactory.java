// Stand-in for the host platform's class of this name: the caches of the platform; its temp file cache keeps a file and gives its download URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    /** Keeps files in the temporary directory for the given seconds (not expired here). */
    public static class TempFileCache {
        public String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                File file = File.createTempFile("tempfile_", "_" + name);
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file.toURI().toString();
            } catch (IOException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
