// Stand-in for the host platform's class of this name: assigns per-person licence certificates (rows of
// hsbs_certdetail, pid = the person index id) once the licence service grants them; the licence service
// stand-in always refuses, so nothing is assigned and the refusal is raised.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.license.LicenseServiceHelper;

public class SWCCertCommonHelper {
    public static void updateCert(String appId, String entityNumber, List<Long> personIndexIds) {
        if (!LicenseServiceHelper.checkPerformGroup("SWC_HSAS_FILE", personIndexIds.size())) {
            throw new KDBizException(ResManager.loadKDString("许可证书校验未通过，无法分配%s个证书。", "SWCCertCommonHelper_0", "swc-hsbp-business")
                .replace("%s", String.valueOf(personIndexIds.size())));
        }
        for (Long personIndexId : personIndexIds) {
            DynamicObject cert = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsbs_certdetail"));
            cert.set("pid", personIndexId);
            Store.save("hsbs_certdetail", cert);
        }
    }
}
