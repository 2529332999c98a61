// Stand-in for the host platform's class of this name: the server's address, from the setting "domain.contextUrl" (this machine by default),
// and the full address of an uploaded file (a temporary file here).
package kd.bos.url;

import java.io.File;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    /** The full url of a stored attachment on this server. */
    public static String getAttachmentFullUrl(String path) {
        return path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
