/*
 * Drives the edit form of a payroll collaboration activity-group template, whose entry grid
 * "entryentity" lists activities with an execution sequence and a must-execute flag. Activities
 * are added through a list picker whose close callback rebuilds the grid. That rebuild places each
 * new activity next to its prerequisite or dependent. Delete and move operations are vetoed in
 * beforeDoOperation when they would break prerequisite order, and afterDoOperation then renumbers
 * rows and locks the must-execute cell of every row another row needs. Changing "bizapp" on a
 * non-empty grid asks for confirmation, and the page cache carries the old and new ids and a skip
 * flag across propertyChanged, confirmCallBack and the restoring setValue.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.HSASCloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;

/**
 * 薪酬协作活动组模板-编辑
 */
public class PayRollActGrpTplEdit  extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {

    /**
     * Query helper for the activity entity; addEntryEntityRows uses it to load the rows picked in
     * the list form.
     */
    private static final SWCDataServiceHelper actHelper = new SWCDataServiceHelper("hsas_payrollact");

    /**
     * Helper for the template entity; here it only builds empty entry rows with the grid's
     * structure.
     */
    private static final SWCDataServiceHelper actgTplHelper = new SWCDataServiceHelper("hsas_payrollactgtpl");

    /**
     * Callback id of the confirm box raised when bizapp changes; confirmCallBack switches on it.
     */
    public static final String CALLBACK_BIZ_APP_CHANGED = "CALLBACK_BIZ_APP_CHANGED";

    /**
     * Page-cache key for the map of old and new bizapp ids, kept while the confirm box is open.
     */
    public static final String CALLBACK_BIZ_APP_CHANGED_DATA = "CALLBACK_BIZ_APP_CHANGED_DATA";

