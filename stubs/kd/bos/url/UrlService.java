// Stand-in for the host platform's class of this name: the full address of an uploaded file (a temporary file here).
package kd.bos.url;

import java.io.File;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return url.contains(":") ? url : new File(url).toURI().toString();
    }
}
