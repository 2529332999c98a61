// Stand-in for the host platform's bill import engine: reads the rows of a file (as JSON, base data
// as objects by number or id), hands them to the import plugin before saving, saves what is left
// and prints the import log. The runner's verb billimport comes here.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

public final class BillImport {
    private BillImport() {
    }

    public static void importRows(String formId, BatchImportPlugin plugin, JSONArray rows) {
        plugin.setBillFormId(formId);
        String entity = Metadata.entityOf(formId);
        JSONObject fields = Metadata.form(formId).getJSONObject("fields");
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        plugin.fireBeforeSave(datas, logger);
        int saved = 0;
        for (Iterator<ImportBillData> it = datas.iterator(); it.hasNext();) {
            ImportBillData data = it.next();
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (Map.Entry<String, Object> value : data.getData().entrySet()) {
                String kind = fields == null ? null : fields.getString(value.getKey());
                if (!(value.getValue() instanceof JSONObject) || kind == null || !kind.startsWith("ref:")) {
                    row.set(value.getKey(), value.getValue());
                    continue;
                }
                JSONObject ref = (JSONObject) value.getValue();
                String refEntity = kind.substring(4);
                List<DynamicObject> found = ref.get("id") != null ? Store.query(refEntity, new QFilter[] {new QFilter("id", "=", ref.getLong("id"))}, null)
                    : Store.query(refEntity, new QFilter[] {new QFilter("number", "=", ref.getString("number"))}, null);
                if (found.size() == 1) {
                    row.set(value.getKey(), found.get(0));
                } else {
                    logger.log(data.getStartIndex(), value.getKey() + " " + ref.getString("number") + ": 未找到引用的基础资料").fail();
                }
            }
            if (!logger.getLogCache().containsKey(data.getStartIndex())) {
                Store.save(entity, row);
                saved++;
            }
        }
        Host.print("import", formId + ": " + saved + " saved, " + logger.getLogCache().size() + " failed");
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> log : logger.getLogCache().entrySet()) {
            for (ImportLogger.ImportLog line : log.getValue()) {
                Host.print("import error", "row " + log.getKey() + ": " + line.getMessage());
            }
        }
    }
}
