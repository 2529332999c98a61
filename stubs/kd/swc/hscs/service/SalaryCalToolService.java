// Stand-in for the payroll calculation application's calculation tool service (hscs/ISalaryCalToolService): the timing
// report of a task's calculation, summed from the calc engine's timing log on the store (rows of hscs_calperflog:
// caltask, calperson, step, name, consumetime in milliseconds). Steps: handleParamsBeforCal, createCalClass (a row of
// the task, no person), cal (name: the salary item of the formula) and the fetch steps insuranceItem, resultCover,
// ftItem (name: the fetch config), acc, bsItem. The class the engine compiled for a task is kept as a row of hscs_calclass
// (caltask, content: the class file's bytes in Base64).
package kd.swc.hscs.service;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SalaryCalToolService {
    private static final List<String> FETCH_STEPS = Arrays.asList("insuranceItem", "resultCover", "ftItem", "acc", "bsItem");

    /** The times of the task's steps for the persons asked, by step, fetch kind, fetch config and person and item. */
    public Map<String, Object> getCalPerformanceReportData(Long calTaskId, List<Long> calPersonIds) {
        QFilter ofPersons = new QFilter("calperson.id", "in", calPersonIds).or(new QFilter("calperson", "is null", null));
        QFilter filter = new QFilter("caltask.id", "=", calTaskId).and(ofPersons);
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> fetch = new HashMap<>();
        Map<String, Long> configs = new LinkedHashMap<>();
        Map<Long, Map<String, Long>> formulas = new LinkedHashMap<>();
        for (String step : Arrays.asList("handleParamsBeforCal", "createCalClass", "cal")) {
            result.put(step, 0L);
        }
        for (String step : FETCH_STEPS) {
            fetch.put(step, 0L);
        }
        for (DynamicObject row : Store.query("hscs_calperflog", new QFilter[] {filter}, null)) {
            String step = row.getString("step");
            String name = row.getString("name");
            long time = row.getLong("consumetime");
            Map<String, Object> sums = FETCH_STEPS.contains(step) ? fetch : result;
            sums.merge(step, time, (a, b) -> (Long) a + (Long) b);
            if ("ftItem".equals(step) && name != null) {
                configs.merge(name, time, Long::sum);
            } else if ("cal".equals(step) && name != null) {
                formulas.computeIfAbsent(row.getLong("calperson.id"), k -> new LinkedHashMap<>()).merge(name, time, Long::sum);
            }
        }
        long fetchTime = FETCH_STEPS.stream().mapToLong(step -> (Long) fetch.get(step)).sum();
        result.put("fecthData", fetchTime);
        result.put("totalConsumeTime", (Long) result.get("handleParamsBeforCal") + (Long) result.get("createCalClass") + fetchTime
            + (Long) result.get("cal"));
        fetch.put("ftItemConfig", configs);
        result.put("fetchConsumeTimeMap", fetch);
        result.put("formulaConsumeTimeMap", formulas);
        return result;
    }

    /** The bytes of the class the calc engine compiled for the task, null when it compiled none. */
    public byte[] getCalClass(Long calTaskId) {
        List<DynamicObject> rows = Store.query("hscs_calclass", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}, null);
        return rows.isEmpty() ? null : Base64.getDecoder().decode(rows.get(0).getString("content"));
    }
}