    /**
     * 点击"新增"进行荷载数据后的触发事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Marks the form as new in its show parameters; afterBindData reads this flag, and opened
        // records lack the key, so they default to false.
        this.getView().getFormShowParameter().getCustomParams().put("IS_NEW", Boolean.TRUE);
    }

    /**
     * 荷载数据后的触发事件
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Copies each row's system-preset flag from its activity, then clears the dirty flag so
        // this setup does not count as a user edit.
        HSASCloudCollaHelper.getInstance().initEntryIsSysPreset(this.getView(), "payrollact","ispayrollactsyspreset");
        this.getModel().setDataChanged(false);

        // When the parent is the activity-group form the modify button is hidden; any other parent
        // leaves the toolbar as it is.
        String parentEntityId = this.getView().getParentView().getEntityId();
        switch (parentEntityId) {
            case "hsas_payrollactg":
                // 选择协作活动-编辑界面控制
                IFormView view = this.getView();
                view.setVisible(Boolean.FALSE, "bar_modify");
                break;
            default:
                break;
        }
    }

    /**
     * 控制所属应用字段是否可编辑
     * @param eventObject
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        Boolean isNew = (Boolean)this.getView().getFormShowParameter().getCustomParams()
                .getOrDefault("IS_NEW", Boolean.FALSE);
        // The app can only be chosen on new records, because existing rows depend on it.
        this.getView().setEnable(isNew, "bizapp");
        // 刷新执行顺序
        refreshEntryEntityExecSeq();
    }

    /**
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "payrollact":
                // Only the first change in the set is used, keeping that row's preset flag in step
                // with its newly chosen activity.
                ChangeData changeData = e.getChangeSet()[0];
                HSASCloudCollaHelper.getInstance()
                        .setEntryIsSysPreset(changeData, this.getView(), "ispayrollactsyspreset");
                break;
            case "bizapp":
                onBizAppPropertyChanged(e);
                break;
            default:
                break;
        }
    }


    /**
     * 监听所属应用字段的值改变事件（如有协作活动做版本提示）
     * @param e 属性变更事件参数
     */
    private void onBizAppPropertyChanged( PropertyChangedArgs e) {
        // 数据
        ChangeData changeData = e.getChangeSet()[0];
        // 新值、原始值
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        // Old value is null the first time an app is picked; new value is null when the field is
        // cleared.
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        // 协作活动行集合
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // 原始值为 null(即为初始) 或 协作活动列表为空
        if (oldValue == null || entryRowCount == 0){
            // With no earlier app or no rows nothing would be lost, so there is no prompt; the
            // skip flag is cleared so it cannot swallow a later prompt.
            getSwcPageCache().remove("CALLBACK_BIZ_APP_CHANGED_IS_SHOW_CONFIRM");
            return;
        }
        // 显示提示，并将原值发送到界面
        SWCPageCache swcPageCache = this.getSwcPageCache();
        // bizAppChangedCallback sets this flag just before writing the old value back. That write
        // fires this method again, and the flag makes the method skip the prompt once and clear
        // itself.
        Boolean isShowConfirm = swcPageCache.get("CALLBACK_BIZ_APP_CHANGED_IS_SHOW_CONFIRM", Boolean.class);
        // 已显示确认提示
        if (isShowConfirm != null){
            swcPageCache.remove("CALLBACK_BIZ_APP_CHANGED_IS_SHOW_CONFIRM");
            return;
        }
        Map<String, String> map = new HashMap<>(2);
        // The ids are kept as strings; the new one may be null, and the old one is non-null past
        // the check above.
        map.put("newValue", newValue == null ? null : newValue.getString("id"));
        map.put("oldValue", oldValue.getString("id"));
        swcPageCache.put(CALLBACK_BIZ_APP_CHANGED_DATA, map);
        // The field already holds the new value while the box is open; the answer comes back
        // through confirmCallBack under CALLBACK_BIZ_APP_CHANGED.
        this.getView().showConfirm(ResManager.loadKDString("修改协作应用，将清空协作活动及执行顺序，是否继续？", "PayRollActGrpTplEdit_2", "swc-hsas-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_BIZ_APP_CHANGED, this),null,"12");
    }

    private SWCPageCache getSwcPageCache() {
        // Each call builds a fresh wrapper over the same view; the methods here rely on values put
        // through one wrapper being readable through another.
        return new SWCPageCache(this.getView());
    }

    /**
     * 处理回调确认事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_BIZ_APP_CHANGED:
                bizAppChangedCallback(event);
                break;
            default:
                break;
        }
    }

    /**
     * 监听所属应用字段的值改变事件后的回调方法
     * @param event 开窗关闭事件
     */
    private void bizAppChangedCallback(final MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        // 确定
        if (MessageBoxResult.Yes.equals(result)) {
            // On Yes the new app stays and every row is removed, since the rows were chosen for
            // the old app.
            getSwcPageCache().remove(CALLBACK_BIZ_APP_CHANGED_DATA);
            // 删除协作流程中所有的协作活动
            this.getModel().deleteEntryData("entryentity");
            return;
        }

        // 取消，则将原始值返回给原字段
        Map<String, String> map = getSwcPageCache().get(CALLBACK_BIZ_APP_CHANGED_DATA, Map.class);
        // No cached map means there is no pending change to undo.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        getSwcPageCache().remove(CALLBACK_BIZ_APP_CHANGED_DATA);
        // The skip flag is set before setValue because setValue re-enters propertyChanged.
        // Example: app A changed to B and cancelled gives map {newValue: B, oldValue: A}.
        // setValue(A) then sees the flag, removes it and returns, so the rows stay and no second
        // prompt appears.
        getSwcPageCache().put("CALLBACK_BIZ_APP_CHANGED_IS_SHOW_CONFIRM", Boolean.TRUE);
        this.getModel().setValue("bizapp", map.get("oldValue"));
    }

    /**
     * 协作活动读取时，刷新显示序号列
     */
    private void refreshEntryEntityExecSeq() {
        // Renumbers executeseq from 1 to match the grid order, so three rows get 1, 2, 3. It runs
        // after binding and after each row operation, so the stored sequence follows the visible
        // order.
        DynamicObjectCollection entities = getView().getModel().getEntryEntity("entryentity");
        if (entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            getView().getModel().setValue("executeseq", i + 1, i);
        }
    }


    /**
     * 注册F7选择前的监听.
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields send their picker events to beforeF7Select below.
        BasedataEdit payRollAct = this.getView().getControl("payrollact");
        payRollAct.addBeforeF7SelectListener(this);

        BasedataEdit bizApp = this.getView().getControl("bizapp");
        bizApp.addBeforeF7SelectListener(this);

    }

    /**
     * 设置F7选择前的过滤条件.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "payrollact":
                // 过滤已选择的协作活动
                List<QFilter> filterList = new ArrayList<>();
                // Keeps activities already in the grid out of the picker; with exactly one row no
                // exclusion is built.
                filterList.add(getPayRollActF7Filter());
                beforeF7SelectEvent.setCustomQFilters(filterList);
                break;
            case "bizapp":
                // 所属应用字段只允许选择 hsas、hcsi、itc应用
                List<QFilter> appFilter = new ArrayList<>(1);
                // The app picker offers only apps with these three numbers.
                appFilter.add(new QFilter("number", "in", new String[] {"hsas", "hcsi", "itc"}));
                beforeF7SelectEvent.setCustomQFilters(appFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取 协作活动F7 的过滤条件
     * @return
     */
    private QFilter getPayRollActF7Filter(){
        // 隐藏当前实体中EntryEntity已经选择的协作活动
        List<Long> idList = new ArrayList<>();
        // 获取界面协作活动实体数据
        DynamicObjectCollection entryObjs = this.getModel().getEntryEntity("entryentity");
        // 如果实体只有一行数据，则不需要过滤
        if (entryObjs.size() == 1) {
            return null;
        }
        // Example: rows holding activities 11 and 12 give the filter id not in (11, 12).
        for (DynamicObject entryObj : entryObjs) {
            // 单据体相同协作活动过滤掉
            idList.add(entryObj.getLong("payrollact.id"));
        }
        // 数据库筛选协作活动
        return new QFilter("id", "not in", idList);
    }

    /**
     * Returns the distinct activity ids of the grid in row order, skipping rows with no activity,
     * because the contains check keeps each id once; newEntry uses them for its not-in filter.
     */
    private List<Long> getEntryItemIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");

        List<Long> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject obj = (DynamicObject)dynamicObject.get("payrollact");
            if (SWCBaseUtils.isEmpty(obj)) {
                continue;
            }
            long id = obj.getLong("ID");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }


    /**
     * 回调事件处理.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String callStr = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            // Action id set by newEntry's CloseCallBack; the return data is the rows chosen in the
            // list form.
            case "CALLBACK_ADD_PAYROLLACT_ENTRY":
                dataColl = (ListSelectedRowCollection)returnData;
                addEntryEntityRows(dataColl);
                break;
            default:
                break;
        }
    }


    /**
     * 新增协作活动按钮添加分录
     *
     * @param data 薪酬协作活动
     */
    private void addEntryEntityRows(ListSelectedRowCollection data) {
        // A null or empty selection, as when the picker is closed without choosing, leaves the
        // grid untouched.
        if (data != null && data.size() != 0) {
            List<Long> fIds = data.stream().map(dataRow -> (Long)dataRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // 过滤条件(所选中数据)
            QFilter qFilter = new QFilter("id", "in", fIds);

            // 所选的协作活动实体
            DynamicObject[] actgs = actHelper.query(
                    SWCHisBaseDataHelper.getSelectProperties("hsas_payrollact"), new QFilter[] {qFilter},
                    "number");
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 重新排序插入分录中
            List<DynamicObject> resortedEntry = resortPayRollActEntry(Arrays.asList(actgs));
            // The grid is rebuilt from the merged list, and executeseq is numbered from 1 in the
            // new order.
            entryentity.clear();
            for (int i = 0; i < resortedEntry.size(); i++) {
                DynamicObject dynamicObject = resortedEntry.get(i);
                dynamicObject.set("executeseq", i + 1);
                entryentity.add(dynamicObject);
            }

            // Pushes the rebuilt collection into the model cache and redraws the grid before
            // freezeEntryRow reads the rows.
            this.getModel().updateEntryCache(entryentity);
            this.getView().updateView("entryentity");

            // 冻结已经有后置协作的协作活动
            freezeEntryRow();
        }
    }


    /**
     * 根据前后置关系对协作活动实体进行排序，若无前后置，则在最后一行插入实体;
     * 是已有协作的前置，则插入其上面；已有协作是其前置，则插入其下面
     *
     * @param dataList
     * @return 重新排序的实体
     */
    private List<DynamicObject> resortPayRollActEntry(List<DynamicObject> dataList) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(dataList)) {
            // With no new data, a copy of the current entry rows is returned.
            return new ArrayList<>(entryEntity);
        }

        // A linked list, since new rows are inserted by index in the middle.
        List<DynamicObject> result = new LinkedList<>();
        // 存储界面现有协作活动
        result.addAll(entryEntity);

        for (DynamicObject insertActData : dataList) {

            // 新记录动态对象
            DynamicObject insertData = actgTplHelper.generateEmptyEntryDynamicObject("entryentity");
            // 协作活动
            insertData.set("payrollact", insertActData);
            // 是否系统预置(不可删除)
            insertData.set("ispayrollactsyspreset", insertActData.getBoolean("issyspreset") ? "1" : "0");
            //新增数据自己的ID
            long tempId = insertActData.getLong("id");
            //新增数据的前置数据ID
            long preId = insertActData.getLong("prepayrollact.id");
            // The first activity inserted into an empty grid needs no placement.
            if (CollectionUtils.isEmpty(result)) {
                result.add(insertData);
                continue;
            }
            // The size is taken before the scan, so a row appended on the last pass cannot be
            // scanned again. Both insert branches break, so each activity is placed once.
            int size = result.size();
            // Scans existing and already merged rows top to bottom, and the first match decides
            // the place.
            for (int i = 0; i < size; i++) {
                DynamicObject comparedEntryData = result.get(i);
                DynamicObject entryPayRollAct = result.get(i).getDynamicObject("payrollact");
                //已有数据的ID
                long entryTempId = entryPayRollAct.getLong("id");
                //已有数据的前置ID
                long entryPreId = entryPayRollAct.getLong("prepayrollact.id");
                // 若已有前置协作为本协作
                if (tempId == entryPreId) {
                    // 插入前置、本协作设置为必须执行
                    insertData.set("ismustexecute", Boolean.TRUE);
                    // Row i names the new activity as its prerequisite, so the new activity goes
                    // above it and must execute. Example: grid [B(pre A)] plus A gives [A, B],
                    // with A must-execute.
                    result.add(i, insertData);
                    break;
                }

                // 若已有后置协作为本协作
                if (preId == entryTempId) {
                    // 将本协作插入后置，已有协作设置为必须执行
                    comparedEntryData.set("ismustexecute", Boolean.TRUE);
                    // The new activity's prerequisite is row i, so the new activity goes right
                    // below it and row i must execute. Example: grid [A] plus B(pre A) gives [A,
                    // B], with A must-execute.
                    result.add(i + 1, insertData);
                    break;
                }

                // 若无前后置，则新数据在最后一行
                if (i == size - 1) {
                    // Only after checking the last row with no match is the activity appended at
                    // the end.
                    result.add(insertData);
                }
            }
        }
        return result;

    }

