/*
 * Pivots non-recurring business data onto horizontal records. Each record gets one property per
 * business item, named by the item's lowercased number and holding the text value converted
 * according to the item's storage type. The records passed in are changed in place.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 前端业务数据（横表）：把每条记录的各业务项目值放到以业务项目编码（小写）为名的列上
 */
public class BizDataRecordListService {

    public void getBizDataRecordDatas(DynamicObjectCollection bizDataRecordDatas, Map<Long, String> dataTypeMap) {
        // Indexing the records by id lets each fetched row find its record directly.
        Map<Long, DynamicObject> recordMap = new HashMap<>(bizDataRecordDatas.size());
        for (DynamicObject record : bizDataRecordDatas) {
            recordMap.put(record.getLong("id"), record);
        }
        Set<Long> recordIds = new HashSet<>(recordMap.keySet());
        for (DynamicObject bizData : new BizDataRecordListHelper().getNonBizDataRecordDatasByIds(recordIds)) {
            DynamicObject record = recordMap.get(bizData.getLong("bizdatarecord.id"));
            DynamicObject bizItem = bizData.getDynamicObject("bizitem");
            // Rows whose record is not in this collection, or that have no business item, are
            // skipped.
            if (record == null || bizItem == null) {
                continue;
            }
            String dataType = dataTypeMap.get(bizItem.getLong("datatype.id"));
            // If two rows share a record and an item, the later row overwrites the earlier value.
            record.set(bizItem.getString("number").toLowerCase(), toValue(bizData.getString("datavalue"), dataType));
        }
    }

    /** 文本值按数据类型转换：数值为 BigDecimal，日期为 Date，其余为文本 */
    static Object toValue(String text, String dataType) {
        // Empty or null text gives null. Numeric text goes through new BigDecimal, which throws on
        // non-numeric text. Dates go through getDateValue, which returns null when the text does
        // not parse. Any other or unknown type keeps the text.
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            return new BigDecimal(text);
        }
        if (SWCShowType.DATE.getCode().equals(dataType)) {
            return new BizDataHelper().getDateValue(text);
        }
        return text;
    }
}
