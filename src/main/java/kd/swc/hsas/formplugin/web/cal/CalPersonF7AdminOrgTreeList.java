/*
 * Reuses the salary file tree F7 plugin as it is, but lists the hsas_calperson entity.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.swc.hsas.formplugin.web.file.subpage.SalaryFileTreeListF7Plugin;

/**
 * @Description: 核算人员F7弹窗 - 按行政组织分
 */
public class CalPersonF7AdminOrgTreeList extends SalaryFileTreeListF7Plugin {

    @Override
    protected String getEntityNumber() { return "hsas_calperson"; }

}