    /**
     * 操作执行前的回调方法.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            // 新增协作活动
            case "newentry":
                newEntry(args);
                break;
            // 删除分录
            case "deleteentry":
                deleteEntry(args);
                break;
            // 下移
            case "moveentrydown":
                moveDown(args);
                break;
            // 上移
            case "moveentryup":
                moveUp(args);
                break;
            default:
                break;
        }
    }

    private void newEntry(BeforeDoOperationEventArgs args) {

        // The standard add-row operation is always cancelled; rows arrive only through the
        // picker's close callback.
        args.setCancel(true);
        DynamicObject bizapp = this.getModel().getDataEntity().getDynamicObject("bizapp");
        if (bizapp == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“协作应用”。", "PayRollActGrpTplEdit_3", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 查询指定表单并返回表单显示参数（实现 F7过滤）
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollact", true, 2);
        showParameter.setFormId("hsas_collatpllistf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "CALLBACK_ADD_PAYROLLACT_ENTRY");
        showParameter.setCloseCallBack(closeCallBack);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Long> payRollActIds = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            payRollActIds.add(dynamicObject.getLong("payrollact.id"));
        }
        // Current activity ids also go to the list form as the custom parameter "payRollActList".
        showParameter.getCustomParams().put("payRollActList", payRollActIds);
        List<QFilter> qFilters = new ArrayList<>(3);
        // 数据库筛选协作活动
        List<Long> billIds = getEntryItemIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        // 所属应用过滤
        qFilters.add(new QFilter("bizapp", "=", this.getModel().getDataEntity().getString("bizapp.id")));
        // F7协作活动按编码排序
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters,"number"));
        this.getView().showForm(showParameter);
    }

    /**
     * Deleting a row is vetoed when a kept row names its activity as prerequisite. Example: with
     * rows A and B(pre A), deleting A alone is refused. Deleting A and B together passes, since B
     * is not checked.
     */
    private void deleteEntry(BeforeDoOperationEventArgs args) {
        int[] selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        Set<Integer> rowSet = toSet(selectedRows);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        Set<Long> deletedPayRollActIds = new HashSet<>(entryEntity.size());

        // First pass collects the activity ids of the rows being deleted.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!rowSet.contains(i)) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            deletedPayRollActIds.add(dynamicObject.getLong("payrollact.id"));
        }

