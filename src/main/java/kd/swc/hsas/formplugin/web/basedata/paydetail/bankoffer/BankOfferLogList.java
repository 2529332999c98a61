/*
 * Drives the bank offer log list. It narrows rows to log ids passed by the caller, pins two
 * columns, and hides row operation links by user and invalidation state. It also handles
 * operations: download and preview read the focused row's file URL. Result recording and
 * invalidation first count how many of the selected records the current user may act on, then open
 * modal entry dialogs. Those dialogs' close callbacks run the matching batch operation with the
 * entered text. Invalidation adds a confirmation box before its reason dialog. After a batch
 * operation, the default message is replaced by a success notice or a summary form, and the list
 * is refreshed.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 银行报表记录列表:
 */
public class BankOfferLogList extends AbstractListPlugin {

    /**
     * 结果记录
     */
    private static final String BANK_OFFER_RECORD = "donothing_record";
    /**
     * 批量操作：结果记录
     */
    private static final String OP_BANK_OFFER_RECORD = "batch_record";
    /**
     * 作废
     */
    private static final String BANK_OFFER_INVALID = "donothing_invalid";
    /**
     * 在线预览
     */
    private static final String BANK_OFFER_PREVIEW = "donothing_preview";
    /**
     * 下载
     */
    private static final String BANK_OFFER_DOWN = "donothing_down";
    /**
     * 批量操作：作废
     */
    private static final String OP_BANK_OFFER_INVALID = "batch_invalid";

    /**
     * 确认框回调标识：银行报盘记录作废第二次确认
     */
    private static final String CALLBACKID_BANKOFFERINVALIDSECOND = "callbackid_bankofferinvalidsecond";

    /**
     * 确认框回调标识：银行报盘记录作废原因录入
     */
    private static final String CALLBACKID_BANKOFFERINVALIDREASON = "callbackid_bankofferinvalidreason";

