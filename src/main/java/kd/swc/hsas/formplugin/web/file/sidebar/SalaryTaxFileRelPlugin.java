/*
 * Manages the links between one salary file and its tax files, inside a sidebar or an employee
 * related-info view. Each time data is bound, the refresh button is pressed or the show-expired
 * flag changes, showFormView loads the link list into one panel when matching rows exist, or an
 * empty page into another panel when none do. The new and modify buttons open a tax file picker,
 * and closedCallBack saves the chosen link. Delete asks for confirmation first, and
 * confirmCallBack removes the links. The page cache carries state between these steps: the list
 * page id, the link being replaced, and the ids chosen for deletion.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案所属税务档案插件
 */
public class SalaryTaxFileRelPlugin extends AbstractFormPlugin {
    /**
     * Logs the failure message whenever a link save or delete returns an unsuccessful result.
     */
    private static Log log = LogFactory.getLog(SalaryTaxFileRelPlugin.class);
    /**
     * Container key of the panel that hosts the embedded link list. The same key also names the
     * page cache entry and the custom parameter that hold that list's page id.
     */
    private static final String FLEX_LIST = "contentlistflexpanelap";
    /**
     * Container key of the panel that shows the empty-data page when the salary file has no
     * matching link rows.
     */
    private static final String FLEX_EMPTY = "contentemptyflexpanelap";
    public static final String TOOL_BAR_AP = "toolbarap";
    public static final String BAR_REFRESH = "bar_refresh";
    public static final String BAR_NEW = "donothing_new";
    public static final String BAR_DELETE = "donothing_del";
    public static final String BAR_MODIFY = "donothing_modify";
    /**
     * Model field whose boolean value decides whether rows outside status "C" are included in the
     * list.
     */
    private static final String IS_SHOW_EXPIRE = "isShowExpire";
    public static final String ITC_TAX_FILE_F7_ADD = "itc_taxfilef7_add";
    public static final String ITC_TAX_FILE_F7_MODIFY = "itc_taxfilef7_modify";
    public static final String CONFIRM_BTN_CANCEL = "Cancel";
    public static final String HSAS_SALARY_TAX_FILE_REL_DELETE = "hsas_salarytaxfilerel_delete";
    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加事件监听
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the list or the empty page before every bind, so the panel matches the current
        // data each time the form is shown.
        this.showFormView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The show-expired checkbox reloads the panel, because the status filter depends on its
        // value.
        if ("isshowexpire".equals(name)) {
            this.showFormView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String itemKey = operate.getOperateKey();
        IFormView view = this.getView();
        // 刷新
        if (BAR_REFRESH.equals(itemKey)) {
            // Refresh returns before the salary file checks, so it still works when the file is
            // missing or discarded.
            this.showFormView();
            return;
        }
        // 用来显示提示消息的view
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFile;
        // 有可能是在侧边栏，也有可能是在员工附加信息
        DynamicObject dataEntity;
        // When the plugin sits in the employee related-info view, the salary file comes from that
        // parent's model, and messages are shown on the parent. Otherwise the file id comes from
        // this view's custom parameters, and messages stay here.
        if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
            dataEntity = parentView.getModel().getDataEntity();
            salaryFile = dataEntity.getDynamicObject("salaryfile");
        } else {
            parentView = this.getView();
            salaryFile = this.getSalaryFileFromParam();
        }
        if (salaryFile == null) {
            parentView.showTipNotification(ResManager.loadKDString("\u8be5\u6863\u6848\u5df2\u88ab\u5220\u9664\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002",
                "SalaryFileTaxAddNewPlugin_35", "swc-hsas-formplugin", new Object[0]));
            // The notification was raised on parentView, which may not be this view, so its
            // pending actions are pushed explicitly to reach the client.
            this.getView().sendFormAction(parentView);
            return;
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // 重新加载薪资档案所需字段
        salaryFile = dataServiceHelper.generateDynamicObject(salaryFile.getLong("id"),
            "id,name,masterid,payrollregion,status,bsed,bsled,person");
        DynamicObject person = salaryFile.getDynamicObject("person");
        if (person == null) {
            parentView.showTipNotification(ResManager.loadKDString("\u8be5\u6863\u6848\u5bf9\u5e94\u7684\u8ba1\u85aa\u4eba\u5458\u4e0d\u5b58\u5728\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002",
                "SalaryFileTaxAddNewPlugin_36", "swc-hsas-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // 如果是废弃的档案不允许操作
        if ("E".equals(salaryFile.get("status"))) {
            parentView.showTipNotification(ResManager.loadKDString("\u8be5\u6863\u6848\u5df2\u5e9f\u5f03\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002",
                "SalaryFileTaxAddNewPlugin_13", "swc-hsas-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // 新建
        if (BAR_NEW.equals(itemKey)) {
            // 打开F7选择现有的税务档案引入
            this.openTaxFileF7(salaryFile, person, null);
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(view);
        // 删除和修改逻辑走下面
        String flexPanelPageId = null;
        // The embedded list's page id is stored here by showTargetList. It is absent when the
        // empty page is shown, and then the code falls through to the "select data" tip.
        flexPanelPageId = (String)this.getView().getFormShowParameter().getCustomParam("contentlistflexpanelap");
        // 需要选中一条数据
        if (!SWCStringUtils.isEmpty(flexPanelPageId)) {
            // 根据列表页面id获取列表
            IListView listView = (IListView)view.getView(flexPanelPageId);
            if (listView != null) {
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // 是否选中行
                if (!CollectionUtils.isEmpty(selectedRows)) {
                    // 删除
                    if (BAR_DELETE.equals(itemKey)) {
                        // 信息确认框提示
                        this.showDeleteConfirmMessage(salaryFile, selectedRows);
                        return;
                    }
                    // 修改
                    if (BAR_MODIFY.equals(itemKey)) {
                        // 是否只选中一条
                        if (selectedRows.size() > 1) {
                            parentView.showErrorNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u4fee\u6539\u64cd\u4f5c\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002",
                                "SalaryFileTaxAddNewPlugin_15", "swc-hsas-formplugin", new Object[0]));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // 选中的Id
                        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                        // 打开F7选择现有的税务档案引入，重新选择
                        this.openTaxFileF7(salaryFile, person, primaryKeyValue);
                    }
                    // Any button other than delete or modify, with rows selected, ends here
                    // without a message.
                    return;
                }
            }
        }
        // Reached when no list page id is stored, the list view is not found, or nothing is
        // selected.
        parentView.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
            "SalaryFileTaxAddNewPlugin_37", "swc-hsas-formplugin", new Object[0]));
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ITC_TAX_FILE_F7_ADD:
            case ITC_TAX_FILE_F7_MODIFY:
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                // A picker closed without a selection returns empty data, and nothing is saved.
                if (CollectionUtils.isEmpty(returnData)) {
                    return;
                }
                Long salaryFile = null;
                // 用来显示提示消息的view
                IFormView parentView = this.getView().getParentView();
                // Resolves the salary file id the same way beforeDoOperation does. The fallback
                // path parses the "salaryfileid" value of the custom variables as a long.
                if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
                    DynamicObject dataEntity = parentView.getModel().getDataEntity();
                    salaryFile = dataEntity.getLong("salaryfile.id");
                } else {
                    Map<String, Object> customVariables =
                        (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("customvariables");
                    String salaryFileId = String.valueOf(customVariables.get("salaryfileid"));
                    salaryFile = Long.parseLong(salaryFileId);
                }
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                Long oldRelId = null;
                String opKey = null;
                String opName;
                if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                    // Reads the id of the link being replaced, which openTaxFileF7 cached as a
                    // string before opening the picker. The add path leaves oldRelId null.
                    oldRelId = Long.valueOf(this.getPageCache().get("oldRelId"));
                    opName = ResManager.loadKDString("\u53d8\u66f4\u5173\u8054\u5173\u7cfb", "SalaryTaxFileRelPlugin_1", SWC_HSAS_FORM_PLUGIN);
                    opKey = BAR_MODIFY;
                } else {
                    opName = ResManager.loadKDString("\u65b0\u589e\u5173\u8054\u5173\u7cfb", "SalaryTaxFileRelPlugin_2", SWC_HSAS_FORM_PLUGIN);
                    opKey = BAR_NEW;
                }
                // Only the first returned row is used. The picker is created with the multi-select
                // flag set to false.
                Long taxFile = (Long)returnData.get(0).getPrimaryKeyValue();
                // 关联薪资档案与税务档案
                BaseResult<?> result =
                    SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile, salaryFile, oldRelId);
                if (!result.isSuccess()) {
                    log.error("SalaryTaxFileRelPlugin.closedCallBack,opName:{},Message:{}", opName,
                        result.getMessage());
                    this.getView().showErrorNotification(result.getMessage());
                }else {
                    // After a swap, the selected row no longer matches an active link, so the
                    // selection is cleared before the list is rebuilt.
                    if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                        // 清除列表下方当前的选择
                        this.clearRelSelection();
                    }
                    // The operation log records "new" or "modify" under the localized name chosen
                    // above, and only after a successful save.
                    SWCOpLogServiceHelper.addOpLog(this.getView(), opKey, null,
                        new MultiLangEnumBridge("{0}\u6210\u529f", "SalaryTaxFileRelPlugin_3", SWC_HSAS_FORM_PLUGIN),
                        new String[] {opName});
                    this.showFormView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the selection in the embedded list found by the page id that showTargetList put in
     * the page cache. If no list view exists under that id, it does nothing.
     */
    public void clearRelSelection() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 取列表页面id
        String flexListId = (String)pageCache.get(FLEX_LIST, String.class);
        IListView listView = (IListView)this.getView().getView(flexListId);
        if (listView != null) {
            listView.clearSelection();
            this.getView().sendFormAction(listView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String resultValue = messageBoxClosedEvent.getResultValue();
        // 取消不会操作（结果值是按钮的数值，所以也按按钮判断）
        if (CONFIRM_BTN_CANCEL.equals(resultValue) || MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }
        if (HSAS_SALARY_TAX_FILE_REL_DELETE.equals(messageBoxClosedEvent.getCallBackId())) {
            String opName = ResManager.loadKDString("\u5220\u9664", "SalaryTaxFileRelPlugin_0", "swc-hsas-formplugin", new Object[0]);
            // The ids were cached as a JSON array by showDeleteConfirmMessage just before the
            // confirm box opened. An empty or missing list deletes nothing.
            List<Long> deleteRelIds = JSONArray.parseArray(this.getPageCache().get("deleteRelIds"), Long.class);
            if (CollectionUtils.isEmpty(deleteRelIds)) {
                return;
            }
            BaseResult<Object> result = SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(deleteRelIds);
            if (!result.isSuccess()) {
                log.error("SalaryTaxFileRelPlugin.confirmCallBack,opName:{},Message:{}", opName, result.getMessage());
                this.getView().showErrorNotification(result.getMessage());
            } else {
                // The selection is cleared first, because the rows it pointed at have just been
                // deleted. The panel is then rebuilt, and the log is written after that.
                this.clearRelSelection();
                this.showFormView();
                SWCOpLogServiceHelper.addOpLog(this.getView(), "donothing_del", null,
                    new MultiLangEnumBridge("{0}\u6210\u529f", "SalaryTaxFileRelPlugin_3", "swc-hsas-formplugin"),
                    new String[] {opName});
            }
        }
    }

    /**
     * 获取计薪人员
     */
    private DynamicObject getPersonFileFromParam() {
        // Takes the person id that PersonHelper derives from this view and loads that hsas_person
        // record. It returns null when no id is found.
        Long personId = PersonHelper.getPersonId(getView());
        if (personId != null) {
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_person");
            return dataServiceHelper.loadSingle(personId);
        }
        return null;
    }

    /**
     * 从自定义参数中获取薪资档案
     */
    private DynamicObject getSalaryFileFromParam() {
        // Returns null when the custom variables or their "salaryfileid" entry are absent. The
        // callers treat null as a missing file.
        Map<String, Object> customVariables =
            (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("customvariables");
        if (customVariables != null) {
            Object pk = customVariables.get("salaryfileid");
            if (pk != null) {
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                return dataServiceHelper.queryOne(pk);
            }
        }
        return null;
    }

    /**
     * 展示页面内容
     */
    private void showFormView() {
        // 是否展示停缴数据
        DynamicObject entity = this.getModel().getDataEntity();
        // Passed on to the list as isShowStopTax and to getListFilters, which drops the status
        // filter when it is set.
        boolean isShowExpire = entity.getBoolean(IS_SHOW_EXPIRE);
        // 取得当前选中的侧边栏，获取其页面
        String pageName =
            (String)this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        // 用来显示提示消息的view
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFileObj;
        if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
            salaryFileObj = parentView.getModel().getDataEntity().getDynamicObject("salaryfile");
        } else {
            salaryFileObj = this.getSalaryFileFromParam();
            parentView = this.getView();
        }
        // 是否存在
        if (salaryFileObj == null) {
            // 如果不存在，就取提示消息
            parentView.showTipNotification(ResManager.loadKDString("\u8be5\u6863\u6848\u5df2\u5e9f\u5f03\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002",
                "SalaryFileTaxAddNewPlugin_13", "swc-hsas-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        IFormView view = this.getView();
        // The existence check uses the same filters as the list, so the empty page appears exactly
        // when the list would have no rows. Only one of the two panels is left visible.
        if (this.isContainData(pageName, salaryFileObj, isShowExpire)) {
            // 有数据，先加载页面
            this.showTargetList(pageName, salaryFileObj, isShowExpire);
            view.setVisible(false, FLEX_EMPTY);
            // 把查询到的分录列表可见
            view.setVisible(true, FLEX_LIST);
        } else {
            // 没有数据，展示无数据页面
            this.showEmptyPage();
            // 隐藏数据列表
            view.setVisible(false, FLEX_LIST);
            // 显示空白页的flexPanel
            view.setVisible(true, FLEX_EMPTY);
        }
    }

    /**
     * 查询isContainData是否存在数据
     */
    private boolean isContainData(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        // Runs a plain existence query on the pageName entity. It does not load any rows.
        List<QFilter> qFilters = this.getListFilters(pageName, salaryFileObj, isShowLogicDelete);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
        return serviceHelper.isExists(qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取builtlist过滤器
     */
    private List<QFilter> getListFilters(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        // Filters used for both the existence check and the list: rows of this salary file, in
        // status "C" unless expired rows are to be shown.
        List<QFilter> qFilters = new ArrayList<>(3);
        // 薪资档案过滤
        qFilters.add(new QFilter("salaryfile.id", "=", salaryFileObj.get("id")));
        // 排除 废弃的
        if (!isShowLogicDelete) {
            // Example: with the flag false the query has two conditions, salaryfile.id equal to
            // the file id and status equal to "C". With the flag true only the salary file
            // condition remains.
            qFilters.add(new QFilter("status", "=", "C"));
        }
        return qFilters;
    }

    /**
     * 展示指定pageName的列表
     * 
     * @param pageName 列表名
     * @param isStopTax 是否显示已停缴
     */
    private void showTargetList(String pageName, DynamicObject salaryFileObj, boolean isStopTax) {
        IFormView view = this.getView();
        // With an empty page name or no salary file, nothing opens, and the stored list page id
        // keeps its previous value.
        if (!SWCStringUtils.isEmpty(pageName) && null != salaryFileObj) {
            ListShowParameter showParameter = new ListShowParameter();
            // 设置打开方式
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 添加到指定的panel
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            // 列表单据
            showParameter.setFormId("hsbp_nosearch_list");
            // 页面标识
            showParameter.setBillFormId(pageName);
            // 非查找模式
            showParameter.setLookUp(false);
            // 不显示过滤面板
            showParameter.setCustomParam("nofilter", Boolean.TRUE);
            // 薪资档案所属计薪区域id
            showParameter.setCustomParam("regionId", salaryFileObj.getLong("payrollregion.id"));
            // 是否显示 已停缴记录
            showParameter.setCustomParam("isShowStopTax", isStopTax);
            // 设置过滤条件
            List<QFilter> qFilters = this.getListFilters(pageName, salaryFileObj, isStopTax);
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // 配置过滤条件
            listFilterParameter.setQFilters(qFilters);
            // 按创建时间排序
            listFilterParameter.setOrderBy("createtime asc");
            // 打开列表
            view.showForm(showParameter);
            // 记录列表页面的Id
            SWCPageCache pageCache = new SWCPageCache(view);
            // The page id is kept in two places. The page cache copy serves clearRelSelection. The
            // form show parameter copy, persisted by cacheFormShowParameter, is what
            // beforeDoOperation reads on later requests.
            pageCache.put(FLEX_LIST, showParameter.getPageId());
            view.getFormShowParameter().setCustomParam(FLEX_LIST, showParameter.getPageId());
            view.cacheFormShowParameter();
        }
    }

    /**
     * Loads the standard view-data empty page into the empty-data container. Visibility is set by
     * the caller.
     */
    private void showEmptyPage() {
        // 打开空白页
        IFormView view = this.getView();
        DefaultEmptyPage defaultEmptyPage =
            new DefaultEmptyPage(DefaultEmptyPageEnum.VIEW_DATA_PAGE_TYPE, FLEX_EMPTY, ShowType.InContainer);
        view.showForm(defaultEmptyPage.getFormShowParameter());
    }

    /**
     * 打开TaxFileF7选择框，新增、编辑
     */
    public void openTaxFileF7(DynamicObject salaryFile, DynamicObject person, Object primaryKeyValue) {
        // 打开税务档案选择列表
        ListShowParameter showListForm =
            ShowFormHelper.createShowListForm("hsas_taxfilef7", false);
        // 修改
        if (primaryKeyValue != null) {
            showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_MODIFY));
            // 记录老的选择
            this.getPageCache().put("oldRelId", String.valueOf(primaryKeyValue));
        } else {
            showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_ADD));
        }
        // 查询当前的薪资档案是否选择了税务档案，需要进行排除
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        List<QFilter> filtersRel = new ArrayList<>(2);
        filtersRel.add(new QFilter("salaryfile.id", "=", salaryFile.get("id")));
        // 排除已经停缴了的
        filtersRel.add(new QFilter("status", "=", "C"));
        DynamicObject[] query = serviceHelper
            .query("taxfile", filtersRel.toArray(new QFilter[0]));
        if (!SWCArrayUtils.isEmpty(query)) {
            Long[] excludeIds = new Long[query.length];
            for (int i = 0; i < query.length; i++) {
                excludeIds[i] = query[i].getLong("taxfile");
            }
            showListForm.setCustomParam("excludeIds", excludeIds);
        }
        // 薪资档案所属计薪区域id
        showListForm.setCustomParam("regionId",
            salaryFile.get("payrollregion.id"));
        // 设置人员参数
        showListForm.setCustomParam("personId", person.get("id"));
        this.getView().showForm(showListForm);
    }

    /**
     * 显示删除消息
     */
    private void showDeleteConfirmMessage(DynamicObject salaryFile, ListSelectedRowCollection selectedRows) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        QFilter[] filtersRel = new QFilter[3];
        filtersRel[0] = new QFilter("salaryfile.id", "=", salaryFile.get("id"));
        // 排除已经停缴了的
        filtersRel[2] = new QFilter("status", "=", "C");
        Set<Long> deleteIds =
            selectedRows.stream().map(e -> (Long)e.getPrimaryKeyValue()).collect(Collectors.toSet());
        // The selected ids are cached before the query, because the confirm callback runs in a
        // later request and can only read them from here.
        this.getPageCache().put("deleteRelIds", JSONArray.toJSONString(deleteIds));
        DynamicObject[] ids = serviceHelper.query("id", filtersRel);
        String confirmMsg;
        // When the file has no active links at all, the general irreversible-delete text is used.
        if (SWCArrayUtils.isEmpty(ids)) {
            confirmMsg = ResManager.loadKDString("\u5220\u9664\u9009\u4e2d\u7684\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u8981\u5220\u9664\u8be5\u8bb0\u5f55\uff1f",
                "SalaryFileTaxAddNewPlugin_16", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }
        Set<Long> existIds = Arrays.stream(ids).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // The active link ids left after removing the selected ones. Example: active {1, 2} with
        // {1, 2} selected leaves an empty set and the second text. Selecting only {1} leaves {2}
        // and the general text.
        existIds.removeAll(deleteIds);
        // 删除后不再有任何关联记录
        if (existIds.isEmpty()) {
            confirmMsg = ResManager.loadKDString("\u5220\u9664\u8be5\u8bb0\u5f55\u540e\uff0c\u5f53\u524d\u85aa\u8d44\u6863\u6848\u5c06\u4e0d\u518d\u5173\u8054\u4efb\u4f55\u4e2a\u7a0e\u6863\u6848\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "SalaryFileTaxAddNewPlugin_17", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }
        confirmMsg = ResManager.loadKDString("\u5220\u9664\u9009\u4e2d\u7684\u8bb0\u5f55\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u8981\u5220\u9664\u8be5\u8bb0\u5f55\uff1f",
            "SalaryFileTaxAddNewPlugin_16", "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
    }
}
