/*
 * Keeps the summary log form read-only and puts the paging AttIntegLogEntryGridControl in place of
 * the default entry grid. The grid is swapped in initialize, in onGetControl and again in
 * beforeBindData, and each swap also updates the control index of the panel holding it.
 * beforeBindData sets the entry row count from a database count, and getRowCount caches that count
 * for the grid's own getRowCount. The detail operation opens the item log list for the selected
 * failed row. The export item clears the grid state first.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description 考勤传薪酬汇总日志表单界面插件
 */
public class AttIntegSummaryLogEdit extends SWCDataBaseEdit implements IConfirmCallBack {

    private static Log log = LogFactory.getLog(AttIntegSummaryLogEdit.class);
    private static final String DONOTHING_DETAIL = "donothing_detail";
    private static final String OPERATIONTYPE = "operationtype";
    /**
     * Page-cache key shared with AttIntegLogEntryGridControl, which reads the total row count from
     * it.
     */
    public static final String ROW_COUNT = "rowCount";
    private static final String ADVCONTOOL_BARAP = "advcontoolbarap";
    private static final String EXPORT_ENTRY = "exportentry";

    @Override
    public void initialize() {
        super.initialize();
        // The form is always shown in view status, so the entries are not editable here.
        getView().setStatus(OperationStatus.VIEW);

        // 动态添加分录控件
        getView().addCustomControls(new String[] {"entryentity"});

        // The swap is done on the plugin-less view of the same page, whose control index then
        // points at the paging grid.
        IFormView view = this.getView().getViewNoPlugin(this.getView().getPageId());
        Control oldGrid = view.getControl("entryentity");

        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);

