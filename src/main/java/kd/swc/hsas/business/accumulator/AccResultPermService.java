/*
 * Resolves the numbers found in an accumulator-result import to records and filters them by data
 * permission. Each lookup returns a map keyed by number; employees may share a number, so they map
 * to lists. Each matching permission method returns the ids whose organization is among the orgs
 * where the current user may import, or every id when the user has all-org permission. For
 * employees, the org comes from their salary files. Callers fetch the map first, then pass it, or
 * the collected id set, to the permission method, which loads permission orgs again on each call.
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 累加结果导入：按编号取累加器、计薪人员、薪资档案，并校验其数据权限（导入权限所在的组织）
 */
public class AccResultPermService {

    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String ACC_RESULT = "hsas_accresult";
    private static final String IMPORT_PERM = "4715a0df000000ac";

    /**
     * 累加器编号 -> 累加器
     */
    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        Map<String, DynamicObject> result = new HashMap<>(accNumberSet.size());
        for (DynamicObject acc : new SWCDataServiceHelper("hsas_accumulator")
                .query(new QFilter[] {new QFilter("number", "in", accNumberSet)})) {
            // If two accumulators share a number, the one read last replaces the earlier one.
            result.put(acc.getString("number"), acc);
        }
        return result;
    }

    /**
     * 创建组织在导入权限内的累加器
     */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> accDataMap) {
        // Permission orgs are fetched once per call and reused for every accumulator.
        HasPermOrgResult permOrgs = getPermOrgs();
        Set<Long> result = new HashSet<>(accDataMap.size());
        for (DynamicObject acc : accDataMap.values()) {
            // Checked against the creating org; hasAllOrgPerm skips the org-set lookup.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(acc.getLong("createorg.id"))) {
                result.add(acc.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 工号 -> 计薪人员（同一工号可有多条），并收集其id
     */
    public Map<String, List<DynamicObject>> getEmployeeDataMap(Set<String> empNumberSet, Set<Long> employeeIdSet) {
        Map<String, List<DynamicObject>> result = new HashMap<>(empNumberSet.size());
        for (DynamicObject employee : new SWCDataServiceHelper("hsbs_employee")
                .query(new QFilter[] {new QFilter("empnumber", "in", empNumberSet)})) {
            result.computeIfAbsent(employee.getString("empnumber"), key -> new ArrayList<>()).add(employee);
            // The caller's set is filled as a second output, ready to pass to
            // getHasPermsEmployeeDataSet.
            employeeIdSet.add(employee.getLong("id"));
        }
        return result;
    }

    /**
     * 有薪资档案在导入权限组织内的计薪人员
     */
    public Set<Long> getHasPermsEmployeeDataSet(Set<Long> employeeIdSet) {
        Set<Long> result = new HashSet<>(employeeIdSet.size());
        // Returns before the permission lookup when there is nothing to check.
        if (employeeIdSet.isEmpty()) {
            return result;
        }
        HasPermOrgResult permOrgs = getPermOrgs();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile")
                .query(new QFilter[] {new QFilter("employee.id", "in", employeeIdSet)})) {
            // An employee counts as permitted when at least one of their salary files is in a
            // permitted org; employees with no salary file are never included.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(file.getLong("org.id"))) {
                result.add(file.getLong("employee.id"));
            }
        }
        return result;
    }

    /**
     * 档案编号 -> 薪资档案
     */
    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        Map<String, DynamicObject> result = new HashMap<>(fileNumberSet.size());
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile")
                .query(new QFilter[] {new QFilter("number", "in", fileNumberSet)})) {
            // If two files share a number, the one read last replaces the earlier one.
            result.put(file.getString("number"), file);
        }
        return result;
    }

    /**
     * 管理组织在导入权限内的薪资档案
     */
    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> fileMap) {
        HasPermOrgResult permOrgs = getPermOrgs();
        Set<Long> result = new HashSet<>(fileMap.size());
        for (DynamicObject file : fileMap.values()) {
            // Checked against the file's org.id, not the creating org used for accumulators.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(file.getLong("org.id"))) {
                result.add(file.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Asks for the orgs where the current user holds this permission item on the accumulator
     * result entity under APP_ID.
     */
    private HasPermOrgResult getPermOrgs() {
        return SWCPermissionServiceHelper.getPermOrgs(APP_ID, ACC_RESULT, IMPORT_PERM);
    }
}
