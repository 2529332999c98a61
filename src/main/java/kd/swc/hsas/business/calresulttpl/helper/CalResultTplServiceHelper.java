/*
 * Queries on the result template entity through one shared data helper. One finds other default
 * templates in given payroll groups; the other loads templates by number together with their entry
 * rows.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪结果模板服务
 */
public class CalResultTplServiceHelper {

    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");

    /**
     * 这些薪资核算组下除本模板外的其他默认模板
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTplId) {
        QFilter filter = new QFilter("isdefault", "=", "1");
        filter.and(new QFilter("payrollgroups.fbasedataid.id", "in", payRollGroupIds));
        // Excluding the given id means the template passed in never appears in its own result.
        filter.and(new QFilter("id", "!=", calResultTplId));
        return helper.query("id,number,name,payrollgroups", new QFilter[] {filter});
    }

    /**
     * 按编码查询模板，每个模板与其人员字段分录、结果项目分录的行连接后各成一行
     */
    public List<DynamicObject> getCalResultTplByNumber(Set<String> numbers) {
        List<DynamicObject> rows = new ArrayList<>(16);
        QFilter[] filters = new QFilter[] {new QFilter("number", "in", numbers)};
        // Runs one query per entry, so each row carries only that entry's fields. The list has all
        // person-field rows first, then all result-item rows.
        rows.addAll(helper.queryOriginalCollection(
            "number,payrolllist.id,payrolllist.fieldsource,payrolllist.field", filters));
        rows.addAll(helper.queryOriginalCollection(
            "number,resultlist.id,resultlist.itemcategory,resultlist.itemnumber", filters));
        return rows;
    }
}
