/*
 * Picks a payroll item's data source code from whether tax calculation is on and whether the item
 * carries a tax tag.
 */
package kd.swc.hsas.business.calitem;

/**
 * 个税计算数据来源
 */
public class TaxCalHSASServiceHelper {

    /** 数据来源：手工/公式 */
    private static final String DATASOURCE_FORMULA = "1";

    /** 数据来源：个税计算服务 */
    private static final String DATASOURCE_TAX = "6";

    /**
     * 开启个税计算时，带个税标识的项目取数来源为个税计算服务，其余为公式
     */
    public static String getDatasourceByTaxServiceAndOpenTaxCal(String taxTag, String openTaxCal) {
        // Only the exact string "1" turns tax calculation on; a null or empty tag falls back to
        // formula.
        if ("1".equals(openTaxCal) && taxTag != null && !taxTag.isEmpty()) {
            return DATASOURCE_TAX;
        }
        return DATASOURCE_FORMULA;
    }
}