    /**
     * 确认框回调标识：银行报盘记录结果录入
     */
    private static final String CALLBACKID_BANKOFFERRECORD = "callbackid_bankofferrecord";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The caller may pass "defaultLogNumbers" as a list of ids. If it is absent, no extra
        // filter is added and the list shows all rows.
        List<Long> logIds = (List<Long>) formShowParameter.getCustomParam("defaultLogNumbers");
        if (logIds != null) {
            List<QFilter> qFilters = setFilterEvent.getQFilters();
            // The passed ids are matched against each row's "bankofferrrec" field.
            QFilter idFilter = new QFilter("bankofferrrec", QCP.in, logIds);
            qFilters.add(idFilter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the template field's picker in the filter container is restricted. It hides
        // templates whose datastatus is "-5", and other pickers are untouched.
        if ("bankoffertpl.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            QFilter filter = new QFilter("datastatus", QCP.not_equals, "-5");
            qFilters.add(filter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode the columns keep their default layout.
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            // Only the "number" and "modifier.name" columns are pinned. Every other column is
            // skipped.
            if (!"number".equals(listFieldKey) && !"modifier.name".equals(listFieldKey)) {
                continue;
            }
            iListColumn.setFixed(true);
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) packageDataEvent.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the row operation column is reshaped. All other cells keep their formatted value.
        if ("listoperationcolumnap".equals(fieldKey)) {
            DynamicObject rowData = packageDataEvent.getRowData();
            Long modifierId = rowData.getLong("modifier.id");
            boolean isFailure = rowData.getBoolean("isfailure");
            Long userId = RequestContext.get().getCurrUserId();
            // 判断是否为当前用户
            if (!userId.equals(modifierId)) {
                List<OperationColItem> list = (ArrayList<OperationColItem>) packageDataEvent.getFormatValue();
                for (OperationColItem item : list) {
                    item.setVisible(false);
                }
                packageDataEvent.setFormatValue(list);
            } else if (isFailure) {
                List<OperationColItem> list = (ArrayList<OperationColItem>) packageDataEvent.getFormatValue();
                list.stream().forEach(item -> {
                    if ("donothing_down".equals(item.getOperationKey())) {
                        item.setVisible(false);
                    }
                });
                packageDataEvent.setFormatValue(list);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicking the template name replaces the default hyperlink action: the referenced
        // template opens read-only in a new main tab.
        if (SWCStringUtils.equals("bankoffertpl_name", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            Long logId = (Long) listView.getFocusRowPkId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
            QFilter filter = new QFilter("id", QCP.equals, logId);
            // The first query reads the focused log's template reference. The second checks by id
            // that the template row still exists, so a deleted template gives an error notice
            // instead of opening a form on a missing record.
            DynamicObject logObj = helper.queryOne("bankoffertpl", new QFilter[]{filter});
            long tplHisId = logObj.getLong("bankoffertpl.id");
            filter = new QFilter("id", QCP.equals, tplHisId);
            helper = new SWCDataServiceHelper("hsas_bankoffertpl");
            DynamicObject dynamicObject = helper.queryOne("id", new QFilter[]{filter});
            if (dynamicObject == null) {
                String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin");
                this.getView().showErrorNotification(errorTips);
                return;
            }
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hsas_bankoffertpl");
            parameter.setPkId(tplHisId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ((AbstractListView) this.getView()).getGridState().put("fieldKey", null);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection coll = args.getListSelectedData();
        // Keys of every selected row. Download and preview ignore these and use the focused row
        // instead.
        Object[] ids = coll.getPrimaryKeyValues();
        switch (operateKey) {
            // 结果记录
            case BANK_OFFER_RECORD:
                // Counts the selected records created by the current user. Zero cancels the
                // operation. Otherwise the result entry dialog opens, and the real batch operation
                // runs later from closedCallBack.
                int enableNum = getBankOfferLogRecordCountByIds(ids);
                openConfirmForm(enableNum, args);
                break;
            // 作废
            case BANK_OFFER_INVALID:
                // Counts selected records created by the current user that are not yet failed. For
                // example, selecting 3 records, where 1 belongs to someone else and 1 is already
                // failed, gives a count of 1, so the flow continues. Only a count of zero blocks
                // it.
                int enableInvalidNum = getBankOfferLogInvalidCountByIds(ids);
                checkInvalidValue(enableInvalidNum, args);
                break;
            case BANK_OFFER_DOWN:
                IListView listView = (IListView) this.getView();
                Long id = (Long) listView.getFocusRowPkId();
                // Reads the focused log's "bankofferurl" and hands it to the view for download.
                DynamicObject dynamicObject = downFileById(id);
                String url = dynamicObject.getString("bankofferurl");
                this.getView().download(url);
                break;
            case BANK_OFFER_PREVIEW:
                listView = (IListView) this.getView();
                id = (Long) listView.getFocusRowPkId();
                dynamicObject = downFileById(id);
                // Preview needs the template's file type as well as the URL, which is why the
                // query also selects bankoffertpl.
                previewFileByUrl(dynamicObject);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // With no operation result there is nothing to summarise, so the platform's handling
        // stands.
        if (operationResult == null) {
            return;
        }
        // The standard operation message is suppressed, so the user sees only the notice or result
        // form built below.
        operationResult.setShowMessage(false);
        switch (operateKey) {
            case OP_BANK_OFFER_RECORD:
                String msg = ResManager.loadKDString("报盘结果记录成功。", "BankOfferLogList_1", "swc-hsas-formplugin");
                String title = ResManager.loadKDString(
                        "共{0}条报盘记录，{1}条记录结果成功，{2}条失败。", "BankOfferLogList_2", "swc-hsas-formplugin");
                openOperationConfirmForm(operationResult, msg, title);
                // Refreshes after the feedback so the list reflects the changed records.
                this.getView().invokeOperation("refresh");
                break;
            case OP_BANK_OFFER_INVALID:
                msg = ResManager.loadKDString("报盘失效成功。", "SWCPayDetailBankOfferList_2", "swc-hsas-formplugin");
                title = ResManager.loadKDString(
                        "共{0}条报盘记录，{1}条失效成功，{2}条失败。", "BankOfferLogList_5", "swc-hsas-formplugin");
                openOperationConfirmForm(operationResult, msg, title);
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACKID_BANKOFFERRECORD:
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The returned "result" text becomes the "text" variable of the batch record
                // operation. This works only when the dialog reports isOk; a dialog closed without
                // data does nothing.
                if (returnData != null && (boolean) returnData.get("isOk")) {
                    operationData(OP_BANK_OFFER_RECORD, (String) returnData.get("result"));
                }
                break;
            case CALLBACKID_BANKOFFERINVALIDREASON:
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Same pattern for invalidation: the reason text is passed as "text" to the batch
                // invalidate operation.
                if (returnData != null && (boolean) returnData.get("isOk")) {
                    operationData(OP_BANK_OFFER_INVALID, (String) returnData.get("reason"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_BANKOFFERINVALIDSECOND: // 银行报盘记录作废第二次确认
                // Only a Yes answer moves on to the reason dialog. Any other answer ends the flow
                // with nothing changed.
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("hsas_bankofferinvareason");// 报盘记录失效原因录入
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_BANKOFFERINVALIDREASON);
                    para.setCloseCallBack(closeCallBack);
                    this.getView().showForm(para);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据id下载对应银行报盘记录的文件
     *
     * @param id 银行报盘记录id
     */
    private DynamicObject downFileById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
        QFilter filter = new QFilter("id", QCP.equals, id);
        // Both fields are selected so that preview can reach "bankoffertpl.filetype" through the
        // template reference.
        return helper.queryOne("bankofferurl,bankoffertpl", new QFilter[]{filter});
    }

    /**
     * 预览文件
     *
     * @param dynamicObject 银行记录报表
     */
    private void previewFileByUrl(DynamicObject dynamicObject) {
        String url = dynamicObject.getString("bankofferurl");
        String fileType = dynamicObject.getString("bankoffertpl.filetype");
        // 如果为xlsx格式 调用预览插件
        if ("1".equals(fileType)) {
            // 放到缓存中
            SWCAppCache.get("hsas")
                    .put(String.format(Locale.ROOT, "bankOfferUrl%s", RequestContext.get().getCurrUserId()), url);
            Map<String, Object> customParams = new HashMap<>();
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("hsas_boexcelpreview");
            webOfficeBrowserParam.setParams(customParams);
            webOfficeBrowserParam.setHideAddressBar(true);
            String previewUrl = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            this.getView().openUrl(previewUrl);
        } else {
            // Only the first occurrence of the download path in the URL is swapped for the preview
            // path.
            url = url.replaceFirst("download.do", "preview.do");
            this.getView().openUrl(url);
        }
    }

    /**
     * 获取可以作废的报盘记录数
     *
     * @param ids 选中的记录id
     * @return
     */
    private int getBankOfferLogInvalidCountByIds(Object[] ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        // 且不是失效
        QFilter abandonedFilter = new QFilter("isfailure", QCP.equals, false);
        // 或为空
        abandonedFilter.or(new QFilter("isfailure", "is null", null));
        filter.and(abandonedFilter);
        // 且为本人处理的单据
        Long userId = RequestContext.get().getCurrUserId();
        filter.and(new QFilter("creator", QCP.equals, userId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
        int count = helper.count(new QFilter[]{filter});
        return count;
    }

    /**
     * 是否允许对银行报盘记录进行作废
     *
     * @param enableNum
     * @param args
     */
    private void checkInvalidValue(int enableNum, BeforeDoOperationEventArgs args) {
        // A count of zero cancels the operation with an error. Otherwise the operation is not
        // cancelled; a confirmation box appears, and the flow continues in confirmCallBack.
        if (0 == enableNum) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("报盘记录为非本人操作数据或已失效，操作报盘失效失败。", "BankOfferLogList_3", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("请确认报盘文件中明细均未付款，避免重复支付。报盘失效后，可对文件内明细再次导出报盘或对接出纳付款。确定继续？",
                        "BankOfferLogList_4", "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CALLBACKID_BANKOFFERINVALIDSECOND));
    }

    /**
     * 操作结果反馈
     *
     * @param operationResult
     * @param msg
     */
    private void openOperationConfirmForm(OperationResult operationResult, String msg, String title) {

        // For example, 5 bills with 3 success keys give 2 failures, so the result form is shown.
        int totalNum = operationResult.getBillCount();// 单据总条数
        int enableNum = operationResult.getSuccessPkIds().size();// 成功记录数
        int unEnableNum = totalNum - enableNum;// 失败记录数
        // When nothing failed, only the short success message appears, with no result form.
        if (0 == unEnableNum) {
            getView().showSuccessNotification(msg);
            return;
        }
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();// 操作结果
        List<String> failList =
                errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());// 失败原因列表
        openOperationResultForm(totalNum, enableNum, unEnableNum, title, failList);
    }

    /**
     * 打开操作结果窗口
     *
     * @param totalNum
     * @param enableNum
     * @param unEnableNum
     * @param title
     * @param failList
     */
    private void openOperationResultForm(int totalNum, int enableNum,
                                         int unEnableNum, String title, List<String> failList) {
        // Placeholders are filled in order: total, succeeded, failed. MessageFormat applies number
        // grouping, so 1234 renders as "1,234".
        title = MessageFormat.format(title, totalNum, enableNum, unEnableNum);
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title, failList);
        this.getView().showForm(parameters);
    }

    /**
     * 操作数据
     *
     * @param operation
     * @param text
     */
    private void operationData(String operation, String text) {
        OperateOption operateOption = OperateOption.create();
        // Both batch operations receive the user's text under the same variable name "text",
        // whether it is a result note or an invalidation reason.
        operateOption.setVariableValue("text", text);
        this.getView().invokeOperation(operation, operateOption);
    }

    /**
     * 获取可以操作报盘结果记录的记录数
     *
     * @param ids 选中的记录id
     * @return
     */
    private int getBankOfferLogRecordCountByIds(Object[] ids) {
        // 为本人数据
        Long userId = RequestContext.get().getCurrUserId();
        // Unlike the invalidation count, this checks only that the current user is the creator;
        // failed records are still counted.
        QFilter filter = new QFilter("id", QCP.in, ids);
        filter.and(new QFilter("creator", QCP.equals, userId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankreportlog");
        int count = helper.count(new QFilter[]{filter});
        return count;
    }

    /**
     * 打开银行报盘记录结果录入
     *
     * @param enableNum
     * @param args
     */
    private void openConfirmForm(int enableNum, BeforeDoOperationEventArgs args) {
        // If the user created none of the selected records, the operation is cancelled. A single
        // owned record is enough to open the dialog.
        if (0 == enableNum) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许对非本人操作的银行报盘进行结果记录。", "BankOfferLogList_0", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_bankofferresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id routes the dialog's return data to the record branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_BANKOFFERRECORD);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }
}
