// Stand-in for the host platform's class of this name: an open list. Opening fires setFilter on
// its plugins and lists the store's rows that pass the filters; list operations act on the
// selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Imitates the platform's list view without a client: each refresh reads its rows through Store
 * and prints them and their cells with Host.print, where the platform's list view sends them to a
 * grid on the page.
 */
public abstract class AbstractListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    protected AbstractListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    protected void bindData(boolean loaded) {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
        refresh();
    }

    /** A refresh or search request: the list binds its data again through its plugins (beforeBindData, afterBindData), then reads its rows. */
    public void rebind() {
        bindData(true);
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent event = new SetFilterEvent(this, filters, orderBy, null);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        rows = listRows(event.getQFilters(), event.getOrderBy());
        kd.bos.entity.datamodel.events.BeforePackageDataEvent beforePackage = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(
            this, new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, rows));
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforePackageData(beforePackage);
            }
        }
        Host.print("list", listEntity() + ": " + rows.size() + " rows" + (event.getQFilters().isEmpty() ? "" : " where " + event.getQFilters())
            + (event.getOrderBy() == null ? "" : " order by " + event.getOrderBy()));
        JSONArray columns = shownColumns != null ? shownColumns : declaredColumns();
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("id=" + row.getPkValue());
            if (columns != null) {
                for (Object column : columns) {
                    line.append(' ').append(column).append('=').append(cell(row, column.toString()));
                }
            } else {
                for (String column : new String[] {"number", "name", "billno"}) {
                    if (row.get(column) != null) {
                        line.append(' ').append(column).append('=').append(row.get(column));
                    }
                }
            }
            Host.print("row", line.toString());
        }
    }

    public void select(List<Object> pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject data = Store.get(getEntityId(), pk);
            if (data != null) {
                row.setNumber(data.getString("number"));
                row.setBillNo(data.getString("billno"));
                row.setName(data.getString("name"));
            }
            selectedRows.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public String getBillFormId() {
        String billForm = meta.getString("billForm");
        return billForm == null ? getEntityId() : billForm;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        // Operations here change Store rows directly, setting the status or enable field or
        // deleting the row, with no operation service, validators or server plugins, unlike the
        // platform's list operations.
        OperationResult result = new OperationResult();
        switch (type) {
            case "new":
            case "modify":
            case "view":
                BaseShowParameter show = new BaseShowParameter();
                show.setFormId(getBillFormId());
                if (!"new".equals(type) && getCurrentSelectedRowInfo() != null) {
                    show.setPkId(getCurrentSelectedRowInfo().getPrimaryKeyValue());
                    show.setStatus("view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                kd.bos.list.events.BeforeShowBillFormEvent showBill = new kd.bos.list.events.BeforeShowBillFormEvent(this, show);
                for (AbstractFormPlugin plugin : plugins) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).beforeShowBill(showBill);
                    }
                }
                if (showBill.isCancel()) {
                    break;
                }
                showForm(show);
                break;
            case "refresh":
                rebind();
                break;
            case "returndata":
                returnDataToParent(selectedRows());
                close();
                break;
            case "delete":
                for (ListSelectedRow row : selectedRows) {
                    Store.delete(getEntityId(), row.getPrimaryKeyValue());
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                for (ListSelectedRow row : selectedRows) {
                    DynamicObject data = Store.get(getEntityId(), row.getPrimaryKeyValue());
                    if (data == null) {
                        continue;
                    }
                    if ("enable".equals(type) || "disable".equals(type)) {
                        data.set("enable", "enable".equals(type) ? "1" : "0");
                    } else {
                        com.alibaba.fastjson.JSONObject billMeta = kd.bos.host.Metadata.form(getBillFormId());
                        String statusField = billMeta == null || billMeta.getString("statusField") == null ? "status" : billMeta.getString("statusField");
                        data.set(statusField, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                    }
                    Store.save(getEntityId(), data);
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                break;
            default:
                break;
        }
        return result;
    }

    /** The entity whose rows the list shows: the metadata's "listEntity", else the form's entity. */
    protected String listEntity() {
        String entity = meta.getString("listEntity");
        return entity == null ? getEntityId() : entity;
    }

    private boolean columnsBuilt;
    private JSONArray shownColumns;

    /** The rows of the list: through the data provider a plugin supplies (beforeCreateListDataProvider), else the store. */
    protected List<DynamicObject> listRows(List<QFilter> filters, String orderBy) {
        if (!columnsBuilt) {
            columnsBuilt = true;
            fireGetEntityType();
            JSONArray declared = declaredColumns();
            List<String> keys = new ArrayList<>();
            if (declared != null) {
                for (Object key : declared) {
                    keys.add(key.toString());
                }
            }
            kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(keys);
            String before = args.getListColumns().toString();
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
                }
            }
            if (!before.equals(args.getListColumns().toString())) {
                List<String> all = new ArrayList<>();
                for (kd.bos.list.IListColumn column : args.getListColumns()) {
                    all.add(column.getListFieldKey());
                }
                shownColumns = new JSONArray(new ArrayList<>(all));
                Host.print("columns", args.getListColumns().toString());
            }
            printSuppliedGrid();
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(listEntity(), unaliased(filters), orderBy);
        return new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
    }

    /** A cell as shown: its value, as the plugins format it (packageData); a reformatted cell is printed. */
    protected String cell(DynamicObject row, String column) {
        String shown = AbstractFormDataModel.show(row.get(column));
        kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.entity.list.column.ColumnDesc(column), row, shown);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).packageData(event);
            }
        }
        String formatted = event.getFormatValue() == null ? shown : AbstractFormDataModel.show(event.getFormatValue());
        if (!formatted.equals(shown)) {
            Host.print("cell", "id=" + row.getPkValue() + " " + column + " = " + formatted);
        }
        return formatted;
    }

    /** A list form without an entity of its own lists the entity of its bill form. */
    @Override
    public String getEntityId() {
        if (meta.getString("entity") == null && parameter instanceof ListShowParameter
            && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return super.getEntityId();
    }

    /** A picker closing with no other return data hands its selected rows back, as its OK button does. */
    @Override
    public void close() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()
            && getReturnData() == null && !selectedRows.isEmpty()) {
            setReturnData(selectedRows);
        }
        super.close();
    }

    private final java.util.Map<String, Object> gridState = new java.util.HashMap<>();

    /** The grid's client state (sort, focus field and the like). */
    public java.util.Map<String, Object> getGridState() {
        return gridState;
    }

    /** The keys of the columns the list shows: as the plugins left them, else the metadata's. */
    protected List<String> columnKeys() {
        JSONArray columns = shownColumns != null ? shownColumns : declaredColumns();
        List<String> keys = new ArrayList<>();
        if (columns != null) {
            for (Object column : columns) {
                keys.add(String.valueOf(column));
            }
        }
        return keys;
    }

    /** The metadata's columns; a list template (bos_list) without its own takes its bill form's "listColumns". */
    private JSONArray declaredColumns() {
        JSONArray columns = meta.getJSONArray("columns");
        if (columns == null && meta.getString("entity") == null && parameter instanceof ListShowParameter
            && ((ListShowParameter) parameter).getBillFormId() != null) {
            com.alibaba.fastjson.JSONObject billForm = kd.bos.host.Metadata.form(((ListShowParameter) parameter).getBillFormId());
            columns = billForm == null ? null : billForm.getJSONArray("listColumns");
        }
        return columns;
    }

    /** The list's entity type is built once: plugins may hand another (getEntityType). */
    private void fireGetEntityType() {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(
            kd.bos.entity.EntityMetadataCache.getDataEntityType(listEntity()));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(args);
        }
    }

    /**
     * The list's grid (billlistap): a plugin may supply its own (onGetControl), whose entity type the
     * columns bind to; its class and the shown columns that type holds are printed.
     */
    private void printSuppliedGrid() {
        kd.bos.form.control.Control grid = getControl("billlistap");
        if (!(grid instanceof kd.bos.list.BillList) || grid.getClass() == kd.bos.list.BillList.class) {
            return;
        }
        kd.bos.entity.EntityType type = ((kd.bos.list.BillList) grid).getEntityType();
        List<String> bound = new ArrayList<>();
        for (String key : columnKeys()) {
            if (type != null && type.getProperty(key) != null) {
                bound.add(key);
            }
        }
        Host.print("grid", "billlistap " + grid.getClass().getSimpleName() + " of "
            + (type == null ? null : type.getName()) + " binds " + bound);
    }

    /**
     * The filters as the store reads them: where the list's query joins its entity under a name (the metadata's
     * "alias", such as "salaryfile"), a path "salaryfile.status" is the row's own "status".
     */
    private List<QFilter> unaliased(List<QFilter> filters) {
        String alias = meta.getString("alias");
        if (alias == null) {
            return filters;
        }
        List<QFilter> copies = new ArrayList<>();
        for (QFilter filter : filters) {
            QFilter copy = filter == null ? null : filter.copy();
            java.util.Deque<QFilter> open = new java.util.ArrayDeque<>();
            if (copy != null) {
                open.push(copy);
            }
            while (!open.isEmpty()) {
                QFilter one = open.pop();
                if (one.getProperty() != null && one.getProperty().startsWith(alias + ".")) {
                    one.__setProperty(one.getProperty().substring(alias.length() + 1));
                }
                for (QFilter.QFilterNest nest : one.getNests(true)) {
                    open.push(nest.getFilter());
                }
            }
            copies.add(copy);
        }
        return copies;
    }

    private long request = kd.bos.host.Mutexes.currentRequest();

    /**
     * The host makes a list's plugins anew for each request (what outlives a request is in the page cache, the model or
     * other caches): the first time a request reaches the list, new instances of its plugin classes are set to the view,
     * initialized and register their listeners, and are asked for the list's entity type (getEntityType); the old ones'
     * listeners leave the controls.
     */
    @Override
    public void enterRequest() {
        if (request == kd.bos.host.Mutexes.currentRequest()) {
            return;
        }
        request = kd.bos.host.Mutexes.currentRequest();
        List<AbstractFormPlugin> stale = new ArrayList<>(plugins);
        plugins.clear();
        for (AbstractFormPlugin old : stale) {
            try {
                AbstractFormPlugin plugin = old.getClass().getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + old.getClass().getName(), e);
            }
        }
        for (kd.bos.form.control.Control control : createdControls()) {
            dropListeners(control, stale);
        }
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        if (columnsBuilt) {
            // each request's model asks the plugins for the list's entity type again
            fireGetEntityType();
        }
    }

    /** Takes the listeners of the old plugins (they, their inner classes and lambdas) out of a control's lists. */
    private static void dropListeners(Object control, List<AbstractFormPlugin> stale) {
        for (Class<?> type = control.getClass(); type != null && !type.getName().startsWith("java."); type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(control);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue;
                }
                try {
                    if (value instanceof java.util.Collection) {
                        ((java.util.Collection<?>) value).removeIf(item -> heldBy(item, stale));
                    } else if (value instanceof java.util.Map) {
                        ((java.util.Map<?, ?>) value).values().removeIf(item -> heldBy(item, stale));
                    }
                } catch (UnsupportedOperationException e) {
                    // a fixed list: no listeners in it
                }
            }
        }
    }

    private static boolean heldBy(Object item, List<AbstractFormPlugin> stale) {
        if (item == null || item instanceof kd.bos.form.control.Control) {
            return false;
        }
        for (AbstractFormPlugin plugin : stale) {
            if (item == plugin) {
                return true;
            }
        }
        if (item.getClass().getName().startsWith("java.")) {
            return false;
        }
        for (java.lang.reflect.Field field : item.getClass().getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object held = field.get(item);
                for (AbstractFormPlugin plugin : stale) {
                    if (held == plugin) {
                        return true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not readable: not a plugin's
            }
        }
        return false;
    }
}
