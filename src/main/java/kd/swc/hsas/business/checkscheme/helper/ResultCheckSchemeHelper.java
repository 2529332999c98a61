/*
 * Builds the items a result check scheme can choose from: enabled salary items and business items,
 * limited to the payroll group's country when it has one. Both queries share one filter array.
 * Each row becomes a map of id, number, name and uniquecode plus its category number and name, and
 * business items also record whether they are attendance items. The two maps are returned under
 * salaryitemkey and bsitemkey, each keyed by item name.
 */
package kd.swc.hsas.business.checkscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 结果检测方案帮助类
 */
public class ResultCheckSchemeHelper {

    /**
     * 薪资核算组可选的薪酬项目与业务项目：salaryitemkey|bsitemkey -> 项目名称 -> 项目属性
     */
    public Map<String, Map<String, Map<String, Object>>> getAllItemData(IDataModel model, DynamicObject payrollgroup) {
        Map<String, Map<String, Map<String, Object>>> dataMap = new HashMap<>(2);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("enable", "=", "1"));
        // A null group, or a group without a country, drops the country filter, so all enabled
        // items are returned.
        DynamicObject country = payrollgroup == null ? null : payrollgroup.getDynamicObject("country");
        if (country != null) {
            filters.add(new QFilter("country.id", "=", country.getPkValue()));
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        Map<String, Map<String, Object>> salaryItems = new LinkedHashMap<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,name,uniquecode,salaryitemtype", filterArr)) {
            Map<String, Object> itemMap = this.itemMap(item);
            DynamicObject type = item.getDynamicObject("salaryitemtype");
            // A missing item type is written as empty strings rather than null, so the number and
            // name keys are always present.
            itemMap.put("salaryitemtype_number", type == null ? "" : type.getString("number"));
            itemMap.put("salaryitemtype_name", type == null ? "" : type.getString("name"));
            // Item names are map keys: a later item with the same name replaces the earlier one,
            // and LinkedHashMap keeps query order.
            salaryItems.put(item.getString("name"), itemMap);
        }
        Map<String, Map<String, Object>> bizItems = new LinkedHashMap<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_bizitem").query("id,number,name,uniquecode,bizitemcategory,isattbizitem", filterArr)) {
            Map<String, Object> itemMap = this.itemMap(item);
            DynamicObject type = item.getDynamicObject("bizitemcategory");
            itemMap.put("bizTypeNumber", type == null ? "" : type.getString("number"));
            itemMap.put("bizTypeName", type == null ? "" : type.getString("name"));
            itemMap.put("isAttBizItem", item.getBoolean("isattbizitem"));
            bizItems.put(item.getString("name"), itemMap);
        }
        dataMap.put("salaryitemkey", salaryItems);
        dataMap.put("bsitemkey", bizItems);
        return dataMap;
    }

    private Map<String, Object> itemMap(DynamicObject item) {
        Map<String, Object> itemMap = new HashMap<>(8);
        // The id is the primary key value, while the other fields are read as strings.
        itemMap.put("id", item.getPkValue());
        itemMap.put("number", item.getString("number"));
        itemMap.put("name", item.getString("name"));
        itemMap.put("uniquecode", item.getString("uniquecode"));
        return itemMap;
    }
}
