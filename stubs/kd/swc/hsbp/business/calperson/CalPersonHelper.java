// Stand-in for the host platform's class of this name: shows the progress of adding calc persons; the persons a payroll task could add: the audited salary files of its payroll group, narrowed to the calculation styles of its rules, the files in force in its period and its roster rule's conditions.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

public class CalPersonHelper {
    public static void showAddPersonProgress(Long calTaskId, String calTaskName, IFormView view, boolean isAuto, boolean isExc) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addpersonprogress");
        parameter.setCaption(calTaskName);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("taskId", calTaskId);
        parameter.setCustomParam("isAuto", isAuto);
        parameter.setCustomParam("isExc", isExc);
        // The progress form reads the adding's progress from the app cache; the stand-in adds the
        // persons at once, so without a running job's entry it shows the adding as finished.
        String key = String.format(java.util.Locale.ROOT, "cache_addperson_key_%s", calTaskId);
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas");
        if (cache.get(key, kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo.class) == null) {
            int count = Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null).size();
            kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo info = new kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo();
            info.setStatus(2);
            info.setTotal(count);
            info.setFinish(count);
            info.setSuccess(count);
            info.setFail(0);
            info.setStartDate(new java.util.Date());
            info.setEndDate(new java.util.Date());
            cache.put(key, info);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** The salary files (their boid) of the task's calc persons. */
    public static java.util.List<Long> getFileIdsByTask(Long calTaskId) {
        return fileIds(new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId));
    }

    /** The salary files (their boid) of calc persons in any task of the same period as this task. */
    public static java.util.List<Long> getSamePeriodFileIdsByTask(Long calTaskId) {
        kd.bos.dataentity.entity.DynamicObject task = kd.bos.host.Store.get("hsas_calpayrolltask", calTaskId);
        if (task == null || task.getDynamicObject("period") == null) {
            return getFileIdsByTask(calTaskId);
        }
        return fileIds(new kd.bos.orm.query.QFilter("caltask.period.id", "=", task.getDynamicObject("period").getPkValue()));
    }

    private static java.util.List<Long> fileIds(kd.bos.orm.query.QFilter filter) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.flatQuery("hsas_calperson", "salaryfile.boid as boid",
            new kd.bos.orm.query.QFilter[] {filter}, null, -1)) {
            if (row.get("boid") != null && !ids.contains(row.getLong("boid"))) {
                ids.add(row.getLong("boid"));
            }
        }
        return ids;
    }

    /**
     * The code of the lock that keeps persons from being added to the task: "2" while it is being
     * calculated, "1" while an earlier add is still running; null when nothing holds it.
     */
    public static String checkLock(Long calTaskId) {
        if (kd.bos.host.Mutexes.isLocked("hsas_calpayrolltask/" + calTaskId + "/cal")) {
            return kd.swc.hsbp.common.enums.CalPersonLockEnum.CALING.getCode();
        }
        kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo progress = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas")
            .get("cache_addperson_key_" + calTaskId, kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo.class);
        return progress != null && progress.getStatus() == 0 && progress.getRemain() > 0
            ? kd.swc.hsbp.common.enums.CalPersonLockEnum.ADDING.getCode() : null;
    }

    /** Locks the task's persons for an operation; the code of the lock already held, or null when taken. */
    public static String tryLock(Long calTaskId, kd.swc.hsbp.common.enums.CalPersonLockEnum lockEnum) {
        String key = "calperson/" + calTaskId;
        return kd.bos.host.Mutexes.lock(key, lockEnum.getCode()) ? null : kd.bos.host.Mutexes.holder(key);
    }

    public static void releaseLock(Long calTaskId) {
        if (kd.bos.host.Mutexes.release("calperson/" + calTaskId)) {
            kd.bos.host.Host.print("lock", "released calperson/" + calTaskId);
        }
    }

    /** Shows the progress of deleting the task's persons, read from the app cache by the form. */
    public static void showDelPersonProgress(Long calTaskId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_delpersonprogress");
        parameter.setCustomParam("taskId", calTaskId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Finds, on another thread, the salary files of the task's payroll group not yet on its roster;
     * the progress and the file ids go to the app cache under cache_getperson_key_TASKID.
     */
    public static void asyncGetCouldAddFileVids(Long calTaskId) {
        String key = String.format(java.util.Locale.ROOT, "cache_getperson_key_%s", calTaskId);
        java.util.Map<String, Object> cache = kd.bos.host.Caches.region("cache_getperson_key_%s");
        kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo info = new kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo();
        info.setStartDate(new java.util.Date());
        cache.put(key, info);
        kd.bos.threads.ThreadPools.executeOnce("getcouldaddperson", () -> {
            kd.bos.dataentity.entity.DynamicObject task = kd.bos.host.Store.get("hsas_calpayrolltask", calTaskId);
            java.util.Set<Long> onRoster = new java.util.HashSet<>();
            for (kd.bos.dataentity.entity.DynamicObject person : kd.bos.host.Store.query("hsas_calperson",
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId)}, null)) {
                onRoster.add(person.getLong("salaryfile.id"));
            }
            java.util.List<Long> fileIds = new java.util.ArrayList<>();
            if (task != null) {
                for (kd.bos.dataentity.entity.DynamicObject file : kd.bos.host.Store.query("hsas_salaryfile",
                        new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))}, null)) {
                    if (!onRoster.contains(file.getLong("id"))) {
                        fileIds.add(file.getLong("id"));
                    }
                }
            }
            info.setFileIds(fileIds);
            info.setEndDate(new java.util.Date());
            info.setPercent(100);
            cache.put(key, info);
        });
    }

    /** The ids of the salary files that may be added. */
    public static List<Long> getCouldAddPersonList(CalPayRollTaskVO taskVO) {
        List<Long> styles = new ArrayList<>();
        if (taskVO.getGroups() != null) {
            for (SceneGroupVO group : taskVO.getGroups()) {
                for (SceneRuleVO rule : group.getRules()) {
                    if (rule.getCalcstyle() != null && rule.getCalcstyle() != 0L) {
                        styles.add(rule.getCalcstyle());
                    }
                }
            }
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", taskVO.getPayrollgroupId()).and(new QFilter("status", "=", "C"));
        if (!styles.isEmpty()) {
            filter.and(new QFilter("salarycalcstyle.id", "in", styles));
        }
        // the file version in force within the period, and the roster rule's conditions
        if (taskVO.getStartdate() != null && taskVO.getEnddate() != null) {
            filter.and(new QFilter("bsed", "<=", taskVO.getEnddate()));
            filter.and(new QFilter("bsled", ">=", taskVO.getStartdate()).or(QFilter.isNull("bsled")));
        }
        filter.and(ruleFilter(taskVO.getRuleContent()));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : Store.query("hsas_salaryfile", new QFilter[] {filter}, "id")) {
            ids.add(file.getLong("id"));
        }
        return ids;
    }

    /**
     * The rule content's conditions on the salary file (param "hsas_salaryfile.FIELD"), joined as its logic over the
     * row numbers says (AND before OR, brackets); no logic joins all rows with AND.
     */
    private static QFilter ruleFilter(String ruleContent) {
        kd.swc.hsbp.common.vo.RuleConditionInfo rule = ruleContent == null || ruleContent.isEmpty() ? null
            : com.alibaba.fastjson.JSON.parseObject(ruleContent, kd.swc.hsbp.common.vo.RuleConditionInfo.class);
        if (rule == null || rule.getConditionList() == null || rule.getConditionList().isEmpty()) {
            return null;
        }
        List<QFilter> rows = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (kd.swc.hsbp.common.vo.ConditionInfo row : rule.getConditionList()) {
            String cp = "==".equals(row.getComparisonOpt()) ? "=" : row.getComparisonOpt();
            Object value = cp.endsWith("like") ? "%" + row.getValue() + "%" : row.getValue();
            rows.add(new QFilter(row.getParam().substring(row.getParam().indexOf('.') + 1), cp, value));
            numbers.add(String.valueOf(rows.size()));
        }
        String express = rule.getConditionExpressStr() == null || rule.getConditionExpressStr().trim().isEmpty()
            ? String.join(" AND ", numbers) : rule.getConditionExpressStr();
        return group(express.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+"), new int[] {0}, rows);
    }

    /** One bracket of the logic from token at[0] to its closing bracket, as "1 = 1" and-ed / or-ed with its terms. */
    private static QFilter group(String[] tokens, int[] at, List<QFilter> rows) {
        QFilter group = new QFilter("1", "=", 1);
        boolean or = false;
        while (at[0] < tokens.length && !")".equals(tokens[at[0]])) {
            String token = tokens[at[0]++];
            if ("AND".equalsIgnoreCase(token) || "OR".equalsIgnoreCase(token)) {
                or = "OR".equalsIgnoreCase(token);
                continue;
            }
            QFilter term = "(".equals(token) ? group(tokens, at, rows) : rows.get(Integer.parseInt(token) - 1);
            if ("(".equals(token)) {
                at[0]++;
            }
            group = or ? group.or(term) : group.and(term);
        }
        return group;
    }
}
