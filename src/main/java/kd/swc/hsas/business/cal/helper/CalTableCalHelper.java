/*
 * Static helpers for a calc task: a version string, a check for in-progress calc records, and the
 * parameter map for the confirm page. setCalTaskParam copies task fields into the map and counts
 * the distinct salary files of the given persons.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Map;
import java.util.UUID;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算名单计算帮助类
 */
public class CalTableCalHelper {

    /**
     * 生成计算版本号
     */
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        // A fresh random UUID string is generated on each call, so versions are practically
        // unique.
        return UUID.randomUUID().toString();
    }

    /**
     * 核算任务是否有进行中的核算记录
     *
     * @param type 1计算 2回滚
     */
    public static boolean checkIsHasCalingRecord(Long calTaskId, String type) {
        // All three conditions must match; status "1" is the in-progress state.
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("type", "=", type));
        filter.and(new QFilter("status", "=", "1"));
        return new SWCDataServiceHelper("hsas_calrecord").isExists(filter);
    }

    /**
     * 核算确认页的核算任务参数
     */
    public static void setCalTaskParam(Map<String, Object> paramMap, java.util.List<Long> calPersonIds, kd.bos.dataentity.entity.DynamicObject calTask) {
        paramMap.put("calTaskId", calTask.getLong("id"));
        paramMap.put("orgId", calTask.getLong("org.id"));
        paramMap.put("payrollDate", calTask.getDate("payrolldate"));
        paramMap.put("calRuleVId", calTask.getLong("calrulev.id"));
        paramMap.put("calPersonIds", calPersonIds);
        // The confirm page (CalConfirmPlugin) reads the counts of a rollback: persons and salary files as
        // text, salary items as an Integer.
        java.util.Set<Object> salaryFiles = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject person : new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("id,salaryfile.id", new QFilter[] {new QFilter("id", "in", calPersonIds)}, null)) {
            if (person.get("salaryfile.id") != null) {
                salaryFiles.add(person.get("salaryfile.id"));
            }
        }
        // putIfAbsent keeps any counts the caller already put; for example, 3 persons with two of
        // them on the same file give "3" and "2".
        paramMap.putIfAbsent("personCount", String.valueOf(calPersonIds.size()));
        paramMap.putIfAbsent("salaryFileCount", String.valueOf(salaryFiles.size()));
        paramMap.putIfAbsent("salaryItemCount", Integer.valueOf(0));
    }
}
