// Stand-in for the host platform's list filter bar and its HR import/export engines: the runner's
// verbs filters, search, import and export come here.
package kd.bos.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class DataPort {
    private static final Map<String, Map<String, QFilter>> SEARCHED = new HashMap<>();
    private static final Map<String, Map<String, Map<String, List<Object>>>> BAR = new HashMap<>();
    private static final Map<String, List<String>> FAST = new HashMap<>();

    private DataPort() {
    }

    /** The filter bar opens with these common and fast columns; prints what is left and the defaults set. */
    public static void filterInit(FormView view, List<String> common, List<String> fast) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(common, fast);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        Host.print("filter", "common " + args.getCommonFilterColumns() + ", fast " + args.getFastFilterColumns());
        FAST.put(view.getPageId(), fast);
        panelInit(view, common, fast);
    }

    /** The user searches FIELD for the values: filterContainerSearchClick, then the list reloads with FIELD's filter. */
    public static void search(AbstractListView view, String field, List<Object> values) {
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        current.put("Value", new ArrayList<>(values));
        Map<String, Map<String, List<Object>>> bar = BAR.computeIfAbsent(view.getPageId(), k -> new LinkedHashMap<>());
        bar.put(field, current);
        if (FAST.getOrDefault(view.getPageId(), new ArrayList<>()).contains(field) && view.getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            // a fast column's values are kept by the filter panel, where the list's plugins read them
            List<Map<String, List<Object>>> fastValues = new ArrayList<>();
            bar.forEach((key, value) -> {
                if (FAST.get(view.getPageId()).contains(key) && !value.get("Value").isEmpty()) {
                    fastValues.add(value);
                }
            });
            ((kd.bos.filter.FilterContainer) view.getControl("filtercontainerap")).getCachedFilterValues().put("fastfilter", fastValues);
        }
        Map<String, Object> filterValues = new HashMap<>();
        filterValues.put("customfilter", new ArrayList<>(bar.values()));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current, filterValues);
        try {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
                }
            }
        } catch (KDException e) {
            Host.print("error", e.getMessage());
            return;
        }
        List<QFilter> filters = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters();
        Map<String, QFilter> searched = SEARCHED.computeIfAbsent(view.getPageId(), k -> new HashMap<>());
        filters.remove(searched.remove(field));
        if (!values.isEmpty()) {
            QFilter filter = values.size() > 1 ? new QFilter(field, "in", values) : new QFilter(field, "=", values.get(0));
            searched.put(field, filter);
            filters.add(filter);
        }
        view.rebind();
    }

    /** The HR import engine: reads the rows, resolves references by number, validates, saves. */
    public static void importRows(String entity, HRImportPlugin plugin, JSONArray rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ImportLog log = new ImportLog();
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            datas.add(new ImportBillData(i + 1, rows.getJSONObject(i)));
        }
        Map<String, DynamicObject[]> refs = new HashMap<>();
        for (String key : rows.getJSONObject(0).keySet()) {
            IDataEntityProperty property = type.getProperty(key);
            String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
            if (ref != null) {
                List<Object> numbers = new ArrayList<>();
                for (ImportBillData data : datas) {
                    numbers.add(data.getData().get(key));
                }
                QFilter byNumber = new QFilter("number", "in", numbers).or(new QFilter("empnumber", "in", numbers));
                AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(ref,
                    Store.query(ref, new QFilter[] {byNumber}, null).toArray(new DynamicObject[0]));
                plugin.afterQueryRefBd(args);
                refs.put(key, args.getDatas());
            }
        }
        Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);
        validators.put(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new DataRulePermValidator(entity));
        plugin.beforeInitValidator(new BeforeInitValidatorEventArgs(validators));
        for (AbstractValidateHandler validator : validators.values()) {
            if (validator.setValidatorRole() != ValidatorOrderEnum.IGNORE) {
                validator.validate(datas, log);
            }
        }
        int saved = 0;
        for (ImportBillData data : datas) {
            if (data.getData().get(entity) instanceof JSONObject) {
                if (!log.getErrors().containsKey(data.getRowNum())) {
                    Store.save(entity, HostRunner.toRow(type, byIds(type, data.getData().getJSONObject(entity))));
                    saved++;
                }
                continue;
            }
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> value : data.getData().entrySet()) {
                if (!refs.containsKey(value.getKey())) {
                    row.set(value.getKey(), value.getValue());
                    continue;
                }
                List<DynamicObject> found = new ArrayList<>();
                for (DynamicObject base : refs.get(value.getKey())) {
                    if (value.getValue().equals(base.get("number")) || value.getValue().equals(base.get("empnumber"))) {
                        found.add(base);
                    }
                }
                if (found.size() != 1) {
                    log.addError(data.getRowNum(), value.getKey() + " " + value.getValue()
                        + (found.isEmpty() ? ": 未找到引用的基础资料" : ": 匹配到" + found.size() + "条基础资料"));
                } else {
                    row.set(value.getKey(), found.get(0));
                }
            }
            if (!log.getErrors().containsKey(data.getRowNum())) {
                Store.save(entity, row);
                saved++;
            }
        }
        Host.print("import", entity + ": " + saved + " saved, " + log.getErrors().size() + " failed");
        for (Map.Entry<Integer, String> error : log.getErrors().entrySet()) {
            Host.print("import error", "row " + error.getKey() + ": " + error.getValue());
        }
    }

    /** The HR export engine: reads the entity's rows, lets the plugin adjust them, writes an Excel file. */
    public static void export(String entity, HRExportPlugin plugin, List<String> columns) throws IOException {
        AfterInitContextArgs init = new AfterInitContextArgs();
        plugin.afterInitContext(init);
        List<DynamicObject> rows = Store.query(entity, new QFilter[0], null);
        plugin.afterQueryData(new AfterQueryDataEventArgs(rows));
        File file = File.createTempFile(entity + "_export_", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet(entity);
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                StringBuilder text = new StringBuilder();
                for (int c = 0; c < columns.size(); c++) {
                    String value = AbstractFormDataModel.show(rows.get(r).get(columns.get(c)));
                    line.createCell(c).setCellValue(value);
                    text.append(c == 0 ? "" : " ").append(columns.get(c)).append('=').append(value);
                }
                Host.print("export row", text.toString());
            }
            book.write(out);
        }
        Host.print("download", file.getAbsolutePath() + " (" + rows.size() + " rows" + (Boolean.TRUE.equals(init.getSerialModel()) ? ", serial" : "") + ")");
    }

    /** The standard data-rule permission check: the user needs a grant on the entity, else every row fails. */
    private static final class DataRulePermValidator extends AbstractValidateHandler {
        private final String entity;

        DataRulePermValidator(String entity) {
            this.entity = entity;
        }

        @Override
        public void validate(List<ImportBillData> importBillDatas, ImportLog importLog) {
            if (Grants.of(entity, null).isEmpty()) {
                for (ImportBillData data : importBillDatas) {
                    importLog.addError(data.getRowNum(), "无数据规则权限");
                }
            }
        }
    }

    /** A bill row as the import reads it (under the entity's key, references by number) with its references by id. */
    private static JSONObject byIds(MainEntityType type, JSONObject bill) {
        JSONObject json = new JSONObject(new java.util.LinkedHashMap<>());
        for (Map.Entry<String, Object> value : bill.entrySet()) {
            IDataEntityProperty property = type.getProperty(value.getKey());
            String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
            Object v = value.getValue();
            if (ref != null && v instanceof JSONObject) {
                v = idOf(ref, ((JSONObject) v).getString("number"));
            } else if (ref != null && v instanceof com.alibaba.fastjson.JSONArray) {
                List<Object> ids = new ArrayList<>();
                for (Object item : (com.alibaba.fastjson.JSONArray) v) {
                    Object id = item instanceof JSONObject ? idOf(ref, ((JSONObject) item).getString("number")) : null;
                    if (id != null) {
                        ids.add(((JSONObject) id).get("id"));
                    }
                }
                v = ids;
            }
            json.put(value.getKey(), v);
        }
        return json;
    }

    private static JSONObject idOf(String entity, String number) {
        List<DynamicObject> found = number == null ? new ArrayList<>()
            : Store.query(entity, new QFilter[] {new QFilter("number", "=", number)}, null);
        if (found.isEmpty()) {
            return null;
        }
        JSONObject id = new JSONObject();
        id.put("id", found.get(0).getPkValue());
        return id;
    }

    /**
     * The filter panel's own listeners (filtercontainerap): its common columns and, as scheme columns, the fast ones,
     * combo fields with their options; the columns and options left are printed.
     */
    private static void panelInit(FormView view, List<String> common, List<String> scheme) {
        if (view.getMeta().getJSONObject("controls") == null || view.getMeta().getJSONObject("controls").get("filtercontainerap") == null) {
            return;
        }
        kd.bos.filter.FilterContainer panel = view.getControl("filtercontainerap");
        if (panel.getFilterContainerInitListeners().isEmpty()) {
            return;
        }
        List<kd.bos.filter.FilterColumn> commonColumns = new ArrayList<>();
        List<kd.bos.filter.FilterColumn> schemeColumns = new ArrayList<>();
        for (String key : common) {
            commonColumns.add(withOptions(view, new kd.bos.filter.CommonFilterColumn(key)));
        }
        for (String key : scheme) {
            schemeColumns.add(withOptions(view, new kd.bos.filter.SchemeFilterColumn(key)));
        }
        kd.bos.form.control.events.FilterContainerInitEvent event = new kd.bos.form.control.events.FilterContainerInitEvent(panel, commonColumns, schemeColumns);
        for (kd.bos.form.control.events.FilterContainerInitListener listener : panel.getFilterContainerInitListeners()) {
            listener.filterContainerInit(event);
        }
        List<String> shown = new ArrayList<>();
        for (kd.bos.filter.FilterColumn column : commonColumns) {
            shown.add("common " + column.getFieldName() + (column.getComboItems().isEmpty() ? "" : column.getComboItems().toString()));
        }
        for (kd.bos.filter.FilterColumn column : schemeColumns) {
            shown.add("scheme " + column.getFieldName() + (column.getComboItems().isEmpty() ? "" : column.getComboItems().toString()));
        }
        Host.print("filter", String.join(", ", shown));
    }

    private static kd.bos.filter.FilterColumn withOptions(FormView view, kd.bos.filter.FilterColumn column) {
        AbstractListView list = (AbstractListView) view;
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(list.getBillFormId()).getProperties().get(column.getFieldName());
        if (property instanceof kd.bos.entity.property.ComboProp) {
            for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) property).getComboItems()) {
                column.getComboItems().add(new kd.bos.form.field.ComboItem(item.getName(), item.getValue()));
            }
        }
        return column;
    }
}