        setEntryGridControlIndex(entryGrid, view);
    }

    /**
     * <p>
     * 注册事件的监听
     * </p>
     *
     * @param eventObject 事件
     * @see EventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Routes the detail control's clicks to this plugin.
        addClickListeners(DONOTHING_DETAIL);
        // 为工具条添加监听事件
        addItemClickListeners(ADVCONTOOL_BARAP);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        UpdateTabNameHelper.updateTabName(getView(), "batchversionid");

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection datas = dataEntity.getDynamicObjectCollection("entryentity");
        String operationType = dataEntity.getString(OPERATIONTYPE);
        // Only PUSH logs get the status written here, once for each row already in the collection.
        if (OperationType.PUSH.getCode().equals(operationType)) {
            for (int i = 0; i < datas.size(); i++) {
                getModel().setValue("status", operationType, i);
            }
        }

        Control oldGrid = getView().getControl("entryentity");

        // The grid is rebuilt here so that the page size used below comes from the paging grid,
        // which carries over the old grid's page size.
        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);

        setEntryGridControlIndex(entryGrid, getView());
        int pageRow = entryGrid.getPageRow();

        // The total comes from a database count, so the pager can show every page while the
        // collection holds only one. The call also caches the count for the grid.
        dataEntity.getDataEntityState().setEntryRowCount("entryentity", getRowCount());
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRow);
        // Keeps the status values written above from marking the form as changed.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case EXPORT_ENTRY: {
                // 导出分录前清除分录状态
                EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
                // Clears the paged grid's state before export.
                grid.clearEntryState();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        // onGetControl hands back the paging grid for "entryentity", so these indices are relative
        // to the page loaded in the entry collection.
        int[] rows = grid.getSelectRows();
        switch (formOperate.getOperateKey()) {
            case "donothing_detail":
                // Without a selection, the detail operation does nothing.
                if (rows == null || rows.length == 0) {
                    return;
                }
                DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Only the first selected row is used, and its page-relative index lines up with
                // the current page's rows in the collection.
                int index = rows[0];
                showItemLogF7((DynamicObject)coll.get(index));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the item log list modally, filtered to the detail log's id. operationType and
     * storePage are passed as custom parameters, and AttIntegItemLogList uses them to decide which
     * columns to hide.
     */
    private void showItemLogF7(DynamicObject dyObj) {
        ListShowParameter formShow = ShowFormHelper.createShowListForm("hsas_attintegitemlog", false);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        String operationType = (String)this.getModel().getValue(OPERATIONTYPE);
        Map<String, Object> map = Maps.newHashMap();
        map.put("operationType", operationType);
        formShow.setCustomParams(map);
        formShow.setHasRight(true);
        ListFilterParameter listFilterParameter = formShow.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("integdetailedlog", "=", dyObj.getLong("id")));
        formShow.setCustomParam("storePage", this.getModel().getValue("storepage"));
        this.getView().showForm(formShow);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {

        // Every lookup of "entryentity" through the view is answered with a fresh paging grid, and
        // the panel's control index is updated to match.
        if (StringUtils.equals(args.getKey(), "entryentity")) {
            Control oldGrid = args.getControl();
            EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
            args.setControl(entryGrid);
            setEntryGridControlIndex(entryGrid, this.getView());
        }
    }

    // 重写EntryGrid
    private EntryGrid rewriteEntryGridControl(Control oldGrid) {
        AttIntegLogEntryGridControl entryGrid = new AttIntegLogEntryGridControl();
        entryGrid.setView(getView());
        entryGrid.setKey("entryentity");
        entryGrid.setEntryKey("entryentity");
        entryGrid.setSplitPage(true);

        // When the caller has no grid, the one declared in the form's control tree is searched for
        // instead.
        if (oldGrid == null) {
            oldGrid = findControl("entryentity");
        }

        // Copies the page size and the child items (the columns) from the old grid. When the old
        // control is not an EntryGrid, the new grid keeps its defaults and has no items.
        if (oldGrid instanceof EntryGrid) {
            entryGrid.setPageRow(((EntryGrid)oldGrid).getPageRow());
            entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
        }

        return entryGrid;
    }

    // 查找指定key的控件
    private Control findControl(String key) {
        FormRoot root = (FormRoot)getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 根据key在控件集合中查找，如果控件集合中用容器则往使用容器中递归查找
     * 
     * @param key 控件标识
     * @param items 控件集合
     * @return 找到的控件，未找到返回null
     */
    private Control findControl(String key, List<Control> items) {
        // Depth-first search in item order; the first control whose key matches wins, even if a
        // later container holds another one.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * 修改控件索引集合中的控件
     *
     * @param entryGrid 新的EntryGrid
     * @param formView 表单视图
     */
    private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView formView) {
        Container advconchildpanelap = (Container)findControl("advconchildpanelap");
        // Nothing is replaced when the form has no such panel.
        if (advconchildpanelap == null) {
            return;
        }

        List<Control> items = advconchildpanelap.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            // Every child keyed "entryentity" is replaced, not just the first.
            if ("entryentity".equals(item.getKey())) {
                advconchildpanelap.getItems().set(i, entryGrid);
            }
        }
        // 更新控件索引
        formView.createControlIndex(advconchildpanelap.getItems());
    }

    /**
     * <p>
     * 计算分录行数
     * </p>
     *
     * @return 分录行数
     */
    private int getRowCount() {
        DynamicObject dataEntity = getModel().getDataEntity();
        QFilter filter = new QFilter("attintegsumlog", "=", dataEntity.getLong("id"));
        filter.and(new QFilter("processresult", "=", ProcessResultEnum.FAILURE.getCode()));
        // Counts only failed detail logs for this summary log in the user's admin orgs, matching
        // the filter the grid uses for paging.
        Set<Long> adminOrgSetByPermItem =
            SWCPermissionServiceHelper.getAdminOrgSetByPermItem("hsas", "hsas_attintegdetaillog",
                "47150e89000000ac", "depemp.adminorg");
        if (adminOrgSetByPermItem != null) {
            filter.and(new QFilter("depemp.adminorg.id", "in", adminOrgSetByPermItem));
        }
        // The count is taken by fetching every matching id and using the collection's size.
        DynamicObjectCollection queryAll =
            QueryServiceHelper.query("hsas_attintegdetaillog", "id", filter.toArray());
        int rowCount = queryAll.size();
        // 记录数值，避免再次查询
        this.getView().getPageCache().put(ROW_COUNT, String.valueOf(rowCount));
        return rowCount;
    }
}
