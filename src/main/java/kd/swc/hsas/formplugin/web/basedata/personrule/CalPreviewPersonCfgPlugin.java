/*
 * Drives a form that sets up a trial run of a payroll person list: the user picks a payroll group,
 * then a payroll scene through a history list for that group, then a period, and edits a grid of
 * salary-calculation-style rows. Each grid row also has an attach condition and a multi-select of
 * business items. Changing the group clears the scene and period. Changing the scene rebuilds the
 * grid from the first rule group stored in the scene's "groupcontent" JSON and clears the period.
 * The business-item cell is enabled only on rows whose attachcondition is "1", and
 * lockBizDataCellIfNeeded re-applies this after each bind, paste, merge and rebuild. The confirm
 * operation validates the rows, packs the header and rows into a CalPayRollTaskVO, and opens a
 * list restricted to the person ids that CalPersonHelper returns.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

/**
 * 名单试运行配置
 *
 */
public class CalPreviewPersonCfgPlugin extends AbstractListPlugin implements BeforeF7SelectListener, EntryGridBindDataListener, EntryGridSetRowDataListener {

    /**
     * Operation keys handled in afterDoOperation; KEY_PERIOD is the header period field and also
     * the prefix for reading its sub-properties such as period.perioddate.
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    private static final String KEY_PERIOD = "period";
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";

    @Override
    public void registerListener(EventObject e) {
        // All three F7 fields route to beforeF7Select, which tells them apart by property name.
        BasedataEdit control = (BasedataEdit) this.getView().getControl("payrollgroup");
        control.addBeforeF7SelectListener(this);
        BasedataEdit scene = (BasedataEdit) this.getView().getControl("payrollscene");
        scene.addBeforeF7SelectListener(this);

        BasedataEdit bizData = (BasedataEdit) this.getView().getControl("calbordermulbd");
        bizData.addBeforeF7SelectListener(this);

        // add DataBind and SetRowData listeners
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // Binding re-applies the business-item cell locking, and set-row-data filters values
        // written into the grid in bulk.
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Confirm only opens the preview when every check below passes; each failed check shows a
        // tip and returns early.
        if (SWCStringUtils.equals(DONOTHING_CONFIRM, operateKey)) {
            // 确认按钮
            DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (entryColl == null || entryColl.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5e38\u7528\u7b5b\u9009\u5fc5\u586b\uff0c\u8bf7\u81f3\u5c11\u586b\u5199\u4e00\u884c\u6570\u636e\u3002",
                        "CalPreviewPersonCfgPlugin_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // 校验复选基础资料不能为空
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                // Business items are required only on rows whose condition is "1"; a row with "0"
                // and no items passes, and the reported row number is 1-based (i = 0 shows "1").
                if ("1".equals(entry.getString("attachcondition"))
                        && SWCListUtils.isEmpty(entry.getDynamicObjectCollection("calbordermulbd"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u5e38\u7528\u7b5b\u9009\u7b2c{0}\u884c\u4e1a\u52a1\u9879\u76ee\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002",
                                    "CalPreviewPersonCfgPlugin_1", "swc-hsas-formplugin", new Object[] { String.valueOf(i + 1) }));
                    return;
                }
            }

            // 页面校验都填写后 点击预览名单
            openPreRunPage();

        } else if (SWCStringUtils.equals(ADD_SALARY_CAL_STYLE, operateKey)) {
            // The picker's result comes back through closedCallBack under action
            // "hsas_salarycalcstyle" and is merged by updateEntryEntity.
            openSalaryCalStyleBaseView();
        }
    }

    private void openSalaryCalStyleBaseView() {
        // The focused grid row is made the model's current row before the picker opens.
        int currRowIndex = this.getView().getService(IClientViewProxy.class).getEntryState("entryentity").getFocusRow();
        this.getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));

        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        // The picker lists only styles with salarycalstyle "1", the same condition used to build
        // the preselection.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));

        // set selected rows
        Object[] selectedSalaryCalStyleIdArr = getSelectedSalaryCalStyleIdArr();
        // An empty grid yields null, so the picker then opens with nothing preselected.
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }

        this.getView().showForm(showParameter);
    }

    // get selected salary calculation type ids
    private Object[] getSelectedSalaryCalStyleIdArr() {
        // Gathers the style id of every grid row and passes these ids, combined with the
        // salarycalstyle "1" filter, to SWCPayRollSceneHelper; its result becomes the picker's
        // preselection.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }
        List<Long> salaryCalStyleList = entryEntity.stream().map(dyObj -> dyObj.getLong("salarycalcstyle.id")).collect(Collectors.toList());

        // get valid salary calculation style
        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        filter.and("id", "in", salaryCalStyleList);
        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Period and scene start disabled; propertyChanged enables the scene once a group has a
        // value and the period once a scene has a value.
        this.getView().setEnable(Boolean.FALSE, new String[]{"period", "payrollscene"});
    }

    /**
     * 打开 名单预览页面
     */
    private void openPreRunPage() {
        // Reads the header's period, group and scene through dotted sub-property paths, marks the
        // task as a preview with setPre(true), and records the current user as tracker.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        taskVO.setEnddate(dataEntity.getDate("period.enddate"));
        taskVO.setStartdate(dataEntity.getDate("period.startdate"));
        taskVO.setPeriodId(dataEntity.getLong("period.id"));
        taskVO.setPayrollgroupId(dataEntity.getLong("payrollgroup.id"));
        taskVO.setPayrollsceneId(dataEntity.getLong("payrollscene.id"));
        taskVO.setPayrollsceneVid(dataEntity.getLong("payrollscene.sourcevid"));
        taskVO.setExratedate(dataEntity.getDate("period.ratedate"));
        taskVO.setPaydate(dataEntity.getDate("period.paydate"));
        taskVO.setCountryId(dataEntity.getLong("payrollscene.country.id"));
        taskVO.setTrackerId(RequestContext.get().getCurrUserId());
        taskVO.setPre(true);
        taskVO.setPeriodTypeId(dataEntity.getLong("payrollscene.periodtype.id"));
        // The payroll month comes from the period's perioddate and the year from its periodyear
        // date, both read through SWCDateTimeUtils.
        Date payRollDate = dataEntity.getDate(KEY_PERIOD + "." + "perioddate");
        int month = SWCDateTimeUtils.getMonth(payRollDate);
        taskVO.setPayrollmonth(month);
        taskVO.setPayrollyear(SWCDateTimeUtils.getYear(dataEntity.getDate(KEY_PERIOD + "." + "periodyear")));
        // The rule content is taken from the custom parameter "rulecontent" given by whoever
        // opened this form.
        taskVO.setRuleContent((String) this.getView().getFormShowParameter().getCustomParam("rulecontent"));

        List<SceneGroupVO> groups = getGroups();
        taskVO.setGroups(groups);

        // 预览名单
        List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(taskVO);

        // The person ids returned by CalPersonHelper become an "id in" filter on an
        // hsas_calpersonprerunnew list, which is shown in the hsas_previewpersonlist form.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_calpersonprerunnew", true);
        // 名单试运行界面
        form.setFormId("hsas_previewpersonlist");
        // The filter is appended in place to the filter list that the show parameter already
        // holds.
        List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in", couldAddPersonList));
        form.setCustomParam("option", "showhisversion");

        this.getView().showForm(form);
    }

