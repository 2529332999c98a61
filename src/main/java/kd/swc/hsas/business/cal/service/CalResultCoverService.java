/*
 * Provides two read-only lookups used when overriding calculation results. One gives the salary
 * items bound to a calculation rule version; the other gives the header fields of one payroll
 * task.
 */
package kd.swc.hsas.business.cal.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算结果覆盖：计算规则版本下可覆盖的薪酬项目，核算任务信息
 */
public class CalResultCoverService {

    /** 计算规则版本下的薪酬项目（按编码）：项目id -> itemid、itemname、itemnumber、datatype */
    public Map<Long, Map<String, String>> assembleCoverSalaryItemMap(long calRuleVid) {
        // LinkedHashMap keeps the query's order by item number, both for the outer map and for
        // each item's four fields.
        Map<Long, Map<String, String>> result = new LinkedHashMap<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,name,datatype.storagetype",
                new QFilter[] {new QFilter("calrulev.id", "=", calRuleVid)}, "number")) {
            Map<String, String> itemMap = new LinkedHashMap<>(4);
            itemMap.put("itemid", String.valueOf(item.getLong("id")));
            itemMap.put("itemname", item.getString("name"));
            itemMap.put("itemnumber", item.getString("number"));
            // The storage type of the data type, not its name, is returned under datatype.
            itemMap.put("datatype", item.getString("datatype.storagetype"));
            result.put(item.getLong("id"), itemMap);
        }
        return result;
    }

    /** 核算任务：编码、名称、期间 */
    public DynamicObject getCalTaskInfo(Long calTaskId) {
        // Reads a single task by id, together with the names of its period, payroll group version
        // and payroll scene version.
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number,name,period.name,tasktype,payrollgroupv.name,payrollscenev.name,calcount",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
    }
}
