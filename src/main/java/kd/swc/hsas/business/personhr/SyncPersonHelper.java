/*
 * Chooses current-version HR employees through getReturnDataQFilters and queryEmpIds.
 * saveMonitorDy creates or updates the monitor row for a batch number from newRuleNumber. syncData
 * and loopSyncData then call syncOne for each employee-person pair and add the batch's counts to
 * that row. Monitor writes go through synchronized methods, so callers sharing the getInstance
 * object serialize their read-modify-write of the row. syncPersonOneEntity stands apart and copies
 * plain fields between two entities matched by boid.
 */
package kd.swc.hsas.business.personhr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 从人事同步计薪人员：把人事员工(hrpi_employee)和自然人(hrpi_person)写成计薪员工(hsas_employee, 数据来源C)和计薪人员(hsas_person)，
 * 每人记一条同步日志(hsas_syncpersonhrlog)，按批次号累计到同步监控(hsas_syncpersonmonitor)。
 */
public class SyncPersonHelper {

    /**
     * The single instance returned by getInstance, whose lock guards the monitor updates.
     */
    private static final SyncPersonHelper INSTANCE = new SyncPersonHelper();

    /**
     * Counter shared by every batch number generated in this JVM.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    public static SyncPersonHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 新的同步批次号
     */
    public static String newRuleNumber() {
        // The suffix is the counter modulo 10000 padded to four digits. Example: the 10000th call
        // gives 0000 and the 10001st gives 0001, so numbers made in the same second differ unless
        // they are 10000 calls apart.
        return "SYNC" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
            + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }

    /**
     * 满足条件的当前版本人事员工数
     */
    public static int queryTotalRows(List<QFilter> qFilters) {
        // Counts by loading the full id list, with no separate count query.
        return queryEmpIds(qFilters).size();
    }

    /**
     * 满足条件的当前版本人事员工id
     */
    public static List<Long> queryEmpIds(List<QFilter> qFilters) {
        // The filters are copied so the current-version filter added below never changes the
        // caller's list; a null list counts as empty.
        List<QFilter> filters = new ArrayList<>(qFilters == null ? new ArrayList<>() : qFilters);
        filters.add(BaseDataHisHelper.getHisCurrFilter());
        DynamicObject[] emps = new SWCDataServiceHelper("hrpi_employee").query("id", filters.toArray(new QFilter[0]), "id");
        List<Long> ids = new ArrayList<>(emps.length);
        for (DynamicObject emp : emps) {
            ids.add(emp.getLong("id"));
        }
        return ids;
    }

    /**
     * 同步条件页返回的数据(企业、用工关系类型、入职日期范围、工号或姓名)转为人事员工的过滤条件
     */
    @SuppressWarnings("unchecked")
    public static List<QFilter> getReturnDataQFilters(Map<String, Object> returnData) {
        List<QFilter> filters = new ArrayList<>(10);
        if (returnData.get("enterprise") != null) {
            filters.add(new QFilter("enterprise.id", "in", returnData.get("enterprise")));
        }
        if (returnData.get("laborreltype") != null) {
            filters.add(new QFilter("laborreltype.id", "in", returnData.get("laborreltype")));
        }
        // Filters already built under these keys are used as given, next to the id-list filters
        // above.
        for (String key : new String[] {"QFilter_enterprise", "QFilter_laborreltype"}) {
            if (returnData.get(key) instanceof QFilter) {
                filters.add((QFilter)returnData.get(key));
            }
        }
        if (returnData.get("startdate") != null) {
            filters.add(new QFilter("entrydate", ">=", returnData.get("startdate")));
        }
        if (returnData.get("enddate") != null) {
            filters.add(new QFilter("entrydate", "<=", returnData.get("enddate")));
        }
        Collection<String> numberOrName = (Collection<String>)returnData.get("empNumberOrNameList");
        if (numberOrName != null && !numberOrName.isEmpty()) {
            // One OR filter matches either the employee number or the person name against the same
            // list.
            filters.add(new QFilter("empnumber", "in", numberOrName).or(new QFilter("person.name", "in", numberOrName)));
        }
        return filters;
    }

    /**
     * 保存同步监控：total 不为0时记总数，counts 不为空时记成功/失败数，status 1 同步中、0 已完成
     */
    public synchronized void saveMonitorDy(int total, Map<String, Object> counts, String monitorNo, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_syncpersonmonitor");
        DynamicObject monitor = helper.queryOne(new QFilter[] {new QFilter("number", "=", monitorNo)});
        if (monitor == null) {
            // A new monitor starts at zero counts so later addCounts calls have a base to add to.
            monitor = helper.generateEmptyDynamicObject();
            monitor.set("number", monitorNo);
            monitor.set("createtime", new Date());
            monitor.set("succcount", 0);
            monitor.set("failcount", 0);
        }
        // A total of 0 keeps whatever total is already stored.
        if (total != 0) {
            monitor.set("totalcount", total);
        }
        if (counts != null) {
            // Counts passed here overwrite the stored values instead of adding to them.
            monitor.set("succcount", counts.get("succcount"));
            monitor.set("failcount", counts.get("failcount"));
        }
        monitor.set("status", status);
        helper.saveOne(monitor);
    }

