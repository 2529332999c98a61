// Stand-in for the host platform's import start page (the window a list's import opens, custom parameters
// BillFormId and ImportPlugin): the user picks the import type (importtype) and the override key (keyfields),
// offered by the plugin's getOverrideFieldsConfig, uploads a workbook (btnupload) and starts (btnok). The sheet's first row names the entity, the second holds
// the field keys (a dotted key is a reference's or an entry's field), the third their names, rows follow.
// Each row becomes one bill of the import plugin, handed to its save in batches of its size; the import
// log is printed: rows read, rows imported (those left out of the error file) and each row's errors.
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

public class BatchImportStart extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        Image upload = getControl("btnupload");
        upload.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        kd.bos.form.field.ComboEdit keyFields = getControl("keyfields");
        keyFields.setComboItems(newPlugin(new ImportContext()).getOverrideFieldsConfig());
    }

    private BatchImportPlugin newPlugin(ImportContext ctx) {
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(
                (String) getView().getFormShowParameter().getCustomParam("ImportPlugin")).getDeclaredConstructor().newInstance();
            plugin.setContext((String) getView().getFormShowParameter().getCustomParam("BillFormId"), ctx);
            return plugin;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        getModel().setValue("filepath", evt.getUrls()[0]);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String path = (String) getModel().getValue("filepath");
        if (path == null || path.isEmpty()) {
            getView().showTipNotification("请上传文件。");
            return;
        }
        String formId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
        try {
            ImportContext ctx = new ImportContext();
            ctx.getOption().put("importtype", getModel().getValue("importtype"));
            ctx.getOption().put("KeyFields", getModel().getValue("keyfields"));
            BatchImportPlugin plugin = newPlugin(ctx);
            List<ImportBillData> bills = readBills(path, Metadata.entityType(Metadata.entityOf(formId)));
            ImportLogger logger = new ImportLogger();
            for (int start = 0; start < bills.size(); start += plugin.batchSize()) {
                plugin.fireSave(new ArrayList<>(bills.subList(start, (int) Math.min(bills.size(), (long) start + plugin.batchSize()))), logger);
            }
            Set<Integer> imported = new HashSet<>();
            for (int[] range : logger.getDelRows()) {
                for (int row = range[0]; row <= range[1]; row++) {
                    imported.add(row);
                }
            }
            Host.print("import", formId + ": " + bills.size() + " rows, " + imported.size() + " imported, "
                + logger.getLogCache().size() + " with errors");
            for (Map.Entry<Integer, List<ImportLogger.ImportLog>> log : logger.getLogCache().entrySet()) {
                for (ImportLogger.ImportLog line : log.getValue()) {
                    Host.print("import error", "row " + log.getKey() + ": " + line.getMessage());
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** One bill a data row, its values by key; the row index is the sheet's row number (1 the first row). */
    private static List<ImportBillData> readBills(String path, MainEntityType type) throws Exception {
        List<Map<Integer, String>> rows = new ArrayList<>();
        List<Integer> rowNums = new ArrayList<>();
        try (InputStream in = new FileInputStream(path.startsWith("file:") ? new File(new URI(path)) : new File(path))) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    rows.add(row.getData());
                    rowNums.add(row.getRowNum() + 1);
                }
            });
        }
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 3; i < rows.size(); i++) {
            if (rows.get(i).isEmpty()) {
                continue;
            }
            JSONObject data = new JSONObject(true);
            for (Map.Entry<Integer, String> cell : rows.get(i).entrySet()) {
                String[] path2 = rows.get(1).get(cell.getKey()).split("\\.");
                JSONObject target = data;
                for (int k = 0; k < path2.length - 1; k++) {
                    DynamicProperty property = k == 0 ? type.getProperty(path2[0]) : null;
                    if (property != null && "entry".equals(property.getKind())) {
                        // an entry's fields: one entry row a sheet row
                        JSONArray entry = (JSONArray) target.computeIfAbsent(path2[k], key -> new JSONArray());
                        if (entry.isEmpty()) {
                            entry.add(new JSONObject(true));
                        }
                        target = entry.getJSONObject(0);
                    } else {
                        target = (JSONObject) target.computeIfAbsent(path2[k], key -> new JSONObject(true));
                    }
                }
                target.put(path2[path2.length - 1], cell.getValue());
            }
            bills.add(new ImportBillData(data, rowNums.get(i)));
        }
        return bills;
    }
}
