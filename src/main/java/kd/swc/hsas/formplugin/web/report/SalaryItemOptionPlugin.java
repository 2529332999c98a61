package kd.swc.hsas.formplugin.web.report;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 算发薪组织工资汇总表明细的结构操作列表处理插件
 */
@Deprecated
public class SalaryItemOptionPlugin extends AbstractBillPlugIn{
}
