/*
 * Builds the segment rows shown for each calculation person. It loads the requested calculation
 * tables with their entries, and all salary items, in two queries. Each person is paired by
 * position with a result id. Every entry of that result whose proration index is above 0 becomes a
 * map from column code to display text. Persons whose result is not found, or who have no segment
 * entries, are left out of the returned map.
 */
package kd.swc.hsas.business.cal.prorationresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ProrationResultColEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分段结果：核算结果（hsas_caltable）中分段序号大于0的薪酬项目行，按核算名单展开
 */
public class ProrationResultService {

    /**
     * @param calPersonIds 核算名单id，与核算结果id按位置对应
     * @param calResultIds 核算结果id
     * @param calRuleVid 计算规则版本（结果行已带项目，不再按规则取项目）
     * @param calVersionNo 计算版本号
     * @param amtPrecision 金额精度
     * @return 核算名单id -> 分段结果行（列编码 -> 显示值，另有idstr）
     */
    public Map<Long, List<Map<String, Object>>> getProrationResult(List<Long> calPersonIds, List<Long> calResultIds, Long calRuleVid,
        String calVersionNo, int amtPrecision) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(calPersonIds.size());
        Map<Long, DynamicObject> calTables = new HashMap<>(calResultIds.size());
        for (DynamicObject calTable : new SWCDataServiceHelper("hsas_caltable").query("id,hsas_caltableentry",
            new QFilter[] {new QFilter("id", "in", calResultIds)})) {
            calTables.put(calTable.getLong("id"), calTable);
        }
        Map<Long, DynamicObject> items = new HashMap<>(16);
        // All salary items are loaded once without a filter, so looking up each entry's item is a
        // map read rather than a query.
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,name,datatype", new QFilter[0])) {
            items.put(item.getLong("id"), item);
        }
        String itemType = ResManager.loadKDString("薪酬项目", "ProrationResultService_0", "swc-hsas-business");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Position i pairs calPersonIds.get(i) with calResultIds.get(i), so calResultIds must be
        // at least as long as calPersonIds.
        for (int i = 0; i < calPersonIds.size(); i++) {
            DynamicObject calTable = calTables.get(calResultIds.get(i));
            if (calTable == null) {
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>(10);
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                int index = entry.getInt("slprorationindex");
                // Only entries with index 1 or more are segments; entries with 0 and below are
                // skipped.
                if (index <= 0) {
                    continue;
                }
                // An item missing from the map leaves the number, name and data type null, but the
                // row is still produced.
                DynamicObject item = items.get(entry.getLong("salaryitem.id"));
                Map<String, Object> row = new HashMap<>(16);
                row.put(ProrationResultColEnum.ITEMTYPE.getCode(), itemType);
                row.put(ProrationResultColEnum.ITEMNUMBER.getCode(), item == null ? null : item.getString("number"));
                row.put(ProrationResultColEnum.ITEMNAME.getCode(), item == null ? null : item.getString("name"));
                row.put(ProrationResultColEnum.PRORATIONINDEX.getCode(), String.valueOf(index));
                row.put(ProrationResultColEnum.DATATYPE.getCode(), item == null ? null : item.getString("datatype.name"));
                BigDecimal amount = entry.getBigDecimal("calamountvalue");
                // Amounts are rounded HALF_UP to amtPrecision; for example, 12.345 with precision
                // 2 gives "12.35". Entries with no amount show caltextvalue instead.
                row.put(ProrationResultColEnum.RESULTVALUE.getCode(),
                    amount == null ? entry.getString("caltextvalue") : amount.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString());
                Date start = entry.getDate("slstartdate");
                Date end = entry.getDate("slenddate");
                row.put(ProrationResultColEnum.STARTDATE.getCode(), start == null ? null : dateFormat.format(start));
                row.put(ProrationResultColEnum.ENDDATE.getCode(), end == null ? null : dateFormat.format(end));
                row.put(ProrationResultColEnum.CHANGEREASON.getCode(), entry.getString("changereason"));
                // The row key is person_item_index, for example "101_55_2". When there is no item
                // it becomes "101__2".
                row.put("idstr", calPersonIds.get(i) + "_" + (item == null ? "" : item.getPkValue()) + "_" + index);
                rows.add(row);
            }
            // Only persons with at least one segment row get an entry.
            if (!rows.isEmpty()) {
                result.put(calPersonIds.get(i), rows);
            }
        }
        return result;
    }
}
