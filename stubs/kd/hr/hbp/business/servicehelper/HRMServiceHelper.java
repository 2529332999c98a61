// Stand-in for the host platform's class of this name: calls an HR application's service by name
// (the replacements kd.bos.host.services.<app>.<service>, working on the store).
package kd.hr.hbp.business.servicehelper;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return SWCMServiceUtils.invokeHRMPService(app, service, method, args);
    }
}
