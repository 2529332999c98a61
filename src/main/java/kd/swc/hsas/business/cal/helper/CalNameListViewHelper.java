/*
 * Keeps a calculation name-list view's column entry in step with the enabled field configurations.
 * getEntryList reads the configurations ordered by number, and initCalShcemeViewEntryEntity turns
 * such rows into default column rows. synEntry deletes entry rows that are no longer configured
 * and appends default rows for new configurations. Throughout, a column is identified by the key
 * sourcekey.fieldkey.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算名单视图：字段配置（hsbs_callistfieldcfg）决定视图的列，前三列固定
 */
public class CalNameListViewHelper {

    private static final String ENTRY = "columnentryentity";

    /**
     * 已启用的字段配置，按编码排序：来源、字段标识、名称
     */
    public List<Map<String, Object>> getEntryList() {
        // Only configurations with enable = 1 are read, sorted by number. This order decides both
        // the fixed columns and the order in which new columns are appended.
        DynamicObject[] fields = new SWCDataServiceHelper("hsbs_callistfieldcfg").query(
            "name,number,field,perruleobj.number,perruleobj.name", new QFilter[] {new QFilter("enable", "=", "1")}, "number");
        List<Map<String, Object>> list = new ArrayList<>(fields.length);
        for (DynamicObject field : fields) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("sourcekey", field.getString("perruleobj.number"));
            row.put("source", field.getString("perruleobj.name"));
            row.put("fieldkey", field.getString("number"));
            row.put("fieldname", field.getString("name"));
            row.put("field", field.getString("field"));
            list.add(row);
        }
        return list;
    }

    /**
     * 默认列：全部显示，不冻结，不排序，黑色字体；冻结标记是行的第三个值（序号、显示之后）
     */
    public TableValueSetter initCalShcemeViewEntryEntity(List<Map<String, Object>> entryList) {
        // The color with number #333333 is looked up once per call. If it is absent, calcolor is
        // null but the color text is still #333333.
        DynamicObject black = new SWCDataServiceHelper("hsas_calcolor").queryOne("id,number",
            new QFilter[] {new QFilter("number", "=", "#333333")});
        // The values in addRow must follow this field order exactly, so adding or moving a field
        // here means changing the addRow call as well.
        TableValueSetter vs = new TableValueSetter("isdisplay", "isfreezecolumn", "sourcekey", "source", "fieldkey",
            "fieldname", "field", "sort", "sortpriority", "calcolor", "color");
        for (Map<String, Object> row : entryList) {
            // sort and sortpriority start at 0 for every row.
            vs.addRow(Boolean.TRUE, Boolean.FALSE, row.get("sourcekey"), row.get("source"), row.get("fieldkey"),
                row.get("fieldname"), row.get("field"), 0, 0, black == null ? null : black.getLong("id"), "#333333");
        }
        return vs;
    }

    /**
     * 前三列（固定列）不可隐藏：其“来源.字段标识”
     */
    public List<String> getDisableFieldKeyList() {
        List<String> keys = new ArrayList<>(3);
        List<Map<String, Object>> entryList = getEntryList();
        // The first three configurations by number are the fixed columns. With fewer
        // configurations fewer keys are returned; for example, two configurations give two keys.
        for (int i = 0; i < 3 && i < entryList.size(); i++) {
            keys.add(entryList.get(i).get("sourcekey") + "." + entryList.get(i).get("fieldkey"));
        }
        return keys;
    }

    /**
     * 与字段配置同步：删去已不在配置中的列，追加新配置的列；返回变更的列数
     */
    public int synEntry(String mode, IDataModel model) {
        List<Map<String, Object>> entryList = getEntryList();
        Set<String> configured = new HashSet<>(entryList.size());
        for (Map<String, Object> row : entryList) {
            configured.add(row.get("sourcekey") + "." + row.get("fieldkey"));
        }
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        Set<String> present = new HashSet<>(rows.size());
        int changed = 0;
        // Rows are walked from the end, so deleting row i does not shift the indexes still to be
        // visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            String key = rows.get(i).getString("sourcekey") + "." + rows.get(i).getString("fieldkey");
            // Each deleted row counts as one change, and a key that is still configured goes into
            // present.
            if (!configured.contains(key)) {
                model.deleteEntryRow(ENTRY, i);
                changed++;
            } else {
                present.add(key);
            }
        }
        List<Map<String, Object>> added = new ArrayList<>(10);
        // Configured keys not found in the entry are appended in configuration order after the
        // existing rows, so new columns always land at the end.
        for (Map<String, Object> row : entryList) {
            if (!present.contains(row.get("sourcekey") + "." + row.get("fieldkey"))) {
                added.add(row);
            }
        }
        // The model must be an AbstractFormDataModel, because it is cast to one for the batch
        // insert.
        if (!added.isEmpty()) {
            ((AbstractFormDataModel) model).batchCreateNewEntryRow(ENTRY, initCalShcemeViewEntryEntity(added));
            changed += added.size();
        }
        // For example, removing two stale rows and adding one new configuration returns 3.
        return changed;
    }
}
