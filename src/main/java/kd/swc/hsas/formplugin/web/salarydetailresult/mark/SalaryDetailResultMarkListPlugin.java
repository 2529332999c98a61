/*
 * Handles three list operations on calculation-person records ("hsas_calperson"): add mark, view
 * mark details and cancel mark. beforeDoOperation first runs markOperationCheck, which uses
 * checkDataPermission to require that every selected record passes the data rules for the
 * operation. For add and cancel, it then runs the same operation key server-side on the selected
 * keys as a second check. It always cancels the list's own operation, so the work continues in
 * modal forms and callbacks: closedCallBack saves new marks through doAddMark, and confirmCallBack
 * removes marks through doCancelMark. All helper calls are scoped by the task id read from this
 * view's custom parameter "payrolltaskdataid".
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算工资单结果标记页面插件
 */
public class SalaryDetailResultMarkListPlugin extends AbstractListPlugin {

    /**
     * Operation keys checked in both beforeDoOperation and markOperationCheck; any other key
     * passes through untouched.
     */
    private static final String ADD_MARK = "donothing_addmark"; //标记
    private static final String VIEW_MARK = "donothing_viewmarklist"; //标记详情
    private static final String CANCEL_MARK = "donothing_cancelmark"; //取消标记
    /**
     * Form ids of the two modal pages this plugin opens.
     */
    private static final String SALARY_DETAIL_RESULT_MARK = "hsas_salarydtmarkedit"; //工资单结果标记编辑页面
    private static final String SALARY_DETAIL_RESULT_VIEW_MARK_LIST = "hsas_salarydtmarklist"; //工资单结果标记详情页面
    /**
     * Callback ids that route events back here: the two page labels are matched in closedCallBack,
     * the cancel label in confirmCallBack.
     */
    private static final String MARK_PAGE_CLOSE_LABEL = "markPageCloseLabel"; // 标记编辑页面关闭标识
    private static final String CANCEL_MARK_CLOSE_LABEL = "cancelMarkCloseLabel";// 取消标记
    private static final String VIEW_MARK_LIST_PAGE_CLOSE_LABEL = "viewMarkListPageCloseLabel";// 标记详情页面关闭标识

