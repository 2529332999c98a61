package kd.swc.hsas.formplugin.web.salarydetailresult;

import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;

/**
 * 薪资明细结果表导出的默认扩展：表头后不加行
 */
public class SalaryDetailResultExportExtPlugin implements ISalaryDetailResultExportExtPlugin {
}
