package kd.swc.hsas.formplugin.web.file;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryfile.ISalaryFileEditExtPlugin;

/**
 * 薪资档案页面扩展点的标准实现：不隐藏、不替换子页面（客户扩展替换它）
 */
public class SalaryFileEditExtPlugin implements ISalaryFileEditExtPlugin {
}
