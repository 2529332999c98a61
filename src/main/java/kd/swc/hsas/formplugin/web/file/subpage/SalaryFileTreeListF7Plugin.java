/*
 * A list plugin for the salary file F7 whose listed entity, hsas_salaryfile by default, comes from
 * an overridable getEntityNumber.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 薪资档案F7弹窗 - 按行政组织分的树形列表；子类可换成别的实体
 */
public class SalaryFileTreeListF7Plugin extends AbstractListPlugin {

    /**
     * 列表展示的实体
     */
    protected String getEntityNumber() {
        return "hsas_salaryfile";
    }
}
