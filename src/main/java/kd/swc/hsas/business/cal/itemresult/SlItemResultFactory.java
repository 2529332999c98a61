/*
 * Builds the salary item results in two passes from a collection of result rows that is already
 * loaded. Rows with proration index 0 become top-level results dated with the task's start and
 * end. Rows with any other index are attached as children of the top-level result for the same
 * salary item and keep their own segment dates. The isCalResult flag, set before building, decides
 * whether amounts come from the calculated or the entered column. Value precision comes from
 * dataPrecisionMap, keyed by precision id, and child proportion scale comes from
 * proportionScaleMap, keyed by item id.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;

/**
 * 薪酬项目结果：不分段的行为项目行（期间为核算任务的起止日期），部分核算时各分段行为其子行
 */
public class SlItemResultFactory extends AbstractItemResultFactory {

    private final DynamicObjectCollection salaryItemResults;
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;
    private final Map<Long, Integer> proportionScaleMap;
    /**
     * create reads this for every row, so it has to be set before createItemResultDTOList is
     * called. When it is null, numvalue is used.
     */
    private String isCalResult;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency,
            DynamicObjectCollection salaryItemResults, DynamicObject calRule, Map<Long, Integer> dataPrecisionMap,
            Date startDate, Date endDate, Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, calCurrency);
        this.salaryItemResults = salaryItemResults;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    /** 核算名单是否有核算结果（"1"/"true"）：有则金额、数值取计算值，否则取录入的数值 */
    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> result = new ArrayList<>(salaryItemResults.size());
        // Top-level results are keyed by salary item id. A later index-0 row for the same item
        // replaces the earlier one here, although both stay in the result list.
        Map<Long, StItemResultDTO> parents = new HashMap<>(salaryItemResults.size());
        List<DynamicObject> children = new ArrayList<>(0);
        for (DynamicObject entry : salaryItemResults) {
            int index = entry.getInt("slprorationindex");
            // Segment rows are held back until every top-level row is known, so a child never
            // looks for a parent that appears later in the collection.
            if (index != 0) {
                children.add(entry);
                continue;
            }
            StItemResultDTO dto = create(entry, dataTypeMap);
            dto.setStartDate(startDate);
            dto.setEndDate(endDate);
            parents.put(dto.getItemId(), dto);
            result.add(dto);
        }
        for (DynamicObject entry : children) {
            StItemResultDTO parent = parents.get(entry.getLong("salaryitem.id"));
            // Segment rows are filtered by skip and dropped when their item has no top-level row.
            // Top-level rows themselves are never passed to skip.
            if (skip(entry.getInt("slprorationindex")) || parent == null) {
                continue;
            }
            StItemResultDTO child = create(entry, dataTypeMap);
            child.setStartDate(entry.getDate("slstartdate"));
            child.setEndDate(entry.getDate("slenddate"));
            BigDecimal proportion = entry.getBigDecimal("proportion");
            Integer scale = proportionScaleMap.get(child.getItemId());
            if (proportion != null) {
                // Example: proportion 0.33333 with scale 2 gives "0.33". Without a scale entry the
                // stored value is kept as is, and toPlainString avoids exponent notation.
                child.setProportion((scale == null ? proportion : proportion.setScale(scale, RoundingMode.HALF_UP)).toPlainString());
            }
            parent.getChildItemResultList().add(child);
        }
        return result;
    }

    private StItemResultDTO create(DynamicObject entry, Map<Long, String> dataTypeMap) {
        DynamicObject item = entry.getDynamicObject("salaryitem");
        StItemResultDTO dto = new StItemResultDTO();
        dto.setEntryId(entry.getLong("id"));
        dto.setItemId(entry.getLong("salaryitem.id"));
        dto.setDataType(itemDataType(item));
        dto.setDataSource(entry.getString("datasource"));
        dto.setProrationIndex(entry.getInt("slprorationindex"));
        // A row flagged isnull gets no item result at all.
        if (!entry.getBoolean("isnull")) {
            boolean calResult = "1".equals(isCalResult) || "true".equals(isCalResult);
            // Precedence is the date first, then the amount column chosen by isCalResult, and the
            // text only when both of those are absent.
            Object value = entry.get("textvalue");
            if (entry.get("datevalue") != null) {
                value = entry.getDate("datevalue");
            } else if (entry.get(calResult ? "calamountvalue" : "numvalue") != null) {
                value = entry.getBigDecimal(calResult ? "calamountvalue" : "numvalue");
            }
            // Scale stays null when the item or its precision reference is missing, or when the
            // precision id has no entry in the map.
            Integer scale = item == null || item.getDynamicObject("dataprecision") == null ? null
                    : dataPrecisionMap.get(item.getLong("dataprecision.id"));
            dto.setItemResult(format(value, dataTypeMap.get(dto.getDataType()), scale, roundingMode(item)));
        }
        return dto;
    }
}
