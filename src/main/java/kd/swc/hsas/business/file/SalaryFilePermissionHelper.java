/*
 * Wraps permission lookups on the salary file entity within one app, turning the org permission
 * result into a set of org ids.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.Set;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案权限帮助类
 */
public class SalaryFilePermissionHelper {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private static final String SALARY_FILE = "hsas_salaryfile";

    /**
     * 当前用户在薪资档案上拥有该权限项的组织；拥有全部组织权限时为null
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId) {
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs(APP_ID, SALARY_FILE, permItemId);
        // Callers must read null as all orgs permitted, while an empty set means none; each call
        // returns a new HashSet.
        return result.hasAllOrgPerm() ? null : new HashSet<>(result.getHasPermOrgs());
    }

    /**
     * 薪资档案管理组织数据权限所控制的属性：管理组织（adminorg）
     */
    public static String getAdminorgPermPropKey() {
        return "adminorg";
    }

    /**
     * 当前用户可查看薪资档案的业务单元（算发薪管理组织）
     */
    public static HasPermOrgResult getBusinessUnitPermissionResult() {
        return SWCPermissionServiceHelper.getPermOrgs(APP_ID, SALARY_FILE, "47150e89000000ac");
    }
}
