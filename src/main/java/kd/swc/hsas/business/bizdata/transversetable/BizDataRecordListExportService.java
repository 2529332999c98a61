/*
 * Exports horizontal business-data records to a streaming sheet. getExportHeaders builds an
 * ordered map from field key to caption: four fixed columns plus one column per template business
 * item. write2ExportHead writes the captions to row 0. getExportData loads one page of records and
 * fills in item values through BizDataRecordListService. write2ExportContent writes rows in the
 * same key order. An item value is exported only when its lowercased number matches a header key.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 前端业务数据（横表）导出：表头为固定列加模板的业务项目列，按页取数写入工作表
 */
public class BizDataRecordListExportService {

    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /** 表头：key 为取数字段（业务项目为其编码小写），value 为列名，按列顺序 */
    public Map<String, String> getExportHeaders(DynamicObjectCollection bizItemColl) {
        // Insertion order becomes column order. A repeated item number keeps its first position
        // and takes the last name.
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("fseq", ResManager.loadKDString("序号", "BizDataRecordListExportService_0", MODULE_NAME));
        headers.put("salaryfile.number", ResManager.loadKDString("档案编号", "BizDataRecordListExportService_1", MODULE_NAME));
        headers.put("salaryfile.name", ResManager.loadKDString("姓名", "BizDataRecordListExportService_2", MODULE_NAME));
        headers.put("auditstatus", ResManager.loadKDString("数据状态", "BizDataRecordListExportService_3", MODULE_NAME));
        for (DynamicObject bizItemEntry : bizItemColl) {
            DynamicObject bizItem = bizItemEntry.getDynamicObject("bizitem");
            // The number is lowercased to match the property names BizDataRecordListService sets
            // on each record.
            headers.put(bizItem.getString("number").toLowerCase(), bizItem.getString("name"));
        }
        return headers;
    }

    public void write2ExportHead(SXSSFSheet sheet, Map<String, String> headers) {
        // Captions go in row 0 in header-value order, and write2ExportContent walks the keys in
        // the same order, so the columns line up.
        Row row = sheet.createRow(0);
        int column = 0;
        for (String name : headers.values()) {
            row.createCell(column++).setCellValue(name);
        }
    }

    /** 第 page 页（从0起）的数据，每行为 表头key → 值 */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Long bizItemGroupId, int page, int pageSize) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        // Every matching record is loaded, ordered by id, and the page is sliced in memory.
        DynamicObjectCollection records = helper.queryOriginalCollection("id,salaryfile.number,salaryfile.name,auditstatus",
            filters, "id");
        DynamicObjectCollection pageRecords = new DynamicObjectCollection();
        // With pageSize 100, page 2 takes indexes 200 to 299; the last page takes fewer, and a
        // page past the end takes none.
        for (int index = page * pageSize; index < Math.min(records.size(), (page + 1) * pageSize); index++) {
            pageRecords.add(records.get(index));
        }
        Map<Long, String> dataTypeMap = new HashMap<>(16);
        // Maps a data type id to its storage type, which toValue uses to choose a conversion.
        for (DynamicObject dataType : new BizDataRecordListHelper().getDataType()) {
            dataTypeMap.put(dataType.getLong("id"), dataType.getString("storagetype"));
        }
        // Adds the item columns to the page records in place.
        new BizDataRecordListService().getBizDataRecordDatas(pageRecords, dataTypeMap);
        List<Map<String, Object>> data = new ArrayList<>(pageRecords.size());
        // Sequence numbers continue across pages: page 2 with size 100 starts at 201.
        int seq = page * pageSize;
        for (DynamicObject record : pageRecords) {
            // The value map is copied, so adding fseq does not change the record.
            Map<String, Object> line = new HashMap<>(record.getValueMap());
            line.put("fseq", ++seq);
            data.add(line);
        }
        return data;
    }

    /** 自 startRow 行起写入数据；数值业务项目按其精度四舍五入 */
    public void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> data,
        Map<String, String> headers, Map<String, Map<String, Object>> bizItemDetailMap) {
        Map<String, Integer> scales = new HashMap<>(bizItemDetailMap.size());
        for (Map.Entry<String, Map<String, Object>> item : bizItemDetailMap.entrySet()) {
            // Only numeric items get a scale. Keys are lowercased to match the header keys.
            if (SWCShowType.NUM.getCode().equals(item.getValue().get("dataType"))) {
                scales.put(item.getKey().toLowerCase(), (Integer) item.getValue().get("scale"));
            }
        }
        int rowIndex = startRow;
        for (Map<String, Object> line : data) {
            Row row = sheet.createRow(rowIndex++);
            int column = 0;
            for (String key : headers.keySet()) {
                Cell cell = row.createCell(column++);
                Object value = line.get(key);
                // BigDecimal is checked before the generic Number branch so that rounding applies.
                // For example, 12.345 with scale 2 rounds half-up to 12.35 and is stored as a
                // double.
                if (value instanceof BigDecimal) {
                    Integer scale = scales.get(key);
                    BigDecimal number = scale == null ? (BigDecimal) value : ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
                    cell.setCellValue(number.doubleValue());
                } else if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
                } else if (value != null) {
                    cell.setCellValue(String.valueOf(value));
                }
            }
        }
    }
}