    /**
     * Order matters: the data-rule check runs before any page opens or any confirmation is shown,
     * and each handled key ends with the operation cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListView view = (ListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // 是否具有数据权限
        boolean checkResult = this.markOperationCheck(args, optKey, selectedRows.getPrimaryKeyValues());
        // On failure markOperationCheck has already shown the error and cancelled the event, so
        // nothing else runs.
        if (!checkResult) {
            return;
        }
        if (SWCStringUtils.equals(optKey, ADD_MARK)) {// 标记
            // The same operation key is executed on the selected calculation persons with no
            // options; only its success lets the mark page open.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(ADD_MARK, "hsas_calperson", selectedRows.getPrimaryKeyValues(), null);
            if (preOpResult.isSuccess()) {
                openAddMarkPage();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“标记”“核算名单”的数据规则权限，请联系管理员。", "SalaryDetailResultMarkListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            }
            // Cancelled whether or not the page opened, because the mark is saved later in
            // closedCallBack, not by this operation.
            args.setCancel(true);
        } else if (SWCStringUtils.equals(optKey, VIEW_MARK)) {// 标记详情
            openViewMarkListPage();
            args.setCancel(true);
        } else if (SWCStringUtils.equals(optKey, CANCEL_MARK)) {// 取消标记
            // Same server-side check as for adding, applied before anything is removed.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(CANCEL_MARK, "hsas_calperson", selectedRows.getPrimaryKeyValues(), null);
            if (preOpResult.isSuccess()) {
                // Mark records are looked up first so that a selection with no marks gets a tip
                // instead of a confirmation dialog.
                DynamicObject[] markInfos = this.getMarkInfoBySelectedCalPersonId();
                if (markInfos == null || markInfos.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据，无法执行该操作。", "SalaryDetailResultMarkListPlugin_5",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // Only asks for confirmation; the records are changed in confirmCallBack after the
                // user answers.
                this.cancelMark();
            } else {
                // 无操作权限
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“取消标记”“核算名单”的数据规则权限，请联系管理员。", "SalaryDetailResultMarkListPlugin_7", "swc-hsas-formplugin", new Object[0]));
            }
            args.setCancel(true);
        }
    }

    /**
     * Returns true for any key other than the three mark keys. For those keys it returns false
     * after showing a message and cancelling the event.
     */
    private boolean markOperationCheck(BeforeDoOperationEventArgs args, String optKey, Object[] selectRows) {
        if (SWCStringUtils.equals(optKey, ADD_MARK)
                || SWCStringUtils.equals(optKey, VIEW_MARK)
                || SWCStringUtils.equals(optKey, CANCEL_MARK)) {
            // Display name of the entity in the current locale, used as the second placeholder of
            // the message.
            String entityName = EntityMetadataCache.getDataEntityType("hsas_calperson")
                    .getDisplayName().getLocaleValue();
            FormOperate formOperate = (FormOperate) args.getSource();
            if (!this.checkDataPermission(selectRows, optKey)) {
                // 无操作权限
                String permItemName = getPermItemName(formOperate.getPermissionItemId());
                // Placeholders: operation name, entity display name, then permission item name
                // from getPermItemName.
                String msg = String.format(ResManager.loadKDString("不能%1$s。您没有【%2$s】【%3$s】的数据规则权限，请联系管理员。",
                        "SalaryDetailResultMarkListPlugin_9", "swc-hsas-formplugin", new Object[0]), formOperate.getOperateName(), entityName, permItemName);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" for an empty id. If the item is not found in the cache it returns the id itself,
     * otherwise the item's "name" field.
     */
    public String getPermItemName(String permItemId) {
        String permItemName = "";
        if (SWCStringUtils.isNotEmpty(permItemId)) {
            DynamicObject permItemDyn = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            permItemName = null == permItemDyn ? permItemId : permItemDyn.getString("name");
        }
        return permItemName;
    }

    /**
     * 通过选中的核算名单id获取标记信息
     */
    private  DynamicObject[] getMarkInfoBySelectedCalPersonId() {
        // A BillList bound to the current list view is built only to read the selected rows. The
        // same pattern is repeated in doCancelMark and openAddMarkPage.
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] calPersonIds = new long[size];
        for (int i = 0; i < size; ++i) {
            // Each primary key is cast to Long, so a selection with any other key type throws
            // ClassCastException.
            calPersonIds[i] = ((Long) selectedRows.get(i).getPrimaryKeyValue()).longValue();
        }

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();

        // 核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Returns the mark records for these persons within the current task. The caller treats
        // both null and an empty array as "no marks".
        return helper.getSelectMarkInfoByCalPersonIds(calPersonIds, calTaskId);
    }

    // 取消标记
    private void cancelMark() {
        // OKCancel box whose callback id is matched in confirmCallBack; closing it does nothing
        // else here.
        this.getView().showConfirm(ResManager.loadKDString("取消标记后无法恢复，请确认是否取消标记。",
                "SalaryDetailResultMarkListPlugin_3", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CANCEL_MARK_CLOSE_LABEL));
    }

    /**
     * Opens the mark detail page modally. The task id is passed as "calTaskId", and closing the
     * page triggers a list refresh.
     */
    private void openViewMarkListPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SALARY_DETAIL_RESULT_VIEW_MARK_LIST);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 标记详情
        showParameter.setCaption(ResManager.loadKDString("标记详情",
                "SalaryDetailResultMarkListPlugin_2", "swc-hsas-formplugin", new Object[0]));
        // 页面关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, VIEW_MARK_LIST_PAGE_CLOSE_LABEL));
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 核算任务Id
        showParameter.setCustomParam("calTaskId", calTaskId);
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches on the action id set in CloseCallBack. Both pages end with a list refresh, and
     * only the edit page saves data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, MARK_PAGE_CLOSE_LABEL)) {// 标记编辑页面回调
            // Refresh runs even when doAddMark returned early because no data came back.
            this.doAddMark(closedCallBackEvent);
            getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actId, VIEW_MARK_LIST_PAGE_CLOSE_LABEL)) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Acts only when the callback id matches and the user chose Yes. Any other answer leaves the
     * marks untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (SWCStringUtils.equals(callBackId, CANCEL_MARK_CLOSE_LABEL) && MessageBoxResult.Yes.equals(result)) {
            // The success tip is shown even when doCancelMark found no marks and returned without
            // changes.
            this.doCancelMark();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                    "SalaryDetailResultMarkListPlugin_4", "swc-hsas-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Reads the selection and mark records again when the confirmation closes, then splits the
     * marks into records to delete and records to trim.
     */
    private void doCancelMark() {
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        int size = selectedRows.size();
        long[] calPersonIds = new long[size];
        for (int i = 0; i < size; ++i) {
            calPersonIds[i] = ((Long) selectedRows.get(i).getPrimaryKeyValue()).longValue();
        }

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();

        //核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObject[] calPersonMarkInfos = helper.getSelectMarkInfoByCalPersonIds(calPersonIds, calTaskId);
        if (calPersonMarkInfos == null || calPersonMarkInfos.length == 0) {
            return;
        }
        // Set of selected ids for membership tests in both loops below.
        Set<Long> calPersonIdSet = new HashSet<>(calPersonIds.length);
        for (long calPersonId : calPersonIds) {
            calPersonIdSet.add(calPersonId);
        }
        List<DynamicObject> delColl = new ArrayList<>(calPersonMarkInfos.length);
        List<DynamicObject> updateColl = new ArrayList<>(calPersonMarkInfos.length);
        // Example: a mark covering persons {1,2,3} with {2,3} selected gives delCount 2, not 3, so
        // it is trimmed. With {1,2,3} selected, or with no entries at all, the whole mark is
        // deleted.
        for (DynamicObject markObj : calPersonMarkInfos) {
            DynamicObjectCollection calPersonIdColl = markObj.getDynamicObjectCollection("calpersonentry");
            if (calPersonIdColl == null || calPersonIdColl.size() == 0) {
                delColl.add(markObj);
                continue;
            }
            int delCount = 0;
            for (DynamicObject calPersonObj : calPersonIdColl) {
                long calPersonId = calPersonObj.getLong("calpersonid");
                if (calPersonIdSet.contains(calPersonId)) {
                    delCount++;
                }
            }
            // Delete only when every entry of the mark is among the selected persons. Otherwise
            // the mark survives with fewer entries.
            if (delCount == calPersonIdColl.size()) {
                delColl.add(markObj);
            } else {
                updateColl.add(markObj);
            }
        }
        // Both lists are created above and cannot be null; delete runs only when at least one
        // record qualifies.
        if (delColl != null && delColl.size() > 0) {
            int delSize = delColl.size();
            DynamicObject[] delArray = new DynamicObject[delSize];
            for (int j = 0; j < delSize; j++) {
                delArray[j] = delColl.get(j);
            }
            helper.delCalPersonListMarkInfo(delArray);
        }
        // With nothing to trim, the method ends after the deletes.
        if (updateColl == null || updateColl.size() == 0) {
            return;
        }
        // Each kept mark gets a new entry collection holding only unselected persons, so entries
        // of other persons are kept.
        for (DynamicObject markObj : updateColl) {
            DynamicObjectCollection calPersonIdColl = markObj.getDynamicObjectCollection("calpersonentry");
            DynamicObjectCollection updateCalPersonColl = new DynamicObjectCollection();
            int delCount = 0;
            for (DynamicObject calPersonObj : calPersonIdColl) {
                long id = calPersonObj.getLong("calpersonid");
                if (!calPersonIdSet.contains(id)) {
                    updateCalPersonColl.add(calPersonObj);
                } else {
                    delCount++;
                }
            }
            markObj.set("calpersonentry", updateCalPersonColl);
            // "marknum" is lowered by the number of entries removed rather than recounted; for
            // example, 3 with 2 removed becomes 1.
            int markNum = markObj.getInt("marknum");
            markNum -= delCount;
            markObj.set("marknum", markNum);
        }
        int updateSize = updateColl.size();
        DynamicObject[] updateArray = new DynamicObject[updateSize];
        for (int j = 0; j < updateSize; j++) {
            updateArray[j] = updateColl.get(j);
        }
        // Trimmed records are written back in one helper call after all are changed.
        helper.updateCalPersonListMarkInfo(updateArray);
    }

    /**
     * The return data is cast to a map without checking. A null or empty map means nothing is
     * saved and no success tip is shown.
     */
    private void doAddMark(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData==null||returnData.size() == 0) {
            return;
        }
        //核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        // The whole returned map is handed to the helper together with the task id. Its keys are
        // defined by the edit page, not here.
        helper.addMarkInfo(calTaskId, returnData);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SalaryDetailResultMarkListPlugin_1", "swc-hsas-formplugin", new Object[0]));
        return;
    }

    /**
     * Opens the mark edit page modally, passing the selected person ids as "selectList". Its close
     * is handled through MARK_PAGE_CLOSE_LABEL.
     */
    private void openAddMarkPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SALARY_DETAIL_RESULT_MARK);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("标记", "SalaryDetailResultMarkListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, MARK_PAGE_CLOSE_LABEL));
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // The list's initial capacity of 10 is only a size hint; the list grows to hold every
        // selected row.
        List<Long> selectList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            selectList.add((Long) row.getPrimaryKeyValue());
        }

        showParameter.setCustomParam("selectList", selectList);
        this.getView().showForm(showParameter);
    }

    /**
     * Counts the records that match both the selected ids and the authorized data-rule filters for
     * this operation. The check passes only when that count equals the number of keys; for
     * example, 5 selected with 4 visible fails.
     */
    private boolean checkDataPermission(Object[] pkIds, String opKey) {
        QFilter filter = new QFilter("id", "in", pkIds);
        // The fixed first argument, the entity and the operation key select which data-rule
        // filters apply.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("/UHMBBGZQ65X",
                "hsas_calperson",
                opKey);
        // A null result adds an always-false condition, so the count is 0 and any non-empty
        // selection fails.
        if (authorizedDataRuleQFilter == null) {
            filter.and(new QFilter("1", "!=", 1));
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        // Each authorized filter is ANDed, so a record must satisfy every one of them to be
        // counted.
        return new SWCDataServiceHelper("hsas_calperson").count(filter.toArray()) == pkIds.length;
    }
}
