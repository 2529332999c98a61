/*
 * Decides which covered business data can have their end dates restored after a rejection. It
 * works on rows of the end-date log, where bizdatacode is the covered code and opbizdatacode the
 * code that covered it. filterUnCoverBizDatas keeps covered codes whose coverer is not itself
 * covered. filterLastBizDataByStatus then narrows that set in place to codes of audited recurring
 * rows.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 驳回后恢复失效日期：找出被驳回数据覆盖、且能恢复失效日期的业务数据
 */
public class BizDataRecoverBsledService {

    /**
     * 被覆盖数据中，覆盖者本身未被其他数据覆盖的，其失效日期可恢复
     */
    public Set<String> filterUnCoverBizDatas(List<DynamicObject> effectBizDatas, List<DynamicObject> affectedBizDatas) {
        Set<String> coveredCodes = new HashSet<>();
        if (affectedBizDatas != null) {
            for (DynamicObject affected : affectedBizDatas) {
                // A row whose two codes are equal is ignored, so a code never marks itself as
                // covered.
                if (!affected.getString("opbizdatacode").equals(affected.getString("bizdatacode"))) {
                    coveredCodes.add(affected.getString("bizdatacode"));
                }
            }
        }
        Set<String> result = new HashSet<>();
        // Example: effect rows "X covered by Y" and "Z covered by W", and an affected row "Y
        // covered by V", give the covered set {Y}. X is dropped and Z is kept. With a null
        // affected list, every effect code is kept.
        for (DynamicObject effect : effectBizDatas) {
            String code = effect.getString("bizdatacode");
            if (!coveredCodes.contains(effect.getString("opbizdatacode"))) {
                result.add(code);
            }
        }
        return result;
    }

    /** 仅保留状态为已审核的业务数据（就地过滤） */
    public void filterLastBizDataByStatus(Set<String> bizDataCodes) {
        QFilter filter = new QFilter("identifynumber", QCP.in, bizDataCodes);
        filter.and("auditstatus", QCP.equals, "C");
        Set<String> audited = new HashSet<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_recurbizdata").query("identifynumber", new QFilter[] {filter})) {
            audited.add(row.getString("identifynumber"));
        }
        // retainAll changes the caller's set. Codes with no audited recurring row are removed.
        bizDataCodes.retainAll(audited);
    }
}
