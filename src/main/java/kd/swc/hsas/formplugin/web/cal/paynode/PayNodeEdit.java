/*
 * Edits one hsas_paynode record, which binds a time window template (paynodegrp), one of its
 * versions (paynodegrphis) and one of its windows (paynodegrpent) to the business items listed in
 * the entryentity rows. The three fields cascade: changing one clears the ones after it and sets
 * whether they can be edited, and each one's selection list is filtered by the field before it.
 * Items are added in bulk through a list form whose close callback works out which rows to keep,
 * delete or create. Row deletion is routed through a confirmation dialog that carries the row
 * indexes as JSON. Saving is cancelled when the items span more than one period type, or when
 * PayNodeHelper.getSameCons reports a conflicting record.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paynode.PayNodeHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务项目规则编辑-编辑插件
 *
 */
public class PayNodeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 不做任何处理-批量新增排除业务项目按钮
     *
     */
    private static final String DONOTHING_ADDITEM = "donothing_additem";

    /**
     * 业务项目
     */
    private static final String BIZ_ITEM = "bizitem";

    /**
     * 已有业务项的分录实体
     */
    private static final String KEY_ENTRYENTITYGET = "entryentityget";

    /**
     * Field key of the time window template. It also serves as the action id for the template
     * list's close callback and for the confirmation before switching templates.
     */
    private static final String PAY_NODE_GRP = "paynodegrp";

    /**
     * Field key of the template version; it can be edited only while a template is set.
     */
    private static final String PAY_NODE_GRP_HIS = "paynodegrphis";

    /**
     * Field key of the time window; it can be edited only while a version is set, and its
     * selection list is limited to that version.
     */
    private static final String PAY_NODE_GRP_ENT = "paynodegrpent";

    /**
     * 适用于所有项目
     */
    private static final String KEY_BIZALLCFG = "bizallcfg";

    /**
     * Panel that is hidden whenever bizallcfg is checked.
     */
    private static final String ADVCONAP = "advconap";

    private static final String ADD_CAL_RULE = "add_calrule";

    /**
     * Path to the period type id, read from a version directly and from an item as
     * "bizitem.calperiodtype.id".
     */
    private static final String CAL_PERIOD_TYPE_ID = "calperiodtype.id";

    private static final String PAY_NODE_TYPE = "paynodetype";

    /**
     * Callback id of the confirmation shown before rows are deleted.
     */
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * Bound to hsas_paynode; notExistQFilter uses it to read the entry rows of every other record.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynode");

    /**
     * Registers this plugin as the F7 listener on all three cascading fields, so that
     * beforeF7Select can filter their selection lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit payNodeGrpHis = this.getView().getControl(PAY_NODE_GRP_HIS);
        payNodeGrpHis.addBeforeF7SelectListener(this);

        BasedataEdit payNodeGrpEnt = this.getView().getControl(PAY_NODE_GRP_ENT);
        payNodeGrpEnt.addBeforeF7SelectListener(this);

        BasedataEdit payNodeGrp = this.getView().getControl(PAY_NODE_GRP);
        payNodeGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 是否可输入
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject payNodeGrp = dataEntity.getDynamicObject(PayNodeEdit.PAY_NODE_GRP);
        DynamicObject payNodeGrpHis = dataEntity.getDynamicObject(PayNodeEdit.PAY_NODE_GRP_HIS);
        this.getView().setEnable(payNodeGrp != null, PayNodeEdit.PAY_NODE_GRP_HIS);
        this.getView().setEnable(payNodeGrpHis != null, PayNodeEdit.PAY_NODE_GRP_ENT);
        initShowType();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // 选择业务项目
            case DONOTHING_ADDITEM:
                // The organisation and version checks must come before the list is built, because
                // matchPeriodQFilter reads the version without a null check.
                if (this.getModel().getDataEntity().getDynamicObject("createorg") == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先维护算发薪管理组织。", "PayNodeEdit_9", "swc-hsas-formplugin"));
                    return;
                }
                DynamicObject payNodeGrpHis = this.getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
                if (payNodeGrpHis == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择时间窗口模板。", "PayNodeEdit_10", "swc-hsas-formplugin"));
                    return;
                }
                // Multi-select list of business items, preselected with the item ids already
                // present in the rows.
                ListShowParameter showListForm = ShowFormHelper.createShowListForm("hsbs_bizitemgroup", true);
                Object[] selectBizItems = this.getSelectRows();

                showListForm.setSelectedRows(selectBizItems);
                // Builds conditions for enabled items, status C, items not used by other records,
                // the version's period type and the record's createorg; the list receives qFilter
                // as its filter.
                QFilter qFilter = new QFilter("enable", "=", "1");
                QFilter andFilter = qFilter.and(new QFilter("status", "=", "C")).and(this.notExistQFilter());
                andFilter.and(this.matchPeriodQFilter());
                qFilter.and(new QFilter("createorg", "=", this.getModel().getDataEntity().getLong("createorg.id")));
                showListForm.getListFilterParameter().setFilter(qFilter);
                // Sends the selection back to closedCallBack under the DONOTHING_ADDITEM action
                // id.
                showListForm.setCloseCallBack(new CloseCallBack(this, DONOTHING_ADDITEM));
                this.getView().showForm(showListForm);
                break;
            // 保存前行拦截，多组维度提醒
            case "save":
                // 多组维度提醒
                Set<Long> calPeriodIds = getCalPeriodIds();
                if (calPeriodIds.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("约束对象存在多个期间类型，无法新增。", "PayNodeEdit_3", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }

                // 已存在启用了适用于所有项目的约束时，无法再新增约束
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The two checks run independently, so both notices can appear for the same save.
                DynamicObject dy = PayNodeHelper.getSameCons(dataEntity);
                if (Objects.nonNull(dy)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“%s”中已存在启用了全部业务项目的约束设置，请先禁用后再添加。", "PayNodeEdit_1",
                                    "swc-hsas-formplugin", dy.getString("name")));
                    args.setCancel(true);
                }
                break;

            // 新增前行拦截
            case "newentry":
                // A new row needs a chosen version, since the window and item filters depend on
                // it.
                Object paynodegrphis = this.getModel().getDataEntity().get(PAY_NODE_GRP_HIS);
                if (Objects.isNull(paynodegrphis)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择“时间窗口模板版本”。", "PayNodeEdit_0", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only entryentity deletions are intercepted. The default delete is cancelled and the
        // indexes travel as JSON in the dialog's custom value, to be deleted in confirmCallBack
        // once the user agrees.
        EntryProp entryProp = e.getEntryProp();
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs.length > 0 && "entryentity".equals(entryProp.getName())) {
            this.showConfirm(DELETE_ENTRY, ResManager.loadKDString("删除后该业务数据模板的业务数据将不再受到时间窗口的限制，是否继续？", "PayNodeEdit_2", "swc-hsas-formplugin"), "",
                    SerializationUtils.toJsonString(rowIndexs));
            e.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作结果
        List<ValidateResult> validateResults =
                Optional.ofNullable(args.getOperationResult()).map(OperationResult::getValidateResult)
                        .map(ValidateResultCollection::getValidateErrors)
                        .orElseGet(Collections::emptyList);

        FormOperate operate = (FormOperate) args.getSource();
        // Only a save with no validation errors notifies the parent view and closes this form.
        if ("save".equals(operate.getOperateKey()) && validateResults.isEmpty()) {
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "PayNodeEdit_6", "swc-hsas-formplugin"));
            this.getView().close();
        }
    }

    private QFilter notExistQFilter() {
        // Excludes the current record so that its own items stay selectable; the ids of every
        // other record's items end up in the not-in list.
        QFilter notSelf = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
        DynamicObject[] dys = helper.query("entryentity.bizitem", new QFilter[] {notSelf});
        List<Object> pkIds =
                Arrays.stream(dys).map(dy -> dy.getDynamicObjectCollection("entryentity")).flatMap(Collection::stream)
                        .map(dy -> dy.get(BIZ_ITEM + ".id")).collect(Collectors.toList());
        return new QFilter("id", "not in", pkIds);
    }

    private QFilter matchPeriodQFilter() {
        // The caller has already made sure the version is set.
        Long calPeriodTypeId = this.getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS)
                .getLong(CAL_PERIOD_TYPE_ID);
        return new QFilter("calperiodtype", "=", calPeriodTypeId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // 选择业务项目后回调
            case DONOTHING_ADDITEM:
                // The list form can return either selected rows or a plain list of ids; both are
                // reduced to item ids.
                Object returnData = closedCallBackEvent.getReturnData();
                List<Long> bizItems = new ArrayList<>(10);
                // 判断类型
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        bizItems.add((Long) selectedRow.getPrimaryKeyValue());
                    }
                } else if (returnData instanceof List) {
                    bizItems = (List<Long>) returnData;
                }

                // An empty selection leaves the rows untouched.
                if (bizItems.size() > 0) {
                    DynamicObjectCollection beforeDelEntryEntities = this.getModel().getEntryEntity("entryentity");
                    // For example, with rows [A, B, empty] and a selection [B, C], rows 0 and 2
                    // are deleted, B is kept and a row for C is created.
                    Map<Integer, DynamicObject> deleteBizItems =
                            getDelEntryBizItem(bizItems, beforeDelEntryEntities);
                    // 需要删除的行index
                    int[] delRowIndex = getDelRowIndex(deleteBizItems);
                    // Deletion runs before creation; getAddNewBizItemID compares against the rows
                    // captured in beforeDelEntryEntities.
                    this.getModel().deleteEntryRows("entryentity", delRowIndex);

                    // 获取新选择的行，需要增加新的行
                    List<Long> addNewBizItem = getAddNewBizItemID(bizItems, beforeDelEntryEntities);
                    // 批量增加行
                    batchCreateNewEntry(addNewBizItem);
                }
                break;
            case PAY_NODE_GRP:
                // Return from openPayNodeGrp. When the chosen template differs from the current
                // one, it is set and the rows are cleared inside beginInit/endInit, followed by an
                // explicit grid refresh.
                ListSelectedRowCollection payNodeGrpId = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (!Objects.isNull(payNodeGrpId)
                        && !payNodeGrpId.get(0).getPrimaryKeyValue().equals(this.getModel().getDataEntity().getLong("paynodegrp.id"))) {
                    // Setting the template also runs propertyChanged, which resets the version and
                    // the window.
                    this.getModel().setValue("paynodegrp", payNodeGrpId.get(0).getPrimaryKeyValue());
                    this.getModel().beginInit();
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取分录中已选业务项目的ID
     */
    private Object[] getSelectRows() {
        // Returns the item id of each row in row order, for preselecting the list.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        Object[] selectBizItems = new Object[entryEntities.size()];
        for (int index = 0; index < entryEntities.size(); index++) {
            selectBizItems[index] = ((DynamicObject) entryEntities.get(index)).getLong(BIZ_ITEM + ".id");
        }
        return selectBizItems;
    }

    private int[] getDelRowIndex(Map<Integer, DynamicObject> deleteBizItems) {
        // Copies the map's row indexes into the array that deleteEntryRows takes.
        int[] delRowIndex = new int[deleteBizItems.size()];
        int index = 0;
        for (Map.Entry<Integer, DynamicObject> deleteBizItem : deleteBizItems.entrySet()) {
            delRowIndex[index++] = deleteBizItem.getKey();
        }
        return delRowIndex;
    }

    private void batchCreateNewEntry(List<Long> addNewBizItem) {
        // No-op for an empty list; otherwise every row is created in one batch with only bizitem
        // filled, followed by a grid refresh.
        if (addNewBizItem.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter entry = new TableValueSetter();
        entry.addField(BIZ_ITEM);
        for (Long bizItem : addNewBizItem) {
            entry.addRow(new Object[] {bizItem});
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private List<Long> getAddNewBizItemID(List<Long> bizItems, DynamicObjectCollection beforeDelEntryEntities) {
        // Indexes the existing rows by item id, skipping rows without an item. Each selected id
        // not found there becomes a new row: with rows {A, B} and a selection [B, C], only C is
        // returned.
        Map<Long, DynamicObject> beforeDelEntryEntityMap = new HashMap<>(beforeDelEntryEntities.size());
        for (DynamicObject beforeDelEntryEntity : beforeDelEntryEntities) {
            if (beforeDelEntryEntity.getDynamicObject(BIZ_ITEM) != null) {
                beforeDelEntryEntityMap
                        .put((Long) beforeDelEntryEntity.getDynamicObject(BIZ_ITEM).getPkValue(), beforeDelEntryEntity);
            }
        }

        List<Long> addNewBizItem = new ArrayList<>(10);
        for (Long bizItemId : bizItems) {
            if (!beforeDelEntryEntityMap.containsKey(bizItemId)) {
                addNewBizItem.add(bizItemId);
            }
        }
        return addNewBizItem;
    }

    /**
     * 获取移除选择的ID
     */
    private Map<Integer, DynamicObject> getDelEntryBizItem(List<Long> bizItems,
            DynamicObjectCollection beforeDelEntryEntities) {
        // A row is marked for deletion when it has no item or when its item id was not in the
        // selection, which is what add returning true signals. The map is keyed by row index and
        // holds the row's item, which may be null.
        Set<Long> bizItemSet = new HashSet<>(bizItems);
        Map<Integer, DynamicObject> deleteBizItems = new HashMap<>(16);
        for (int index = 0; index < beforeDelEntryEntities.size(); index++) {
            DynamicObject entryBizItem = ((DynamicObject) beforeDelEntryEntities.get(index)).getDynamicObject(BIZ_ITEM);
            Long entryBizItemID = entryBizItem == null ? null : (Long) entryBizItem.getPkValue();
            if (entryBizItemID == null || bizItemSet.add(entryBizItemID)) {
                deleteBizItems.put(index, entryBizItem);
            }
        }
        return deleteBizItems;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Dispatches on the field whose selection list is about to open.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case PAY_NODE_GRP:
                setPayNodeGrpF7Filter(event);
                break;
            case PAY_NODE_GRP_HIS:
                setPayNodeGrpHisF7Filter(event);
                break;
            case PAY_NODE_GRP_ENT:
                setPayNodeGrpEntF7Filter(event);
                break;
            default:
                break;
        }
    }

    private void setPayNodeGrpF7Filter(BeforeF7SelectEvent event) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Switching templates would clear the rows, so while rows exist the F7 is cancelled and a
        // confirmation is shown instead; agreeing opens the list through openPayNodeGrp.
        if (!CollectionUtils.isEmpty(entry)) {
            event.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换后，将清空已添加的业务数据模板。是否切换？", "PayNodeEdit_11", "swc-hsas-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(PAY_NODE_GRP, this));
            return;
        }
        Set<Long> ids = getCalPeriodIds();
        if (ids.isEmpty()) {
            return;
        }
        //过滤：不允许选择与业务项目期间类型不一致的期间类型
        QFilter qFilterCalPeriodType = new QFilter("calperiodtype", "in", ids.toArray());
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilterCalPeriodType);
    }

    /**
     * 获取当前业务数据模板选择的业务项目的期间类型
     *
     */
    private Set<Long> getCalPeriodIds() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // With no rows it returns the shared empty set, which callers only read.
        if (CollectionUtils.isEmpty(entry)) {
            return Collections.EMPTY_SET;
        }
        return entry.stream().map(dy -> dy.getLong(BIZ_ITEM + "." + CAL_PERIOD_TYPE_ID)).collect(Collectors.toSet());
    }

    /**
     * 根据时间窗口模板版本，过滤时间窗口
     * 
     * @param event
     */
    private void setPayNodeGrpEntF7Filter(BeforeF7SelectEvent event) {
        // 获取时间窗口模板版本的工作计划
        long workPlanId = this.getModel().getDataEntity().getLong("paynodegrphis.workplan.id");
        event.getFormShowParameter().setCustomParam("workPlanId", workPlanId);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject payNodeGrpHis = dataEntity.getDynamicObject(PayNodeEdit.PAY_NODE_GRP_HIS);
        // Limits the list to windows whose vid is the chosen version. This relies on the version
        // being set, which the enable rules ensure.
        QFilter filter = new QFilter("vid", "in", payNodeGrpHis.getPkValue());
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
            .setQFilters(Lists.newArrayList(filter));
    }

    /**
     * 处理F7
     *
     * @param event
     */
    private void setPayNodeGrpHisF7Filter(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject payNodeGrp = dataEntity.getDynamicObject(PayNodeEdit.PAY_NODE_GRP);
        // Without a template no filter is applied. Otherwise the list shows versions of that
        // template (boid) whose datastatus is one of the valid states.
        if (Objects.isNull(payNodeGrp)) {
            return;
        }
        QFilter boFilter = new QFilter("boid", "in", payNodeGrp.getPkValue());
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
            .setQFilters(Lists.newArrayList(boFilter, dataStatusFilter));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change entry is read, for the new value of the field.
        ChangeData[] changeData = e.getChangeSet();
        switch (fieldKey) {
            case KEY_BIZALLCFG:
                // 适用于所有算薪项目机制
                if ((Boolean) this.getModel().getValue(KEY_BIZALLCFG)) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getView().setVisible(Boolean.FALSE, ADVCONAP);
                } else {
                    this.getView().setVisible(Boolean.TRUE, ADVCONAP);
                }
                break;
            // 选择数据模板
            case PAY_NODE_GRP:
                // A new template makes the old version and window stale. The version is then
                // auto-filled by setPayNodeGrpHis, or cleared and disabled when the template was
                // removed.
                this.getModel().setValue(PAY_NODE_GRP_HIS, null);
                this.getModel().setValue(PAY_NODE_GRP_ENT, null);
                this.getView().setEnable(true, PAY_NODE_GRP_HIS);
                this.getView().setEnable(false, PAY_NODE_GRP_ENT);
                if (Objects.nonNull(changeData[0].getNewValue())) {
                    this.setPayNodeGrpHis();
                } else {
                    this.getModel().setValue(PAY_NODE_GRP_HIS, null);
                    this.getView().setEnable(false, PAY_NODE_GRP_HIS);
                }
                break;
            // 选择模板版本
            case PAY_NODE_GRP_HIS:
                // 选择版本后，清空时间窗口
                this.getModel().setValue(PAY_NODE_GRP_ENT, null);
                // The window is editable only while a version is set.
                if (Objects.nonNull(changeData[0].getNewValue())) {
                    this.getView().setEnable(true, PAY_NODE_GRP_ENT);
                } else {
                    this.getView().setEnable(false, PAY_NODE_GRP_ENT);
                }
                break;
            default:
                break;
        }
    }

    private void showConfirm(String actionId, String title, String messages, String customValue) {
        // An empty custom value uses the overload without custom parameters; otherwise the value
        // is attached so that it comes back in confirmCallBack.
        if (SWCStringUtils.isEmpty(customValue)) {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this));
        } else {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this), new HashMap(2), customValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // For DELETE_ENTRY this holds the JSON index array from beforeDeleteRow, for example
        // "[1,3]", which is parsed into {1, 3}.
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case DELETE_ENTRY:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    List<Integer> objects = SerializationUtils.fromJsonStringToList(customValue, Integer.class);
                    int[] ints = objects.stream().mapToInt(Integer::intValue).toArray();
                    // The rows are deleted inside beginInit/endInit, then the grid is refreshed by
                    // hand.
                    this.getModel().beginInit();
                    this.getModel().deleteEntryRows("entryentity", ints);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                }
                break;
            case PAY_NODE_GRP:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    openPayNodeGrp();
                }
                break;
            default:
                break;
        }
    }

    private void openPayNodeGrp() {
        // Single-select template list, filtered to the rows' period types when rows exist, with
        // its result routed to closedCallBack under PAY_NODE_GRP.
        ListShowParameter payNodeGrpForm = ShowFormHelper.createShowListForm("hsas_paynodegrp", false);
        Set<Long> ids = getCalPeriodIds();
        if (!ids.isEmpty()) {
            //过滤：不显示与业务项目期间类型不一致的期间类型
            QFilter qFilterCalPeriodType = new QFilter("calperiodtype", "in", ids.toArray());
            payNodeGrpForm.getListFilterParameter().setFilter(qFilterCalPeriodType);
        }
        payNodeGrpForm.setCloseCallBack(new CloseCallBack(this, PAY_NODE_GRP));
        this.getView().showForm(payNodeGrpForm);
    }

    private void initShowType() {
        // A new record, or one in status A for a user who has permission, shows Cancel instead of
        // Close. Status B or C also hides Save.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String stat = this.getModel().getDataEntity().getString("status");

        if (OperationStatus.ADDNEW.equals(status) || ("A".equals(stat) && this.hasPerm())) {
            this.getView().setVisible(false, "buttonap_close");
            this.getView().setVisible(true, "buttonap_cancel");
        } else {
            this.getView().setVisible(false, "buttonap_cancel");
            this.getView().setVisible(true, "buttonap_close");
        }
        if ("B".equals(stat) || "C".equals(stat)) {
            this.getView().setVisible(false, "buttonap_save");
        }
        // Both controls are first made visible, then the panel is hidden again while bizallcfg is
        // checked.
        this.getView().setVisible(true, ADVCONAP, KEY_BIZALLCFG);
        // 适用于所有算薪项目机制
        if ((Boolean) this.getModel().getValue(KEY_BIZALLCFG)) {
            this.getView().setVisible(Boolean.FALSE, ADVCONAP);
        }
    }

    private boolean hasPerm() {
        // Checks the current user's permission on this form's entity through
        // SWCPermissionServiceHelper with fixed ids.
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                this.getView().getEntityId(), "4715a0df000000ac");
    }

    /**
     * 选择数据模板后，自动填充模板版本
     *
     */
    private void setPayNodeGrpHis() {
        // Picks the version of the chosen template that has the earliest bsed among those with
        // datastatus 0 or 1 and within the history range added by addHisVerFilter. With no match
        // the version is set to null.
        DynamicObject payNodeGrp = this.getModel().getDataEntity().getDynamicObject(PayNodeEdit.PAY_NODE_GRP);
        QFilter boFilter = new QFilter("boid", "=", payNodeGrp.getPkValue());
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Lists.newArrayList("0", "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynodegrp");
        // 增加生效日期到失效日期的Qfliter
        BaseDataHisHelper.addHisVerFilter(boFilter);
        DynamicObject[] dyGrpHisArr = helper.query("bsed,datastatus", new QFilter[] {boFilter, dataStatusFilter});
        // 获取Bsed最小
        DynamicObject bsedDy = Arrays.stream(dyGrpHisArr).min(Comparator.comparing(dy -> dy.getDate("bsed")))
                .orElse(null);
        this.getModel().setValue(PayNodeEdit.PAY_NODE_GRP_HIS, Objects.isNull(bsedDy) ? null : bsedDy.getPkValue());
    }
}
