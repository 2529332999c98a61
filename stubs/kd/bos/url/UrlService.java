// Stand-in for the host platform's class of this name: the server's address, from the setting "domain.contextUrl" (this machine by default).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    /** The full url of a stored attachment on this server. */
    public static String getAttachmentFullUrl(String path) {
        return path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
