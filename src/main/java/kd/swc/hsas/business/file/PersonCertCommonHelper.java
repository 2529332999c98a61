/*
 * Checks whether assigning licence certificates to the given people would keep the total assigned
 * count within the licence. Returns the outcome with a localized explanation.
 */
package kd.swc.hsas.business.file;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员许可证书帮助类
 */
public class PersonCertCommonHelper {

    /**
     * 校验许可证书能否再分配给这些人员：已分配的证书数（hsbs_certdetail）加上申请人数须在许可范围内
     *
     * @return success；msg 中 certDetailMessage 为证书数量说明
     */
    public static Map<String, Object> verifyCertForApply(List<Long> personIndexIds) {
        // Counts every certificate detail row, with no filter.
        int used = new SWCDataServiceHelper("hsbs_certdetail").count(new QFilter[0]);
        // Example: 10 already assigned plus 3 people checks 13 against the licence group.
        boolean success = LicenseServiceHelper.checkPerformGroup("SWC_HSAS_FILE", used + personIndexIds.size());
        Map<String, String> msg = new HashMap<>(2);
        // MessageFormat fills {0} with the used count and {1} with the request size, grouping
        // digits, so 1000 prints as 1,000.
        msg.put("certDetailMessage", MessageFormat.format(success
                ? ResManager.loadKDString("已分配证书{0}个，可再分配{1}个。", "PersonCertCommonHelper_0", "swc-hsas-business")
                : ResManager.loadKDString("已分配证书{0}个，许可证书校验未通过，无法再分配{1}个。", "PersonCertCommonHelper_1", "swc-hsas-business"),
                used, personIndexIds.size()));
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
