package kd.swc.hsas.business.salaryfile;

import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;

/**
 * 薪资档案与个税档案关联
 */
public class SalaryTaxFileRelViewHelper {

    /**
     * 国家是否启用了个税计算服务
     */
    public static boolean enableTaxCal(Long countryId) {
        return Boolean.TRUE.equals(TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId));
    }
}
