/*
 * Drives the salary file list for hsas_salaryfile. It hides columns and swaps the toolbar
 * depending on whether the view shows current data or history, checks and routes operations, fills
 * filter combos with payroll groups the user may see, and opens related forms. Operations are
 * checked in beforeDoOperation, which may cancel them; afterDoOperation then opens forms or starts
 * work; closedCallBack handles each popup's result by the action id given to its CloseCallBack.
 * Updating pay settings takes two rounds: the first call opens a confirm dialog, and the callback
 * runs the operation again with a second-confirm option. The page cache carries the manual-modify
 * flag and the chosen org between these handlers, and the initArgs field lets a search click
 * rebuild the filter combos.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案-列表插件
 */
public class SalaryFileList extends AbstractListPlugin {
    /**
     * Logger written to by isNoPermBtnHide when the app parameter or its flag is missing.
     */
    private static final Log log = LogFactory.getLog(SalaryFileList.class);

    /**
     * 新增个税档案回调标识
     */
    public static final String ADD_NEW_TAX = "addnewtax";

    /**
     * Resource project name; it equals the literal passed to every ResManager.loadKDString call in
     * this class.
     */
    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    /**
     * 查看薪资档案历史操作
     */
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";

    /**
     * Logger for the filter input in setFilter and the trace steps of the number hyperlink.
     */
    private static final Log LOGGER = LogFactory.getLog(SalaryFileList.class);

    /**
     * 处理数据限制
     */
    private static final String DATA_LIMIT_SHOW_PROCESS = "1000";

    /**
     * 是否二次确认
     */
    private static final String ISSECONDCONFIRM = "isSecondConfirm";

    /**
     * Key of the pay setting update operation; beforeDoOperation, afterDoOperation and
     * closedCallBack match the same literal by value.
     */
    private static final String OP_DONOTHING_UPDATEPAYSETTING = "donothing_updatepaysetting";

    /**
     * Shared, stateless query helper for salary files; the addcert callback uses it to map
     * selected file ids to person index ids.
     */
    private static final SWCDataServiceHelper FILE_SERVICE_HELPER = new SWCDataServiceHelper("hsas_salaryfile");

    /**
     * Arguments from the latest filterContainerInit call, kept so filterContainerSearchClick can
     * run the init again and refill the payroll group combo for the newly chosen org; null until
     * the platform first calls init.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * 判断是否有个税档案新增权限
     *
     * @return
     */
    private boolean hasTaxPerm() {
        return SalaryTaxFileRelViewHelper.hasTaxFileAddPerm();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These controls are hidden in every list mode, before the columns are built.
        getView().setVisible(Boolean.FALSE, "deletehisbtn", "confirmchange", "listoperatecol");
        // Column removal has to happen here, while the column list in args can still be changed.
        this.hideCol(args);
        this.createBillListHisBtnBar();
    }

