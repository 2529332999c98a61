/*
 * Runs an edit form that puts chosen persons' pay on hold. Persons come from a list picker, and
 * each one gets a row in personentry. Clicking a person row loads that person's calculation-table
 * rows, salary-file rows and shared fields (release date, remark, attachments) into the detail
 * entries. Every edit is mirrored into one JSON object per page, held in the app cache
 * "personinfo_appcache" and keyed by person id, so the detail entries can be rebuilt from it on
 * each switch. The page object also holds "currentPersonId", "currentRowIndex" and
 * "delOnholdIdList", which most methods read through getCurrentPersonId; save and submit pass the
 * chosen person ids to OnHoldBillHelper, and pageRelease drops the page's cache entries.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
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
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 停发单维护界面插件
 */
public class OnHoldBillEdit extends SWCDataBaseEdit implements RowClickEventListener, HyperLinkClickListener,
    BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so all tip
     * and error texts are looked up under it.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Key of the empty-state panel. setMainContent shows it, with the "nodata" image, while
     * personentry has no rows.
     */
    private static final String FLEX_CONTENTPANELFLEX = "contentpanelflex";

    /**
     * Key of the main content panel. setMainContent shows it only while at least one person row
     * exists, and it is always toggled opposite to FLEX_CONTENTPANELFLEX.
     */
    private static final String FLEX_CONTENTPANEL = "contentpanel";

    /**
     * Used only to log failures when cached date strings are parsed back into Date values while
     * the detail entries are rebuilt.
     */
    private static final Log LOGGER = LogFactory.getLog(OnHoldBillEdit.class);

    /**
     * Picks the empty or content panel before data is bound, so the first render already matches
     * the number of person rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setMainContent();
    }

    /**
     * 加载页面时的内容区域展示控制
     */
    private void setMainContent() {
        // With no person rows, the two detail entries are emptied so no rows from an earlier
        // person stay visible under a hidden panel.
        if (getEntrySize("personentry") < 1) {
            this.getView().setVisible(Boolean.FALSE, FLEX_CONTENTPANEL);
            this.getView().setVisible(Boolean.TRUE, FLEX_CONTENTPANELFLEX);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("caltableentry");
            model.deleteEntryData("salaryentry");
            Image statusImg = (Image)this.getControl("nodata");
            statusImg.setUrl("/images/pc/emotion/emotional_empty_220_220.png");
            // Clearing the entries here is model work, not a user edit, so the dirty flag is
            // reset; otherwise an empty form would count as changed.
            this.getModel().setDataChanged(false);
        } else {
            this.getView().setVisible(Boolean.TRUE, FLEX_CONTENTPANEL);
            this.getView().setVisible(Boolean.FALSE, FLEX_CONTENTPANELFLEX);
        }
    }

    /**
     * Checks the three person-level operations before they run. Each one is cancelled with a tip
     * when personentry is empty; the real work then happens in afterDoOperation or
     * confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Deleting persons goes through a confirm box. The rows are removed only when the user
            // answers Yes, routed back through confirmCallBack under this same callback id.
            case "donothing_delperson":
                if (!validateIsExistPersonData()) {
                    String tipNotification = ResManager.loadKDString("暂未添加停缓发人员，无法进行“删除”操作。",
                        "OnHoldBillEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    this.getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }
                // When no person row is selected, confirmDelPerson shows a tip and returns without
                // a confirm box, so nothing is deleted.
                confirmDelPerson();
                break;
            case "donothing_save":
                if (!validateIsExistPersonData()) {
                    String tipNotification = ResManager.loadKDString("暂未添加停缓发人员，无法进行“保存”操作。",
                        "OnHoldBillEdit_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    this.getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }
                break;
            case "donothing_formsubmit":
                if (!validateIsExistPersonData()) {
                    String tipNotification = ResManager.loadKDString("暂未添加停缓发人员，无法进行“提交并生效”操作。",
                        "OnHoldBillEdit_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    this.getView().showTipNotification(tipNotification);
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除分录后缓存数据更新
     * 
     * @param module 模块，区分核算档案信息模块（caltable）和薪资档案信息模块（salary）
     * @param delEntryIndexArr 删除分录的数组下标
     */
    private void delEntryUpdateCacheData(String module, int[] delEntryIndexArr) {
        // Takes out the cached rows that match removed grid rows for the current person. A module
        // starting with "caltable" picks the calculation-table keys; any other value, such as
        // "salary", picks the salary-file keys.
        String listName = "";
        String idListName = "";
        String onHoldIdName = "";
        if (module.startsWith("caltable")) {
            listName = "caltableList";
            idListName = "caltableIdList";
            onHoldIdName = "caltableOnHoldId";
        } else {
            listName = "salaryfileList";
            idListName = "salaryfileIdList";
            onHoldIdName = "salaryfileOnHoldId";
        }
        // 获取当前变更变更的缓存信息
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        // The page-level JSON object is read whole, changed in memory and put back at the end.
        // Changes made to it only last after that final put.
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        // A person without a cached object gets an empty one, so the removal loop still runs and
        // the object is written back.
        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }
        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray(listName);
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        }
        // Ids of stored on-hold records that were removed build up at page level across persons
        // and calls, and are only ever appended to here.
        JSONArray toDeleOnHoldIdAppcheArr = onholdInfoAppcheJSONObject.getJSONArray("delOnholdIdList");
        if (toDeleOnHoldIdAppcheArr == null) {
            toDeleOnHoldIdAppcheArr = new JSONArray();
        }
        JSONArray idListAppcheArr = personJsonInfo.getJSONArray(idListName);
        // The loop runs entityLen times, but it reads positions through index from the last
        // element down to the first. Removing high positions first keeps lower positions valid:
        // for [1, 3], position 3 is removed before 1, whereas removing 1 first would move the old
        // row 3 to position 2.
        int entityLen = delEntryIndexArr.length;
        int index = entityLen - 1;
        for (int i = 0; i < entityLen; i++) {
            JSONObject onHoldJson = null;
            // Reading a position that the cached list cannot return throws, and that pass of the
            // loop skips its removal.
            try {
                onHoldJson = personInfoAppcheArr.getJSONObject(delEntryIndexArr[index]);
            } catch (Exception e) {
                continue;
            }
            // Only rows loaded from a stored on-hold record carry this id. Rows added in this
            // session have none, so nothing is queued for deletion for them.
            String onHoldId = onHoldJson.getString(onHoldIdName);
            if (onHoldId != null) {
                toDeleOnHoldIdAppcheArr.add(onHoldId);
            }
            // 更新缓存数据
            personInfoAppcheArr.remove(delEntryIndexArr[index]);
            // The row list and its parallel id list lose the same position, so entry k of each
            // keeps describing the same row.
            idListAppcheArr.remove(delEntryIndexArr[index]);
            index--;
        }
        personJsonInfo.put(listName, personInfoAppcheArr);
        personJsonInfo.put(idListName, idListAppcheArr);
        // The accumulated delOnholdIdList is read from and written to the page level, not under
        // the person.
        onholdInfoAppcheJSONObject.put("delOnholdIdList", toDeleOnHoldIdAppcheArr);
        // The person object is stored under its id as a string, the same key form used by every
        // other read of the page object.
        onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
    }

    /**
     * 删除人员前确认弹框
     */
    private void confirmDelPerson() {
        // The number of selected person rows is put into the confirm text through %s. For example,
        // selecting 2 rows asks about deleting 2 records.
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        int selectedSize = selectedRows.length;
        // With no selection, only a tip is shown. The confirm box, and so the deletion, never
        // opens.
        if (selectedSize < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的计薪人员。", "OnHoldBillEdit_3",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // 删除选中的%s条记录后，将无法恢复，确定要删除记录？
        this.getView()
            .showConfirm(String.format(Locale.ROOT, ResManager
                .loadKDString("删除选中的%s条记录后，将无法恢复，确定要删除记录？", "OnHoldBillEdit_4", SWC_HSAS_FORMPLUGIN, new Object[0]),
                selectedSize), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delperson", this));
    }

    /**
     * Runs the follow-up for each operation key once the platform has finished it. The save and
     * submit branches clear the dirty flag after OnHoldBillHelper.confirmOperate, so the page does
     * not count as changed afterwards.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_addperson":
                // 打开人员F7的逻辑
                openPersonListF7();
                break;
            // Boolean.TRUE asks confirmOperate for a save and Boolean.FALSE for a submit. Both
            // pass the ids from getSelectedPersonIdList, which is every person when none is
            // selected.
            case "donothing_save":
                // 点击保存后清空页面脏状态
                OnHoldBillHelper.confirmOperate(this.getView(), Boolean.TRUE, getSelectedPersonIdList());
                this.getModel().setDataChanged(false);
                break;
            case "donothing_calnewentry":
                // The calculation-person picker is filtered for the current person, so a person
                // must be current (taken from the cache or the grid selection) before this is
                // useful.
                openCalPersonListF7(getCurrentPersonId());
                break;
            case "donothing_salaryfilenewentry":
                OnHoldBillHelper.openSalaryfileListF7(this.getView(), getPluginName(), getCurrentPersonId());
                break;
            case "donothing_formsubmit":
                // 点击提交后刷新字段的可编辑形态，并清空页面脏状态
                OnHoldBillHelper.confirmOperate(this.getView(), Boolean.FALSE, getSelectedPersonIdList());
                // After a submit, edit states are worked out again for the current person through
                // OnHoldBillHelper.updateEditStatus.
                OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
                this.getModel().setDataChanged(false);
                break;
            // The delete operation on the calculation entry is only a trigger here.
            // delCaltableEntryRow picks which selected rows really go, and edit states are then
            // refreshed because the rows changed.
            case "caltable_deleteentry":
                // 删除核算档案信息分录后动作
                delCaltableEntryRow();
                OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
                break;
            case "salaryfile_deleteentry":
                // 删除薪资档案信息分录后动作
                delSalaryEntryRow();
                break;
            default:
                break;
        }
    }

    /**
     * 获取选中人员信息
     * 
     * @return 人员列表
     */
    private List<String> getSelectedPersonIdList() {
        // When no person row is selected, every person in the entry is returned in row order;
        // otherwise only the selected rows are. For example, with 3 rows and none selected the
        // result has 3 ids, and with row 1 selected it has 1.
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        int selectedRowsSize = selectedRows == null ? 0 : selectedRows.length;
        List<String> personIdList = new ArrayList<>(selectedRowsSize);
        // personinfo is read as a string, so the list holds string ids.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("personentry");
        if (selectedRows == null || selectedRowsSize == 0) {
            for (DynamicObject personObj : entryEntity) {
                personIdList.add(personObj.getString("personinfo"));
            }
        } else {
            for (int i = 0; i < selectedRowsSize; i++) {
                DynamicObject personObj = (DynamicObject)entryEntity.get(selectedRows[i]);
                personIdList.add(personObj.getString("personinfo"));
            }
        }
        return personIdList;
    }

    /**
     * 删除计薪人员信息分录后动作
     */
    private void delCaltableEntryRow() {
        // Steps must run in this order: work out the deletable positions, take those rows out of
        // the cache, delete them from the grid, then report. The cache step uses the row positions
        // as they are before the grid rows move.
        int[] selectedRows = getEntryIndexArrByEntryName("caltableentry");
        int selectedRowSize = selectedRows.length;
        if (selectedRowSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "OnHoldDetailEdit_0",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Gets one message per selected row that cannot be deleted because of its status.
        // showDetailResultMsg then compares these with the number of rows selected.
        List<String> errorMsgList = new ArrayList<>(selectedRowSize);
        int[] delIndexArr = getDelCalPersonIndexArr(selectedRows, errorMsgList);
        delEntryUpdateCacheData("caltable", delIndexArr);
        // 清除分录后更新界面
        this.getModel().deleteEntryRows("caltableentry", delIndexArr);
        // The operation key passed here lets the shared helper word its result message for the
        // calculation-entry delete.
        OnHoldDetailHelper.showDetailResultMsg(selectedRowSize, errorMsgList, "caltable_deleteentry", this.getView());
    }

    /**
     * 删除薪资档案信息分录后动作
     */
    private void delSalaryEntryRow() {
        // 获取选中的行
        int[] selectedRows = getEntryIndexArrByEntryName("salaryentry");
        int selectedRowSize = selectedRows.length;
        if (selectedRowSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "OnHoldDetailEdit_0",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(selectedRowSize);
        int[] delIndexArr = getDelSalaryIndexArr(selectedRows, errorMsgList);
        delEntryUpdateCacheData("salary", delIndexArr);
        // 清除分录后更新界面
        this.getModel().deleteEntryRows("salaryentry", delIndexArr);
        OnHoldDetailHelper.showDetailResultMsg(selectedRowSize, errorMsgList, "salaryfile_deleteentry", this.getView());
    }

    /**
     * 获取删除核算人员的seq
     * 
     * @param selectedRows 选中行数组
     * @param errorMsgList 错误信息集合
     * @return 删除分录的seq集合
     */
    private int[] getDelCalPersonIndexArr(int[] selectedRows, List<String> errorMsgList) {
        // Reads the current person's cached calculation rows. Grid row positions are assumed to
        // match positions in this cached list.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onHoldInfoAppCacheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        JSONObject personInfo = onHoldInfoAppCacheJSONObject.getJSONObject(String.valueOf(getCurrentPersonId()));
        // 缓存数据有变更，这里需要对比缓存变更后的数据
        JSONArray calTableList = personInfo.getJSONArray("caltableList");
        int cacheCalTableSize = calTableList.size();
        int selectedOnHoldListSize = selectedRows.length;
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        List<LinkedHashMap> selectedOnHoldList = new ArrayList<>(selectedOnHoldListSize);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("caltableentry");
        List<Long> caltableIdList = new ArrayList<>(selectedOnHoldListSize);
        for (int selectedRow : selectedRows) {
            // A selected position at or past the cached list size has no cached record, so it is
            // deleted without a status check. Cached positions go on to the status check and have
            // their caltable id collected for one database query.
            if (selectedRow >= cacheCalTableSize) {
                delIndexList.add(selectedRow);
            } else {
                selectedOnHoldList.add((LinkedHashMap)calTableList.get(selectedRow));
                caltableIdList.add(Long.valueOf((String)((LinkedHashMap)calTableList.get(selectedRow)).get("caltable")));
            }
        }

        // The map is keyed by caltable id as a string. The cached "caltable" value is a string
        // too, so it can be used as the lookup key directly.
        Map<String, DynamicObject> onHoldCaltableMap = OnHoldBillHelper.queryOnHoldedCalPersonMap(caltableIdList);
        // 获取停发中的分录信息
        int index = 0;
        // Deleted calculation-person ids build up in the page cache across delete operations,
        // starting from what earlier deletes stored.
        List<Long> calPersonDeledIdList = getCalPersonDeledIdListFromCache();
        // index counts only cached selections, yet it reads selectedRows[index]. This needs the
        // selected rows to be ascending, so that every cached position comes before any position
        // past the cache size.
        for (LinkedHashMap onHold : selectedOnHoldList) {
            String calTableStatus = (String)onHold.get("caltableStatus");
            DynamicObject caltableOnHoldDb = onHoldCaltableMap.get(onHold.get("caltable"));
            // A stored on-hold record's database status overrides the cached status, so a state
            // reached since caching still blocks deletion.
            if (!SWCObjectUtils.isEmpty(caltableOnHoldDb)) {
                calTableStatus = caltableOnHoldDb.getString("status");
            }
            Integer caltableStatusInt = Integer.valueOf(calTableStatus);
            // Any status whose code is at or above STATUS_RELEASE blocks deletion: the row stays
            // and its file number, task number and status description are added to errorMsgList.
            if (caltableStatusInt.intValue() >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String salaryFileNumber = (String)onHold.get("caltableSalaryfileNumber");
                String calTaskNumber = (String)onHold.get("caltableCaltaskNumber");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(caltableStatusInt);
                errorMsgList.add(ResManager.loadKDString("档案编号：{0}，核算任务编码：{1}为{2}，无法删除停缓发。", "OnHoldDetailEdit_1",
                    SWC_HSAS_FORMPLUGIN, new Object[] {salaryFileNumber, calTaskNumber, onHoldStatusDec}));
            } else {
                DynamicObject caltableObj = (DynamicObject)entryEntity.get(selectedRows[index]);
                Long caltableId = caltableObj.getLong("caltableinfo.id");
                // The deleted calculation-person id is remembered. Picking the same id again in
                // the picker takes it back off this list in updateCaltableCacheAndEntry.
                calPersonDeledIdList.add(caltableId);
                // seq is one-based, so subtracting 1 gives the zero-based row position; seq 3
                // becomes position 2.
                delIndexList.add(caltableObj.getInt("seq") - 1);
            }
            index++;
        }
        // 删除的核算人员id
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The whole list is written back to the page cache, because
        // getCalPersonDeledIdListFromCache may have built a new empty list that is not yet stored.
        pageCache.put("caltableDeledIdList", calPersonDeledIdList);
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 获取删除薪资档案的seq
     * 
     * @param selectedRows 选中行数组
     * @param errorMsgList 错误信息集合
     * @return 删除分录的seq集合
     */
    private int[] getDelSalaryIndexArr(int[] selectedRows, List<String> errorMsgList) {
        // Same idea as getDelCalPersonIndexArr, but for the salary-file entry. There is no
        // database lookup here, and every selected position is read straight from the cached
        // salaryfileList.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        JSONObject personInfo = onholdInfoAppcheJSONObject.getJSONObject(String.valueOf(getCurrentPersonId()));
        // 缓存数据有变更，这里需要对比缓存变更后的数据
        JSONArray caltableList = personInfo.getJSONArray("salaryfileList");
        int selectedOnHoldListSize = selectedRows.length;
        List<LinkedHashMap> selectedOnHoldList = new ArrayList<>(selectedOnHoldListSize);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("salaryentry");
        for (int selectedRow : selectedRows) {
            selectedOnHoldList.add((LinkedHashMap)caltableList.get(selectedRow));
        }
        List<Integer> delIndexList = new ArrayList<>(selectedOnHoldListSize);
        // 获取停发中的分录信息
        int index = 0;
        for (LinkedHashMap onHold : selectedOnHoldList) {
            // An empty salaryfileStatus marks a row not yet stored, so it is deleted at the cached
            // salaryIndex minus one. For example, salaryIndex 2 becomes position 1.
            String salaryStatus = (String)onHold.get("salaryfileStatus");
            if (SWCStringUtils.isEmpty(salaryStatus)) {
                Integer delIndex = ((Integer)onHold.get("salaryIndex")).intValue() - 1;
                delIndexList.add(delIndex);
                index++;
                continue;
            }
            Integer salaryStatusInt = Integer.valueOf(salaryStatus);
            // This check is strictly greater, unlike the >= in the calculation-table check: a
            // salary row at exactly STATUS_RELEASE can still be deleted, and only higher codes are
            // blocked.
            if (salaryStatusInt.intValue() > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                String salaryNumber = (String)onHold.get("salaryNumber");
                String onHoldStatusDec = OnHoldStatusEnum.getDesc(salaryStatusInt);
                errorMsgList.add(ResManager.loadKDString("档案编号({0})：为{1}，无法删除停缓发。", "OnHoldDetailEdit_2", SWC_HSAS_FORMPLUGIN,
                    new Object[] {salaryNumber, onHoldStatusDec}));
            } else {
                // Row positions again come from seq minus one of the matching grid row, which
                // index keeps in step with selectedOnHoldList.
                delIndexList.add(((DynamicObject)entryEntity.get(selectedRows[index])).getInt("seq") - 1);
            }
            index++;
        }
        int[] delIndexArr = OnHoldDetailHelper.integerListToArray(delIndexList);
        return delIndexArr;
    }

    /**
     * 校验是否存在计薪人员数据
     * 
     * @return 确认是否存在人员数据
     */
    private boolean validateIsExistPersonData() {
        // Only the row count of personentry is checked. Whether a row is selected does not matter
        // here.
        if (getEntrySize("personentry") < 1) {
            return false;
        }
        return true;
    }

    /**
     * Handles every field change: first the enable state of dependent fields, then the cached
     * value for the current person. Attachment changes need their own handling because the cache
     * keeps whole attachment objects as well as their ids.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // 停发状态字段启用控制
        setEditStatus(fieldKey);
        // 缓存当前停发配置
        if (SWCStringUtils.equals(fieldKey, "attachment")) {
            updateAttachmentCache(e);
        } else {
            updateCacheData(fieldKey, this.getModel().getValue(fieldKey));
        }
    }

    /**
     * 附件信息缓存更新
     * 
     * @param e 被修改字段参数
     */
    private void updateAttachmentCache(PropertyChangedArgs e) {
        // The flag is set in updatePublicFieldCacheData just before it writes attachment ids back
        // into the model. The change event from that write arrives here, takes the flag off and is
        // ignored, so one write does not feed back into another.
        String attachNeedCancel = this.getView().getPageCache().get("attachNeedCancel");
        if (SWCStringUtils.equals(attachNeedCancel, "true")) {
            this.getView().getPageCache().remove("attachNeedCancel");
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // The new value of the first change is the attachment collection as it stands after the
        // user's edit.
        DynamicObjectCollection newColl = (DynamicObjectCollection)changeSet[0].getNewValue();
        Long personId = getCurrentPersonId();
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        Object cacheAttachmentColl = personJsonInfo.get("attachmentCollection");
        // Cached attachments are kept as a Base64 string of serialized bytes. When nothing is
        // cached yet, the comparison runs against an empty collection.
        DynamicObjectCollection cacheColl = new DynamicObjectCollection();
        if (cacheAttachmentColl instanceof String) {
            String attachmentByteStr = (String)cacheAttachmentColl;
            byte[] decoded = Base64.getDecoder().decode(attachmentByteStr);
            cacheColl = (DynamicObjectCollection)OnHoldBillHelper.deserialize(decoded);
        }
        // If a cached attachment is missing from the new collection, one was removed; otherwise
        // the change is handled as an addition through the public-field path.
        DynamicObject deleteAttachment = getDeleteAttachment(cacheColl, newColl);
        if (deleteAttachment == null) {
            updatePublicFieldCacheData("attachment", newColl);
        } else {
            deleteAttachmentCacheData(cacheColl, newColl, personIdStr, deleteAttachment);
        }
    }

    /**
     * 附件被删除后更新缓存信息
     * 
     * @param cacheColl 缓存附件对象集合
     * @param newColl 当前附件对象集合
     * @param personIdStr 人员id字符串
     * @param deleteAttachment 删除的附件对象
     */
    private void deleteAttachmentCacheData(DynamicObjectCollection cacheColl, DynamicObjectCollection newColl,
        String personIdStr, DynamicObject deleteAttachment) {
        // With nothing cached there is nothing to take out, so the method returns without touching
        // the cache or the model.
        if (cacheColl == null || cacheColl.size() == 0) {
            return;
        }
        // 获取当前变更变更的缓存信息
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        // Only the single attachment found by getDeleteAttachment is removed. The collection is
        // serialized again and the id array rebuilt in the same order; for example, cached ids
        // {10, 11} with 10 deleted give [11].
        cacheColl.remove(deleteAttachment);
        personJsonInfo.put("attachmentCollection", OnHoldBillHelper.serialize(cacheColl));
        Long[] attachmentIdArr = new Long[cacheColl.size()];
        int index = 0;
        for (DynamicObject obj : cacheColl) {
            Long attachmentId = obj.getLong("fbasedataid_id");
            attachmentIdArr[index++] = attachmentId;
        }
        personJsonInfo.put("attachment", attachmentIdArr);
        // Writing the rebuilt id array back to the model keeps the attachment field the same as
        // the cached list.
        this.getModel().setValue("attachment", attachmentIdArr);
        onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
    }

    /**
     * 获取删除的附件
     * 
     * @param cacheColl 缓存中的附件对象
     * @param newColl 当前的附件对象
     * @return 被删除的对象
     */
    private DynamicObject getDeleteAttachment(DynamicObjectCollection cacheColl, DynamicObjectCollection newColl) {
        // Collects the ids still present, then returns the first cached attachment whose id is not
        // among them. It returns null when none is missing, which also covers a pure addition.
        Set<Long> attachmentIdSet = new HashSet<>(newColl.size());
        for (DynamicObject newObj : newColl) {
            Long attachmentId = newObj.getLong("fbasedataid_id");
            attachmentIdSet.add(attachmentId);
        }
        for (DynamicObject obj : cacheColl) {
            Long cacheAttachmentId = obj.getLong("fbasedataid_id");
            if (!attachmentIdSet.contains(cacheAttachmentId)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * 设置编辑形态
     * 
     * @param fieldKey 字段标识
     */
    private void setEditStatus(String fieldKey) {
        // The target row is the first selected row of the field's entry, or row 0 when nothing is
        // selected.
        int entryIndex = getEntryIndexByField(fieldKey);
        switch (fieldKey) {
            case "caltableonholdstatus":
                // Toggling the hold flag always clears the hold reason, and the reason cell can
                // only be edited while the flag is true.
                Boolean caltableonholdstatus = (Boolean)this.getModel().getValue(fieldKey);
                this.getModel().setValue("caltableonholdreason", null);
                this.getView().setEnable(caltableonholdstatus, entryIndex, new String[] {"caltableonholdreason"});
                break;
            default:
                break;
        }
    }

    /**
     * 更新缓存对应字段的数据
     * 
     * @param fieldKey 修改的字段标识
     * @param value 修改的字段值
     */
    private void updateCacheData(String fieldKey, Object value) {
        // 如果包括salary，是薪资字段
        if (fieldKey.startsWith("salary")) {
            // The field key's prefix decides where the value is cached. "salary..." keys go to the
            // selected salary row, "caltable..." keys go to the selected calculation row, and any
            // other key, such as remark or releasedate, goes onto the person object.
            updateCacheData(fieldKey, value, "salaryentry", "salaryfileList");
        } else if (fieldKey.startsWith("caltable")) {
            // 如果包括caltable，是核算人员字段
            updateCacheData(fieldKey, value, "caltableentry", "caltableList");
        } else {
            // 包括公共属性字段，比如停发日期。备注。
            updatePublicFieldCacheData(fieldKey, value);
        }
    }

    /**
     * 更新缓存数据
     * 
     * @param fieldKey 修改的字段标识
     * @param value 修改的字段值
     * @param entryName 修改字段所在分录的标识
     * @param listName 缓存中更新数据集合的标识
     */
    private void updateCacheData(String fieldKey, Object value, String entryName, String listName) {
        // The cached row written to is the first selected grid row, or row 0. This relies on
        // cached list order matching grid row order.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryName);
        int[] entryGridSelectRows = entryGrid.getSelectRows();
        int entryIndex = entryGridSelectRows.length > 0 ? entryGridSelectRows[0] : 0;
        // 获取当前变更变更的缓存信息
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onHoldInfoAppCacheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onHoldInfoAppCacheJSONObject.getJSONObject(personIdStr);
        // If the person has no cached object, or the list is missing or empty, the change is not
        // cached at all.
        if (personJsonInfo != null) {
            JSONArray personInfoAppCacheArr = personJsonInfo.getJSONArray(listName);
            if (personInfoAppCacheArr != null && !personInfoAppCacheArr.isEmpty()) {
                LinkedHashMap personInfoAppCacheJSONObject = (LinkedHashMap)personInfoAppCacheArr.get(entryIndex);
                // 更新缓存数据
                if (value == null) {
                    // A cleared field is stored as an explicit null, so the key stays present with
                    // no value.
                    personInfoAppCacheJSONObject.put(fieldKey, null);
                } else if (value instanceof DynamicObject) {
                    // Base data values are cached as their id string, the same form in which
                    // cached ids are read back elsewhere.
                    DynamicObject valueObj = (DynamicObject)value;
                    personInfoAppCacheJSONObject.put(fieldKey, valueObj.getString("id"));
                } else if (value instanceof BigDecimal) {
                    // toPlainString avoids exponent notation; for example, 1E+3 is stored as
                    // "1000".
                    personInfoAppCacheJSONObject.put(fieldKey, ((BigDecimal)value).toPlainString());
                } else if (fieldKey.equals("salaryonholdrange_enddate")) {
                    // The range end date is checked before the general Date branch, so both ends
                    // are cached together. The start date is stored as yyyy-MM-dd, or an empty
                    // string when unset, and the end date uses the utility's default format.
                    Date startDate = (Date)this.getModel().getValue("salaryonholdrange_startdate");
                    personInfoAppCacheJSONObject.put("salaryonholdrange_startdate",
                        startDate == null ? "" : SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                    personInfoAppCacheJSONObject.put("salaryonholdrange_enddate",
                        SWCDateTimeUtils.format((Date)value));
                } else if (value instanceof Date) {
                    // Other dates are stored as yyyy-MM-dd strings, the same pattern used to parse
                    // salary dates back when the entry is rebuilt.
                    personInfoAppCacheJSONObject.put(fieldKey,
                        SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd"));
                } else {
                    personInfoAppCacheJSONObject.put(fieldKey, value);
                }

                // The whole page object is put back after the change; the edit does not last
                // without this put.
                personInfoAppCacheArr.set(entryIndex, personInfoAppCacheJSONObject);
                personJsonInfo.put(listName, personInfoAppCacheArr);
                onHoldInfoAppCacheJSONObject.put(personIdStr, personJsonInfo);
                appCache.put(pageId, onHoldInfoAppCacheJSONObject);
            }
        }
    }

    /**
     * 公共字段缓存更新
     * 
     * @param fieldKey 修改的字段标识
     * @param value 修改的字段值
     */
    private void updatePublicFieldCacheData(String fieldKey, Object value) {
        // Handles fields outside the two detail entries. A collection value is taken to be
        // attachments and merged into the cached attachment set; any other value is stored as-is
        // under its field key on the current person's object.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection attachmentCollection = (DynamicObjectCollection)value;
            Object cacheAttachmentColl = personJsonInfo.get("attachmentCollection");
            DynamicObjectCollection cacheColl = new DynamicObjectCollection();
            if (cacheAttachmentColl instanceof String) {
                String attachmentByteStr = (String)cacheAttachmentColl;
                byte[] decoded = Base64.getDecoder().decode(attachmentByteStr);
                cacheColl = (DynamicObjectCollection)OnHoldBillHelper.deserialize(decoded);
            }
            // Each change adds one attachment only: the one with the highest id. For example, a
            // new collection with ids {10, 12} and a cache holding {10} gives the cached list [10,
            // 12].
            if (attachmentCollection != null && attachmentCollection.size() > 0) {
                cacheColl.add(getLastAttachment(attachmentCollection));
            }
            personJsonInfo.put("attachmentCollection", OnHoldBillHelper.serialize(cacheColl));
            Long[] attachmentIdArr = new Long[cacheColl.size()];
            int index = 0;
            for (DynamicObject obj : cacheColl) {
                Long attachmentId = obj.getLong("fbasedataid_id");
                attachmentIdArr[index++] = attachmentId;
            }
            personJsonInfo.put(fieldKey, attachmentIdArr);
            // The flag must be set before setValue, because that write raises the change event
            // that updateAttachmentCache has to ignore.
            this.getView().getPageCache().put("attachNeedCancel", "true");
            this.getModel().setValue("attachment", attachmentIdArr);
        } else {
            personJsonInfo.put(fieldKey, value);
        }

        onholdInfoAppcheJSONObject.put(personIdStr, personJsonInfo);
        appCache.put(pageId, onholdInfoAppcheJSONObject);
    }

    /**
     * 获取附件中id最大的元素
     * 
     * @param attachmentCollection 附件集合
     * @return 附件集合中id最大的元素
     */
    private DynamicObject getLastAttachment(DynamicObjectCollection attachmentCollection) {
        // Starting from 0 with >= means any non-negative id can win, and on equal ids the later
        // element is kept. For example, ids 5, 9 and 7 return the object with id 9; an empty
        // collection returns null.
        Long maxAttachId = 0L;
        DynamicObject lastObj = null;
        for (DynamicObject obj : attachmentCollection) {
            Long attachmentId = obj.getLong("fbasedataid_id");
            if (attachmentId >= maxAttachId) {
                maxAttachId = attachmentId;
                lastObj = obj;
            }
        }
        return lastObj;
    }

    /**
     * 打开计薪人员档案F7
     * 
     * @param personId 计薪人员主键
     */
    private void openCalPersonListF7(Long personId) {
        // Opens the calculation-person list for one person, with a close callback id that sends
        // the picked rows to updateCaltableCacheAndEntry.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdcalpersonf7", true);
        QFilter qFilter = new QFilter("employee.id", "=", personId);
        // 获取已经停发中的核算档案ID
        List<Long> calPersonOnHoldedIdList = OnHoldBillHelper.queryOnHoldCalPersonIdListByPersonId(personId);
        // 将列表中已添加的信息过滤掉
        DynamicObjectCollection calTaskColl = getModel().getEntryEntity("caltableentry");
        if (calTaskColl != null && calTaskColl.size() > 0) {
            for (DynamicObject calTaskObj : calTaskColl) {
                // Ids already in the calculation entry are added to the list the helper returned,
                // so rows on hold in the database and rows already added in the page are both left
                // out of the picker.
                calPersonOnHoldedIdList.add(calTaskObj.getLong("caltableinfo.id"));
            }
        }
        qFilter.and(new QFilter("id", "not in", calPersonOnHoldedIdList));
        // Rows in PAYING or PAID pay states are left out, and only the listed task types are
        // offered.
        qFilter.and(new QFilter("paystatus", "not in", new String[] {PayStateEnum.PAYING.getCode(),
            PayStateEnum.PAID.getCode()}));
        qFilter.and(new QFilter("caltask.tasktype", "in", new String[] {"0", "1"}));
        // The onholdstatus filter leaves out the listed status codes.
        qFilter.and(new QFilter("onholdstatus", "not in", new String[] {"2", "4"}));
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_onholdcaltablef7"));
        this.getView().showForm(showParam);
    }

    /**
     * 从缓存中获取被删除的人员信息
     * 
     * @return 删除的人员信息
     */
    private List<Long> getCalPersonDeledIdListFromCache() {
        // Returns the list stored in the page cache, or a new empty list. A caller that changes it
        // must put it back into the page cache for the change to last.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Long> calPersonDeledIdList = (List<Long>)pageCache.get("caltableDeledIdList", List.class);
        if (calPersonDeledIdList == null) {
            calPersonDeledIdList = new ArrayList<>(10);
        }
        return calPersonDeledIdList;
    }

    /**
     * 打开人员列表F7
     */
    private void openPersonListF7() {
        // The rows picked in the employee list come back through closedCallBack under action id
        // "hsas_person".
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_employee", true);
        showParam.setCloseCallBack(new CloseCallBack(this, "hsas_person"));
        this.getView().showForm(showParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Sends each list-picker result to its handler by action id. Adding persons switches
        // panels afterwards, because the first person turns the empty state into the content
        // panel.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_person":
                addPerson(closedCallBackEvent);
                setMainContent();
                break;
            case "hsas_onholdcaltablef7":
                // Edit states are refreshed after new calculation rows arrive, because the new
                // rows start without them.
                updateCaltableCacheAndEntry(closedCallBackEvent);
                OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
                break;
            case "hsas_onholdsalaryfilef7":
                updateSalaryCacheAndEntry(closedCallBackEvent);
                OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
                break;
            default:
                break;
        }
    }

    /**
     * 添加计薪人员字段赋值
     * 
     * @param calPersonArr 计薪人员集合
     */
    private void addCalPersonUpdateEntry(DynamicObject[] calPersonArr) {
        // Nothing is done when no calculation persons were returned.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (calPersonArr == null || calPersonArr.length < 1) {
            return;
        }
        // Row creation is wrapped in the model's init mode and the grid view is refreshed before
        // init ends. The columns and values come from OnHoldBillHelper.getSetter.
        model.beginInit();
        TableValueSetter setter = OnHoldBillHelper.getSetter(calPersonArr);
        model.batchCreateNewEntryRow("caltableentry", setter);
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 添加薪资档案对应的字段赋值
     * 
     * @param salaryfileArr 薪资档案
     */
    private void addSalaryUpdateEntry(DynamicObject[] salaryfileArr) {
        // Nothing is done when no salary files were returned.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        if (salaryfileArr == null || salaryfileArr.length < 1) {
            return;
        }
        model.beginInit();
        // Five columns are declared, and each addRow array below must list its values in this
        // order.
        TableValueSetter setter = new TableValueSetter(new String[] {});
        setter.addField("salaryfileinfo", new Object[0]);
        setter.addField("salaryonholdreason", new Object[0]);
        setter.addField("firstbsed", new Object[0]);
        setter.addField("bsed", new Object[0]);
        setter.addField("bsled", new Object[0]);

        for (DynamicObject salaryfile : salaryfileArr) {
            Long salaryfileId = salaryfile.getLong("id");
            Date firstBsed = salaryfile.getDate("firstbsed");
            Date bsed = salaryfile.getDate("bsed");
            Date bsled = salaryfile.getDate("bsled");
            // Each new row holds the salary file id, BigDecimal.ZERO for the hold-reason column,
            // and the file's first, current and end dates.
            setter.addRow(new Object[] {salaryfileId, BigDecimal.ZERO, firstBsed, bsed, bsled});
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();
    }

    /**
     * 更新计薪人员缓存和字段信息
     * 
     * @param closedCallBackEvent 关闭弹框事件
     */
    private void updateCaltableCacheAndEntry(ClosedCallBackEvent closedCallBackEvent) {
        // 选择添加计薪人员
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A closed picker with no selection leaves the cache and the entry as they were.
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        List<Long> pkIds = OnHoldDetailHelper.changeToList(primaryKeyValues);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Long> calPersonDeledIdList = getCalPersonDeledIdListFromCache();
        // Picking an id again takes it off the remembered deletion list, which is then stored
        // back.
        calPersonDeledIdList.removeAll(pkIds);
        pageCache.put("caltableDeledIdList", calPersonDeledIdList);
        DynamicObject[] calPersonArr = OnHoldBillHelper.queryCalPersonArrByIds(primaryKeyValues);
        // 缓存停发档案信息
        Long personId = getCurrentPersonId();
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        // A page with no cached object yet gets a new one here, which the helper fills and the put
        // below stores.
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        // The selected records are stored under the current person's id before the grid rows are
        // added, in the same order as primaryKeyValues was queried.
        OnHoldBillHelper.saveCalPersonData(String.valueOf(personId), onholdInfoAppcheJSONObject, Arrays.asList(
            calPersonArr));
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        addCalPersonUpdateEntry(calPersonArr);
    }

    /**
     * 更新薪资档案信息缓存和字段信息
     * 
     * @param closedCallBackEvent 关闭弹框事件
     */
    private void updateSalaryCacheAndEntry(ClosedCallBackEvent closedCallBackEvent) {
        // 选择添加薪资档案
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // Works like updateCaltableCacheAndEntry for salary files, but does not touch the deletion
        // list.
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        DynamicObject[] salaryFileArr = OnHoldBillHelper.querySalaryFileArrByIds(primaryKeyValues);
        // 缓存停发档案信息
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        String personId = String.valueOf(getCurrentPersonId());
        // The salary files go into the current person's cache entry, and then the same array is
        // turned into grid rows.
        OnHoldBillHelper.saveSalaryDataToCache(onholdInfoAppcheJSONObject, personId, Arrays.asList(salaryFileArr));
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        addSalaryUpdateEntry(salaryFileArr);
    }

    /**
     * 添加计薪人员停缓发字段值
     * 
     * @param closedCallBackEvent 关闭弹框事件
     */
    private void addPerson(ClosedCallBackEvent closedCallBackEvent) {
        // Adds persons picked from the employee list. Persons already listed or without salary
        // files are left out, the rest are added as rows and cached, and any rejections are
        // reported.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (selectedCollection == null || selectedCollection.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // 查询所选人员，返回Map<人员ID,DynamicObject人员信息>
        Map<String, DynamicObject> personObjMap = OnHoldBillHelper.queryPersonListByIds(primaryKeyValues);
        // A null result from the person query stops the whole add without any message.
        if (personObjMap == null) {
            return;
        }
        Set<String> keySetStr = personObjMap.keySet();
        // The map keys are string ids, while the salary-file query takes Long ids, so they are
        // converted here.
        Set<Long> keySetLong = keySetStr.stream().map((key) -> Long.valueOf(key)).collect(Collectors.toSet());
        Map<String, List<DynamicObject>> personRefSalaryListMap =
            OnHoldBillHelper.queryPersonRefSalaryListAssembleData(keySetLong);
        // If none of the picked persons has a salary file, an error is shown and nothing is added
        // or cached.
        if (personRefSalaryListMap.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选计薪人员无人员薪资档案或权限，请核实处理后再进行停缓发。",
                "OnHoldBillEdit_6", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        // A page with no cached object yet starts with a new empty one.
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject == null) {
            onholdInfoAppcheJSONObject = new JSONObject();
        }
        // resultMap结构{"errorMsgMap":{},"successCount":successCount},其中errorMsgMap数据结构为<错误类型，错误提示集合>
        Map<String, Object> resultMap = validateAndSetPersonEntry(personObjMap, personRefSalaryListMap);
        // validateAndSetPersonEntry removes rejected persons from personObjMap. Salary data is
        // only cached when at least one person was accepted, and the whole personRefSalaryListMap
        // is passed to the helper.
        if (!personObjMap.isEmpty()) {
            // 缓存数据
            OnHoldBillHelper.saveSalaryCache(onholdInfoAppcheJSONObject, personRefSalaryListMap);
        }
        // 每次修改默认选中当前的计薪人员
        appCache.put(pageId, onholdInfoAppcheJSONObject);
        // Runs after the put, so the selection reflects cached state that has already been stored.
        setDefaultSelectedRow(onholdInfoAppcheJSONObject);
        Integer successCount = (Integer)resultMap.get("successCount");
        // successCount is the number of persons added as rows, which can be fewer than the number
        // picked.
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, List<String>> errorMsgMap =
            (LinkedHashMap<String, List<String>>)resultMap.get("errorMsgMap");
        // With no rejections, adding finishes silently.
        if (errorMsgMap.isEmpty()) {
            return;
        }
        // 对错误键类型进行排序后的map
        Map<String, List<String>> sortedMap = OnHoldBillHelper.getKeySortedMap(errorMsgMap);
        // The merged error list is grouped by error-type key, because the map was sorted by key
        // first.
        List<String> errorMsgList = OnHoldBillHelper.mergeMapValues(sortedMap);
        int total = primaryKeyValues.length;
        // A single pick shows its one error directly. Several picks show a summary form; for
        // example, 5 picked with 3 accepted gives 5, 3 and 2.
        if (total == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
        } else {
            int fail = total - successCount.intValue();
            // 共选择{0}条记录，{1}条成功，{2}条失败。
            String message =
                MessageFormat.format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "OnHoldBillEdit_8",
                    SWC_HSAS_FORMPLUGIN, new Object[0]), total, successCount, fail);
            // The summary form gets a title, the counts message and the full error list.
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                ResManager.loadKDString("添加人员", "OnHoldBillEdit_9", SWC_HSAS_FORMPLUGIN, new Object[0]),
                message, errorMsgList);

            this.getView().showForm(parameters);
        }
    }

    /**
     * 设置及校验人员信息：已存在于页面或无人员薪资档案的人员记录错误信息并剔除，其余人员添加到计薪人员分录
     * 
     * @param personObjMap 所选人员信息
     * @param personRefSalaryListMap 人员对应的薪资档案
     * @return 错误信息和成功条数
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> validateAndSetPersonEntry(Map<String, DynamicObject> personObjMap,
        Map<String, List<DynamicObject>> personRefSalaryListMap) {
        // Puts each picked person through two checks in order, removing failures from personObjMap
        // through the iterator. A person who is already listed is reported as a duplicate and
        // never reaches the salary-file check.
        Map<String, Object> resultMap = new HashMap<>(16);
        List<String> personIdList = getPersonIdList();
        Iterator<Map.Entry<String, DynamicObject>> iterator = personObjMap.entrySet().iterator();
        Map<String, List<String>> errorMsgMap = new LinkedHashMap<>(16);
        Map<String, String> personInfo = new LinkedHashMap<>(personObjMap.size());
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> entry = iterator.next();
            String personId = entry.getKey();
            DynamicObject person = entry.getValue();
            String personName = person.getString("person.name");
            String empNumber = person.getString("empnumber");
            // Ids are compared as strings, the same form as the personinfo values getPersonIdList
            // reads from the grid.
            if (personIdList.contains(personId)) {
                iterator.remove();
                // Error type "2" gathers messages for persons already listed in the entry.
                List<String> errorMsgList = getErrorListByType(errorMsgMap, "2");
                // {0}（{1}）：已存在，请勿重复添加。
                errorMsgList.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：已存在，请勿重复添加。",
                    "OnHoldBillEdit_5", SWC_HSAS_FORMPLUGIN, new Object[0]), personName, empNumber));
                continue;
            }
            if (personRefSalaryListMap.get(personId) == null) {
                iterator.remove();
                // Error type "1" gathers messages for persons without a salary file.
                List<String> errorMsgList = getErrorListByType(errorMsgMap, "1");
                // {0}（{1}）：无人员薪资档案。
                errorMsgList.add(MessageFormat.format(ResManager.loadKDString("{0}（{1}）：无人员薪资档案。",
                    "OnHoldBillEdit_10", SWC_HSAS_FORMPLUGIN, new Object[0]), personName, empNumber));
                continue;
            }
            StringBuilder valStr = new StringBuilder();
            // Accepted persons keep the map's iteration order. Their display text is the name and
            // employee number joined by one space.
            personInfo.put(personId, valStr.append(personName).append(' ').append(empNumber).toString());
        }
        if (!personInfo.isEmpty()) {
            setPersonInfoEntryValue(personInfo);
        }
        resultMap.put("errorMsgMap", errorMsgMap);
        // successCount is the number of persons added as rows.
        resultMap.put("successCount", personInfo.size());
        return resultMap;
    }

    /**
     * Returns the message list for an error type, first creating and registering it when that type
     * has no list yet.
     */
    @SuppressWarnings("unchecked")
    private List<String> getErrorListByType(Map<String, List<String>> errorMsgMap, String type) {
        List<String> errorMsgList = (List<String>)errorMsgMap.get(type);
        if (errorMsgList == null) {
            errorMsgList = new ArrayList<>(10);
            errorMsgMap.put(type, errorMsgList);
        }
        return errorMsgList;
    }

    /**
     * 添加人员默认选中第一行
     * 
     * @param onholdInfoAppcheJSONObject 停缓发缓存信息
     */
    private void setDefaultSelectedRow(JSONObject onholdInfoAppcheJSONObject) {
        // Only runs when person rows exist. Without a current person, as when persons are added
        // for the first time, row 0 is loaded and selected; otherwise the cached currentRowIndex,
        // stored by entryRowClick, is selected again.
        EntryGrid personGrid = (EntryGrid)this.getControl("personentry");
        if (getEntrySize("personentry") > 0) {
            Long personId = getCurrentPersonId();
            if (personId == null) {
                entryRowClick(0);
                personGrid.selectRows(0);
            } else {
                Integer currentRow = onholdInfoAppcheJSONObject.getInteger("currentRowIndex");
                personGrid.selectRows(currentRow.intValue());
            }
        }
    }

    /**
     * Reads an id array from the current person's cached object and turns each element into a Long
     * through its string form. A missing array gives an empty list.
     */
    private List<Long> getBaseDataIdList(String listName) {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        JSONArray baseDataIdList = personJsonInfo.getJSONArray(listName);
        if (baseDataIdList == null) {
            return new ArrayList<>(1);
        }
        List<Long> idList = new ArrayList<>(baseDataIdList.size());
        baseDataIdList.forEach((baseDataId) -> idList.add(Long.valueOf(String.valueOf(baseDataId))));
        return idList;
    }

    /**
     * Runs the action for each confirm box by its callback id, and only when the answer is Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        switch (e.getCallBackId()) {
            case "donothing_delperson":
                // After deletion the panel choice is checked again, because removing every person
                // must bring back the empty state.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 执行删除明细操作
                    delePersonEntry();
                    setMainContent();
                }
                break;
            case "save_confirm_callback":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 点击保存按钮后的二次确认
                    OnHoldBillHelper.saveOrSubmitOnHoldInfo(this.getView(), getSelectedPersonIdList(), true);
                }
                break;
            case "submit_confirm_callback":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 点击提交按钮后的二次确认
                    OnHoldBillHelper.saveOrSubmitOnHoldInfo(this.getView(), getSelectedPersonIdList(), false);
                    // Edit states are refreshed only after a submit.
                    OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除计薪人员
     */
    private void delePersonEntry() {
        // 清除缓存数据
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        // Cache objects are removed using the current selection before the grid rows are deleted,
        // because deleting the rows changes the selection positions.
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject != null) {
            List<String> personIdList = getSelectedPersonList();
            for (String personId : personIdList) {
                onholdInfoAppcheJSONObject.remove(personId);
            }
            // Removing currentPersonId makes getCurrentPersonId fall back to the grid selection
            // until the next row click stores a new one.
            onholdInfoAppcheJSONObject.remove("currentPersonId");
            appCache.put(pageId, onholdInfoAppcheJSONObject);
        }
        // 删除分录后更新界面
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryRows("personentry",
            getEntryIndexArrByEntryName("personentry"));
        this.getView().updateView("personentry");
        EntryGrid personGrid = (EntryGrid)this.getControl("personentry");
        // If rows remain, row 0 is loaded and selected, so the detail entries show an existing
        // person.
        if (getEntrySize("personentry") > 0) {
            entryRowClick(0);
            personGrid.selectRows(0);
        }
    }

    /**
     * 设置计薪人员分录字段的值
     * @param personInfo 计薪人员信息
     */
    private void setPersonInfoEntryValue(Map<String, String> personInfo) {
        // Adds one person row per map entry in the map's order, using the display text and the
        // person id.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[] {});
        setter.addField("personname", new Object[0]);
        setter.addField("personinfo", new Object[0]);
        for (Map.Entry<String, String> entry : personInfo.entrySet()) {
            setter.addRow(new Object[] {entry.getValue(), entry.getKey()});
        }
        model.batchCreateNewEntryRow("personentry", setter);
        this.getView().updateView("personentry");
        model.endInit();
    }

    /**
     * A click only reloads the detail entries when exactly one person row is selected; clicks made
     * while several rows are selected do nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int[] selectRows = getEntryIndexArrByEntryName("personentry");
        if (selectRows.length != 1) {
            return;
        }
        int rowIndex = evt.getRow();
        entryRowClick(rowIndex);
    }

    /**
     * 选中计薪人员行后加载该人员的停缓发信息
     * 
     * @param rowIndex 计薪人员分录行号
     */
    private void entryRowClick(int rowIndex) {
        // An empty row leaves everything as it was.
        DynamicObject entity = getModel().getEntryRowEntity("personentry", rowIndex);
        if (entity == null) {
            return;
        }
        // currentPersonId and currentRowIndex must be stored before the rebuild, because
        // setPublicFieldVal and updateEditStatus read the current person through
        // getCurrentPersonId.
        Long personId = entity.getLong("personinfo");
        // 缓存当前停发配置
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onHoldInfoCacheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        // 用于记录当前的行号及人员id
        onHoldInfoCacheJSONObject.put("currentPersonId", personId);
        onHoldInfoCacheJSONObject.put("currentRowIndex", Integer.valueOf(rowIndex));
        appCache.put(pageId, onHoldInfoCacheJSONObject);
        // A person with no cached object gives null here, and both detail entries are then left
        // empty.
        JSONObject personInfoCache = onHoldInfoCacheJSONObject.getJSONObject(String.valueOf(personId));
        // 设置预览按钮
        OnHoldBillHelper.showOnholdPreviewPage(personId, this.getView());
        // 核算档案信息字段赋值
        setCalTableInfoEntryValue(personInfoCache);
        // 薪资档案信息字段赋默认值
        setSalaryInfoEntryValue(personId, personInfoCache);
        // 停发日期和备注栏
        setPublicFieldVal(onHoldInfoCacheJSONObject);
        // 设置字段的可编辑形态
        OnHoldBillHelper.updateEditStatus(this.getModel(), this.getView(), getCurrentPersonId());
    }

    /**
     * 获取当前选中的计薪人员
     * 
     * @return 计薪人员主键
     */
    private Long getCurrentPersonId() {
        // The cached current person comes first. If none is cached, the first selected person row
        // is used, and with neither the result is null, which becomes the key "null" in callers
        // that use String.valueOf.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        JSONObject onholdInfoAppcheJSONObject = (JSONObject)appCache.get(pageId, JSONObject.class);
        if (onholdInfoAppcheJSONObject != null) {
            Long personId = onholdInfoAppcheJSONObject.getLong("currentPersonId");
            if (personId != null) {
                return personId;
            }
        }
        int[] entryGridSelectRows = getEntryIndexArrByEntryName("personentry");
        if (entryGridSelectRows.length > 0) {
            DynamicObject entity = getModel().getEntryRowEntity("personentry", entryGridSelectRows[0]);
            return entity.getLong("personinfo");
        }
        return null;
    }

    /**
     * 核算人员字段赋值
     * 
     * @param personInfoAppche 人员信息缓存
     */
    private void setCalTableInfoEntryValue(JSONObject personInfoAppche) {
        // The entry is always cleared first, so a null cache leaves it empty rather than showing
        // the previous person's rows.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("caltableentry");
        if (personInfoAppche == null) {
            return;
        }
        model.beginInit();
        // Fourteen columns are declared, and each addRow array below lists its fourteen values in
        // exactly this order.
        TableValueSetter setter = new TableValueSetter(new String[] {});
        setter.addField("caltableinfo", new Object[0]);
        setter.addField("caltableonholdstatus", new Object[0]);
        setter.addField("orgname", new Object[0]);
        setter.addField("calpayoutitem", new Object[0]);
        setter.addField("caltableamount", new Object[0]);
        setter.addField("caltablecalamount", new Object[0]);
        setter.addField("caltablecalcurrency", new Object[0]);
        setter.addField("caltableonholdreason", new Object[0]);
        setter.addField("payrolldate", new Object[0]);
        setter.addField("caltablestartdate", new Object[0]);
        setter.addField("caltableenddate", new Object[0]);
        setter.addField("calcount", new Object[0]);
        setter.addField("caltaskent", new Object[0]);
        setter.addField("salaryfileent", new Object[0]);

        JSONArray caltableListAppche = personInfoAppche.getJSONArray("caltableList");
        if (caltableListAppche == null || caltableListAppche.isEmpty()) {
            model.endInit();
            return;
        }
        // In the first pass, every non-empty payout item id is collected, so precision data for
        // all items is fetched in one helper call.
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = null;
        if ((caltableListAppche instanceof JSONArray)) {
            int calTableSize = caltableListAppche.size();
            Set<Long> salaryItemIdList = new HashSet<>(calTableSize);
            JSONArray calTableInfo = (JSONArray)caltableListAppche;
            for (Object obj : calTableInfo) {
                if ((obj instanceof LinkedHashMap)) {
                    LinkedHashMap calPersonInfo = (LinkedHashMap)obj;
                    String payoutItem = (String)((LinkedHashMap)calPersonInfo).get("payoutitem");
                    if (SWCStringUtils.isEmpty(payoutItem)) {
                        continue;
                    }
                    salaryItemIdList.add(Long.valueOf(payoutItem));
                }
            }
            salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdList);
        }
        if ((caltableListAppche instanceof JSONArray)) {
            JSONArray calTableInfo = (JSONArray)caltableListAppche;
            // The second pass builds one row per cached map, converting the string fields back to
            // their entry types.
            for (Object obj : calTableInfo) {
                if ((obj instanceof LinkedHashMap)) {
                    LinkedHashMap calPersonInfo = (LinkedHashMap)obj;
                    String calPersonId = (String)calPersonInfo.get("caltable");
                    Boolean onHoldStatus = (Boolean)calPersonInfo.get("caltableonholdstatus");
                    String payOutItem = (String)calPersonInfo.get("payoutitem");
                    String payrollDate = (String)calPersonInfo.get("caltablePayrollDate");
                    String orgName = (String)calPersonInfo.get("caltableorgname");
                    String calPersonStartDate = (String)calPersonInfo.get("caltableStartdate");
                    String calPersonEndDate = (String)calPersonInfo.get("caltableEnddate");
                    Integer calCount = (Integer)calPersonInfo.get("caltableCalCount");
                    String onHoldReason = (String)calPersonInfo.get("caltableonholdreason");
                    String calTaskId = (String)calPersonInfo.get("caltask");
                    String salaryFileId = (String)calPersonInfo.get("salaryfile");
                    Date payRollDate = null;
                    Date startDate = null;
                    Date endDate = null;
                    // All three dates are parsed in one try block. If the first parse fails, the
                    // later two stay null even when their strings are valid.
                    try {
                        payRollDate = SWCDateTimeUtils.parseDate(payrollDate);
                        startDate = SWCDateTimeUtils.parseDate(calPersonStartDate);
                        endDate = SWCDateTimeUtils.parseDate(calPersonEndDate);
                    } catch (Exception e) {
                        LOGGER.error("日期转换出错：{}", e.getMessage());
                    }
                    // A missing currency id becomes 0 and a missing amount becomes
                    // BigDecimal.ZERO.
                    long calCurrencyId = 0L;
                    String calCurrency = (String)calPersonInfo.get("caltablecalcurrency");
                    if (!SWCStringUtils.isEmpty(calCurrency)) {
                        calCurrencyId = Long.parseLong(calCurrency);
                    }
                    BigDecimal calAmount = BigDecimal.ZERO;
                    String calAmountStr = (String)calPersonInfo.get("caltablecalamount");
                    if (!SWCStringUtils.isEmpty(calAmountStr)) {
                        calAmount = new BigDecimal(calAmountStr);
                    }
                    // The display amount takes its precision from the payout item's data; the raw
                    // BigDecimal goes into caltablecalamount.
                    String calAmountForDisplay = OnHoldDetailHelper.getCalTableAmount(salaryItemDataPrecisionInfoMap,
                        calPersonInfo);
                    setter.addRow(
                        new Object[] {Long.valueOf(calPersonId), onHoldStatus, orgName, payOutItem, calAmountForDisplay,
                            calAmount, Long.valueOf(calCurrencyId), onHoldReason, payRollDate, startDate, endDate,
                            calCount, calTaskId, salaryFileId});
                }
            }
        }
        model.batchCreateNewEntryRow("caltableentry", setter);
        this.getView().updateView("caltableentry");
        model.endInit();
    }

    /**
     * 薪资档案信息字段赋值
     * 
     * @param personId 人员id
     * @param personInfoAppche 人员信息缓存
     */
    private void setSalaryInfoEntryValue(Long personId, JSONObject personInfoAppche) {
        // The entry is always cleared first, so a null cache leaves it empty.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("salaryentry");
        if (personInfoAppche == null) {
            return;
        }
        model.beginInit();
        // Eight columns are declared, and each addRow array below lists its eight values in this
        // order.
        TableValueSetter setter = new TableValueSetter(new String[] {});
        setter.addField("salaryfileinfo", new Object[0]);
        setter.addField("firstbsed", new Object[0]);
        setter.addField("bsed", new Object[0]);
        setter.addField("bsled", new Object[0]);
        setter.addField("salaryonholdstartdate", new Object[0]);
        setter.addField("salaryreleasedate", new Object[0]);
        setter.addField("salaryisallowcal", new Object[0]);
        setter.addField("salaryonholdreason", new Object[0]);
        JSONArray salaryfileListAppche = personInfoAppche.getJSONArray("salaryfileList");

        if (salaryfileListAppche == null || salaryfileListAppche.isEmpty()) {
            this.getView().updateView("salaryentry");
            model.endInit();
            return;
        }

        if ((salaryfileListAppche instanceof JSONArray)) {
            JSONArray salaryfileInfo = (JSONArray)salaryfileListAppche;
            for (Object obj : salaryfileInfo) {
                if ((obj instanceof LinkedHashMap)) {
                    LinkedHashMap salaryfileInfoJson = (LinkedHashMap)obj;
                    String salaryfileId = (String)salaryfileInfoJson.get("salaryfile");

                    Date startDate = null;
                    Date releaseDate = null;
                    Date salaryBred = null;
                    Date salaryBrled = null;
                    Date salaryFirstBred = null;

                    // Every date is parsed as yyyy-MM-dd in one try block, so one failure leaves
                    // that date and all later dates in the row null.
                    try {
                        salaryFirstBred = SWCDateTimeUtils
                            .parseDate((String)salaryfileInfoJson.get("salaryFirstBred"), "yyyy-MM-dd");
                        salaryBred = SWCDateTimeUtils
                            .parseDate((String)salaryfileInfoJson.get("salaryBred"), "yyyy-MM-dd");
                        salaryBrled = SWCDateTimeUtils.parseDate((String)salaryfileInfoJson.get("salaryBrled"),
                            "yyyy-MM-dd");
                        startDate = SWCDateTimeUtils
                            .parseDate((String)salaryfileInfoJson.get("salaryonholdstartdate"), "yyyy-MM-dd");
                        releaseDate = SWCDateTimeUtils
                            .parseDate((String)salaryfileInfoJson.get("salaryreleasedate"), "yyyy-MM-dd");
                    } catch (Exception e) {
                        LOGGER.error("日期转换失败：{}", e.getMessage());
                    }
                    String salaryOnHoldReason = (String)salaryfileInfoJson.get("salaryonholdreason");
                    String isAllowCal = (String)salaryfileInfoJson.get("salaryisallowcal");
                    // The salary file id and the allow-calculation flag stay as the cached
                    // strings.
                    setter.addRow(new Object[] {salaryfileId, salaryFirstBred, salaryBred, salaryBrled, startDate,
                        releaseDate, isAllowCal, salaryOnHoldReason});
                }
            }
        }
        model.batchCreateNewEntryRow("salaryentry", setter);
        this.getView().updateView("salaryentry");
        model.endInit();

    }

    /**
     * 公共属性字段赋值
     * 
     * @param onholdInfoAppcheJSONObject 缓存中所有的计薪人员停缓发信息
     */
    private void setPublicFieldVal(JSONObject onholdInfoAppcheJSONObject) {
        // Reads the shared fields of the current person. entryRowClick has just stored that person
        // as currentPersonId.
        Long personId = getCurrentPersonId();
        String personIdStr = String.valueOf(personId);
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personIdStr);
        if (personJsonInfo != null) {
            this.getModel().setValue("releasedate", personJsonInfo.get("releasedate"));
            this.getModel().setValue("remark", personJsonInfo.get("remark"));
            // Cached attachment ids come back as a list and are turned into an array for the
            // model; a missing list clears the field.
            List<Long> attchmentArr = (List<Long>)personJsonInfo.get("attachment");
            this.getModel().setValue("attachment", attchmentArr == null ? null : attchmentArr.toArray());
            this.getView().updateView("releasedate");
            this.getView().updateView("remark");
            this.getView().updateView("attachment");
        }
    }

    /**
     * Sets up the listeners this form relies on: row clicks on personentry, hyperlink clicks on
     * both detail entries, the add-person label, and the before-selection hook on both hold-reason
     * fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册计薪人员分录的行点击事件
        EntryGrid personEntry = (EntryGrid)this.getControl("personentry");
        personEntry.addRowClickListener(this);
        // 注册核算档案分录的相关监听事件
        EntryGrid caltableEntry = (EntryGrid)this.getControl("caltableentry");
        caltableEntry.addHyperClickListener(this);
        // 注册薪资档案分录的相关监听事件
        EntryGrid salaryfileEntry = (EntryGrid)this.getControl("salaryentry");
        salaryfileEntry.addHyperClickListener(this);
        // 注册添加人员超链接的点击事件
        this.addClickListeners("addpersonlable");
        // 停发原因字段注册F7选择前事件
        BasedataEdit salaryfileControl = (BasedataEdit)this.getView().getControl("salaryonholdreason");
        BasedataEdit caltableControl = (BasedataEdit)this.getView().getControl("caltableonholdreason");
        salaryfileControl.addBeforeF7SelectListener(this);
        caltableControl.addBeforeF7SelectListener(this);
    }

    /**
     * The add-person label opens the same employee picker as the donothing_addperson operation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if ("addpersonlable".equals(controlKey)) {
            // 打开人员F7的逻辑
            openPersonListF7();
        }
    }

    /**
     * The app-level cache is keyed by page id, so the page's object is removed when the page is
     * released, and the deleted-id list is removed from the page cache along with it.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = this.getView().getPageId();
        appCache.remove(pageId);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove("caltableDeledIdList");
    }

    /**
     * 获取选中行的行号
     * 
     * @param entryName 分录标识
     * @return 选中行的行号
     */
    private int[] getEntryIndexArrByEntryName(String entryName) {
        // Returns the zero-based selected row positions of the named entry's grid.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryName);
        int[] entryGridSelectRows = entryGrid.getSelectRows();
        return entryGridSelectRows;
    }

    /**
     * 根据字段标识获取所在分录的当前选中行
     * 
     * @param field 标识
     */
    private int getEntryIndexByField(String field) {
        // Keys starting with "salary" point to salaryentry and all others to caltableentry. It
        // returns the first selected row, or 0 when nothing is selected.
        String entryName = "caltableentry";
        if (field.startsWith("salary")) {
            entryName = "salaryentry";
        }
        int[] salaryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        int entryIndex = salaryGridSelectRows.length > 0 ? salaryGridSelectRows[0] : 0;
        return entryIndex;
    }

    /**
     * 获取计薪人员list
     * 
     * @return 计薪人员id集合
     */
    private List<String> getPersonIdList() {
        // Returns every person id in the entry as a string, in row order.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("personentry");
        List<String> personIdList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            personIdList.add(dynamicObject.getString("personinfo"));
        }
        return personIdList;
    }

    /**
     * 获取分录长度
     * 
     * @param entryName 分录Key
     * @return 分录长度
     */
    private int getEntrySize(String entryName) {
        // A missing entry counts as zero rows.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        return entryEntity == null ? 0 : entryEntity.size();
    }

    /**
     * 获取选中的计薪人员信息
     * 
     * @return 计薪人员集合
     */
    private List<String> getSelectedPersonList() {
        // Unlike getSelectedPersonIdList, an empty selection gives an empty list here.
        int[] selectedRows = getEntryIndexArrByEntryName("personentry");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("personentry");
        int selectRowsLen = selectedRows.length;
        List<String> personIdList = new ArrayList<>(selectRowsLen);
        for (int i = 0; i < selectRowsLen; i++) {
            DynamicObject personObj = (DynamicObject)entryEntity.get(selectedRows[i]);
            personIdList.add(personObj.getString("personinfo"));
        }
        return personIdList;
    }

    /**
     * 获取当前选中行对应分录的对象
     * 
     * @param entryName 分录标识
     * @return 对应分录的对象
     */
    private DynamicObject getCurrentSelectedRowObject(String entryName) {
        // Takes the first selected row of the entry, so a row must be selected before this is
        // called.
        int[] entryGridSelectRows = getEntryIndexArrByEntryName(entryName);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        return (DynamicObject)entryEntity.get(entryGridSelectRows[0]);
    }

    /**
     * 薪资档案和核算档案标蓝字段超链接事件
     * 
     * @param args 超链接事件参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // The row is the first selected row of the grid that raised the event. The field then
        // decides between opening the salary file linked to a calculation row, opening its
        // calculation task, or opening a salary-file row's file.
        String fieldName = args.getFieldName();
        EntryGrid entry = (EntryGrid)args.getSource();
        String entryName = entry.getEntryKey();
        DynamicObject currentRowObject = getCurrentSelectedRowObject(entryName);
        switch (fieldName) {
            case "caltablesalaryfileno":
                Long caltableSalaryFileId = currentRowObject.getLong("caltableinfo.salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(caltableSalaryFileId, this.getView());
                break;
            case "caltaskno":
                Long calTaskId = currentRowObject.getLong("caltableinfo.caltask.id");
                // 打开核算任务明细
                FormShowParameter calTaskShowParameter =
                    CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), calTaskId);
                // The task list form is opened with this page's id and the task id taken from the
                // current row.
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
     * Limits the hold-reason picker to reasons for the organization of the row being edited. That
     * row is found by the field key's prefix in the same way as setEditStatus.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        int entryIndex = getEntryIndexByField(propertyName);
        switch (propertyName) {
            case "caltableonholdreason":
                // The calculation row's organization is read through its caltableinfo reference.
                DynamicObjectCollection caltableCol = getModel().getEntryEntity("caltableentry");
                Long caltableOrgId =
                    ((DynamicObject)caltableCol.get(entryIndex)).getLong("caltableinfo.org.id");
                setOnHoldFilter(e, caltableOrgId);
                break;
            case "salaryonholdreason":
                // The salary row's organization is read through its salaryfileinfo reference.
                DynamicObjectCollection salaryfileCol = getModel().getEntryEntity("salaryentry");
                Long salaryfileOrgId =
                    ((DynamicObject)salaryfileCol.get(entryIndex)).getLong("salaryfileinfo.org.id");
                setOnHoldFilter(e, salaryfileOrgId);
                break;
            default:
                break;
        }
    }

    /**
     * 加载F7的筛选条件
     * 
     * @param e F7选择事件
     * @param orgId 人员的组织id
     */
    private void setOnHoldFilter(BeforeF7SelectEvent e, Long orgId) {
        // 获取基础资料服务
        IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
        // The list filter is replaced by the base data filter for "hsbs_onholdcause" scoped to the
        // given organization id.
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_onholdcause", orgId);
        param.getListFilterParameter().setFilter(qFilter);
    }
}
