/*
 * Reads formulas for calculation rules. selectSalaryItem returns formulas matching one filter,
 * newest firstbsed first. getSelectFormulaMap loads the formula behind each selected list row one
 * by one, keeps only those linked to a salary item, and reports the rest through the caller's
 * error list.
 */
package kd.swc.hsas.business.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算规则取公式服务
 */
public class CalItemGroupServiceHelper {

    /**
     * 满足条件的公式
     */
    public List<DynamicObject> selectSalaryItem(QFilter filter) {
        // Arrays.asList gives a fixed-size list, so callers can replace elements but cannot add or
        // remove any.
        return Arrays.asList(new SWCDataServiceHelper("hsas_formula").query("id,number,name,salaryitem,firstbsed",
            new QFilter[] {filter}, "firstbsed desc"));
    }

    /**
     * 选中的公式：公式id -> 公式；没有薪酬项目的公式不取，记入错误信息
     */
    public static Map<String, DynamicObject> getSelectFormulaMap(ListSelectedRowCollection rows, List<String> errorMsgList) {
        Map<String, DynamicObject> formulaMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        for (ListSelectedRow row : rows) {
            // One query runs per selected row; a missing formula is treated like one without a
            // salary item, and the row's key fills the message placeholder.
            DynamicObject formula = helper.queryOne(row.getPrimaryKeyValue());
            if (formula == null || formula.getDynamicObject("salaryitem") == null) {
                errorMsgList.add(ResManager.loadKDString("公式{0}没有薪酬项目。", "CalItemGroupServiceHelper_0",
                    "swc-hsas-business", row.getPrimaryKeyValue()));
                continue;
            }
            // Keys follow selection order; a row selected twice leaves one entry under the same
            // id.
            formulaMap.put(String.valueOf(formula.getPkValue()), formula);
        }
        return formulaMap;
    }
}
