/*
 * For each salary file, looks up the enabled hbss_managingscope whose admin org equals the file's
 * own and writes the result into the file's managingscope field. The lookup runs as one query per
 * file.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案帮助类
 */
public class SalaryFileHelper {

    /**
     * 按档案的管理组织带出托管范围：管理组织相同的已启用托管范围（hbss_managingscope），没有时清空
     */
    public static void setManagingScope(DynamicObject[] salaryFiles) {
        // One helper instance serves every file in the array, but each file still issues its own
        // queryOne.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_managingscope");
        for (DynamicObject salaryFile : salaryFiles) {
            DynamicObject scope = helper.queryOne("id,name", new QFilter[]{new QFilter("adminorg.id", "=", salaryFile.getLong("adminorg.id")),
                new QFilter("enable", "=", "1")});
            salaryFile.set("managingscope", scope);
        }
    }
}
