// Stand-in for the host platform's class of this name: the server's address, from the setting "domain.contextUrl" (this machine by default),
// and the full address of an uploaded file (a temporary file here).
package kd.bos.url;

import java.io.File;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public static String getAttachmentFullUrl(String url) {
        return url.contains(":") ? url : new File(url).toURI().toString();
    }
}
