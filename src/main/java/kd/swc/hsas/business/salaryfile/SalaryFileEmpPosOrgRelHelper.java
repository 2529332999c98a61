/*
 * Date and position helpers for salary files: cutting a date to the start of its day, grouping the
 * depemp positions of salary files and their versions by file id, and the maximum date used as an
 * open end date.
 */
package kd.swc.hsas.business.salaryfile;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案任职经历帮助类
 */
public class SalaryFileEmpPosOrgRelHelper {

    /**
     * 日期截取到天（去掉时分秒）
     */
    public static Date getDateDay(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the JVM's default time zone, so 14:35:20.123 becomes 00:00:00.000 of the same local
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 薪资档案的主要岗位：档案（含其各版本）上的任职岗位 depemp，按档案id分组
     */
    public static Map<Long, Set<Long>> getMainWorkRoleBySalaryFileIds(List<Long> salaryFileIds) {
        Map<Long, Set<Long>> result = new HashMap<>(salaryFileIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Matching on id or boid brings in both the listed files and the rows whose boid is one of
        // them.
        QFilter filter = new QFilter("id", "in", salaryFileIds).or(new QFilter("boid", "in", salaryFileIds));
        for (DynamicObject salaryFile : helper.query("id,boid,depemp", new QFilter[]{filter})) {
            long depEmpId = salaryFile.getLong("depemp.id");
            // Rows without a depemp are skipped, so a file with none has no key in the result.
            if (depEmpId == 0L) {
                continue;
            }
            // A row whose own id is listed is grouped under it, otherwise under its boid: a row
            // 502 with boid 500 goes under 500 when only 500 is listed.
            long fileId = salaryFileIds.contains(salaryFile.getLong("id")) ? salaryFile.getLong("id") : salaryFile.getLong("boid");
            result.computeIfAbsent(fileId, key -> new HashSet<>()).add(depEmpId);
        }
        return result;
    }

    /**
     * 最大日期（岗位无结束日期时的结束日期）
     */
    public static Date getMaxDate() {
        return SWCDateTimeUtils.getMaxBsled();
    }

    /**
     * 前端选择岗位时是否校验岗位状态（排除待离职、已离职的岗位）
     */
    public static boolean isValidateDepEmpDateForFronted() {
        return true;
    }
}
