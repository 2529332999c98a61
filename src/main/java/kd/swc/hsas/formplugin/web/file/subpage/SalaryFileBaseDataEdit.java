package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.form.field.BasedataEdit;

/**
 * 薪资档案字段的基础资料控件：业务数据等单据用它替换面板中的薪资档案字段，选择与显示同基础资料控件
 */
public class SalaryFileBaseDataEdit extends BasedataEdit {
}