    /**
     * Acts only on the history list: it swaps its toolbar for export, export details, refresh and
     * exit buttons. Their operation keys are exactly the ones beforeDoOperation lets through on a
     * history list. A current list keeps its toolbar as configured.
     */
    private void createBillListHisBtnBar() {
        IFormView view = this.getView();
        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());
        if (isHisList) {
            Container toolBar = (Container)view.getControl("toolbarap");
            // A form layout without this toolbar leaves nothing to rebuild, so the method quits.
            if (toolBar == null) {
                return;
            }

            // The hidden standard refresh and close buttons are replaced by the generated ones
            // below.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblrefreshhis", "tblclosehis"});
            // Controls under these keys are deleted before the new ones are added, so the added
            // buttons do not sit beside existing controls with the same keys.
            toolBar.deleteControls(new String[]{"tblrefreshhis", "tblclosehis", "export", "exportdetails", "baritemap_refresh", "tblclosehisnew"});
            // Collects the control maps from the three gen methods in the order export, export
            // details, refresh, exit; four entries in all.
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
            this.genExportBtn(items);
            this.genRefreshBtn(items);
            this.genCloseBtn(items);
            toolBar.addControls(items);
        }
    }

    /**
     * Appends two buttons: one bound to exportlistbyselectfields and one bound to exportdetails,
     * to view earlier export results.
     */
    private void genExportBtn(List<Map<String, Object>> items) {
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("export");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("导出数据", "SalaryFileList_24", "swc-hsas-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("exportlistbyselectfields");
        items.add(confirmChangeBtn.createControl());
        BarItemAp exportdetailsBtn = new BarItemAp();
        exportdetailsBtn.setKey("exportdetails");
        exportdetailsBtn.setName(new LocaleString(ResManager.loadKDString("查看导出结果", "SalaryFileList_25", "swc-hsas-formplugin", new Object[0])));
        exportdetailsBtn.setOperationKey("exportdetails");
        items.add(exportdetailsBtn.createControl());
    }

    /**
     * Appends a refresh button keyed baritemap_refresh and bound to the refresh operation.
     */
    private void genRefreshBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "FormulaSettingEdit_33", "swc-hsas-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Appends the exit button under the new key tblclosehisnew, bound to the close operation.
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "FormulaSettingEdit_34", "swc-hsas-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    /**
     * Drops columns from the list before it renders. The salary file status column goes from the
     * current list when audit is on for hsas_salaryfile. The versionsource column goes from any
     * list that is not the current list.
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        // The iterator's own remove is used so columns can be deleted during the walk without a
        // ConcurrentModificationException.
        Iterator<IListColumn> it = columnList.iterator();
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");

        while (it.hasNext()) {
            IListColumn col = (IListColumn) it.next();
            String fieldKey = col.getListFieldKey();
            // Example: with audit on and the current list shown, salaryfile.status is removed.
            // With audit off, filterContainerInit may add a status filter column in its place.
            if (needAudit && isCurrList && "salaryfile.status".equals(fieldKey)) {
                it.remove();
            }

            // The two conditions are separate checks, so a column can match at most one of them
            // and is removed once.
            if (!isCurrList && "versionsource".equals(fieldKey)) {
                it.remove();
            }
        }

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        boolean hasPerm = this.hasTaxPerm();
        boolean noPermBtnHide = this.isNoPermBtnHide();
        this.getPageCache().put("hastaxfileperm", String.valueOf(hasPerm));
        if (!"hsas_apphome".equals(this.getView().getFormShowParameter().getParentFormId())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"taxfilegroup", "newmainjobfile"});
        } else if (!((ListShowParameter) this.getView().getFormShowParameter()).isLookUp() && (hasPerm || !noPermBtnHide)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"taxfilegroup"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"taxfilegroup"});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // On a history list only the four toolbar operations and any operation whose key contains
        // "ext" may run. Example: delete is cancelled on a history list, while refresh passes into
        // the switch below.
        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());
        List<String> hisOpList = new ArrayList<>(4);
        hisOpList.add("exportlistbyselectfields");
        hisOpList.add("exportdetails");
        hisOpList.add("refresh");
        hisOpList.add("close");
        if (isHisList && !hisOpList.contains(operKey) && !operKey.contains("ext")) {
            args.setCancel(true);
        } else {
            ListSelectedRowCollection selectedRows;
            switch (operKey) {
                // Delete runs in batches of 1000 rows through the option set by getProgressBar.
                case "donothing_delete":
                    this.getProgressBar(formOperate);
                    break;
                // Creating a tax file needs the add permission, exactly one selected row, a salary
                // file that still exists, a status other than E, and a payroll country that has
                // tax calculation turned on. Each failed check shows a message and cancels. When
                // all pass, afterDoOperation opens the tax file form.
                case "donothing_newtaxfile":
                    if (!this.hasTaxPerm()) {
                        this.getView().showTipNotification(ResManager.loadKDString("您没有“人员个税档案”的“新增”权限。", "SalaryFileTaxAddNewPlugin_34", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    selectedRows = ((IListView) this.getView()).getSelectedRows();
                    if (selectedRows.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_37", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        if (selectedRows.size() > 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量创建人员个税档案，请选择一条记录。", "SalaryFileTaxAddNewPlugin_14", "swc-hsas-formplugin", new Object[0]));
                            args.setCancel(true);
                        } else {
                            // The primary key is read again from the database because the list row
                            // may point to a file deleted since the list loaded; a null result
                            // means the file is gone.
                            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                            DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValue);
                            if (dynamicObject == null) {
                                this.getView().showErrorNotification(ResManager.loadKDString("所选薪资档案已失效，请重新选择。", "SalaryFileTaxAddNewPlugin_20", "swc-hsas-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }

                            String status = dynamicObject.getString("status");
                            if ("E".equals(status)) {
                                // The code of status E is turned into its display name for the
                                // message. The status property's combo items are scanned for a
                                // matching value; if none matches, the name stays empty.
                                String statusDesc = "";
                                ComboProp statusProp = (ComboProp) dynamicObject.getDataEntityType().getProperties().get("status");
                                List<ValueMapItem> comboItems = statusProp.getComboItems();
                                Iterator<ValueMapItem> comboItemIterator = comboItems.iterator();

                                while (comboItemIterator.hasNext()) {
                                    ValueMapItem comboItem = comboItemIterator.next();
                                    if (comboItem.getValue().equals(status)) {
                                        statusDesc = comboItem.getName().getLocaleValue();
                                    }
                                }

                                // Locale.ROOT keeps the %s substitution from depending on the
                                // server's default locale.
                                this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("薪资档案状态为%s，不允许新增人员个税档案。", "SalaryFileTaxAddNewPlugin_21", "swc-hsas-formplugin", new Object[0]), statusDesc));
                                args.setCancel(true);
                            }

                            // The file's payroll region id is passed as the country id, and its
                            // localized name goes into the message when the service is off.
                            Boolean calEnable = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(dynamicObject.getLong("payrollregion.id"));
                            if (!calEnable) {
                                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("国家/地区“{0}”没有启用个税云服务，无法新增该国家/地区的人员个税档案。", "SalaryFileList_23", "swc-hsas-formplugin", new Object[0]), dynamicObject.getLocaleString("payrollregion.name")));
                                args.setCancel(true);
                            }
                        }
                    }
                    break;
                // Opens salary file history through the history list parameters and overrides the
                // form id so the history shows in the salary file tree list layout.
                case "donothing_salaryfilehis":
                    String caption = ResManager.loadKDString("人员薪资档案历史", "SalaryFileList_19", "swc-hsas-formplugin", new Object[0]);
                    ListShowParameter showParam = BaseDataHisHelper.getOpenHisListPageParam(this.getView(), "hsas_salaryfile", null, true, caption);
                    showParam.setFormId("hsas_salaryfiletreelist");
                    this.getView().showForm(showParam);
                    break;
                // The first call carries no isSecondConfirm option, so it opens the confirm dialog
                // and cancels itself. closedCallBack then runs the operation again with the option
                // set to btnok, and that call passes through to afterDoOperation.
                case "donothing_updatepaysetting":
                    String isSendConfirm = formOperate.getOption().getVariableValue("isSecondConfirm", "");
                    if (SWCStringUtils.isEmpty(isSendConfirm)) {
                        this.openUpdatePaySettingConfirmForm();
                        args.setCancel(true);
                    }
            }

            // The audit batch size is set after the switch, so it applies to audit on any list
            // that passes the history check.
            if ("audit".equals(formOperate.getOperateKey())) {
                formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // With no filter list there is nothing to add to or remove from, so the event is left
        // unchanged.
        if (qFilters == null) {
            return;
        }
        LOGGER.info("------------薪资档案-过滤----------------入参：{}", setFilterEvent.getQFilters());

        String hisinfolist = (String) this.getView().getFormShowParameter().getCustomParam("hisinfolist");
        if (SWCStringUtils.isNotEmpty(hisinfolist)) {
            qFilters.add(BaseDataHisHelper.getHisVerFilter());
            String orderBy = setFilterEvent.getOrderBy();
            if (SWCStringUtils.isNotEmpty(orderBy)) {
                orderBy = orderBy + ",bsed DESC";
                setFilterEvent.setOrderBy(orderBy);
            }
        }

        if (BaseDataHisHelper.isHisList(this.getView()) && this.getView().getFormShowParameter().getCustomParam("nofilter") == null) {
            QFilter qFilterStatus = new QFilter("salaryfile.status", "=", "C");
            qFilters.add(qFilterStatus);
        }

        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), qFilters);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = args.getOperateKey();
        switch (operKey) {
            // The new main job file button opens an empty salary file form with employment type A.
            case "donothing_newmainjobfile":
                this.openAddNewSingleSalaryFile("A");
                break;
            case "donothing_newtaxfile":
                this.openAddNewSingleTaxFile();
                break;
            // Clearing cancel-refresh makes the list reload once the delete finishes, so deleted
            // rows leave the view.
            case "donothing_delete":
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            // Only files the operation processed successfully are updated. Their ids are cast to
            // Long, a progress form sized to their count opens with its callback, and the update
            // runs under this page id. The manual-modify flag comes from the page cache; a missing
            // entry parses as false. The entry is then removed even when nothing succeeded, so a
            // later run cannot reuse it.
            case "donothing_updatepaysetting":
                OperationResult opResult = args.getOperationResult();
                if (!opResult.getSuccessPkIds().isEmpty()) {
                    List<Long> salaryFileList = (List) opResult.getSuccessPkIds().stream().map((data) -> (Long) data).collect(Collectors.toList());
                    UpdatePaySettingService service = new UpdatePaySettingService();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingupdateprog");
                    service.openUpdatePaySettingProgress(salaryFileList.size(), this.getView(), closeCallBack);
                    String isManuallyModify = this.getView().getPageCache().get("ismanuallymodify");
                    service.updatePaySetting(salaryFileList, this.getView().getPageId(), Boolean.valueOf(isManuallyModify));
                }

                this.getView().getPageCache().remove("ismanuallymodify");
                break;
            // Audit marks messages with the token filecertwarn. When the token is present, the
            // platform message is hidden if validation passed, and the text without the token is
            // shown as a success notice instead. Example: "filecertwarnDone" becomes "Done". A
            // message without the token is left to the platform.
            case "audit":
                OperationResult operationResult = args.getOperationResult();
                String message = operationResult.getMessage();
                if (SWCStringUtils.isNotEmpty(message) && message.contains("filecertwarn")) {
                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    if (validateResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }

                    String result = message.replace("filecertwarn", "");
                    this.getView().showSuccessNotification(result);
                    break;
                }
        }

    }

    /**
     * Checks the user's permission to update pay settings, then looks for a running batch. The
     * hsas app cache value updatepaysettinglock equal to "1" means a run is under way, and the
     * user gets a wait tip. Otherwise the modal confirm form opens, and its result comes back to
     * closedCallBack as hsas_paysettingconfirm.
     */
    private void openUpdatePaySettingConfirmForm() {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "/UHMBBGZQ65X", "hsas_salaryfile", "HRQXX0165");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“人员薪资档案”的“更新发放设置”权限。", "SalaryFileList_18", "swc-hsas-formplugin", new Object[0]));
        } else {
            ISWCAppCache appCache = SWCAppCache.get("hsas");
            String updatStatus = (String) appCache.get("updatepaysettinglock", String.class);
            if ("1".equals(updatStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("发放设置批量更新中，请耐心等待。", "SalaryFileList_17", "swc-hsas-formplugin", new Object[0]));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hsas_paysettingconfirm");
                CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingconfirm");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Sets the batch size option of the given operation to 1000 and does nothing else.
     */
    private void getProgressBar(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", "1000");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String caption = null;
        switch (itemKey) {
            case "salarystd":
                this.openSubPageList("hsas_salarystd");
                break;
            case "paysetting":
                this.openSubPageList("hsas_paysetting");
                break;
            case "paysettinghis":
                caption = ResManager.loadKDString("薪资发放设置历史", "SalaryFileList_21", "swc-hsas-formplugin", new Object[0]);
                BaseDataHisHelper.openHisListPage(this.getView(), "hsas_paysetting", null, false, caption);
                break;
            case "itemgroup":
                this.openSubPageList("hsas_itemgrpcfg");
                break;
            case "itemgroupversion":
                caption = ResManager.loadKDString("项目资格组设置历史", "SalaryFileList_20", "swc-hsas-formplugin", new Object[0]);
                BaseDataHisHelper.openHisListPage(this.getView(), "hsas_itemgrpcfg", null, false, caption);
                break;
            default:
                // Keys are tested one after another rather than as alternatives. Example:
                // "addcertto50" splits into "" and "50", so num is 50; it does not equal
                // "addcert", so the F7 is not opened as well. The text after the prefix must parse
                // as an integer.
                if (itemKey.contains("addcertto")) {
                    int num = Integer.parseInt(itemKey.split("addcertto")[1]);
                    this.addCertToNum(num);
                }

                if (itemKey.equals("addcert")) {
                    this.openAddCertF7();
                }

                // An empty id list is passed to the cert check, and the certDetailMessage entry of
                // its msg map is shown as the reply.
                if (itemKey.equals("querycertnum")) {
                    List<Long> personIndexIds = new ArrayList<>(1);
                    Map<String, Object> resultMap = PersonCertCommonHelper.verifyCertForApply(personIndexIds);
                    Map<String, String> checkCountMap = (Map) resultMap.get("msg");
                    this.getView().showMessage(checkCountMap.get("certDetailMessage"));
                }

                // Asks the salary and social insurance services to update their cert details,
                // passing the literal arguments as given.
                if (itemKey.contains("updatecert")) {
                    SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "updateCertDetail", new Object[]{"518"});
                    SWCMServiceUtils.invokeSITService("sitbs", "ISITBSService", "updateCertDetail", new Object[]{"519"});
                }

                // Clears the modify lock held on the first selected salary file in the shared
                // dataMutex cache. The cache key joins account id, "_datalock_", entity id, "_"
                // and the mutex group id of the modify operation; the file id is the field removed
                // under that key. At least one row must be selected.
                if (itemKey.contains("releaselock")) {
                    String entityId = ((ListView) this.getView()).getBillFormId();
                    String accountId = RequestContext.get().getAccountId();
                    String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
                    String type = accountId + "_datalock_" + entityId + "_" + groupId;
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataMutex-pagecache", new DistributeCacheHAPolicy(true, true));
                    ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                    Object salaryFileId = selectedRows.get(0).getPrimaryKeyValue();
                    cache.remove(type, String.valueOf(salaryFileId));
                }
        }

    }

    /**
     * Opens a modal multi-select F7 of salary files, 960 by 580 pixels, with permission checks
     * applied. Files whose person index id already appears as a pid in hsbs_certdetail are left
     * out. The chosen rows return to closedCallBack as addcertCallBack.
     */
    private void openAddCertF7() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setShowTitle(false);
        formShowParameter.setHasRight(true);
        formShowParameter.setBillFormId("hsas_salaryfile");
        formShowParameter.setLookUp(true);
        formShowParameter.setMultiSelect(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addcertCallBack"));
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hsbs_certdetail");
        DynamicObject[] certDys = certHelper.query("pid", new QFilter[0]);
        Set<Long> certIds = Arrays.stream(certDys).map((dy) -> {
            return dy.getLong("pid");
        }).collect(Collectors.toSet());
        QFilter certFilter = (new QFilter("person.personindexid", "not in", certIds));
        formShowParameter.getListFilterParameter().getQFilters().add(certFilter);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Grants certs to persons until the count of existing certs plus new grants reaches num.
     * Candidates come from up to 6000 hsas_personhr person index ids that have neither a status C
     * salary file nor a cert. Example: 40 certs and num 50 allow at most 10 new ids. With 50 or
     * more certs, the loop stops at the first candidate and an empty list is passed. Candidates
     * come in hash set order, so which persons get picked is not set.
     */
    private void addCertToNum(int num) {
        SWCDataServiceHelper fserviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject[] fileDys = fserviceHelper.query("person.personindexid", new QFilter[]{qFilter});
        Set<Long> fileIndexIds = Arrays.stream(fileDys).map((dy) -> {
            return dy.getLong("person.personindexid");
        }).collect(Collectors.toSet());
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_personhr");
        DynamicObject[] personDys = serviceHelper.query("personindexid", new QFilter[0], null, 6000);
        Set<Long> personIndexIds = Arrays.stream(personDys).map((dy) -> {
            return dy.getLong("personindexid");
        }).collect(Collectors.toSet());
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hsbs_certdetail");
        DynamicObject[] certDys = certHelper.query("pid", new QFilter[0]);
        Set<Long> certIds = Arrays.stream(certDys).map((dy) -> {
            return dy.getLong("pid");
        }).collect(Collectors.toSet());
        List<Long> addIds = new ArrayList<>(16);
        Iterator<Long> personIterator = personIndexIds.iterator();

        while (personIterator.hasNext()) {
            Long id = personIterator.next();
            if (!fileIndexIds.contains(id) && !certIds.contains(id)) {
                // The limit is checked only when a candidate is found, so persons who already have
                // files or certs never end the loop.
                if (certDys.length + addIds.size() >= num) {
                    break;
                }

                addIds.add(id);
            }
        }

        SWCCertCommonHelper.updateCert("/UHMBBGZQ65X", "hsas_salaryfile", new ArrayList<>(addIds));
    }

    /**
     * Opens an empty salary file form as a modal, 1180 by 420 pixels, with the given employment
     * type and the permission item in both the standard and the custom HR parameters. The new
     * file's primary key returns to closedCallBack as addnew.
     */
    private void openAddNewSingleSalaryFile(String empType) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_salaryfile");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("420px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("emptype", empType);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customHREntityNumber", "hsas_salaryfile");
        showParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        SalaryTaxFileRelViewHelper.resetHeight(showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the salary file form as a taller modal for adding a tax file to the selected file. It
     * passes that file's id both as the salaryFileId parameter and as the primary key. It relies
     * on beforeDoOperation having ensured exactly one selected row. The result returns to
     * closedCallBack as addnewtax.
     */
    private void openAddNewSingleTaxFile() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_salaryfile");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("628px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnewtax"));
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Object salaryFileId = selectedRows.get(0).getPrimaryKeyValue();
        showParameter.setCustomParam("salaryFileId", salaryFileId);
        showParameter.setPkId(salaryFileId);
        showParameter.setCaption(ResManager.loadKDString("新增人员个税档案", "SalaryFileTaxAddNewPlugin_28", "swc-hsas-formplugin", new Object[0]));
        SalaryTaxFileRelViewHelper.resetHeight(showParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        switch (colKey) {
            case "number":
                LOGGER.info("SalaryFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SalaryFileList.billListHyperLinkClick.NUMBER begin...2");
                    this.openSalaryFileFormView(args);
                }
            default:
        }
    }

    private void openSalaryFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // Cancelling first stops the platform from opening its default form for the row; the code
        // below replaces it.
        hyperLinkClickArgs.setCancel(true);
        LOGGER.info("billListHyperLinkClick.NUMBER begin...3");
        // Throws a KDBizException with the no-permission tip when the user lacks the view
        // permission item, which stops the form from opening.
        this.checkSalaryFilePerm();
        LOGGER.info("billListHyperLinkClick.NUMBER begin...4");
        BillList list = (BillList) hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();
        LOGGER.info("billListHyperLinkClick.NUMBER begin...5");
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView(), this.getReadOnlyParam(pkId));
    }

    /**
     * Returns "true" or "false" as the read-only flag for the detail form. A missing file, or a
     * datastatus of -2 or -1, gives "true". Otherwise the method walks from this view up through
     * parent pages to the first hsas_filerightpage form and returns its isOnlyView parameter as
     * text. If that parameter is absent or no such form is found, it returns "false". Example: a
     * list inside that page opened with isOnlyView true gives "true".
     */
    private String getReadOnlyParam(Long pkId) {
        String customParam = "isOnlyView";
        IFormView view = this.getView();
        String readOnly = "false";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = helper.queryOne("datastatus", pkId);
        if (salaryFileDyobj == null) {
            return "true";
        } else {
            String datastatus = salaryFileDyobj.getString("datastatus");
            if (!"-2".equals(datastatus) && !"-1".equals(datastatus)) {
                do {
                    if (view == null) {
                        return readOnly;
                    }

                    FormShowParameter parameter = view.getFormShowParameter();
                    if ("hsas_filerightpage".equals(parameter.getFormId())) {
                        Object isOnlyView = parameter.getCustomParam(customParam);
                        if (isOnlyView == null) {
                            return readOnly;
                        }

                        return String.valueOf(isOnlyView);
                    }

                    // getViewNoPlugin returns the parent view; null at the top ends the loop.
                    view = view.getViewNoPlugin(parameter.getParentPageId());
                } while (view != null);

                return readOnly;
            } else {
                return "true";
            }
        }
    }

    /**
     * Checks the file view permission item for the current user before the detail form opens.
     */
    private void checkSalaryFilePerm() {
        if (!this.checkPermission("47150e89000000ac", "hsas_salaryfile")) {
            String message = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("档案查看", "SalaryFileList_2", "swc-hsas-formplugin", new Object[0]));
            throw new KDBizException(message);
        }
    }

    /**
     * The user id in the request context is a string and is parsed to a long for the permission
     * service.
     */
    private boolean checkPermission(String permItemId, String entityName) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", entityName, permItemId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        switch (closedCallBackEvent.getActionId()) {
            case "addnew":
                Long pkId = (Long) closedCallBackEvent.getReturnData();
                // A null or zero key means the add form closed without saving, so no detail view
                // opens.
                if (null != pkId && pkId != 0L) {
                    SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView());
                }
                break;
            case "addnewtax":
                // The tax form returns a DynamicObject; its taxfile and taxregion.id values feed
                // the tax file preview.
                Object taxFileId = closedCallBackEvent.getReturnData();
                if (!SWCObjectUtils.isEmpty(taxFileId)) {
                    DynamicObject taxFileTemp = (DynamicObject) closedCallBackEvent.getReturnData();
                    SalaryTaxFileRelViewHelper.showTaxFilePreview(taxFileTemp.getLong("taxfile"), taxFileTemp.getLong("taxregion.id"), 1, this.getView(), false);
                }
                break;
            case "hsas_paysettingconfirm":
                Map<String, Object> confirmReturnData = (Map) closedCallBackEvent.getReturnData();
                if (SWCObjectUtils.isEmpty(confirmReturnData)) {
                    return;
                }

                String opKey = (String) confirmReturnData.get("opkey");
                // Only the OK button goes on. The manual-modify flag is cached for
                // afterDoOperation, and the update runs again with isSecondConfirm set, which gets
                // it past the confirm check in beforeDoOperation.
                if ("btnok".equals(opKey)) {
                    boolean isManuallyModify = (Boolean) confirmReturnData.get("ismanuallymodify");
                    this.getView().getPageCache().put("ismanuallymodify", String.valueOf(isManuallyModify));
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isSecondConfirm", opKey);
                    this.getView().invokeOperation("donothing_updatepaysetting", option);
                }
                break;
            case "hsas_paysettingupdateprog":
                // When the progress form closes, its returned map is passed on to open the pay
                // setting list.
                UpdatePaySettingService service = new UpdatePaySettingService();
                service.openPaySettingList(this.getView(), (Map) closedCallBackEvent.getReturnData());
                break;
            case "addcertCallBack":
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                if (listSelectedRows == null) {
                    return;
                }

                // Selected primary keys are mapped to their files' person index ids; the set
                // removes duplicates before certs are granted.
                QFilter sFilter = new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues());
                DynamicObject[] fileDys = FILE_SERVICE_HELPER.query("person.personindexid", new QFilter[]{sFilter});
                Set<Long> indexIds = Arrays.stream(fileDys).map((dy) -> {
                    return dy.getLong("person.personindexid");
                }).collect(Collectors.toSet());
                SWCCertCommonHelper.updateCert("/UHMBBGZQ65X", "hsas_salaryfile", new ArrayList<>(indexIds));
                break;
            default:
                break;
        }

    }

    /**
     * Opens a list of formId in a new main tab, using either the salary file tree list layout or
     * the plain list. The page id is formId followed by the current page id, for example
     * hsas_salarystd plus page id P gives hsas_salarystdP.
     */
    private void openSubPageList(String formId, boolean isLeftTree) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (isLeftTree) {
            showParameter.setFormId("hsas_salaryfiletreelist");
        } else {
            showParameter.setFormId("bos_list");
        }

        String newPageId = formId + this.getView().getPageId();
        showParameter.setPageId(newPageId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the sub-list without the left tree.
     */
    private void openSubPageList(String formId) {
        this.openSubPageList(formId, false);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (fieldName.startsWith("payrollgroup")) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                BaseDataHisHelper.addHisCurrFilter(qFilter);
                String appId = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getAppId();
                QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_salaryfile", "payrollgroup");
                if (permFilter != null) {
                    qFilter.and(permFilter);
                }

                // The combo lists each loaded group's name as caption and its id as value.
                List<DynamicObject> groups = new ArrayList<>(10);
                String orgId = this.getPageCache().get("org.id");
                if (orgId != null) {
                    qFilter.and("org.id", "=", Long.valueOf(orgId));
                    DynamicObject[] groupArr = BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                    groups.addAll(Arrays.asList(groupArr));
                } else {
                    HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult();
                    List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        // 分批按有权限的组织加载薪资核算组
                        List<List<Long>> subList = Lists.partition(bosPermOrgIds, 10000);
                        for (List<Long> tempList : subList) {
                            QFilter groupFilter = new QFilter("org.id", "in", tempList);
                            DynamicObject[] groupArr = BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", new QFilter[]{qFilter, groupFilter});
                            groups.addAll(Arrays.asList(groupArr));
                        }
                    } else {
                        DynamicObject[] groupArr = BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                        groups.addAll(Arrays.asList(groupArr));
                    }
                }

                List<ComboItem> comboItems = new ArrayList<>(10);
                for (DynamicObject group : groups) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(group.getString("name")));
                    item.setValue(group.getString("id"));
                    comboItems.add(item);
                }

                commonFilterColumn.setComboItems(comboItems);
            }
        }

        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        boolean isExists = false;
        for (FilterColumn filterColumn : filterColumns) {
            if ("salaryfile.status".equals(filterColumn.getFieldName())) {
                isExists = true;
            }
        }

        // Adds a multi-select status filter on the current list when audit is off and no status
        // column exists yet. Its options are the status combo values except A and B, and it
        // defaults to C. The existence check keeps reruns from search clicks from adding it twice.
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        if (isCurrList && !needAudit && !isExists) {
            CommonFilterColumn filterColumn = new CommonFilterColumn();
            filterColumn.setFieldName("salaryfile.status");
            filterColumn.setCaption(new LocaleString(ResManager.loadKDString("档案状态", "SalaryFileList_26", "swc-hsas-formplugin", new Object[0])));
            // The status options come from the list's bound entity metadata and are copied, so the
            // removals below leave the cached metadata untouched.
            String billFormId = ((ListView) this.getView()).getListModel().getDataEntityType().getName();
            List<ComboItem> combos = new ArrayList<>();
            List<ValueMapItem> valueMapItemList = new ArrayList<>(((ComboProp) EntityMetadataCache.getDataEntityType(billFormId).getFields().get("status")).getComboItems());
            valueMapItemList.removeIf((item) -> {
                return "A".equals(item.getValue()) || "B".equals(item.getValue());
            });
            valueMapItemList.forEach((valueMapItem) -> {
                ComboItem item = new ComboItem();
                item.setCaption(valueMapItem.getName());
                item.setValue(valueMapItem.getValue());
                combos.add(item);
            });
            filterColumn.setComboItems(combos);
            List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
            defaultValues.add("C");
            filterColumn.setDefaultValues(defaultValues);
            filterColumn.setMulti(true);
            filterColumn.setMustInput(false);
            filterColumn.setCustom(true);
            filterColumns.add(filterColumn);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilters = filterValues.get("customfilter");
        if (customfilters != null) {
            String orgIdStr = null;
            List<Object> groupIdStrs = null;
            Map<String, List<Object>> filterItemGroup = null;

            for (Map<String, List<Object>> filterItem : customfilters) {
                String fieldName = filterItem.get("FieldName").get(0).toString();
                List<Object> item = filterItem.get("Value");
                if (fieldName.startsWith("org")) {
                    // An empty list or an empty first value counts as no choice.
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        orgIdStr = item.get(0).toString();
                        this.getPageCache().put(fieldName, orgIdStr);
                    } else {
                        this.getPageCache().remove(fieldName);
                    }
                }

                if (fieldName.startsWith("payrollgroup")) {
                    filterItemGroup = filterItem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        groupIdStrs = item;
                    }
                }
            }

            if (groupIdStrs != null && orgIdStr != null) {
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                BaseDataHisHelper.addHisCurrFilter(qFilter);
                qFilter.and("org", "=", Long.valueOf(orgIdStr));
                List<Object> groupIds = new ArrayList<>(groupIdStrs.size());
                groupIdStrs.forEach((idStr) -> {
                    groupIds.add(Long.valueOf(String.valueOf(idStr)));
                });
                // Group ids arrive as strings and are parsed to Long for the id in filter.
                qFilter.and("id", "in", groupIds);
                String appId = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getAppId();
                QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_salaryfile", "payrollgroup");
                if (permFilter != null) {
                    qFilter.and(permFilter);
                }

                // 所选核算组不属于所选组织时移除核算组过滤条件
                DynamicObject[] groups = BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                if (groups.length == 0) {
                    customfilters.remove(filterItemGroup);
                }
            }

            // Runs the stored init args again so the payroll group combo lists the groups of the
            // org just chosen.
            this.filterContainerInit(this.initArgs);
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        List<QFilter> empGroupFilters = args.getQfilters();
        switch (fieldName) {
            case "empgroup.id":
            case "empgroup.name":
                List<Long> empgoupIds = (List) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hsas"});
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            case "payrollgroup.id":
            case "payrollgroup.name":
                HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult();
                List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter groupFilter = new QFilter("org.id", "in", bosPermOrgIds);
                    empGroupFilters.add(groupFilter);
                }

                String orgId = this.getPageCache().get("org.id");
                if (orgId != null) {
                    QFilter groupFilter = new QFilter("org.id", "=", Long.valueOf(orgId));
                    empGroupFilters.add(groupFilter);
                }
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQFilters();
                List<Long> empgoupIds = (List) SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hsas"});
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
        }

    }

    /**
     * Reads the app parameter enable_nopermbtnhide for the current org from the parameter cache. A
     * missing parameter map or value counts as false; otherwise the stored value is cast to
     * Boolean.
     */
    private boolean isNoPermBtnHide() {
        String appId = "83bfebc8000037ac";
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        if (paramWhole == null) {
            log.info("SalaryFileList.isNoPermBtnHide paramWhole is null");
            return false;
        } else {
            Object isNoPermBtnHideObj = paramWhole.get("enable_nopermbtnhide");
            if (isNoPermBtnHideObj == null) {
                log.info("SalaryFileList.isNoPermBtnHide isNoPermBtnHideObj is null");
                return false;
            } else {
                return (Boolean) isNoPermBtnHideObj;
            }
        }
    }
}
