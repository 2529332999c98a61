/*
 * Backs a form for viewing and editing one on-hold pay record for a person, shown either as a
 * calculation-table entry or a salary-file entry. On open, the form checks the view permission.
 * After binding, it loads the record named by the "onHoldId" custom parameter, fills one entry row
 * and the header fields, and locks the page until the modify operation unlocks it. Add operations
 * open F7 lists whose close callbacks append rows. Delete operations remove rows whose status is
 * below release and record the removed on-hold IDs in an app cache keyed by page ID; the
 * calculation-table branch also records removed person IDs in the page cache. Save and submit hand
 * both entries, the header values and the page ID to OnHoldDetailService, and both caches are
 * cleared on page release or on a discard-and-close.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.onhold.service.OnHoldDetailService;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 停缓发详情编辑页面
 */
public class OnHoldDetailEdit extends SWCDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Callback ID shared by the unsaved-changes confirm raised in beforeClosed and the matching
     * case in confirmCallBack, so both must keep the same value.
     */
    private static final String CALLBACK_CLOSE = "confirm_callback_close";
    private static final Log LOGGER = LogFactory.getLog(OnHoldDetailEdit.class);

    /**
     * Runs before the form is built, so a user without the view permission never sees the page;
     * the check uses the current user ID, the form ID and the fixed app and permission item IDs
     * given to hasPerm.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setListentimerElapsed(true);
        // 没有查看权限时取消打开页面
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", showParameter.getFormId(), "47150e89000000ac")) {
            e.setCancel(true);
            String msg = ResManager.loadKDString("无\"停缓发详情\"查看操作权限，请联系管理员。", "OnHoldDetailEdit_19", "swc-hsas-formplugin", new Object[0]);
            e.setCancelMessage(msg);
        }
    }

    /**
     * Fills the page from the stored record, then clears the dirty flag. The programmatic setValue
     * and batch row creation in showContent would otherwise count as edits, and beforeClosed would
     * prompt on a page the user never touched.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showContent();
        this.getModel().setDataChanged(false);
    }

    /**
     * Blocks closing while the model is dirty and asks the user instead; the page is actually
     * closed later, in confirmCallBack, when the user picks Yes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            e.setCancel(true);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // callBackId为CALLBACK_CLOSE，result为Yes时直接关闭页面，
            // 结合btnNameMaps中的设置，Yes表示直接退出，Cancel表示返回编辑。
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "OnHoldDetailEdit_15", "swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "OnHoldDetailEdit_16", "swc-hsas-formplugin", new Object[0]));
            // The OKCancel layout is relabelled through btnNameMaps, and confirmCallBack acts only
            // on Yes, so picking "back to edit" just leaves the page open.
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "OnHoldDetailEdit_17",
                    "swc-hsas-formplugin", new Object[0]) + "\r\n"
                    + ResManager.loadKDString("请保存，否则将丢失这些更改。", "OnHoldDetailEdit_20", "swc-hsas-formplugin",
                    new Object[0]);
            // The model's list of changed fields is passed as the detail text of the confirm box,
            // so the user sees what would be lost.
            String changeDesc = getModel().getChangeDesc();
            getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK_CLOSE), btnNameMaps);
        }
    }

    /**
     * 页面展示内容
     */
    private void showContent() {
        // Person ID is passed to the preview helper here; afterDoOperation fetches it again for
        // the F7 lists.
        Long personId = PersonHelper.getPersonId(getView());
        Object onHoldId = getView().getFormShowParameter().getCustomParam("onHoldId");
        // 展示停缓发预览页面
        OnHoldBillHelper.showOnholdPreviewPage(personId, getView());
        // 根据停缓发ID查询数据
        DynamicObject onHold = OnHoldBillHelper.queryOnHoldById(onHoldId);
        // 数据不存在时提示
        if (onHold != null) {
            // The calculation-table ID decides which of the two entries gets the single row: for
            // example, caltableid 0 gives a salary-file row, while any positive ID gives a
            // calculation-table row.
            long calTableId = onHold.getLong("caltableid");
            // 有核算表ID时为核算任务停缓发
            if (calTableId > 0) {
                setCalTableInfoEntryValue(onHold);
            }
            // 否则为薪资档案停缓发
            else {
                setSalaryInfoEntryValue(onHold);
            }
            // Header values are filled after the entry row so that both sit in the model before
            // afterBindData resets the dirty flag.
            setPublicFieldVal(onHold);
            // Puts the page in read-only mode: save and the add/delete buttons are hidden, and the
            // release date, remark and attachment are disabled until doModifyOperate shows and
            // enables them again.
            getView().setVisible(Boolean.FALSE, "save", "caltablenewentry", "caltabledeleteentry", "salaryfilenewentry","salaryfiledeleteentry");
            getView().setEnable(Boolean.FALSE, "releasedate", "remark", "attachment","caltabledeleteentry","salaryfiledeleteentry");
            // 状态在发放之后时，隐藏修改按钮与提交按钮
            int onHoldStatus = onHold.getInt("status");
            // Any status whose code is higher than the release code hides both modify and submit,
            // so such a record stays view-only; a record exactly at release keeps the buttons.
            if (onHoldStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                getView().setVisible(Boolean.FALSE, "onholdmodify", "submit");
            }
        }
        else {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "OnHoldDetailEdit_18", "swc-hsas-formplugin",
                    new Object[0]));
        }
        // Records in the page cache that the content load has run, whatever the lookup result was.
        getView().getPageCache().put("isOpened", Boolean.TRUE.toString());
    }

    /**
     * Every field change is routed to setEditStatus, which reacts only to the two on-hold flag
     * fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        setEditStatus(fieldKey);
    }

    /**
     * Only save and submit are checked here; every other operation key passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "donothing_save":
            case "donothing_formsubmit":
                checkEntryNull(args, operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * 点击保存、提交时，校验两个分录是否至少填写了一行
     */
    private void checkEntryNull(BeforeDoOperationEventArgs args, String operateKey) {
        DynamicObjectCollection salaryEntryObj = getModel().getEntryEntity("salaryentry");
        DynamicObjectCollection calPersonEntity = getModel().getEntryEntity("caltableentry");
        // The check fails only when both entries are empty or missing; a single row in either
        // entry is enough to continue.
        if ((salaryEntryObj == null || salaryEntryObj.size() == 0)
                && (calPersonEntity == null || calPersonEntity.size() == 0)) {
            if (SWCStringUtils.equals(operateKey, "donothing_save")) {
                getView().showErrorNotification(ResManager.loadKDString("人员薪资档案/核算任务任意分录最少需要填写一行数据，请填写后再保存。",
                        "OnHoldDetailEdit_22", "swc-hsas-formplugin", new Object[0]));
            }
            else if (SWCStringUtils.equals(operateKey,"donothing_formsubmit")) {
                getView().showErrorNotification(ResManager.loadKDString("人员薪资档案/核算任务任意分录最少需要填写一行数据，请填写后再提交并生效。",
                        "OnHoldDetailEdit_21", "swc-hsas-formplugin", new Object[0]));
            }
            // Cancelling here stops the operation, which is what keeps an empty form from reaching
            // confirmOperate in afterDoOperation.
            args.setCancel(true);
        }
    }

    /**
     * Does the real work for each operation after the platform has run it: save and submit call
     * the service, modify unlocks the page, the two add keys open F7 lists, and the two delete
     * keys remove rows and then recompute row editability.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Person ID is looked up for every operation, though only the two add branches use it.
        Long personId = PersonHelper.getPersonId(getView());
        switch (operateKey) {
            case "donothing_save":
                confirmOperate(true);
                break;
            case "donothing_formsubmit":
                confirmOperate(false);
                break;
            case "donothing_modify":
                doModifyOperate();
                break;
            case "donothing_calnewentry":
                openCalPersonListF7(personId);
                break;
            case "donothing_salaryfilenewentry":
                OnHoldBillHelper.openSalaryfileListF7(getView(), getPluginName(), personId);
                break;
            // Row indexes shift after a delete, so updateEditStatus is rerun to set per-row
            // editability and the delete button against the rows that remain.
            case "caltable_deleteentry":
                delCaltableEntryRow();
                updateEditStatus("caltable");
                break;
            case "salaryfile_deleteentry":
                delSalaryEntryRow();
                updateEditStatus("salary");
                break;
            default:
                break;
        }
    }

    /**
     * 删除核算任务明细
     */
    private void delCaltableEntryRow() {
        // 获取要删除的列表行
        EntryGrid entryGrid = this.getControl("caltableentry");
        // Indexes come from the grid's selection state and refer to positions in the caltableentry
        // collection.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "OnHoldDetailEdit_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Filled by getDelIndexArr with one message per selected row that is refused; the list is
        // then shown along with the total selected count.
        List<String> errorMsgList = new ArrayList<>(selectedRows.length);
        // Besides computing indexes, this call already updates the app cache and page cache, so
        // those caches change before the rows are removed from the model.
        int[] delIndexArr = getDelIndexArr(selectedRows, errorMsgList);
        // 删除行记录
        getModel().deleteEntryRows("caltableentry", delIndexArr);
        // The total counts every selected row, including refused ones, so the helper can report
        // how many succeeded against how many were picked.
        int totalCount = selectedRows.length;
        OnHoldDetailHelper.showDetailResultMsg(totalCount,errorMsgList, "caltable_deleteentry", this.getView());
    }

    /**
     * 计算删除的行信息
     */
    private int[] getDelIndexArr(int[] selectedRows, List<String> errorMsgList) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("caltableentry");
        // 根据行号获取数据
        List<DynamicObject> selectedOnHoldList = new ArrayList<>(selectedRows.length);
        List<Long> calPersonIdList = new ArrayList<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add(entryEntity.get(selectedRow));
            // Person IDs are collected so that existing on-hold details for all selected rows come
            // back from one query instead of one per row.
            calPersonIdList.add(Long.valueOf(((DynamicObject)entryEntity.get(selectedRow)).getString("caltableinfo.id")));
        }

        // 选中行的详细停缓发对象，方便操作
        int selectedOnHoldListSize = selectedOnHoldList.size();
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        // 要保存的缓存对象内的删除数据
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = getView().getPageId();
        // Null on the first delete in this page, hence the fresh array.
        JSONArray delOnHoldIdArr = (JSONArray)appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            delOnHoldIdArr = new JSONArray();
        }
        // 查询选中的已经存在的停缓发明细
        Map<String, DynamicObject> onHoldCalPersonMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(calPersonIdList);
        // 已删除的核算人员ID集合
        List<Long> calPersonDeledIdList = getCaltableDeledIdListFromCache();
        // 遍历选中行
        for (DynamicObject onHold : selectedOnHoldList) {
            // 若数据库中存在数据则以数据库中内容为准
            int calPersonStatus = onHold.getInt("caltablestatus");
            // 核算人员ID
            String calPersonId = onHold.getString("caltableinfo.id");
            DynamicObject calPersonOnHoldDb = onHoldCalPersonMap.get(calPersonId);
            // The stored status wins over the row's value; for example, if a row still shows a
            // status below release but the stored detail is already released, the row is refused.
            if (!SWCObjectUtils.isEmpty(calPersonOnHoldDb)) {
                calPersonStatus = calPersonOnHoldDb.getInt("status");
            }
            // 已发放及之后的状态不可删除
            if (calPersonStatus >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String seq = onHold.getString("caltableinfo.salaryfile.number");
                String caltaskno = onHold.getString("caltableinfo.caltask.number");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(calPersonStatus);
                // 生成消息
                errorMsgList.add(MessageFormat.format(ResManager.loadKDString("档案编号：{0}，核算任务编码：{1}为{2}，无法删除停缓发。", "OnHoldDetailEdit_1",
                    "swc-hsas-formplugin", new Object[0]), seq, caltaskno, onHoldStatusDec));
                continue;
            }
            // 序号从1开始，索引从0开始，所以减1
            Integer delIndex = onHold.getInt("seq") - 1;
            delIndexList.add(delIndex);
            String onHoldId = onHold.getString("caltableonhold");
            // 核算人员ID
            calPersonDeledIdList.add(Long.valueOf(calPersonId));
            // An on-hold ID of "0" means the row has no stored record, so the row is only dropped
            // from the grid and nothing is queued for deletion.
            if (!SWCStringUtils.equals("0", onHoldId)) {
                delOnHoldIdArr.add(onHoldId);
            }
        }
        // 设置已删除核算人员ID集合
        SWCPageCache pageCache = new SWCPageCache(getView());
        // openCalPersonListF7 reads this list so that persons removed on this page can be picked
        // again in the F7 list.
        pageCache.put("caltableDeledIdList", calPersonDeledIdList);
        appCache.put(pageId, delOnHoldIdArr);
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 返回已删除核算人员集合
     */
    private List<Long> getCaltableDeledIdListFromCache(){
        SWCPageCache pageCache = new SWCPageCache(getView());
        List<Long> caltableDeledIdList = pageCache.get("caltableDeledIdList", List.class);
        if (caltableDeledIdList == null) {
            caltableDeledIdList = new ArrayList<>(10);
        }
        return caltableDeledIdList;
    }

    /**
     * 删除薪资档案明细
     */
    private void delSalaryEntryRow() {
        // 获取要删除的列表行
        EntryGrid entryGrid = this.getControl("salaryentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "OnHoldDetailEdit_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("salaryentry");
        // 根据行号获取数据
        List<DynamicObject> selectedOnHoldList = new ArrayList<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add(entryEntity.get(selectedRow));
        }

        // 选中行的详细停缓发对象，方便操作
        int selectedOnHoldListSize = selectedOnHoldList.size();
        // 错误信息集合
        List<String> errorMsgList = new ArrayList<>(selectedOnHoldListSize);
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        // 要保存的缓存对象内的删除数据
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = getView().getPageId();
        JSONArray delOnHoldIdArr = (JSONArray)appCache.get(pageId, JSONArray.class);
        if (delOnHoldIdArr == null) {
            delOnHoldIdArr = new JSONArray(10);
        }
        for (DynamicObject onHold : selectedOnHoldList) {
            int onHoldStatus = onHold.getInt("salaryfilestatus");
            // Same inclusive threshold as the calculation-table path: a row at release or any
            // later status is kept and reported.
            if (onHoldStatus >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String seq = onHold.getString("salaryfileinfo.number");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(onHoldStatus);
                // 生成消息
                errorMsgList.add(MessageFormat.format(ResManager.loadKDString("档案编号({0})：为{1}，无法删除停缓发。", "OnHoldDetailEdit_2", "swc-hsas-formplugin", new Object[0]), seq, onHoldStatusDec));
                continue;
            }
            // 序号从1开始，索引从0开始，所以减1
            Integer delIndex = onHold.getInt("seq") - 1;
            delIndexList.add(delIndex);
            String onHoldId = onHold.getString("salaryfileonhold");
            if (!SWCStringUtils.equals("0", onHoldId)) {
                // 记录需要删除的停缓发ID
                delOnHoldIdArr.add(onHoldId);
            }
        }
        // The cache is written before the rows are removed from the model, so a row is queued in
        // the cache even though its removal happens afterwards.
        appCache.put(pageId, delOnHoldIdArr);
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        // 删除行记录
        getModel().deleteEntryRows("salaryentry", delIndexArr);
        int totalCount = selectedRows.length;
        OnHoldDetailHelper.showDetailResultMsg(totalCount, errorMsgList, "salaryfile_deleteentry", this.getView());
    }

    /**
     * Shared by the save and submit branches of afterDoOperation; the flag picks which service
     * call runs.
     */
    private void confirmOperate(boolean isSave) {
        if (isSave) {
            saveOnHoldInfo();
        }
        else {
            submitOnHoldInfo();
        }
    }

    /**
     * Sends both full entry collections and the header values to the service with this page's ID.
     * It then refreshes both grids, recomputes which rows stay editable from the values the rows
     * now hold, and clears the dirty flag so that closing afterwards does not prompt.
     */
    private void saveOnHoldInfo() {
        Map<String, DynamicObjectCollection> currentEntityOnHoldInfoMap = getCurrentEntityOnHoldInfoMap();
        Map<String, Object> publicFieldValMap = getPublicFieldVal();
        OnHoldDetailService onHoldDetailService = new OnHoldDetailService(getView().getPageId());
        Map<String, Object> resultMap =
                onHoldDetailService.saveOnHold(currentEntityOnHoldInfoMap, publicFieldValMap, this.getView().getPageId());
        OnHoldDetailHelper.showDetailResultMsg(resultMap, "donothing_save", this.getView());
        getView().updateView("caltableentry");
        getView().updateView("salaryentry");
        updateEditStatus("caltable");
        updateEditStatus("salary");
        getModel().setDataChanged(false);
    }

    /**
     * Same flow as saveOnHoldInfo, but through submitOnHold and with the submit key, so the result
     * message matches the submit action.
     */
    private void submitOnHoldInfo() {
        Map<String, DynamicObjectCollection> currentEntityOnHoldInfoMap = getCurrentEntityOnHoldInfoMap();
        Map<String, Object> publicFieldValMap = getPublicFieldVal();
        OnHoldDetailService onHoldDetailService = new OnHoldDetailService(getView().getPageId());
        Map<String, Object> resultMap =
                onHoldDetailService.submitOnHold(currentEntityOnHoldInfoMap, publicFieldValMap, this.getView().getPageId());
        OnHoldDetailHelper.showDetailResultMsg(resultMap, "donothing_formsubmit", this.getView());
        getView().updateView("caltableentry");
        getView().updateView("salaryentry");
        updateEditStatus("caltable");
        updateEditStatus("salary");
        getModel().setDataChanged(false);
    }

    /**
     * Handles confirm results by callback ID; for every case, only a Yes answer does anything, and
     * any other answer leaves the page as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "save_confirm_callback":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    saveOnHoldInfo();
                }
                break;
            case "submit_confirm_callback":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    submitOnHoldInfo();
                }
                break;
            case CALLBACK_CLOSE:
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // 不保存直接退出
                    getModel().setDataChanged(false);
                    // Leaving without saving drops the queued on-hold IDs and deleted-person list,
                    // so nothing from this session is left in the shared app cache.
                    clearCacheInfo();
                    getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action IDs match the CloseCallBack set when each F7 list was opened; after rows are
     * appended, row editability and the delete button are recomputed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_onholdcaltablef7":
                addCalPersonUpdateEntry(closedCallBackEvent);
                updateEditStatus("caltable");
                break;
            case "hsas_onholdsalaryfilef7":
                addSalaryUpdateEntry(closedCallBackEvent);
                updateEditStatus("salary");
                break;
            default:
                break;
        }
    }

    /**
     * Switches from view mode to edit mode. The release date stays disabled because only remark
     * and attachment are re-enabled. updateEditStatus then decides per row, and for the delete
     * buttons, what may be edited, overriding the blanket disable from showContent.
     */
    private void doModifyOperate() {
        getView().setVisible(Boolean.FALSE, "onholdmodify");
        getView().setVisible(Boolean.TRUE, "save", "caltablenewentry", "caltabledeleteentry", "salaryfilenewentry","salaryfiledeleteentry");
        getView().setEnable(Boolean.TRUE, "remark", "attachment");
        // 分录公共列保持原可编辑状态
        updateEditStatus("caltable");
        updateEditStatus("salary");
    }

    /**
     * Appends calculation-table rows for the persons picked in the F7 list; a cancelled or empty
     * pick returns before any cache or model change.
     */
    private void addCalPersonUpdateEntry(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        List<Long> pkIds = OnHoldDetailHelper.changeToList(primaryKeyValues);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Long> calPersonDeledIdList = getCaltableDeledIdListFromCache();
        //删除重新添加的人员
        calPersonDeledIdList.removeAll(pkIds);
        pageCache.put("caltableDeledIdList", calPersonDeledIdList);
        // 将选中记录批量插入行分录
        DynamicObject[] calPersonArr = OnHoldBillHelper.queryCalPersonArrByIds(primaryKeyValues);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The page cache is already updated at this point, even when the query returns no rows and
        // nothing is inserted.
        if (calPersonArr == null || calPersonArr.length < 1) {
            return;
        }
        model.beginInit();
        // Column order and values for these rows come from the helper's setter, built from the
        // queried persons.
        TableValueSetter setter = OnHoldBillHelper.getSetter(calPersonArr);
        model.batchCreateNewEntryRow("caltableentry", setter);
        getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * Appends salary-file rows for the files picked in the F7 list, filling organisation, position
     * and date columns from each file; a cancelled or empty pick changes nothing.
     */
    private void addSalaryUpdateEntry(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // 将选中记录批量插入行分录
        DynamicObject[] salaryFileArr = OnHoldBillHelper.querySalaryFileArrByIds(primaryKeyValues);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (salaryFileArr == null || salaryFileArr.length < 1) {
            return;
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("salaryfileinfo");
        setter.addField("salaryonholdreason");
        setter.addField("payrollgroup");
        setter.addField("adminorg");
        setter.addField("company");
        setter.addField("department");
        setter.addField("position");
        setter.addField("firstbsed");
        setter.addField("bsed");
        setter.addField("bsled");
        // Index where the first new row will land; for example, with 2 existing rows and 3 picked
        // files, rows 2, 3 and 4 get their on-hold range and reason disabled.
        int salarySize = getEntrySize("salaryentry");
        for (DynamicObject salaryFile : salaryFileArr) {
            Long salaryFileId = salaryFile.getLong("id");
            String payrollgroup = salaryFile.getString("payrollgroup.id");
            String adminOrgId = salaryFile.getString("adminorg.id");
            String company = salaryFile.getString("empposinfo.company.id");
            String department = salaryFile.getString("empposinfo.adminorg.id");
            String position = salaryFile.getString("empposinfo.position.id");
            Date firstBsed = salaryFile.getDate("firstbsed");
            Date bsed = salaryFile.getDate("bsed");
            Date bsled = salaryFile.getDate("bsled");

            // Values must follow the addField order above; the 0L lands in salaryonholdreason.
            setter.addRow(salaryFileId, 0L, payrollgroup, adminOrgId, company, department, position, firstBsed, bsed,
                    bsled);
            // 新增档案行的停缓发区间与停缓发原因默认不可用
            this.getView().setEnable(Boolean.FALSE, salarySize++, "salaryonholdrange","salaryonholdreason");
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 计算分录公共列修改状态
     * @param  module 分录模块，salary为薪资档案，其余为核算任务
     */
    private void updateEditStatus(String module) {
        if ("salary".equals(module)) {
            // 分录列若已生效，不可再删除
            DynamicObjectCollection salaryEntity = getModel().getEntryEntity("salaryentry");

            // Starts false, so a salary entry with no rows always ends with its delete button
            // disabled.
            Boolean isSalaryDelEnable = Boolean.FALSE;
            // 停缓发中、待发放、停发以外的状态可编辑
            for (int i = 0; i < salaryEntity.size(); i++) {
                DynamicObject salaryObj = (DynamicObject)salaryEntity.get(i);
                int salaryfileStatus = salaryObj.getInt("salaryfilestatus");
                if (salaryfileStatus != OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                        && salaryfileStatus != OnHoldStatusEnum.STATUS_TOPAY.getCode()
                        && salaryfileStatus != OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                    isSalaryDelEnable = Boolean.TRUE;
                    this.getView().setEnable(Boolean.TRUE, i,
                            "salaryonholdreason", "salaryisallowcal", "salaryonholdstartdate",
                            "salaryreleasedate");
                }
                else {
                    this.getView().setEnable(Boolean.FALSE, i,
                            "salaryonholdreason", "salaryisallowcal", "salaryonholdstartdate",
                            "salaryreleasedate");
                }
            }
            this.getView().setEnable(isSalaryDelEnable, "salaryfiledeleteentry");
        }
        else {
            DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");

            Boolean isCaltableDelEnable = Boolean.FALSE;
            // 停缓发中、待发放、停发以外的状态可编辑
            for (int i = 0; i < caltableEntity.size(); i++) {
                DynamicObject caltableObj = (DynamicObject)caltableEntity.get(i);
                // 取行上的停缓发标记
                boolean caltableOnholdStatus = caltableObj.getBoolean("caltableonholdstatus");
                // 根据停缓发标记设置“停缓发原因”字段
                this.getView().setEnable(caltableOnholdStatus, i, "caltableonholdreason");
                int caltableStatus = caltableObj.getInt("caltablestatus");
                if (caltableStatus != OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                        && caltableStatus != OnHoldStatusEnum.STATUS_TOPAY.getCode()
                        && caltableStatus != OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                    isCaltableDelEnable = Boolean.TRUE;
                    this.getView().setEnable(Boolean.TRUE, i,
                        "caltableonholdstatus",
                        "caltableonholdreason");
                }
                else {
                    this.getView().setEnable(Boolean.FALSE, i,
                            "caltableonholdstatus",
                            "caltableonholdreason");
                }
                // Set inside the loop, so with no calculation-table rows the delete button keeps
                // whatever state it had before.
                this.getView().setEnable(isCaltableDelEnable, "caltabledeleteentry");
            }
        }
    }

    /**
     * 获取当前分录停缓发信息
     */
    private Map<String, DynamicObjectCollection> getCurrentEntityOnHoldInfoMap() {
        DynamicObjectCollection salaryEntity = getModel().getEntryEntity("salaryentry");
        DynamicObjectCollection calPersonEntity = getModel().getEntryEntity("caltableentry");
        // 将分录对象存入Map中，方便后续仅需关心有没有值的情况
        Map<String, DynamicObjectCollection> onHoldEntityMap = new HashMap<>(16);
        onHoldEntityMap.put("salaryfileList", salaryEntity);
        onHoldEntityMap.put("caltableList", calPersonEntity);
        return onHoldEntityMap;
    }

    /**
     * 获取单据的公共属性，即分录外的属性
     */
    private Map<String, Object> getPublicFieldVal() {
        Map<String, Object> publicFieldValMap = new HashMap<>(16);
        // 获取人员编码，人员姓名
        Object personNo = this.getView().getFormShowParameter().getCustomParam("personNo");
        Object personName = this.getView().getFormShowParameter().getCustomParam("personName");
        publicFieldValMap.put("personNo", personNo);
        publicFieldValMap.put("personName", personName);
        // 备注，附件获取
        publicFieldValMap.put("remark", getModel().getValue("remark"));
        publicFieldValMap.put("attachment",
                (DynamicObjectCollection)getModel().getValue("attachment"));
        return publicFieldValMap;
    }
    /**
     * 根据停缓发数据处理薪资档案分录数据
     */
    private void setSalaryInfoEntryValue(DynamicObject onHold) {
        // 获取模型
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 薪资档案列表 - 清空所有分录数据
        model.deleteEntryData("salaryentry");
        // The values passed to addRow below must line up one-to-one with these fifteen fields in
        // this order.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("salaryfileinfo");
        setter.addField("salaryfilestatus");
        setter.addField("salaryonholdstartdate");
        setter.addField("salaryreleasedate");
        setter.addField("salaryisallowcal");
        setter.addField("salaryonholdreason");
        setter.addField("salaryfileonhold");
        setter.addField("payrollgroup");
        setter.addField("adminorg");
        setter.addField("company");
        setter.addField("department");
        setter.addField("position");
        setter.addField("firstbsed");
        setter.addField("bsed");
        setter.addField("bsled");
        // 停缓发ID、薪资档案ID
        String onHoldId = onHold.getString("id");
        String salaryfileId = onHold.getString("salaryfile.id");
        // 停缓发开始日期
        Date startDate = onHold.getDate("startdate");
        // 发放日期
        Date releaseDate = onHold.getDate("releasedate");
        // 停缓发原因
        String salaryOnholdReason = onHold.getString("cause.id");
        // 薪资发放组
        String payrollgroup = onHold.getString("salaryfile.payrollgroup.id");
        // 停缓发状态
        int salaryfilestatus = onHold.getInt("status");
        // 管理组织
        String adminorg = onHold.getString("adminorg.id");
        String company = onHold.getString("company.id");
        String department = onHold.getString("department.id");
        String position = onHold.getString("position.id");
        // 薪资档案上的日期
        Date firstBredDate = onHold.getDate("salaryfile.firstbsed");
        Date bredDate = onHold.getDate("salaryfile.bsed");
        Date brledDate = onHold.getDate("salaryfile.bsled");
        // 是否计算
        String isAllowCal = onHold.getString("isallowcal");
        // 填充数据
        setter.addRow(salaryfileId, salaryfilestatus, startDate, releaseDate, isAllowCal, salaryOnholdReason, onHoldId,
                payrollgroup, adminorg, company, department, position, firstBredDate, bredDate, brledDate);
        // 添加薪资档案一条数据后，不可编辑停缓发明细公共列
        this.getView().setEnable(Boolean.FALSE, 0,
            "salaryfilestatus",
            "salaryisallowcal", "salaryonholdstartdate", "salaryreleasedate",
            "salaryonholdreason");
        model.batchCreateNewEntryRow("salaryentry", setter);
        getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 根据停缓发数据处理核算任务分录数据
     * 
     * @param onHold
     *            DynamicObject类型的停缓发数据
     */
    private void setCalTableInfoEntryValue(DynamicObject onHold) {
        // 获取模型
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 核算任务列表 - 清空所有分录数据
        model.deleteEntryData("caltableentry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("orgname");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltablecalamount");
        setter.addField("caltablecalcurrency");
        setter.addField("caltablestatus");
        setter.addField("caltableonholdreason");
        setter.addField("caltableonhold");
        setter.addField("caltablestartdate");
        setter.addField("caltableenddate");
        setter.addField("payrolldate");
        setter.addField("calcount");
        setter.addField("caltaskent");
        setter.addField("salaryfileent");
        // 停缓发ID
        String onHoldId = onHold.getString("id");
        // 核算组织
        String orgName = onHold.getString("org.name");
        // 核算表ID
        String calTableId = onHold.getString("caltableid");
        // 核算项目
        String calPayoutItemId = onHold.getString("payoutitem.id");
        // 停缓发状态
        int calTableStatus = onHold.getInt("status");
        // 停缓发 开始日期 结束日期 停缓发原因 计算次数 发放日期
        Date startDate = onHold.getDate("startdate");
        Date endDate = onHold.getDate("enddate");
        String calTableOnHoldReason = onHold.getString("cause.id");
        String calTableCalCount = onHold.getString("caltask.calcount");
        Date payrollDate = onHold.getDate("caltask.payrolldate");
        // 计算金额
        BigDecimal calAmount =  onHold.getBigDecimal("calamount");
        // 币种ID
        String calCurrency = onHold.getString("calcurrency.id");
        // 核算任务ID
        String calTaskId = onHold.getString("caltask.id");
        // 薪资档案ID
        String salaryFileId = onHold.getString("salaryfile.id");
        // 带币种符号的计算金额
        String calTableAmount = "";
        // Without a payout item, no precision can be looked up, and the amount text stays empty.
        if (calPayoutItemId != null) {
            Set<Long> salaryItemIdSet = new HashSet<>(1);
            salaryItemIdSet.add(Long.valueOf(calPayoutItemId));
            Map<String, DynamicObject> salaryItemDataPrecisionInfoMap =
                    OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
            DynamicObject dataPrecision = salaryItemDataPrecisionInfoMap.get(calPayoutItemId);
            // 精度，默认为两位
            int scale = 2;
            if(dataPrecision!=null) {
                scale = dataPrecision.getInt("scale");
            }
            // 金额不为空且不为0时才显示金额，否则显示为空
            if (calAmount != null&&calAmount.signum()!=0) {
                calAmount = OnHoldDetailHelper.getScaleFormatValue(calAmount, scale);
                // 计算金额显示为：币种符号 + 金额
                String signStr = onHold.getString("calcurrency.sign");
                // 若查询到的币种符号为空，则不显示币种符号
                String calCurrencySign = SWCStringUtils.isEmpty(signStr) ? "" : signStr;
                calTableAmount = String.join("", calCurrencySign, calAmount.toPlainString());
            }
        }
        // 人员及核算任务信息
        setter.addRow(Long.valueOf(calTableId), Boolean.TRUE, orgName, calPayoutItemId, calTableAmount, calAmount,
                calCurrency, calTableStatus, calTableOnHoldReason, onHoldId, startDate, endDate, payrollDate,
                calTableCalCount, calTaskId, salaryFileId);
        // 添加核算任务一条数据后，不可编辑停缓发明细公共列
        this.getView().setEnable(Boolean.FALSE, 0,
                "calpayoutitem", "caltableonholdamount", "caltablestatus",
                "caltableonholdstatus",
                "caltableonholdreason");
        model.batchCreateNewEntryRow("caltableentry", setter);
        getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * Copies release date, remark and attachments from the record into the header fields;
     * attachments are set as an array of their base-data IDs taken from fbasedataid_id.
     */
    private void setPublicFieldVal(DynamicObject onHoldInfo) {
        getModel().setValue("releasedate", onHoldInfo.getDate("releasedate"));
        getModel().setValue("remark", onHoldInfo.getString("remark"));
        DynamicObjectCollection objColl = (DynamicObjectCollection)onHoldInfo.get("attachment");
        Long[] attIds = new Long[objColl.size()];
        int index = 0;
        for (DynamicObject obj : objColl) {
            attIds[index++] = (obj.getLong("fbasedataid_id"));
        }
        // 设置附件
        getModel().setValue("attachment", attIds);
        getView().updateView("releasedate");
        getView().updateView("remark");
        getView().updateView("attachment");
    }

    /**
     * Opens a multi-select list of this person's calculation-table persons. IDs that already have
     * stored on-hold details, or are already in the entry, are excluded, unless they were deleted
     * on this page. Paying or paid records are also excluded. The task type must be in the given
     * set, and the existing comment below explains the on-hold status filter.
     */
    private void openCalPersonListF7(Long personId) {
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdcalpersonf7", true);
        QFilter qFilter = new QFilter("employee.id", "=", personId);
        // 查询人员的所有停缓发任务明细中的核算人员
        List<Long> calPersonOnHoldedIdList = OnHoldBillHelper.queryOnHoldCalPersonIdListByPersonId(personId);
        // 编辑状态下已添加的核算人员
        List<Long> calPersonIdList = getCurrentCaltableEntryIdList();
        // Adds to the list returned by the helper, so the exclusion list is the union of stored
        // and current entries.
        calPersonOnHoldedIdList.addAll(calPersonIdList);
        //排除已删除的行
        calPersonOnHoldedIdList.removeAll(getCaltableDeledIdListFromCache());
        qFilter.and("id", "not in", calPersonOnHoldedIdList);
        qFilter.and("paystatus", "not in", new String[] {PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        qFilter.and("caltask.tasktype", "in",new String[]{"0","1"});
        // 排除停缓发状态为2、4的核算人员
        qFilter.and("onholdstatus", "not in", new String[]{"2","4"});
        showParam.getListFilterParameter().setFilter(qFilter);
        // Results come back through closedCallBack under this action ID.
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdcaltablef7"));
        this.getView().showForm(showParam);
    }

    /**
     * IDs of the persons currently in the calculation-table entry, including rows added since the
     * last save.
     */
    private List<Long> getCurrentCaltableEntryIdList() {
        List<Long> caltableIdList = new ArrayList<Long>();
        DynamicObjectCollection caltableEntity = getModel().getEntryEntity("caltableentry");
        for (DynamicObject caltable : caltableEntity) {
            Long caltableId = caltable.getLong("caltableinfo.id");
            caltableIdList.add(caltableId);
        }
        return caltableIdList;
    }

    /**
     * 设置停缓发区间/停缓发原因的编辑状态
     * 
     * @param fieldKey
     *            the field being changed.
     */
    private void setEditStatus(String fieldKey) {
        int entryIndex = getEntryIndexByField(fieldKey);
        switch (fieldKey) {
            case "salaryonholdstatus":
                Boolean salaryonholdstatus = (Boolean)getModel().getValue(fieldKey);
                // 开始时间重新选择
                getModel().setValue("startdate", null);
                // 清空停缓发原因字段
                getModel().setValue("salaryonholdreason", null);
                // 停缓发区间、停缓发原因根据停缓发状态设置编辑状态
                this.getView().setEnable(salaryonholdstatus, entryIndex,
                        "salaryonholdrange",
                        "salaryonholdreason");

                break;
            case "caltableonholdstatus":
                Boolean caltableonholdstatus = (Boolean)getModel().getValue(fieldKey);
                // 清空停缓发原因字段
                getModel().setValue("caltableonholdreason", null);
                // 停缓发原因根据停缓发状态设置编辑状态
                this.getView().setEnable(caltableonholdstatus, entryIndex,
                        "caltableonholdreason");
                break;
            default:
                break;
        }
    }

    /**
     * Treats a missing entry as empty, returning 0.
     */
    private int getEntrySize(String entryName) {
        DynamicObjectCollection entryEntry = getModel().getEntryEntity(entryName);
        return entryEntry == null ? 0 : entryEntry.size();
    }

    /**
     * Field names starting with "salary" map to the salary entry and all others to the
     * calculation-table entry; for example, "caltableonholdreason" maps to caltableentry. The row
     * is the first selected one, or 0 when nothing is selected.
     */
    private int getEntryIndexByField(String field) {
        String entryName = "caltableentry";
        if (field.startsWith("salary")) {
            entryName = "salaryentry";
        }
        int[] salaryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        int entryIndex = salaryGridSelectRows.length > 0 ? salaryGridSelectRows[0] : 0;
        return entryIndex;
    }

    private int[] getEntryIndexArrByEntryName(String entryName) {
        EntryGrid salaryGrid = (EntryGrid)this.getView().getControl(entryName);
        int[] salaryGridSelectRows = salaryGrid.getSelectRows();
        return salaryGridSelectRows;
    }

    /**
     * Registers this plugin for hyperlink clicks on both grids and for F7 opening on both on-hold
     * reason fields, so that hyperLinkClick and beforeF7Select receive those events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid caltableEntry = this.getControl("caltableentry");
        caltableEntry.addHyperClickListener(this);
        EntryGrid salaryfileEntry = this.getControl("salaryentry");
        salaryfileEntry.addHyperClickListener(this);
        BasedataEdit salaryfileControl = (BasedataEdit) this.getView().getControl("salaryonholdreason");
        BasedataEdit caltableControl = (BasedataEdit) this.getView().getControl("caltableonholdreason");
        salaryfileControl.addBeforeF7SelectListener(this);
        caltableControl.addBeforeF7SelectListener(this);
    }

    /**
     * Resolves the clicked row as the first selected row of the grid that raised the event. It
     * then opens either the salary file or the calculation-table list for that row's task,
     * depending on the clicked column.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        EntryGrid entry = (EntryGrid)args.getSource();
        String entryName = entry.getEntryKey();
        DynamicObject currentRowObject = getCurrentSelectedRowObject(entryName);
        switch (fieldName) {
            case "caltablesalaryfileno":
                Long caltableSalaryFileId = currentRowObject.getLong("salaryfileent.id");

                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(caltableSalaryFileId, this.getView());
                break;
            case "caltaskno":
                Long calTaskId = currentRowObject.getLong("caltaskent.id");
                // 根据核算任务ID打开核算表列表
                FormShowParameter calTaskShowParameter = CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), calTaskId);
                this.getView().showForm(calTaskShowParameter);
                break;
            case "salaryfileno":
                Long salaryFileId = currentRowObject.getLong("salaryfileinfo.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Reads index 0 of the grid selection without checking it, so this relies on the click having
     * selected a row.
     */
    private DynamicObject getCurrentSelectedRowObject(String entryName) {
        int[] entryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        return (DynamicObject)entryEntity.get(entryGridSelectRows[0]);
    }

    /**
     * The app cache outlives the page, so its entry for this page ID is removed when the page is
     * released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        clearCacheInfo();
    }

    /**
     * Drops both per-page caches: the queued on-hold IDs in the app cache under this page ID, and
     * the deleted-person list in the page cache.
     */
    private void clearCacheInfo() {
        ISWCAppCache appCache = SWCAppCache.get("delonholdId_appcache");
        String pageId = getView().getPageId();
        appCache.remove(pageId);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove("caltableDeledIdList");
    }

    /**
     * Limits the on-hold reason list to reasons available to the organisation of the row being
     * edited: the task's org for calculation-table rows, and the file's org for salary rows.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        int entryIndex = getEntryIndexByField(propertyName);
        switch (propertyName) {
            case "caltableonholdreason":
                DynamicObjectCollection caltableCol = getModel().getEntryEntity("caltableentry");
                // 获取核算任务组织ID
                Long caltableOrgId = ((DynamicObject)caltableCol.get(entryIndex)).getLong("caltableinfo.org.id");
                setOnHoldFilter(e, caltableOrgId);
                break;
            case "salaryonholdreason":
                DynamicObjectCollection salaryfileCol = getModel().getEntryEntity("salaryentry");
                // 获取薪资档案组织ID
                Long salaryfileOrgId = ((DynamicObject)salaryfileCol.get(entryIndex)).getLong("salaryfileinfo.org.id");
                setOnHoldFilter(e, salaryfileOrgId);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the list's filter with the platform's base-data filter for on-hold causes under the
     * given organisation.
     */
    private void setOnHoldFilter(BeforeF7SelectEvent e, Long orgId) {
        IBaseDataService  baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_onholdcause", orgId);
        param.getListFilterParameter().setFilter(qFilter);
    }

}