        List<String> msgs = new ArrayList<>(entryEntity.size());
        Boolean isSuccess = true;
        // Second pass checks only the rows that stay.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (rowSet.contains(i)) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            // 已存在后置数据不能单独删除
            if (deletedPayRollActIds.contains(dynamicObject.getLong("payrollact.prepayrollact.id"))) {
                msgs.add(ResManager.loadKDString("“{0}”是“{1}”的前置协作活动，不允许单独删除。", "PayRollActGrpTplEdit_4", "swc-hsas-formplugin", new Object[]{
                        dynamicObject.getString("payrollact.prepayrollact.name"),
                        dynamicObject.getString("payrollact.name")}));
                isSuccess = false;
            }
        }
        // All conflicts are gathered first, so the user sees every one in a single message.
        if (!isSuccess) {
            showMessage(msgs);
            args.setCancel(true);
        }
    }

    /**
     * Blocks the move when the row just below the selection names a selected activity as
     * prerequisite. Example: with rows A and B(pre A), moving A down is cancelled.
     */
    private void moveDown(BeforeDoOperationEventArgs args) {
        int[] selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 已选择最后一行则允许下移
        if (selectedRows[selectedRows.length - 1] >= entryEntity.size() - 1) {
            return;
        }

        Set<Integer> rowSet = toSet(selectedRows);

        // 下一行数据
        DynamicObject nextEntryRow =
                this.getModel().getEntryRowEntity("entryentity", selectedRows[selectedRows.length - 1] + 1);

        long prePayRollActId = nextEntryRow.getLong("payrollact.prepayrollact.id");

        for (int i = 0; i < entryEntity.size(); i++) {
            if (!rowSet.contains(i)) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            long tempId = dynamicObject.getLong("payrollact.id");
            //选中行的ID等于下一行的父ID不允许下移
            if (prePayRollActId == tempId) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("协作活动的执行顺序应在前置协作活动之后。", "PayRollActGrpTplEdit_5", "swc-hsas-formplugin", new Object[0]));
                return;
            }
        }
    }


    /**
     * Mirror of moveDown: blocks the move when a selected row's prerequisite is the row just above
     * the selection, such as moving B(pre A) above A.
     */
    private void moveUp(BeforeDoOperationEventArgs args) {
        int[] selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The first entry of the selection array is taken as the highest row; at row 0 nothing is
        // checked.
        if (selectedRows[0] <= 0) {
            return;
        }
        Set<Integer> rowSet = toSet(selectedRows);
        // 上一行数据
        DynamicObject preEntryRow = this.getModel().getEntryRowEntity("entryentity", selectedRows[0] - 1);
        long prePayRollActId = preEntryRow.getLong("payrollact.id");
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!rowSet.contains(i)) {
                continue;
            }
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            long tempId = dynamicObject.getLong("payrollact.prepayrollact.id");
            //选中行的父ID 等于上一行的ID 不允许上移
            if (prePayRollActId == tempId) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("协作活动的执行顺序应在前置协作活动之后。", "PayRollActGrpTplEdit_5", "swc-hsas-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * array to set
     *
     * @param selectedRows
     * @return
     */
    private Set<Integer> toSet(final int[] selectedRows) {
        // Gives constant-time row lookups; duplicate indexes collapse.
        Set<Integer> rowSet = new HashSet<>(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            rowSet.add(selectedRows[i]);
        }
        return rowSet;
    }

    /**
     * 选择的行.
     *
     * @return
     */
    private int[] getSelectedRows() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }

    /**
     * 显示校验提示
     */
    private void showMessage(final List<String> msgs) {
        // One message shows as a tip. Several are joined with line separators into a message box,
        // which is shown only when the form has a parent view.
        if (CollectionUtils.isEmpty(msgs)) {
            return;
        }
        if (msgs.size() == 1) {
            this.getView().showTipNotification(msgs.get(0));
            return;
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        this.getView().showMessage(
                ResManager.loadKDString("数据校验错误", "PayRollActGrpTplEdit_6", "swc-hsas-formplugin", new Object[0]),
                msgs.stream().collect(Collectors.joining(System.lineSeparator())), MessageTypes.Default);
    }

    /**
     * 操作调用后的方法.
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "newentry":
            case "deleteentry":
            case "moveentrydown":
            case "moveentryup":
                // Renumbering comes first so the sequence matches the new order, then the
                // must-execute locks are recomputed for the rows' new positions.
                refreshEntryEntityExecSeq();
                // 刷新执行顺序
                // 协作活动实体下冻结有后置协作的协作活动
                freezeEntryRow();
                break;
            default:
                break;
        }
    }


    /**
     * 协作活动设置有后置则冻结该行的「必须执行」字段.
     */
    private void freezeEntryRow() {
        // 保存缓存
        this.getModel().updateCache();
        // The cache is updated first so the entry reads below see the latest edits. Example: rows
        // A, B(pre A) and C give prerequisite set {A}, so row 0's must-execute is disabled and
        // rows 1 and 2 are enabled.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Set<Long> preIds = new HashSet<>(entryEntity.size());
        //前置协作活动ID集合
        for (DynamicObject dynamicObject : entryEntity) {
            long tempPreIds = dynamicObject.getLong("payrollact.prepayrollact.id");
            // Rows without a prerequisite read 0 and are skipped, so 0 never enters the set.
            if (tempPreIds == 0) {
                continue;
            }
            preIds.add(tempPreIds);
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            // Enabling is recomputed for every row, so a row that stops being a prerequisite, such
            // as A after B is deleted, becomes editable again.
            long tempId = dynamicObject.getLong("payrollact.id");
            // 协作活动ID在前置协作活动ID集合中，则「必须执行」不可编辑
            this.getView().setEnable(!preIds.contains(tempId), i, "ismustexecute");
        }
    }

}
