package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案与个税档案关联服务
 */
public class SalaryTaxFileRelServiceHelper {

    /**
     * 关联薪资档案与个税档案：已有相同关联时沿用；个税档案已关联其他薪资档案时失败。
     */
    public static BaseResult<Long> relateSalaryWithTaxFile(Long taxFileBoId, Long salaryFileId, Long oldRelId) {
        if (oldRelId != null) {
            return new BaseResult<>(true, null, oldRelId);
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        DynamicObject other = relHelper.queryOne(new QFilter[] {new QFilter("status", "=", "C"),
                new QFilter("taxfile", "=", taxFileBoId), new QFilter("salaryfile", "!=", salaryFileId)});
        if (other != null) {
            return new BaseResult<>(false, ResManager.loadKDString("个税档案已关联其他人员薪资档案，请手工处理。",
                    "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business"), null);
        }
        DynamicObject rel = relHelper.generateEmptyDynamicObject();
        rel.set("salaryfile", new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId));
        rel.set("taxfile", taxFileBoId);
        rel.set("status", "C");
        return new BaseResult<>(true, null, (Long) relHelper.saveOne(rel));
    }
}
