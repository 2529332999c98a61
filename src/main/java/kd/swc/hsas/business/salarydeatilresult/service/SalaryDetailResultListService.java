/*
 * Fills salary detail result list rows and export pages with item results read from calculation
 * tables, one table per calculation person. itemValues flattens a table's entry rows into a unique
 * code to value map, using the amount as BigDecimal when numeric and the text value otherwise.
 * Template item maps decide which unique codes are read. Amount items are also summed: over the
 * whole task into list summary results, and per exported page into a totals map shared between
 * page calls.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 薪资明细结果列表数据：核算结果（hsas_caltable，分录hsas_caltableentry为各薪酬项目的结果）
 */
public class SalaryDetailResultListService {
    private static final String CAL_TABLE = "hsas_caltable";
    private static final String CAL_TABLE_ENTRY = "hsas_caltableentry";

    /**
     * 按模板项目将核算结果填入列表行；显示币种时填入币种
     */
    public void getCalResultItemData(DynamicObjectCollection calPersons, Map<String, Map<String, Object>> calResultTplMap,
            Long calTaskId, String currencyKey, Boolean showCurrency) {
        // Collects ids so all of the page's tables load in one query instead of one per row.
        List<Long> calPersonIds = new ArrayList<>(calPersons.size());
        for (DynamicObject calPerson : calPersons) {
            calPersonIds.add(calPerson.getLong("id"));
        }
        Map<Long, DynamicObject> calTableMap = new HashMap<>(calPersons.size());
        for (DynamicObject calTable : queryCalTables(new QFilter("calpersonid", "in", calPersonIds))) {
            // If several tables share a calpersonid, the last one returned is used.
            calTableMap.put(calTable.getLong("calpersonid"), calTable);
        }
        for (DynamicObject calPerson : calPersons) {
            DynamicObject calTable = calTableMap.get(calPerson.getLong("id"));
            if (calTable == null) {
                continue;
            }
            Map<String, Object> values = itemValues(calTable);
            for (Map<String, Object> item : calResultTplMap.values()) {
                String uniqueCode = (String) item.get("uniquecode");
                // The row field key is the unique code without underscores, lower-cased, e.g.
                // "SI_0012" becomes "si0012"; an item absent from the table sets null.
                calPerson.set(uniqueCode.replace("_", "").toLowerCase(), values.get(uniqueCode));
            }
            if (Boolean.TRUE.equals(showCurrency)) {
                // Only Boolean.TRUE copies the currency; null counts as false.
                calPerson.set(currencyKey, calTable.get("currency"));
            }
        }
    }

    /**
     * 金额项目在整个核算任务上的合计
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
            List<SummaryResult> summaryResults, Boolean showCurrency) {
        if (calResultTplMap == null) {
            return;
        }
        // All tables of the task load once and are reused for every amount item.
        List<DynamicObject> calTables = queryCalTables(new QFilter("caltask.id", "=", calTaskId));
        for (Map<String, Object> item : calResultTplMap.values()) {
            if (!SWCShowType.AMOUNT.getCode().equals(item.get("showType"))) {
                continue;
            }
            String uniqueCode = (String) item.get("uniquecode");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject calTable : calTables) {
                Object value = itemValues(calTable).get(uniqueCode);
                // Non-BigDecimal values (text or missing) are left out: 100.50, null and 20 sum to
                // 120.50.
                if (value instanceof BigDecimal) {
                    total = total.add((BigDecimal) value);
                }
            }
            // Same key rule as getCalResultItemData, so the summary lands on the matching column.
            String fieldKey = uniqueCode.replace("_", "").toLowerCase();
            // An existing summary for the field gets the new total; otherwise one is appended.
            SummaryResult summary = summaryResults.stream().filter(result -> fieldKey.equals(result.getFieldKey()))
                    .findFirst().orElse(null);
            if (summary == null) {
                summaryResults.add(new SummaryResult(fieldKey, total));
            } else {
                summary.setValue(total);
            }
        }
    }

    private List<DynamicObject> queryCalTables(QFilter filter) {
        List<DynamicObject> calTables = new ArrayList<>();
        for (DynamicObject calTable : new SWCDataServiceHelper(CAL_TABLE).query(new QFilter[] {filter})) {
            calTables.add(calTable);
        }
        return calTables;
    }

    private Map<String, Object> itemValues(DynamicObject calTable) {
        Map<String, Object> values = new HashMap<>(16);
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection(CAL_TABLE_ENTRY);
        if (entries == null) {
            return values;
        }
        for (DynamicObject entry : entries) {
            String uniqueCode = entry.getString("salaryitem.uniquecode");
            Object value = entry.get("calamountvalue");
            // Going through toString keeps the digits as printed, e.g. a Double 0.1 becomes
            // BigDecimal 0.1 rather than its binary expansion; a repeated unique code keeps the
            // last entry's value.
            values.put(uniqueCode, value instanceof Number ? new BigDecimal(value.toString()) : entry.get("caltextvalue"));
        }
        return values;
    }

    /**
     * 一页导出数据：人员字段与模板项目的值；金额项目累加到合计
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo,
            Long calTaskId, Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
            int pageIndex, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // All matching persons are loaded, then one page is cut in memory; ordering defaults to
        // id.
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query("", filters,
                orderStr == null ? "id" : orderStr);
        List<Map<String, Object>> data = new ArrayList<>(pageSize);
        // pageIndex 2 with pageSize 100 covers indexes 200 to 299, stopping early at the array's
        // end.
        for (int i = pageIndex * pageSize; i < calPersons.length && i < (pageIndex + 1) * pageSize; i++) {
            DynamicObject calPerson = calPersons[i];
            Map<String, Object> row = new HashMap<>(16);
            for (String field : calPersonInfo.keySet()) {
                Object value = calPerson.get(field);
                // Reference fields export their name instead of the object.
                row.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
            }
            // One query per exported person, and only the first returned table is read.
            List<DynamicObject> calTables = queryCalTables(new QFilter("calpersonid", "=", calPerson.getLong("id")));
            Map<String, Object> values = calTables.isEmpty() ? new HashMap<>(0) : itemValues(calTables.get(0));
            for (Map<String, Object> item : gridItemInfo.values()) {
                String uniqueCode = (String) item.get("uniquecode");
                Object value = values.get(uniqueCode);
                row.put(uniqueCode, value);
                if (value instanceof BigDecimal && SWCShowType.AMOUNT.getCode().equals(item.get("showType"))) {
                    // Locks the shared totals map so page exports running on separate threads
                    // don't lose additions.
                    synchronized (totalValMap) {
                        // The first value for a code is inserted as is; later ones are added to
                        // it.
                        totalValMap.merge(uniqueCode, value, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                    }
                }
            }
            data.add(row);
        }
        return data;
    }
}
