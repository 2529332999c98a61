/*
 * Manages the payroll-scene entry grid of a payroll group form: the user picks payroll scenes from
 * a list filtered by the form's country/region and org, and the callback rebuilds the entry rows.
 * The rebuild keeps the values of rows that stay selected and appends new rows with prorationcal
 * "0". The payslip switch lssuepayslip gates releasesalaryslip and salaryslipview: when it is not
 * "1" both are cleared and disabled, and rows whose scene's schemeaftercal number is not "1010_S"
 * get all three fields locked. Enable state is per-row view state, so lockCellIfNeeded is re-run
 * after binding, row pasting, switch changes and rebuilds.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.payrollgrp.helper.PayRollGrpHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬方案控制维度
 */
public class PayRollSceneControlEdit extends AbstractBasePlugIn implements
        EntryGridBindDataListener, EntryGridSetRowDataListener {

//==================================[常量定义区Start]====================================================================

    /**
     * 添加薪酬项目按钮
     */
    private static final String ADD_PAY_ROLL_SCENE = "add_items";

    /**
     * 薪酬项目分录
     */
    private static final String PAY_ROLL_SCENE_ENTRY = "payrollsceneentry";

//==================================[常量定义区End]======================================================================

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // The button key is also the operate key that beforeDoOperation switches on, so one
        // constant ties the click to the list-picking logic.
        this.addClickListeners(ADD_PAY_ROLL_SCENE);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PAY_ROLL_SCENE_ENTRY);
        // These two registrations make the grid call entryGridBindData and entryGridSetRowData on
        // this plugin; without them the per-row locks would not be reapplied after grid refreshes
        // or pasted row data.
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(PAY_ROLL_SCENE_ENTRY);
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            // Stores the string "false" under this page-cache key for the entry's view; the step
            // is skipped when the view has no page cache.
            pageCache.put("BOS.setRowDataByNumberAutoAddRow", Boolean.FALSE.toString());
        }
    }

    @Override
    public void setView(IFormView newView) {
        super.setView(newView);
        // Called after super.setView so that getView() already returns the new view.
        SWCPayRollSceneService.createInstance().lockCommonFields(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the add_items operation is intercepted; every other operate key passes through
        // untouched.
        switch (formOperate.getOperateKey()) {
            case ADD_PAY_ROLL_SCENE:
                this.openPayRollSceneView(args);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        lockCellIfNeeded();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        lockCellIfNeeded();
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent entryGridSetRowDataEvent) {
        // Values arrive keyed by field name, each holding (row index, value) tuples; the map is
        // edited in place, so whatever is removed here is not applied to the grid afterwards.
        Map<String, List<Tuple<Integer, Object>>> columnMap = entryGridSetRowDataEvent.getValues();
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        //去掉薪酬项目字段，由payrollscene产生新的薪酬项目，这里需要页面显示为原来的薪酬项目
        columnMap.remove("payrollscene");

        // 获取行字段内容
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);

        // Rows are read from the live data entity so the pasted values can be checked against the
        // current switch and payslip values.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PAY_ROLL_SCENE_ENTRY);
        getModel().beginInit();
        for(Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()){
            // Indexes with no existing model row are skipped, so pasted values for rows beyond the
            // current entry size are ignored here.
            if (customColumnEntry.getKey() == null || customColumnEntry.getKey() >= entryEntity.size()){
                continue;
            }
            Integer index = customColumnEntry.getKey();
            DynamicObject entity = entryEntity.get(index);
            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
            boolean publishSalSlipSwitchExists = cellsInCurrRow.containsKey("lssuepayslip");
            String publishSalSlipVal;
            // The switch value comes from the pasted cells when present, otherwise from the model.
            // For example, if row 2 is pasted with lssuepayslip "0", both payslip fields of row 2
            // are cleared and its salaryslipview tuples are dropped, so the pasted view is not
            // reapplied.
            if (!publishSalSlipSwitchExists){
                publishSalSlipVal = entity.getString("lssuepayslip");
            } else {
                publishSalSlipVal = (String) cellsInCurrRow.get("lssuepayslip");
            }
            //开关判断
            if (publishSalSlipSwitchExists){
                getModel().setValue("lssuepayslip", publishSalSlipVal, index);
            }
            Boolean needPublisSalSlip = "1".equals(publishSalSlipVal);
            if (!needPublisSalSlip) {
                //关了，就得显示为空
                getModel().setValue("releasesalaryslip", null, index);
                getModel().setValue("salaryslipview", null, index);
                //移除当前行的薪资条查看字段信息
                List<Tuple<Integer, Object>> salSlipViewTuples = columnMap.get("salaryslipview");
                if (salSlipViewTuples != null && !salSlipViewTuples.isEmpty()){
                    salSlipViewTuples.removeIf(salSlipViewTuple -> index.equals(salSlipViewTuple.item1));
                }
            } else {
                //打开开关，需要去掉清空标识
                String releaseSalSlip = (String) cellsInCurrRow.get("releasesalaryslip");
                // releasesalaryslip is written only when the row has a value for it.
                if (cellsInCurrRow.containsKey("releasesalaryslip")) {
                    getModel().setValue("releasesalaryslip",  releaseSalSlip, index);
                }
            }
            // Disables or enables the two payslip fields for this row to match the switch value
            // just resolved.
            getView().setEnable(needPublisSalSlip, index, "releasesalaryslip", "salaryslipview");
        }
        // The init block wraps the model writes above, so they are made in the model's init mode
        // rather than as ordinary user edits.
        getModel().endInit();
        this.getView().updateView(PAY_ROLL_SCENE_ENTRY);
        // Runs after updateView so the per-row enable state survives the refresh; it can still
        // lock a row whose scheme is not "1010_S".
        this.lockCellIfNeeded();
        //去掉薪资条相关字段信息
        columnMap.remove("lssuepayslip");
        columnMap.remove("releasesalaryslip");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change is null-checked up front; the lssuepayslip branch walks every
        // change in the set.
        if (SWCArrayUtils.isEmpty(args.getChangeSet())){
            return;
        }

        ChangeData changeData = args.getChangeSet()[0];
        if (changeData == null){
            return;
        }

        String proCalValue;
        int parentRowIndex;
        int rowIndex;
        switch (args.getProperty().getName()) {
            case "country"://国家/地区
                DynamicObject newDyObj;
                DynamicObject oldDyObj;
                // Nothing happens only when both the old and the new country are set and share an
                // id; clearing, first setting or switching the country deletes every entry row,
                // because the picked scenes are filtered by country.
                if ((newDyObj = (DynamicObject) changeData.getNewValue()) != null
                        && (oldDyObj = (DynamicObject) changeData.getOldValue()) != null
                            && newDyObj.getLong("id") == oldDyObj.getLong("id")){
                    break;
                }
                getModel().deleteEntryData(PAY_ROLL_SCENE_ENTRY);
                break;
            case "prorationcal"://考虑生效日计算规则
                proCalValue = (String) changeData.getNewValue();
                parentRowIndex = args.getChangeSet()[0].getParentRowIndex();
                rowIndex = args.getChangeSet()[0].getRowIndex();
                //考虑生效日计算：不考虑 -> 考虑折算规则清空
                if("0".equals(proCalValue)){
                    getModel().setValue("prorationgenrule", null, rowIndex, parentRowIndex);
                }
                break;
            case "lssuepayslip":
                //"发放薪资条"开关控制显示状态、内容清空
                for (ChangeData currChangeData : args.getChangeSet()){
                    if (currChangeData != null){
                        Boolean visible = "1".equals(currChangeData.getNewValue());
                        rowIndex = currChangeData.getRowIndex();
                        if (!visible) {
                            getModel().beginInit();
                            getModel().setValue("releasesalaryslip", null, rowIndex);
                            getModel().setValue("salaryslipview", null, rowIndex);
                            getModel().endInit();
                        }
                    }
                }
                lockCellIfNeeded();
                this.getView().updateView(PAY_ROLL_SCENE_ENTRY);
                break;
            case "issalaryslipsum":
                /*
                    当控制范围内所选的薪酬方案，全部的薪酬项目都不启用薪资条（即发放薪资条），不支持打开薪资条汇总开关。
                */
                if (Boolean.TRUE.equals(changeData.getNewValue())){
                    DynamicObjectCollection payRollSceneEntry = getModel().getEntryEntity("payrollsceneentry");
                    boolean existsOpenSwitch = false;
                    boolean allCloseSwitch = true;
                    List<Long> payRollSceneIds = new ArrayList<>(payRollSceneEntry.size());
                    for (DynamicObject sceneEntry : payRollSceneEntry){
                        String publishSalSlip = sceneEntry.getString("lssuepayslip");
                        existsOpenSwitch = existsOpenSwitch || "1".equals(sceneEntry.getString("lssuepayslip"));
                        allCloseSwitch = allCloseSwitch && "0".equals(publishSalSlip);
                        if (SWCStringUtils.isEmpty(publishSalSlip)){
                            payRollSceneIds.add(sceneEntry.getLong("payrollscene.id"));
                        }
                    }
                    if (existsOpenSwitch){
                        break;
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_payrollscene");
                    // Only enabled scenes with status "C", datastatus "1" and their own
                    // lssuepayslip "1" count when a row leaves the switch empty.
                    QFilter filter = new QFilter("id", "in", payRollSceneIds);
                    filter.and("enable", "=", "1");
                    filter.and("status", "=", "C");
                    filter.and("datastatus", "=", "1");
                    filter.and("lssuepayslip", "=", "1");
                    if (!allCloseSwitch && helper.isExists(filter)){
                        break;
                    }
                    this.getView().showTipNotification(HSASErrInfoEnum.PAYROLL_GROUP_ERROR_WHEN_OPEN_SAL_SUM_SWITCH.getMsg());
                }
            default:
                break;
        }

    }

    /**
     * 选择薪酬项目的回调 回传数据为选中单据的主键组
     * @param closedCallBackEvent 返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Long> newSelectedPkIdList = null;
        // Any other return type leaves the list null, so nothing is rebuilt; each primary key is
        // cast to Long.
        if (returnData instanceof ListSelectedRowCollection) {
            newSelectedPkIdList = ((ListSelectedRowCollection)returnData).stream()
                    .map(data -> (Long) data.getPrimaryKeyValue())
                    .collect(Collectors.toList());
        }
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the one set on the CloseCallBack in openPayRollSceneView, which
        // ties the result to the scene picker.
        if (newSelectedPkIdList != null && "hsas_payrollscene".equals(actionId)) {
            updateEntryEntity(newSelectedPkIdList);
        }
    }

    /**
     * 打开薪酬项目界面
     * @param args 操作对象
     */
    private void openPayRollSceneView(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        // 国家判空
        if (model.getValue("country") == null) {
            this.showCountryMustInputInfo();
            args.setCancel(true);
            return;
        // 业务单元判空
        } else if (model.getValue("org") == null) {
            this.showOrgMustInputInfo();
            args.setCancel(true);
            return;
        }
        ListShowParameter showParameter = ShowFormHelper
                .createShowListForm("hsas_payrollscene", true);
        showParameter.setHasRight(true);
        // 薪酬项目拾取页面：国家/地区和业务单元过滤，且状态为正式后拾取
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollscene"));
        QFilter sceneQFilter = this.getPayRollSceneQFilter();
        // The picker uses the same filter as getSelectedPayRollSceneIdArr, so only enabled, status
        // "C" scenes for this country and org are offered.
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(sceneQFilter.toArray()), null));

        // Existing rows are preselected so that the callback receives the full desired selection,
        // not just the additions.
        Object[] selectedPayRollSceneIdArr = this.getSelectedPayRollSceneIdArr();
        if (!SWCArrayUtils.isEmpty(selectedPayRollSceneIdArr)){
            showParameter.setSelectedRows(selectedPayRollSceneIdArr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取薪酬项目过滤条件
     * @return 过滤条件
     */
    private QFilter getPayRollSceneQFilter(){
        // A new filter is built on each call, so callers can add conditions with and() without
        // affecting one another.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");

        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity();
        filter.and(
                AreaHelper.addCountryFilter(dataEntity.getLong("country.id"))
        );
        // The org condition uses org.id from the data entity; openPayRollSceneView has already
        // rejected a missing org before this is reached.
        filter.and("org", "=", dataEntity.getLong("org.id"));
        return filter;
    }

    /**
     * 获取已选择的薪酬项目ID
     * @return 已选择的薪酬项目ID
     */
    private Object[] getSelectedPayRollSceneIdArr(){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("payrollsceneentry");
        //未选择薪酬项目
        if (SWCListUtils.isEmpty(entryEntity)){
            return new Object[0];
        }
        List<Long> sceneIdList = entryEntity.stream()
                .map((dyObj) -> dyObj.getLong("payrollscene.id"))
                .collect(Collectors.toList());
        if (SWCListUtils.isEmpty(sceneIdList)){
            return new Object[0];
        }
        // Existing scene ids are narrowed by the current picker filter, so rows that no longer
        // match the country, org, enable or status rules are not preselected.
        QFilter sceneQFilter = getPayRollSceneQFilter();
        sceneQFilter.and("id", "in", sceneIdList);
        return PayRollGrpHelper.queryPayRollSceneList(sceneQFilter);
    }

    /**
     * 显示国家/地区必须维护
     */
    private void showCountryMustInputInfo(){
        // The text is loaded by resource key from the swc-hsas-formplugin project, with no format
        // arguments.
        String detailErrMsg = ResManager.loadKDString("请先维护国家/地区。",
                "PayRollSceneControlEdit_0", "swc-hsas-formplugin", new Object[0]);
        this.getView().showTipNotification(detailErrMsg);
    }

    /**
     * 显示业务单元必须维护
     */
    private void showOrgMustInputInfo(){
        String detailErrMsg = ResManager.loadKDString("请先维护薪资业务单元。",
                "PayRollSceneControlEdit_1", "swc-hsas-formplugin", new Object[0]);
        this.getView().showTipNotification(detailErrMsg);
    }

    /**
     * 按选中的薪酬项目重建分录
     * @param newSelectedPkIdList 选中的薪酬项目ID
     */
    private void updateEntryEntity(List<Long> newSelectedPkIdList) {
        // Example: rows hold scenes A and B and the selection is B and C; A's row is removed, B's
        // row keeps its values, and C is appended, giving rows B then C. The passed list is
        // modified, since kept ids are removed from it.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PAY_ROLL_SCENE_ENTRY);
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        // 移除未选中的分录，已存在的从新选列表中剔除
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldPayRollSceneId = entryDyObj.getLong("payrollscene.id");
            if (!newSelectedPkIdList.contains(oldPayRollSceneId)) {
                iterator.remove();
            } else {
                // The long is boxed to Long, so this calls remove(Object) and drops the id value,
                // not an element at that position.
                newSelectedPkIdList.remove(oldPayRollSceneId);
            }
        }
        // Values are keyed by the new row position and store referenced objects by id, so kept
        // rows are recreated from ids rather than from the old row objects.
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        // 保留原有分录
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("payrollscene", lastDyObj.getLong("payrollscene.id"), index);
            vs.set("callistview", lastDyObj.getLong("callistview.id"), index);
            vs.set("lssuepayslip", lastDyObj.getString("lssuepayslip"), index);
            vs.set("releasesalaryslip", lastDyObj.getString("releasesalaryslip"), index);
            vs.set("salaryslipview", lastDyObj.getLong("salaryslipview.id"), index);
            vs.set("prorationcal", lastDyObj.getString("prorationcal"), index);
            vs.set("prorationgenrule", lastDyObj.getLong("prorationgenrule.id"), index);
            index++;
        }
        // 添加新选的薪酬项目
        for (Long newPayRollSceneId : newSelectedPkIdList) {
            vs.set("payrollscene", newPayRollSceneId, index);
            // New rows start with the proration rule off and no payslip values.
            vs.set("prorationcal", "0", index);
            index++;
        }
        // 清空分录后批量重建
        model.deleteEntryData(PAY_ROLL_SCENE_ENTRY);
        model.batchCreateNewEntryRow(PAY_ROLL_SCENE_ENTRY, vs);
        model.endInit();
        // Locks are reapplied because the rebuilt rows have new per-row view state.
        this.lockCellIfNeeded();
        getView().updateView(PAY_ROLL_SCENE_ENTRY);
    }
    /**
     * The "1010_S" scheme rule takes priority: such rows follow the payslip switch, while all
     * others have the switch and both payslip fields disabled regardless of their values.
     */
    private void lockCellIfNeeded(){

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PAY_ROLL_SCENE_ENTRY);
        if (SWCListUtils.isEmpty(entryEntity)){
            return;
        }
        // 计算方案不是1010_S时锁定薪资条相关字段，否则按"发放薪资条"开关控制
        for (DynamicObject entry : entryEntity){
            // seq is 1-based while setEnable takes a 0-based row index, so a row with seq 3 is
            // index 2.
            int index = entry.getInt("seq") - 1;
            String schemeNumber = entry.getString("payrollscene.schemeaftercal.number");
            if (!SWCStringUtils.equals("1010_S", schemeNumber)){
                getView().setEnable(false, index, new String[]{"lssuepayslip", "releasesalaryslip", "salaryslipview"});
                continue;
            }
            Boolean needPublisSalSlip = "1".equals(entry.getString("lssuepayslip"));
            getView().setEnable(needPublisSalSlip, index, new String[]{"releasesalaryslip", "salaryslipview"});
        }
    }
}
