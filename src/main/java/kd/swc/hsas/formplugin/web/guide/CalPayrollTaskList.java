/*
 * Backs the payroll calculation task list page, including the picker (lookup) mode of the same
 * list. beforePackageData loads the set of tasks being calculated, and packageData reads that set
 * for each row of the calicon column. List filters and filter-field pickers are narrowed by
 * organisation permission. Operations are intercepted in beforeDoOperation: abandon asks for
 * confirmation and is re-invoked by confirmCallBack with a confirmed flag, and modify and copy are
 * checked before they go ahead. Add-by-template runs a loop: showTplF7 opens a template picker,
 * and closedCallBack dispatches either to clickTplF7 or back to showTplF7. Hyperlinks and the
 * request icon open related forms.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 新核算任务列表界面插件
 */
public class CalPayrollTaskList extends SWCDataBaseList {
    protected static final Log logger = LogFactory.getLog(CalPayrollTaskList.class);

    private static final String CALPERSONCOUNT = "calpersoncount";
    /**
     * Operation-option variable that marks a repeat abandon call; checkDataByAbandon sets it and
     * beforeDoOperation only checks whether it is present, not its value.
     */
    private static final String OPPARAM_CONFIRMED = "confirmed";
    /**
     * 完结
     */
    private static final String OP_FINISHTASK = "donothing_finish";
    /**
     * 撤销完结
     */
    private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";

    private static final String OP_ABANDON = "abandon";
    /**
     * 复制
     */
    private static final String OP_COPY = "copy";
    /**
     * 发布工资条
     */
    private static final String OP_RELEASESALARYSLIP = "donothing_release";
    /**
     * 撤回工资条
     */
    private static final String OP_RECOVERSALARYSLIP = "donothing_recover";
    /**
     * 按模板添加
     */
    private static final String OP_ADDBYTPL = "donothing_addbytpl";
    /**
     * Passed as the last argument of getPermOrgs when showTplF7 narrows the template picker by
     * organisation.
     */
    private static final String HRQXX0184 = "2B+PBVN2T9FW";
    /**
     * 快速创建
     */
    private static final String OP_QUICK_CREATE = "donothing_autocreate";
    /**未发布工资条的核算任务numbers*/
    private static final String UN_RELEASE_TASK_NUMBERS = "unreleasetasknumbers";
    /**
     * Close-callback id of the template picker; closedCallBack routes it to clickTplF7.
     */
    private static final String ACTION_ADD_BY_TPL = "action_add_by_tpl";
    /**
     * Close-callback id of a template form opened in view mode; when that form closes,
     * closedCallBack reopens the template picker.
     */
    private static final String ACTION_EXIT_TO_TPLF7 = "action_exit_to_tplf7";
    /** 核算请求图标 */
    private static final String KEY_CALREQUESTICON = "calrequesticon";
    /**
     * Column whose formatted value packageData sets to "1" for tasks that have a calculation in
     * progress.
     */
    private static final String KEY_CALICON = "calicon";

    /**
     * Ids of tasks with a calculation in progress, refilled by beforePackageData before each
     * packaging pass; it is null until the first pass, so packageData depends on that order.
     */
    private Set<Long> calingTasks;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Only a normal open is redirected to the hsas_caltasklist form; a lookup open keeps the
        // form it was given, so the picker mode stays as requested.
        if (!formShowParameter.isLookUp()) {
            formShowParameter.setFormId("hsas_caltasklist");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 给按钮添加鼠标左键点击监听
        this.addClickListeners(KEY_CALREQUESTICON);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 未启用成本核算时隐藏成本相关按钮
        getView().setVisible(CostHelper.isEnableCost(), "createcostallot", "viewcostallotdetail",
            "delcostallot", "viewFeedback");
    }


