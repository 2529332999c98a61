// Stand-in for the host platform's report form: its fields are the filter panel; a query (the panel's search button,
// or refresh) fires the report plugins' verifyQuery and beforeQuery, reads the rows of the metadata's "query" (the
// store rows of its entity that pass the filter items mapped onto their properties and the filters a citing page
// handed over), lays them out in the columns of the chosen display scheme, groups the dimension columns and sums the
// others on the embedded H2 database (with a total row when asked), fires processRowData, packageData for each cell and
// afterQuery, and prints the grid and the filter summary (formatDisplayFilterField).
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Sql;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    private final List<ReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection lastRows;

    public ReportView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    /** The report is queried again (at once, or once the page is bound). */
    @Override
    public void refresh() {
        if (isBinding()) {
            runAfterBinding(this::query);
        } else {
            query();
        }
    }

    /** The filter panel's search: checks, the query, the grid and the filter summary. */
    public void query() {
        FilterInfo filter = new FilterInfo();
        for (DynamicProperty property : getModel().getDataEntityType().getPropertyList()) {
            if (!"entry".equals(property.getKind())) {
                filter.addFilterItem(property.getName(), getModel().getValue(property.getName()));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(param)) {
                Host.print("report", "query stopped");
                return;
            }
        }
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.beforeQuery(param);
        }
        lastRows = rows(param);
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            // The grid key passed to processRowData is always "reportlistap" in this stub,
            // whatever the page's grid is, while the platform passes the key of the report list
            // being filled.
            plugin.processRowData("reportlistap", lastRows, param);
        }
        StringBuilder head = new StringBuilder();
        for (ReportColumn column : columns) {
            head.append(head.length() == 0 ? "" : " | ").append(column.getCaption());
        }
        // This stub prints the header, the rows and the filter summary as text lines through the
        // host, while the platform's report form loads the rows into its report list control and
        // shows the summary on the page.
        Host.print("report", head + " (" + lastRows.size() + " rows)");
        for (DynamicObject row : lastRows) {
            StringBuilder line = new StringBuilder();
            for (ReportColumn column : columns) {
                PackageDataEvent cell = new PackageDataEvent(column, row, null);
                for (AbstractReportFormPlugin plugin : reportPlugins()) {
                    plugin.packageData(cell);
                }
                Object shown = cell.getFormatValue() != null ? cell.getFormatValue() : row.get(column.getFieldKey());
                line.append(line.length() == 0 ? "" : " | ").append(text(shown));
            }
            Host.print("row", line.toString());
        }
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.afterQuery(param);
        }
        FormatShowFilterEvent summary = new FormatShowFilterEvent(param.getFilter(), summary(param.getFilter()));
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.formatDisplayFilterField(summary);
        }
        Host.print("filter", summary.getFormatedFilterString());
    }

    /** Export of the grid last queried: the plugins preprocess a copy of its rows, which are printed as exported. */
    public void export() {
        DynamicObjectCollection data = new DynamicObjectCollection(lastRows.getDynamicObjectType(), null);
        for (DynamicObject row : lastRows) {
            DynamicObject copy = new DynamicObject(lastRows.getDynamicObjectType());
            copy.getValueMap().putAll(row.getValueMap());
            data.add(copy);
        }
        List<AbstractReportColumn> exported = new ArrayList<>(columns);
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.preProcessExportData(exported, data, new NumberFormatProvider());
        }
        for (DynamicObject row : data) {
            StringBuilder line = new StringBuilder();
            for (ReportColumn column : columns) {
                line.append(line.length() == 0 ? "" : " | ").append(text(row.get(column.getFieldKey())));
            }
            Host.print("export", line.toString());
        }
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) plugin);
            }
        }
        return list;
    }

    private DynamicObjectCollection rows(ReportQueryParam param) {
        JSONObject query = getMeta().getJSONObject("query");
        FilterInfo filter = param.getFilter();
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filters.addAll(mapped(query.getJSONArray("filters"), filter));
        // the columns of the display scheme chosen (a row, or its id from a citing page)
        Object scheme = QFilter.simple(filter.getValue("displayscheme"));
        DynamicObject schemeRow = scheme == null ? null
            : Store.get(getMeta().getString("schemeEntity") == null ? "hsas_salaryrptdisplayschm" : getMeta().getString("schemeEntity"), scheme);
        columns.clear();
        List<String> dims = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        if (schemeRow != null) {
            for (DynamicObject col : schemeRow.getDynamicObjectCollection("entryentity")) {
                String key = col.getString("fieldvalue");
                columns.add(new ReportColumn(key, col.getString("fieldname")));
                ("0".equals(col.getString("isdimension")) ? sums : dims).add(key);
            }
        }
        JSONObject compare = query.getJSONObject("compare");
        List<Map<String, Object>> grouped;
        if (compare == null) {
            grouped = group(query, filters, dims, sums);
        } else {
            // a comparison: the same grouping for the current (tar) and the previous (src) side, joined on the
            // dimensions; each measure shows both sides and their difference
            List<QFilter> tarFilters = new ArrayList<>(filters);
            tarFilters.addAll(mapped(compare.getJSONArray("tar"), filter));
            List<QFilter> srcFilters = new ArrayList<>(filters);
            srcFilters.addAll(mapped(compare.getJSONArray("src"), filter));
            grouped = group(query, tarFilters, dims, sums);
            Map<String, Map<String, Object>> byDims = new LinkedHashMap<>();
            for (Map<String, Object> row : grouped) {
                byDims.put(dimsOf(row, dims), row);
            }
            for (Map<String, Object> src : group(query, srcFilters, dims, sums)) {
                Map<String, Object> row = byDims.computeIfAbsent(dimsOf(src, dims), k -> {
                    Map<String, Object> added = new LinkedHashMap<>();
                    for (String dim : dims) {
                        added.put(dim.toLowerCase(), src.get(dim.toLowerCase()));
                    }
                    return added;
                });
                for (String sum : sums) {
                    row.put(sum.toLowerCase() + "_src", src.get(sum.toLowerCase()));
                }
            }
            grouped = new ArrayList<>(byDims.values());
            List<String> expanded = new ArrayList<>();
            for (String sum : sums) {
                BigDecimal zero = BigDecimal.ZERO;
                for (Map<String, Object> row : grouped) {
                    BigDecimal tar = row.get(sum.toLowerCase()) == null ? zero : new BigDecimal(row.get(sum.toLowerCase()).toString());
                    Object srcValue = row.get(sum.toLowerCase() + "_src");
                    row.put(sum.toLowerCase() + "_diff", tar.subtract(srcValue == null ? zero : new BigDecimal(srcValue.toString())));
                }
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).getFieldKey().equals(sum)) {
                        String caption = columns.get(i).getCaption();
                        columns.set(i, new ReportColumn(sum, caption + "(" + compare.getString("tarCaption") + ")"));
                        columns.add(i + 1, new ReportColumn(sum + "_src", caption + "(" + compare.getString("srcCaption") + ")"));
                        columns.add(i + 2, new ReportColumn(sum + "_diff", caption + "(" + compare.getString("diffCaption") + ")"));
                        break;
                    }
                }
                expanded.add(sum);
                expanded.add(sum + "_src");
                expanded.add(sum + "_diff");
            }
            sums = expanded;
        }
        if (!grouped.isEmpty() && (Boolean.TRUE.equals(param.getCustomParam().get("isshowtotal"))
            || Boolean.TRUE.equals(filter.getValue("isshowtotal"))) && !sums.isEmpty()) {
            Map<String, Object> total = new LinkedHashMap<>();
            for (String dim : dims) {
                total.put(dim.toLowerCase(), total.isEmpty() ? "合计" : null);
            }
            for (String sum : sums) {
                BigDecimal amount = BigDecimal.ZERO;
                for (Map<String, Object> row : grouped) {
                    Object value = row.get(sum.toLowerCase());
                    amount = value == null ? amount : amount.add(new BigDecimal(value.toString()));
                }
                total.put(sum.toLowerCase(), amount);
            }
            grouped.add(total);
        }
        DynamicObjectType type = new DynamicObjectType("report");
        for (ReportColumn column : columns) {
            type.registerProperty(new DynamicProperty(column.getFieldKey(), "text", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> values : grouped) {
            DynamicObject row = new DynamicObject(type);
            for (ReportColumn column : columns) {
                row.set(column.getFieldKey(), values.get(column.getFieldKey().toLowerCase()));
            }
            result.add(row);
        }
        return result;
    }

    /** The store rows that pass the filters, laid out in the columns, grouped by the dimensions (DataSet groupBy on H2). */
    private List<Map<String, Object>> group(JSONObject query, List<QFilter> filters, List<String> dims, List<String> sums) {
        List<DynamicObject> source = Store.query(query.getString("entity"), filters.toArray(new QFilter[0]), query.getString("order"));
        JSONObject paths = query.getJSONObject("columns");
        Map<String, Map<Long, Object>> items = items(query.getJSONObject("items"), sums);
        List<Map<String, Object>> flat = new ArrayList<>();
        for (DynamicObject row : source) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : dims) {
                Object value = row.get(paths != null && paths.containsKey(key) ? paths.getString(key) : key);
                values.put(key, value instanceof DynamicObject ? AbstractFormDataModel.show(value) : value);
            }
            for (String key : sums) {
                values.put(key, items.containsKey(key) ? items.get(key).get(((Number) row.getPkValue()).longValue())
                    : row.get(paths != null && paths.containsKey(key) ? paths.getString(key) : key));
            }
            flat.add(values);
        }
        StringBuilder select = new StringBuilder();
        for (String dim : dims) {
            select.append(select.length() == 0 ? "" : ", ").append(quoted(dim));
        }
        String groupBy = select.toString();
        for (String sum : sums) {
            select.append(select.length() == 0 ? "" : ", ").append("SUM(").append(quoted(sum)).append(") AS ").append(quoted(sum));
        }
        List<String> names = new ArrayList<>(dims);
        names.addAll(sums);
        // typed from the values; named columns (text) only when there are no rows to type them
        return names.isEmpty() ? new ArrayList<>() : Sql.select("R", flat.isEmpty() ? names : new ArrayList<>(), flat,
            "SELECT " + select + " FROM R" + (dims.isEmpty() ? "" : " GROUP BY " + groupBy + " ORDER BY " + groupBy));
    }

    /** Filter items mapped onto row properties: [item, property, compare (, "monthend" | "under")]: filled items only;
     * "monthend" takes a year-month to its month's last moment, "under" a chosen org to the orgs below it too. */
    private static List<QFilter> mapped(JSONArray mapping, FilterInfo filter) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; mapping != null && i < mapping.size(); i++) {
            JSONArray item = mapping.getJSONArray(i);
            Object chosen = filter.getValue(item.getString(0));
            Object value = QFilter.simple(chosen);
            if (value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                continue;
            }
            String how = item.size() > 3 ? item.getString(3) : "";
            if ("monthend".equals(how) && value instanceof java.util.Date) {
                java.util.Calendar month = java.util.Calendar.getInstance();
                month.setTime((java.util.Date) value);
                month.add(java.util.Calendar.MONTH, 1);
                month.set(java.util.Calendar.DAY_OF_MONTH, 1);
                value = new java.util.Date(month.getTimeInMillis() - 1);
            } else if ("under".equals(how) && chosen instanceof DynamicObject) {
                value = ((DynamicObject) chosen).getString("longnumber") + "%";
            }
            filters.add(new QFilter(item.getString(1), item.getString(2), value));
        }
        return filters;
    }

    private static String dimsOf(Map<String, Object> row, List<String> dims) {
        StringBuilder key = new StringBuilder();
        for (String dim : dims) {
            key.append(row.get(dim.toLowerCase())).append('|');
        }
        return key.toString();
    }

    /** Item columns (the metadata's "items": entity, person, item, amount): each person's amounts summed on H2. */
    private Map<String, Map<Long, Object>> items(JSONObject items, List<String> keys) {
        Map<String, Map<Long, Object>> amounts = new LinkedHashMap<>();
        if (items == null || !Store.hasEntity(items.getString("entity"))) {
            return amounts;
        }
        for (String key : keys) {
            amounts.put(key, new LinkedHashMap<>());
        }
        String prefix = items.getString("prefix");
        Sql.query("SELECT F" + items.getString("person") + ", F" + items.getString("item") + "ID, SUM(F" + items.getString("amount")
            + ") FROM T_" + items.getString("entity").toUpperCase() + " GROUP BY F" + items.getString("person") + ", F"
            + items.getString("item") + "ID", null, rs -> {
                while (rs.next()) {
                    Map<Long, Object> column = amounts.get(prefix + rs.getLong(2));
                    if (column != null) {
                        column.put(rs.getLong(1), rs.getBigDecimal(3));
                    }
                }
                return null;
            });
        return amounts;
    }

    /** The host's summary: "caption：value" of each filled filter field of the panel. */
    private String summary(FilterInfo filter) {
        JSONObject captions = getMeta().getJSONObject("captions");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> item : filter.getItems().entrySet()) {
            Object value = item.getValue();
            if (captions == null || !captions.containsKey(item.getKey()) || value == null || "".equals(value)
                || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                continue;
            }
            text.append(text.length() == 0 ? "" : ";").append(captions.getString(item.getKey())).append("：")
                .append(AbstractFormDataModel.show(value));
        }
        return text.toString();
    }

    private static String quoted(String column) {
        return '"' + column.toUpperCase() + '"';
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof java.util.Date ? AbstractFormDataModel.show(value) : Objects.toString(value, "");
    }
}
