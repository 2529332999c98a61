// Stand-in for the host platform's class of this name: full urls of stored images, on the server of the setting "domain.contextUrl".
package kd.swc.hsbp.common.util;

import kd.bos.url.UrlService;

public class SWCImageUrlUtil {
    public static String getImageFullUrl(String path) {
        return path.startsWith("http") ? path : UrlService.getDomainContextUrl() + "/" + path.replaceFirst("^/", "");
    }
}