    public void beforePackageData(BeforePackageDataEvent e) {
        // The set is fetched once per packaging pass instead of once per row, and packageData
        // reads it for each row.
        calingTasks = CalRequestHelper.getCalingTask();

    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the calicon column is changed; every other column keeps its default formatted
        // value.
        switch (fieldKey) {
            case KEY_CALICON:
                DynamicObject rowData = e.getRowData();
                // For example, if the set holds 1001, the row with id 1001 shows "1" in this
                // column; any other row keeps its value unchanged.
                if (calingTasks.contains(rowData.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode the links open nothing, so clicking a link in the picker does not
        // navigate away.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The name link opens the calculation result list for the task; the viewdetailfield link
        // opens the task form itself.
        if (SWCStringUtils.equals("name", fieldName)) {
            this.clickNameHyperLink(args);
        } else if (SWCStringUtils.equals("viewdetailfield", fieldName)) {
            this.clickViewImageHyperLink(args);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // The caption is set only in lookup mode; the normal list keeps its own caption.
        if (listShowParameter.isLookUp()) {
            listShowParameter.setCaption(ResManager.loadKDString("薪资核算任务", "CalPayrollTaskList_16",
                    "swc-hsas-formplugin", new Object[0]));
        }
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            // The common organisation filter gets an empty default, so the first search is not
            // limited to the current organisation.
            if (filterColumn.getFieldName().equals("org.name")) {
                // 默认空值，搜索不依赖于当前组织
                filterColumn.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 过滤条件 过滤隐藏的核算任务
        List<QFilter> qFilters = event.getQFilters();
        // Appended to the filters already present, so tasks with hide set to true never appear in
        // the list whatever else the user filters on.
        QFilter filter = new QFilter("hide", "!=", true);
        qFilters.add(filter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Payroll group and payroll scene filter columns, by id or by name, get organisation
        // authorisation filters; filterContainerBeforeF7Select applies the same rule to their
        // pickers.
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters);
                break;
            case "calrule.name":
            case "calrule.id":
            	// For the calculation rule picker, a null result or full organisation permission
            	// adds no filter; otherwise a base-data filter for hsas_calrule limited to the
            	// permitted organisations is added.
            	HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
            			"29",
            			"/UHMBBGZQ65X",
            			"hsas_calpayrolltask", "47150e89000000ac");
            	if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            		filters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", hasPermOrgs, true));
            	}
            	break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IListView listview = (IListView) this.getView();
        // The selection is read once here; the modify and copy branches use it.
        ListSelectedRowCollection selectIdList = listview.getSelectedRows();
        RefObject<String> refObject;
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_ABANDON:
                refObject = new RefObject<>();
                // Only a call without the confirmed variable is cancelled and asks first; the
                // message counts the selected rows (for example 3 rows gives "3"). The repeat call
                // from checkDataByAbandon carries the variable and passes through.
                if (!formOperate.getOption().tryGetVariableValue(OPPARAM_CONFIRMED, refObject)) {
                    args.setCancel(true);
                    int num = args.getListSelectedData().size();
                    String message = String
                            .format(Locale.ROOT, ResManager.loadKDString(
                                    "选中的%d条记录废弃后将无法恢复，确定要废弃该记录吗？", "CalPayrollTaskList_1",
                                    "swc-hsas-formplugin", new Object[0]), num);
                    getView().showConfirm(message, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(OP_ABANDON));
                }
                break;
            case OP_ADDBYTPL:
                // The template picker opens, and the operation itself is not cancelled here.
                showTplF7();
                break;
            case OP_QUICK_CREATE:
                // Opens the quick-create popup through the payroll scene service.
                SWCPayRollSceneService.createInstance().openPopupOfF7Name(
                        "hsas_createcalpayrolltask", this,
                        null, false);
                break;
            case "modify":
                // 判断是否有异步添加核算人员的情况在执行，有则不允许进行修改
                args.setCancel(true);
                // The add-person progress check runs only when exactly one row is selected; more
                // than one row is rejected further down.
                if (selectIdList != null && selectIdList.size() == 1) {
                    ListSelectedRow listSelectedRow = selectIdList.get(0);
                    // The cache key is built from the task id, for example
                    // cache_addperson_key_1001; a cached entry whose status is not 2 blocks the
                    // edit.
                    CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(
                            String.format(Locale.ROOT, "cache_addperson_key_%s",
                                    listSelectedRow.getPrimaryKeyValue()),
                            CalPersonAddProgressInfo.class);
                    if (progressMap != null && 2 != progressMap
                            .getStatus()) {
                        String format = ResManager.loadKDString(
                                "%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskList_30",
                                "swc-hsas-formplugin", new Object[0]);
                        String errorMsg = String.format(Locale.ROOT, format,
                                listSelectedRow.getNumber());
                        getView().showErrorNotification(errorMsg);
                        break;
                    }
                }

                // With no selection the branch stops without any message, and with more than one
                // row it shows a tip instead of opening a form.
                int selectSize = SWCObjectUtils.isEmpty(selectIdList) ? 0 : selectIdList.size();
                if (selectSize > 1) {
                    // 不支持批量修改，请重新选择数据
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不支持批量修改，请重新选择数据", "CalPayrollTaskList_7",
                                    "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                if (selectSize == 0) {
                    break;
                }
                Object primaryKeyValue = selectIdList.get(0).getPrimaryKeyValue();
                // The status map supplies both the task type and the task status that the two
                // checks below use.
                Map<String, Object> map = CalPayrollTaskHelper
                        .getStatusMap((Long) primaryKeyValue);
                String taskType = (String) map.get("taskType");
                // 历史数据导入类型的核算任务不允许复制或修改
                if (SWCStringUtils.equals(taskType, "2")) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "历史数据导入类型的核算任务不允许复制或修改。", "CalPayrollTaskList_37", "swc-hsas-formplugin",
                            new Object[0]));
                    break;
                }
                // 已废弃的单据不允许修改
                String taskStatus = (String) map.get("taskstatus");
                // A task in the DISUSED state cannot be edited.
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算任务已废弃，无法修改。",
                            "CalPayrollTaskList_36", "swc-hsas-formplugin", new Object[0]));
                    break;
                }

                // The edit form is opened in edit status with from=modify, so it can tell that it
                // was opened from this list.
                BaseShowParameter parameter = SWCShowFormServiceHelper
                        .getBaseShowParameter(listview);
                parameter.setCustomParam("from", "modify");
                parameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(parameter);
                break;
            case "delete":
                super.beforeDoOperation(args);
                // Joined as "hsas_calrecord,hsas_caldetail" and passed to the delete operation
                // under the ignorerefentityids variable.
                StringJoiner ignoreEntityNames = new StringJoiner(",");
                ignoreEntityNames.add("hsas_calrecord");
                ignoreEntityNames.add("hsas_caldetail");
                formOperate.getOption().setVariableValue("ignorerefentityids",
                        ignoreEntityNames.toString());
                break;
            case OP_COPY:
                // Copy checks only the first selected row.
                String taskType1 = (String) CalPayrollTaskHelper.getStatusMap(
                        (Long) selectIdList.get(0).getPrimaryKeyValue()).get("taskType");
                // 历史数据导入类型的核算任务不允许复制或修改
                if (SWCStringUtils.equals(taskType1, "2")) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "历史数据导入类型的核算任务不允许复制或修改。", "CalPayrollTaskList_37", "swc-hsas-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // If the data-permission check for copy fails, an error names the operation and
                // the entity, and the copy is cancelled.
                if (!PayRollTaskService.checkDataPermission(
                        selectIdList.get(0).getPrimaryKeyValue(), OP_COPY)) {
                    String permItemName = PayrollTaskHelper
                            .getPermItemName(formOperate.getPermissionItemId());
                    String entityName = EntityMetadataCache
                            .getDataEntityType("hsas_calpayrolltask")
                            .getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。",
                                    "CalPayrollTaskNewEdit_10", "swc-hsas-formplugin", new Object[0]),
                            formOperate.getOperateName(), entityName, permItemName));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the abandon confirmation re-invokes abandon; Cancel leaves the earlier
        // cancelled call as it is.
        if (OP_ABANDON.equals(e.getCallBackId()) && e.getResult().equals(MessageBoxResult.Yes)) {
            this.checkDataByAbandon();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Each callback returns after dispatching, so the two actions never run together.
        if (ACTION_ADD_BY_TPL.equals(actionId)) {
            clickTplF7(event);
            return;
        }
        if (ACTION_EXIT_TO_TPLF7.equals(actionId)) {
            showTplF7();
            return;
        }
    }

    /**
     * 显示薪资核算任务模板
     */

    private void showTplF7() {
        // The template picker closes back to this plugin under ACTION_ADD_BY_TPL.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_caltasknewtplf7",
                false);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_BY_TPL));
        // 过滤条件操作
        List<QFilter> qFilters = new ArrayList<>(3);
        // 状态为审核状态
        QFilter qFilter = new QFilter("status", "=",
                "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        // 数据规则
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_caltasknewtpl", "47150e89000000ac");
        // A null data-rule result adds 1 != 1, which matches no row, so the picker shows no
        // templates. Otherwise each returned rule filter is ANDed in.
        if (authorizedDataRuleQFilter == null){
            qFilter.and("1", "!=", 1);
        } else {
            authorizedDataRuleQFilter.forEach(qFilter::and);
        }

        // 权限过滤
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_calpayrolltask", HRQXX0184);
        // As with the rule picker, a null result or full organisation permission adds nothing;
        // otherwise templates are limited to the permitted organisations.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            // 组织范围
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilter.and(permFilter);
        }
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // The picker receives calTask=true as a custom parameter.
        showParameter.setCustomParam("calTask", "true");
        this.getView().showForm(showParameter);
    }

    private void clickTplF7(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A row collection means templates were picked: only the first one is executed. A Long
        // means one template is to be viewed: it opens read-only in a new tab, and closing it
        // reopens the picker through ACTION_EXIT_TO_TPLF7.
        if (returnData instanceof ListSelectedRowCollection) {
            Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData)
                    .getPrimaryKeyValues();
            if (null != primaryKeyValues && primaryKeyValues.length > 0) {
                // 手动执行所选模板
                CalTaskNewTplHelper.manaulExcuteSch(getView(), primaryKeyValues[0]);
            }
        } else if (returnData instanceof Long) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(returnData);
            baseShowParameter.setShowTitle(false);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXIT_TO_TPLF7));
            baseShowParameter.setFormId("hsas_caltasknewtpl");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(baseShowParameter);
        }
    }

    private void checkDataByAbandon() {
        // 带确认标记重新执行废弃操作
        OperateOption op = OperateOption.create();
        // Only the presence of the variable matters to beforeDoOperation, so the value "true" is
        // not compared.
        op.setVariableValue(OPPARAM_CONFIRMED, "true");
        this.getView().invokeOperation(OP_ABANDON, op);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        switch (key) {
            case OP_FINISHTASK:
                // Finish refreshes the list only when the whole operation result reports success.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OP_REVOKEFINISHTASK:
                // Revoke-finish refreshes when more rows were selected than errors were reported.
                // For example, 3 selected with 1 error refreshes, but 2 selected with 2 errors
                // does not.
                if (selectIds != null && selectIds.size() > 0
                        && selectIds.size() > args.getOperationResult().getAllErrorOrValidateInfo()
                                .size()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击查看 薪资核算任务单据
     */
    private void clickViewImageHyperLink(HyperLinkClickArgs args) {
        // Cancelling the default link action lets this method decide which form opens.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        // The focused row's key is turned into a Long through its string form.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        // If the task no longer exists, an error is shown and no form opens.
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(pkId, formId);
        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        // 打开薪资核算任务表单
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);

        // The page id joins this list's page id, "form" and the task id, so each task gets its own
        // page id under this list.
        baseShowParameter.setPageId(getView().getPageId() + "form" + pkId);

        this.getView().showForm(baseShowParameter);
    }

    /**
     * 点击核算结果
     */
    private void clickNameHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        // The focused row key is the task id, and it is passed on to build the result list.
        Long enrollId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId, formId);

        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // A null from the helper gets the same "no longer exists" message as a deleted task.
        ListShowParameter showParameter = CalPayrollTaskHelper
                .getCalTableListForm(getView().getPageId(), enrollId);
        if (showParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }
        getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        // 控件标识
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_CALREQUESTICON:
                // 跳到计算请求列表
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }
}