    /**
     * 在本次请求内同步，结束时把监控置为 status，返回本次的成功/失败数
     */
    public Map<String, Object> loopSyncData(int way, List<Map<Long, Long>> empIds, String monitorNo, String status) {
        Map<String, Object> counts = syncData(way, empIds, monitorNo);
        // Runs after syncData has added its counts; with total 0 and null counts, only the status
        // changes.
        saveMonitorDy(0, null, monitorNo, status);
        return counts;
    }

    /**
     * 同步一批员工(员工id→自然人id)，成功/失败数累加到监控上
     */
    public Map<String, Object> syncData(int way, List<Map<Long, Long>> empIds, String monitorNo) {
        int succ = 0;
        int fail = 0;
        // Each map may hold several employee-person pairs, and every pair is synced and counted.
        for (Map<Long, Long> empPerson : empIds) {
            for (Map.Entry<Long, Long> entry : empPerson.entrySet()) {
                if (syncOne(way, entry.getKey(), entry.getValue(), monitorNo)) {
                    succ++;
                } else {
                    fail++;
                }
            }
        }
        Map<String, Object> counts = new HashMap<>(2);
        counts.put("succcount", succ);
        counts.put("failcount", fail);
        // The counts are added to the stored totals, so batches sharing a monitor number
        // accumulate. Example: a stored 3/1 plus a batch of 2/0 becomes 5/1.
        addCounts(monitorNo, succ, fail);
        return counts;
    }

    private synchronized void addCounts(String monitorNo, int succ, int fail) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_syncpersonmonitor");
        DynamicObject monitor = helper.queryOne(new QFilter[] {new QFilter("number", "=", monitorNo)});
        // Without a monitor row the counts are only returned, so saveMonitorDy should run first to
        // create the row.
        if (monitor != null) {
            monitor.set("succcount", monitor.getInt("succcount") + succ);
            monitor.set("failcount", monitor.getInt("failcount") + fail);
            helper.saveOne(monitor);
        }
    }

    private boolean syncOne(int way, Long empId, Long personId, String monitorNo) {
        DynamicObject hrEmp = new SWCDataServiceHelper("hrpi_employee").queryOne(empId);
        DynamicObject hrPerson = personId == null ? null : new SWCDataServiceHelper("hrpi_person").queryOne(personId);
        // The employee is checked before the person, so a missing employee is reported even when
        // the person is also missing.
        String error = hrEmp == null ? "人事员工不存在" : hrPerson == null ? "自然人不存在" : null;
        if (error == null) {
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_person");
            DynamicObject person = personHelper.queryOne(personId);
            if (person == null) {
                person = personHelper.generateEmptyDynamicObject();
                // The pay person reuses the HR person's id as its primary key, which keeps the two
                // ids equal.
                person.setPkValue(personId);
            }
            person.set("number", hrPerson.getString("number"));
            person.set("name", hrPerson.getString("name"));
            personHelper.saveOne(person);
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_employee");
            DynamicObject emp = empHelper.queryOne(empId);
            if (emp == null) {
                emp = empHelper.generateEmptyDynamicObject();
                emp.setPkValue(empId);
            }
            emp.set("empnumber", hrEmp.getString("empnumber"));
            // The employee points to the person row just saved.
            emp.set("person", person);
            emp.set("datasource", "C");
            emp.set("syncdate", new Date());
            empHelper.saveOne(emp);
        }
        // A log row is written for failures as well as successes, with errormsg null on success.
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("employee", empId);
        log.set("monitorno", monitorNo);
        log.set("way", way);
        log.set("syncstatus", error == null ? "S" : "F");
        log.set("errormsg", error);
        log.set("syncdate", new Date());
        logHelper.saveOne(log);
        return error == null;
    }

    /**
     * 按 boid 把来源实体的数据写到目标实体的同 boid 数据上，目标没有时新增。
     */
    public void syncPersonOneEntity(String sourceEntity, String targetEntity, java.util.List<Long> boIds) {
        SWCDataServiceHelper source = new SWCDataServiceHelper(sourceEntity);
        SWCDataServiceHelper target = new SWCDataServiceHelper(targetEntity);
        for (DynamicObject from : source.query("*", new QFilter[] {new QFilter("boid", "in", boIds)})) {
            DynamicObject to = target.queryOne(new QFilter[] {new QFilter("boid", "=", from.getLong("boid"))});
            if (to == null) {
                to = target.generateEmptyDynamicObject();
            }
            for (Map.Entry<String, Object> value : from.getValueMap().entrySet()) {
                // The id is skipped so the target keeps its own key, and collection values such as
                // entries are skipped, so only top-level values are copied.
                if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                    to.set(value.getKey(), value.getValue());
                }
            }
            target.saveOne(to);
        }
    }
}