    /**
     * 获取常用筛选配置，封装成标准输入值
     *
     */
    private List<SceneGroupVO> getGroups() {
        // Always returns exactly one group, with index 1 and name "default", holding one rule per
        // grid row in grid order. For example, two rows give one group with two rules. A row whose
        // item collection is null gets a rule with no business items set, and a null collection of
        // rows gives the group an empty rule list.
        List<SceneGroupVO> groups = new ArrayList<>(10);

        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        SceneGroupVO group = new SceneGroupVO();
        group.setIndex(1);
        group.setName(new LocaleString("default"));
        List<SceneRuleVO> rules = new ArrayList<>(10);
        if (entryColl != null) {
            for (DynamicObject entry : entryColl) {
                SceneRuleVO rule = new SceneRuleVO();
                rule.setAttachcondition(entry.getString("attachcondition"));
                rule.setCalcstyle(entry.getLong("salarycalcstyle.id"));
                DynamicObjectCollection mulbizItems = entry.getDynamicObjectCollection("calbordermulbd");
                if (mulbizItems != null) {
                    // Item ids are read from each multi-select entry's fbasedataid_id.
                    List<Long> bizItems = mulbizItems.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                    rule.setBizItems(bizItems);
                }
                rules.add(rule);
            }
        }

        group.setRules(rules);
        groups.add(group);

        return groups;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Two callbacks are handled: the scene history list opened from beforeF7Select, and the
        // style picker opened from openSalaryCalStyleBaseView.
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis": {
                // 根据所选记录设置核算场景及周期过滤
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Closing the history list with no selection leaves the scene and period
                // untouched.
                if (SWCObjectUtils.isEmpty(returnData)) {
                    return;
                }
                // Only the first selected row is used; its primary key is expected to be a Long.
                Long primaryKeyValue = (Long) returnData.get(0).getPrimaryKeyValue();
                Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(primaryKeyValue);
                if (resultMap != null) {
                    // The scene is set first, then the period type from the same result is handed
                    // to PayRollTaskService, which checks it and sets the filter on the period
                    // field.
                    this.getModel().setValue("payrollscene", resultMap.get("payrollscene"));
                    PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                }
                break;
            }
            case "hsas_salarycalcstyle": {
                updateEntryEntity(closedCallBackEvent.getReturnData());
                break;
            }
            default:
                break;
        }

    }

    /**
     * reset and add lost data
     *
     * @param returnData
     */
    private void updateEntryEntity(Object returnData) {
        // A null result, as when the picker closes without a choice, leaves the grid unchanged.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        if (returnData == null) {
            return;
        }
        // new added salary calculation style
        List<Long> newSalaryCalStyleIdList = listSelectedRowCollection.stream().map(pkId -> (Long) pkId.getPrimaryKeyValue()).collect(Collectors.toList());

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // begin init mode
        model.beginInit();

        // remove deleted rows
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Merges the picked ids with the grid. Rows whose style is not picked are removed, and
        // each kept row's id is struck from the picked list, so only new ids remain. Example: grid
        // [A, B] and pick [B, C] remove A, keep B, and leave [C]. If B appears twice in the grid
        // but is picked once, the second B is removed because its id was already struck.
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while(iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                iterator.remove();
                continue;
            }
            newSalaryCalStyleIdList.remove(Long.valueOf(oldSalaryCalStyleId));
        }

        // change entity
        TableValueSetter vs = new TableValueSetter();
        // All rows are deleted below, so each kept row's style, condition and item collection is
        // first copied into the setter under its new 0-based index.
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            // reset old rows
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            // with the condition and the business item
            lastDyObj.getString("attachcondition");
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);
            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);

            index++;
        }
        // insert new rows
        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            // Newly picked styles get condition "0", so their item cell starts locked and confirm
            // does not require items for them.
            vs.set("attachcondition", "0", index);
            index++;
        }

        // delete and recreate
        model.deleteEntryData("entryentity");
        // The delete, batch create and re-lock happen in init mode, which is ended before the grid
        // view is refreshed.
        model.batchCreateNewEntryRow("entryentity", vs);

        // lock biz cell
        lockBizDataCellIfNeeded(null);
        // end init mode
        model.endInit();

        this.getView().updateView("entryentity");
    }

    /**
     * Handles values written into grid rows in bulk, given per column as (row index, value)
     * tuples. The style column is dropped so styles cannot change this way. Each row's
     * attachcondition is normalised to "1" or "0". Rows ending at "0" have their items cleared,
     * and the incoming item values for those rows are discarded.
     */
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {

        // remove data of rows whose index is out of entity range
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }

        // if column "salarycalcstyle" is changed, just remove it for it is uneditable
        columnMap.remove("salarycalcstyle");

        // now get the row index which to get the row data
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);
        // Incoming rows are matched by index against the current rows, and indexes at or beyond
        // the row count are skipped.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        this.getModel().beginInit();

        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {

            if (customColumnEntry.getKey() == null || customColumnEntry.getKey() >= entryEntity.size()) {
                continue;
            }

            Integer index = customColumnEntry.getKey();
            DynamicObject entity = entryEntity.get(index);
            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();

            // get whether the row is locked(its biz_data field is editable)
            Object attachCond = cellsInCurrRow.get("attachcondition");
            String attachConditionVal;

            // if attachCond is null string or an empty string, the field value does not modify
            if (!(attachCond instanceof String) || ((String) attachCond).trim().length() == 0) {
                attachConditionVal = entity.getString("attachcondition");
            } else {
                attachConditionVal = ((String) attachCond).trim();
            }

            Boolean hasBizData = "1".equals(attachConditionVal);
            attachConditionVal = hasBizData ? "1" : "0";

            if (!hasBizData) {
                // if it is to modify the biz_data field to not be editable
                this.getModel().setValue("calbordermulbd", null, index);
                List<Tuple<Integer, Object>> bizDataTuples = columnMap.get("calbordermulbd");
                if (bizDataTuples != null && !bizDataTuples.isEmpty()) {
                    // make the biz_data list remove the changing of corresponding row
                    bizDataTuples.removeIf(bizDataTuple -> index.equals(bizDataTuple.item1));
                }
            }

            this.getModel().setValue("attachcondition", attachConditionVal, index);
            // The item cell is enabled or disabled at the row's index to match its final
            // condition.
            this.getView().setEnable(hasBizData, index, "calbordermulbd");
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        lockBizDataCellIfNeeded(null);

        // The condition column has already been written to the model row by row, so it is removed
        // from the incoming map before the method returns.
        columnMap.remove("attachcondition");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        switch (fieldKey) {
            case "payrollgroup": {
                // 权限控制：权限过滤
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payrollgrp", "47150e89000000ac");
                if (!permOrgs.hasAllOrgPerm()) {
                    // 非全局需要另行添加过滤条件
                    QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }
                break;
            }
            case "payrollscene": {
                // The standard scene picker is always cancelled. When a group with a non-zero id
                // is chosen, its history list as of today's date opens instead; otherwise nothing
                // opens.
                beforeF7SelectEvent.setCancel(true);
                // 发薪组织信息
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                if ((payRollGrpDyObj = (DynamicObject) this.getModel().getValue("payrollgroup")) != null
                        && (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0) {

                    ListShowParameter showParameter = PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }

                break;
            }
            case "calbordermulbd": {
                // 属于列表任务生成的
                QFilter filter = new QFilter("islistgenerate", "=", "1");
                // 而且是一次性的
                filter.and("cycle", "=", "0");
                beforeF7SelectEvent.addCustomQFilter(filter);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Enables the item cell on each row whose condition is "1" and disables it on all others,
     * using seq minus one as the grid index (seq 1 is row 0); an empty grid does nothing.
     */
    private void lockBizDataCellIfNeeded(int[] needLockRows) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }


        for (DynamicObject entry : entryEntity) {
            int seq = entry.getInt("seq") - 1;
            Boolean enable = "1".equals(entry.getString("attachcondition"));
            this.getView().setEnable(enable, seq, "calbordermulbd");
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Each time the grid binds data, the cell enabling is derived again from the rows'
        // conditions.
        lockBizDataCellIfNeeded(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is read, for its new value or row index.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "payrollscene": {
                // The grid is rebuilt from the new scene before the period is cleared, and the
                // period is enabled only while a scene is set.
                refreshEntryEntity();
                // 核算场景发生变更，清除之前已选择的薪酬核算周期
                this.getModel().setValue(KEY_PERIOD, null);

                Object newValue = changeData.getNewValue();
                this.getView().setEnable(null != newValue, KEY_PERIOD);
                break;
            }
            case "payrollgroup": {
                // A new or cleared group clears both period and scene, and the scene is enabled
                // only while a group is set.
                this.getModel().setValue(KEY_PERIOD, null);
                this.getModel().setValue("payrollscene", null);

                Object groupVal = changeData.getNewValue();
                this.getView().setEnable(null != groupVal, "payrollscene");
                break;
            } case "attachcondition" : {
                // 行条件变更时，刷新基础资料的可录入状态，并清空该行基础资料

                lockBizDataCellIfNeeded(null);

                // After every row is re-locked, the changed row's items are cleared whichever
                // value its condition now has.
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
                clearBizDataIfLocked(dynamicObject);

                // 刷新
                this.getView().updateView("entryentity");
            }break;
            default:
                break;
        }
    }

    /**
     * Writes null straight onto the given row object; a null row is ignored.
     */
    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        if (currDyObj == null) {
            return;
        }
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * 核算场景发生变化时，刷新分录
     */
    private void refreshEntryEntity() {

        // Rebuilds the grid in init mode: all rows are deleted, and with no scene the grid is left
        // empty. Otherwise the scene's groupcontent is parsed into SceneGroupVO groups, and only
        // the first group's rules become rows.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject scene = dataEntity.getDynamicObject("payrollscene");

        model.beginInit();
        // 先删除已有分录
        model.deleteEntryData("entryentity");
        if (scene != null) {
            String groupcontent = scene.getString("groupcontent");
            List<SceneGroupVO> groups = JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
            });
            // 重新选择核算场景，刷新分录 取常用筛选的第一组配置
            TableValueSetter tvs = new TableValueSetter();
            // Init mode is ended before returning here.
            if (SWCListUtils.isEmpty(groups)) {
                model.endInit();
                this.getView().updateView("entryentity");
                this.getView().showErrorNotification("error data");
                return;
            }

            List<SceneRuleVO> rules = groups.get(0).getRules();
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                // Style and condition go in through the batch setter, one row per rule at the
                // rule's index.
                tvs.set("salarycalcstyle", rule.getCalcstyle(), i);
                tvs.set("attachcondition", rule.getAttachcondition(), i);
            }
            model.batchCreateNewEntryRow("entryentity", tvs);
            // 逐行设置基础资料
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                // Business items are set row by row after the rows exist, passing each rule's item
                // ids as an array.
                this.getModel().setValue("calbordermulbd", rule.getBizItems().toArray(), i);
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
        lockBizDataCellIfNeeded(null);
    }


}
