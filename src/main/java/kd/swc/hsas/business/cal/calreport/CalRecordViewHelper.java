/*
 * Supplies data for the calculation report: the record itself, failure groups of its details, and
 * grouped formula output messages. Both grouping methods key a LinkedHashMap by a list of field
 * values, so groups keep their order of first appearance in the sorted query. Each group is then
 * flattened into a small map with fixed keys. getFormulaMap turns formula ids into names in
 * ascending id order.
 */
package kd.swc.hsas.business.cal.calreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算报告：核算记录、失败分组与公式输出消息分组
 */
public class CalRecordViewHelper {

    /**
     * 核算记录，不存在时为null
     */
    public DynamicObject getCalReportInfoById(Long calReportId) {
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne(calReportId);
        if (record != null) {
            // 任务名称与创建人名称为多语言文本
            for (String ref : new String[] {"caltask", "creator"}) {
                DynamicObject refObj = record.getDynamicObject(ref);
                if (refObj != null && !(refObj.get("name") instanceof OrmLocaleValue)) {
                    refObj.set("name", new OrmLocaleValue(refObj.getString("name")));
                }
            }
        }
        return record;
    }

    /**
     * 某状态的核算明细按失败类型、出错元素、失败原因分组计数
     *
     * @return failType、errorElement、failMsg、count
     */
    public List<Map<String, Object>> getCalFailGroupInfo(long recordId, String calStatus) {
        QFilter filter = new QFilter("record.id", "=", recordId).and(new QFilter("calstatus", "=", calStatus));
        // List keys compare by content, and null entries compare equal, so rows with the same
        // three texts share one group. Example: three details with type T, element E and message M
        // plus one with message M2 give counts 3 and 1.
        Map<List<String>, Integer> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caldetail")
                .queryOriginalCollection("failtype,errorelement,failmsg", new QFilter[] {filter}, "failtype,failmsg")) {
            List<String> key = new ArrayList<>(3);
            key.add(row.getString("failtype"));
            key.add(row.getString("errorelement"));
            key.add(row.getString("failmsg"));
            groups.merge(key, 1, Integer::sum);
        }
        List<Map<String, Object>> result = new ArrayList<>(groups.size());
        for (Map.Entry<List<String>, Integer> group : groups.entrySet()) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("failType", group.getKey().get(0));
            map.put("errorElement", group.getKey().get(1));
            map.put("failMsg", group.getKey().get(2));
            map.put("count", group.getValue());
            result.add(map);
        }
        return result;
    }

    /**
     * 公式输出消息按公式与消息分组，计涉及的薪资档案数
     *
     * @return fformulaid、fmessage、count
     */
    public List<Map<String, Object>> getCalMessageGroupData(Long recordId) {
        Map<List<Object>, Set<Object>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calmessage").queryOriginalCollection(
                "formula.id,message,salaryfile.id", new QFilter[] {new QFilter("record.id", "=", recordId)}, "formula.id,message")) {
            List<Object> key = new ArrayList<>(2);
            key.add(row.getLong("formula.id"));
            key.add(row.getString("message"));
            // A set per group counts distinct salary files. Two identical messages for the same
            // file add 1, not 2.
            groups.computeIfAbsent(key, k -> new java.util.HashSet<>()).add(row.get("salaryfile.id"));
        }
        List<Map<String, Object>> result = new ArrayList<>(groups.size());
        for (Map.Entry<List<Object>, Set<Object>> group : groups.entrySet()) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("fformulaid", group.getKey().get(0));
            map.put("fmessage", group.getKey().get(1));
            map.put("count", group.getValue().size());
            result.add(map);
        }
        return result;
    }

    /**
     * 公式id与名称，按id排序
     */
    public Map<Long, String> getFormulaMap(Set<Long> formulaIds, String calVersionNo) {
        // TreeMap keeps the ids ascending. An id with no formula is simply absent.
        Map<Long, String> formulaMap = new TreeMap<>();
        for (DynamicObject formula : new SWCDataServiceHelper("hsas_formulav")
                .query("id,name", new QFilter[] {new QFilter("id", "in", formulaIds)})) {
            formulaMap.put(formula.getLong("id"), formula.getString("name"));
        }
        return formulaMap;
    }
}
