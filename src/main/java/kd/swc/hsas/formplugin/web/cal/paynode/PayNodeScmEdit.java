/*
 * Edits a time-window document: the user picks a template (paynodegrp), one of its versions
 * (paynodegrphis), an effective date (bsed) and a start and end calculation period. The generate
 * operation then builds one main entry row per period and, under it, one sub row per pay node,
 * with times worked out from the version's JSON time settings. The rows are shown in an embedded
 * sub-form whose page id sits in page-cache key "subPageId"; its data is passed through
 * PayNodeCacheHelper's app cache, and rows it returns on close replace the entries. Edits to the
 * date, template or version raise confirmations whose callback id and old value drive
 * apply-or-rollback in confirmCallBack. Save, submit, audit and confirmchange check the sub-form's
 * rows before running.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsas.business.paynode.PayNodeCacheHelper;
import kd.swc.hsas.business.paynode.PayNodeHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PayNodeScmEntity;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;

/**
 * 业务计算-时间定义单据
 *
 */
public class PayNodeScmEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(PayNodeScmEdit.class);
    private static final String CHANGE_BRED = "changeBred";
    private static final String CHANGE_BRED_DEL_CAL_PERIOD = "changeBredDelCalPeriod";
    private static final String CHANGE_HIS_BRED = "changeHisBred";
    private static final String CAL_PERIOD_TYPE = "calperiodtype";
    private static final String PAY_NODE_GRP = "paynodegrp";
    private static final String CHANGE_PAY_NODE_GRP = "changePayNodeGrp";
    private static final String CHANGE_PAY_NODE_GRP_HIS = "changePayNodeGrpHis";
    public static final String PAY_NODE_GRP_HIS = "paynodegrphis";
    private static final String START_CAL_PERIOD = "startcalperiod";
    private static final String END_CAL_PERIOD = "endcalperiod";
    public static final String CAL_PERIOD = "calperiod";
    public static final String CAL_PERIOD_START_DATE = "startdate";
    public static final String CAL_PERIOD_END_DATE = "enddate";
    private static final String PAY_NODE = "paynode";
    private static final String DO_NOTHING_GENERATE = "donothing_generate";
    public static final String DO_NOTHING_REBUILD = "donothing_rebuild";
    private static final String DO_NOTHING_GENERATE_CALLBACK = "donothing_generate_callback";
    private static final String DO_NOTHING_GENERATE_REBUILD_CALLBACK = "donothing_generate_rebuild";
    /**
     * Header fields that must all be non-null before the generate operation may run;
     * mustInputCheck returns the keys of the null ones, and buildMustInputMessage turns them into
     * display names.
     */
    private static final String[] MUST_INPUT_FIELD = new String[]{PAY_NODE_GRP, PAY_NODE_GRP_HIS, START_CAL_PERIOD, END_CAL_PERIOD, "bsed"};
    public static final String START_TIME_CHECK_BOX = "starttimebox";
    public static final String PAY_NODE_GRP_HIS_ENTRIES = "payNodeGrpHisEntries";
    public static final String PAY_NODE_SCM_ENTRIES = "payNodeScmEntries";
    public static final String SUB_ENTRY_ENTITY = "subentryentity";
    public static final String SUB_ENTRY_ENTITY_START_TIME = "starttime";
    public static final String SUB_ENTRY_ENTITY_END_TIME = "endtime";
    /**
     * Prefix joined with the page id to key a per-page app cache; it holds the serialized entry
     * snapshot and the start/end required-field maps that entryFieldMustInput reads.
     */
    public static final String PAY_NODE_SCM_APP_CACHE = "payNodeScm";
    public static final String START_FIELD_TYPE_MAP = "startFieldTypeMap";
    public static final String END_FIELD_TYPE_MAP = "endFieldTypeMap";
    private static final String FREQUENCY = "frequency";
    private static final String NODE_NUMBER = "nodenumber";
    private static final String CLOSE_SUB_PAGE = "subpageclose";
    /**
     * Page-cache flag set to "1" just before a version rollback writes the old value back, so the
     * property change that write causes is let through once without a second confirmation.
     */
    private static final String TRIGGERED = "triggered";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The version field can only be chosen once a template is set; payNodeGrpChanged keeps
        // this in step afterwards.
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP);
        getView().setEnable(dynamicObject != null, new String[]{PAY_NODE_GRP_HIS});

        if (BaseDataHisHelper.isHisPage(getView())) {
            // 更新为不可以选择基础资料版本，只能是当前版本
            getView().setEnable(Boolean.FALSE, PAY_NODE_GRP);
        }

        // On the history page the loaded entries are serialized into the page's app cache, so a
        // later confirmed effective-date change can roll them back through refreshEntryEntity.
        if (BaseDataHisHelper.isHisPage(getView())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + getView().getFormShowParameter().getPageId());
            payNodeScmAppCache.put("entryentity", PayNodeScmEdit.serialize(entryEntity));
        }

        // Renders the embedded sub-form for the loaded entries, or the empty placeholder when
        // there are none.
        showDynamicEntryPage();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four period and template pickers route to beforeF7Select; the template picker has no
        // case there, so its list is left unfiltered.
        BasedataEdit endPeriod = (BasedataEdit) getView().getControl(END_CAL_PERIOD);
        endPeriod.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = (BasedataEdit) getView().getControl(START_CAL_PERIOD);
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit payNodeGrp = (BasedataEdit) getView().getControl(PAY_NODE_GRP);
        payNodeGrp.addBeforeF7SelectListener(this);
        BasedataEdit payNodeGrpHis = (BasedataEdit) getView().getControl(PAY_NODE_GRP_HIS);
        payNodeGrpHis.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case END_CAL_PERIOD:
            case START_CAL_PERIOD:
                beforeSelectCalPeriodF7(event);
                break;
            case PAY_NODE_GRP_HIS:
                beforeSelectPayNodeGrpHisF7(event);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Generation runs here, after beforeGeneratePayNodeScmEnt has let the operation
            // through, so the entries are built only once the checks and any keep-or-overwrite
            // answer are settled.
            case DO_NOTHING_GENERATE:
                batchGeneratePayNodeScmEnt(operate);
                break;
            case DO_NOTHING_REBUILD:
                showDynamicEntryPage();
                break;
            case "submit":
            case "audit":
            case "unsubmit":
            case "save":
            case "confirmchange":
                OperationResult operationResult = args.getOperationResult();
                // The sub-form is rebuilt only on success, so a failed save keeps what the user
                // has open in it.
                if(operationResult.isSuccess()) {
                    showDynamicEntryPage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Stops when an earlier handler in the chain has already cancelled the operation.
        if (args.cancel) return;

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case DO_NOTHING_GENERATE:
                beforeGeneratePayNodeScmEnt(args, operate);
                break;
            case "save":
            case "submit":
            case "audit":
            case "confirmchange":
                String subPageId = getPageCache().get("subPageId");
                // With no sub-form open there is nothing to validate, and no reorder option is
                // passed to the operation either.
                if (SWCStringUtils.isEmpty(subPageId))
                    return;
                IFormView view = getView().getView(subPageId);
                if (view != null) {
                    IDataModel subModel = view.getModel();
                    DynamicObjectCollection subModelEntryEntity = subModel.getEntryEntity("entryentity");
                    // Maps each period id to its 1-based row number in the sub-form, so messages
                    // name the row the user sees; a period at sub-form index 0 with id 42 gives 42
                    // -> 1.
                    Map<Long, Integer> calPeriodEntryIndexMap = new HashMap<>(subModelEntryEntity.size());
                    for (int index = 0; index < subModelEntryEntity.size(); index++) {
                        DynamicObject subEntryEntities = subModelEntryEntity.get(index);
                        calPeriodEntryIndexMap.put(subEntryEntities.getLong("calperiod.id"), index + 1);
                    }
                    // Required times are checked first; the start-before-end check only runs when
                    // none are blank.
                    if (!entryFieldMustInput(operateKey, calPeriodEntryIndexMap)) {
                        args.setCancel(true);
                        return;
                    }
                    if (!validateStartEndTime(operateKey, calPeriodEntryIndexMap)) {
                        args.setCancel(true);
                        return;
                    }
                }
                // 校验通过，重置时间点排序
                resetOrderPayNodeScmEntry(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        IDataModel dataModel = getModel();
        switch (fieldKey) {
            case "bsed":
                // Header fields carry a single change, so only the first entry of the change set
                // is used.
                bredChanged(changeData[0]);
                break;
            case START_CAL_PERIOD:
            case END_CAL_PERIOD:
                // When the start period now begins after the end period, the field just edited is
                // cleared and the matching tip names which side is wrong.
                if (validateStartEndDateOrder()) {
                    dataModel.setValue(fieldKey, null);
                    showTipNotification(fieldKey);
                }
                break;
            case PAY_NODE_GRP:
                payNodeGrpChanged(changeData[0], dataModel);
                break;
            case PAY_NODE_GRP_HIS:
                payNodeGrpHisChanged(changeData[0]);
                break;
            default:
                break;
        }
    }

    private void payNodeGrpHisChanged(ChangeData changeData) {
        // 切换时间窗口模板，更新周期类型
        setFrequency();
        // The period frequency is refreshed even when there are no entries; only a non-empty list
        // needs the user's confirmation.
        if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
            return;
        }
        DynamicObject oldPayNodeGrp = (DynamicObject) changeData.getOldValue();
        // The old version's primary key travels as the confirm's custom value so a No answer can
        // write it back; empty when there was no old version.
        String pkValue = Objects.nonNull(oldPayNodeGrp) ? String.valueOf(oldPayNodeGrp.getPkValue()) : "";
        // A value written back by the rollback in confirmCallBack reaches this handler too; the
        // flag consumes that one event instead of asking again.
        if ("1".equals(getView().getPageCache().get(TRIGGERED))) {
            getView().getPageCache().put(TRIGGERED, "0");
            return;
        }
        showConfirm(
                CHANGE_PAY_NODE_GRP_HIS,
                ResManager.loadKDString("切换时间窗口模板版本将清除时间窗口列表信息，是否继续？", "PayNodeScmEdit_8", "swc-hsas-formplugin", new Object[0]),
                "",
                pkValue
        );
    }

    // 更新该时间窗口模板下的周期类型
    private void setFrequency() {
        // Refreshes the displayed period type, which is read through the version just changed.
        getView().updateView(CAL_PERIOD_TYPE);
        DynamicObject payNodeGrpHis = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (Objects.isNull(payNodeGrpHis)) {
            getModel().setValue(FREQUENCY, null);
            getView().updateView(FREQUENCY);
            return;
        }
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        // Looks up the version's period type to read its calculation frequency.
        DynamicObject calPeriodType = swcDataServiceHelper.queryOne("calfrequency",Long.valueOf(getModel().getDataEntity().getLong("paynodegrphis.calperiodtype.id")));
        if (calPeriodType!=null){
            Long frequency = calPeriodType.getLong("calfrequency.id");
            Long oldPk = getModel().getDataEntity().getLong("frequency.id");
            // Start and end periods are cleared only when the frequency actually changes, since
            // periods chosen under the old type no longer belong to the list offered by the period
            // pickers.
            if (!frequency.equals(oldPk)) {
                getModel().setValue(FREQUENCY,frequency);
                getView().updateView(FREQUENCY);
                // 更新了周期类型，清空开始、截止区间
                clearStartEndCalPeriod();
            }
        }
    }

    private void clearStartEndCalPeriod() {
        IDataModel dataModel = getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        // Writes straight onto the data entity rather than through setValue, then refreshes both
        // controls so the cleared values show.
        dataEntity.set(END_CAL_PERIOD, null);
        dataEntity.set(START_CAL_PERIOD, null);
        getView().updateView(END_CAL_PERIOD);
        getView().updateView(START_CAL_PERIOD);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            // Every case follows one pattern: Yes applies the change, any other answer restores
            // the old value carried in the custom value.
            case CHANGE_BRED:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    changeBredCallBack();
                } else {
                    setTimeFieldOldValue(customValue);
                }
                break;
            case CHANGE_BRED_DEL_CAL_PERIOD:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    changeBredDelCalPeriodCallBack(customValue);
                } else {
                    // The custom value here is the JSON built in currBredChanged, holding
                    // oldBredTime and the row indexes to delete.
                    JSONObject jsonObject = JSON.parseObject(customValue);
                    setTimeFieldOldValue(jsonObject.getString("oldBredTime"));
                }
                break;
            case CHANGE_HIS_BRED:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    IDataModel dataModel = getModel();
                    // Deletes every row, then rebuilds the list from the snapshot taken in
                    // beforeBindData, remaps its pay nodes to the current version and redraws; the
                    // hasChange flag is removed afterwards.
                    int rowCount = dataModel.getEntryRowCount("entryentity");
                    dataModel.deleteEntryRows("entryentity", PaySalarySettingHelper.getDeleteRowIndexes(rowCount));
                    //刷新单据体，防止编辑信息丢失
                    refreshEntryEntity();
                    resetSubEntryPayNode(getModel().getEntryEntity("entryentity"));
                    // 刷新动态显示子页面
                    showDynamicEntryPage();
                    IFormView view = getView();
                    IPageCache pageCache = view.getPageCache();
                    pageCache.remove("hasChange");
                } else {
                    setTimeFieldOldValue(customValue);
                }
                break;
            case CHANGE_PAY_NODE_GRP:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    changePayNodeGrpCallBack();
                } else {
                    setOldValue(customValue, PAY_NODE_GRP);
                }
                break;
            case CHANGE_PAY_NODE_GRP_HIS:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    setPayNodeGrpHisChanged(customValue);
                } else {
                    // The flag must be set before setValue, because that write fires
                    // payNodeGrpHisChanged again and the flag makes it return early.
                    getView().getPageCache().put(TRIGGERED, "1");
                    // An empty custom value means there was no earlier version, so the field is
                    // cleared.
                    getModel().setValue(PAY_NODE_GRP_HIS, SWCStringUtils.isEmpty(customValue) ? null : Long.valueOf(customValue));
                    getView().updateView(PAY_NODE_GRP_HIS);
                }
                break;
            case DO_NOTHING_GENERATE_REBUILD_CALLBACK:
                rebuildRepeatEntryCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    private void setPayNodeGrpHisChanged(String customValue) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // 清空时间窗口明细，变更为新的时间窗口模板
        DynamicObjectCollection payNodeScmEntries = getModel().getEntryEntity("entryentity");
        // Pay nodes are matched by node number onto the newly chosen version before any rows are
        // removed.
        resetSubEntryPayNode(payNodeScmEntries);
        if (BaseDataHisHelper.isHisPage(getView())) {
            // 删除不属于生效日期时间范围内的值
            Date bredTime = dataEntity.getDate("bsed");
            // Walks backwards so deleting a row does not shift the indexes still to be visited;
            // rows whose period ends after the effective date are removed.
            for (int i = payNodeScmEntries.size() - 1; i >= 0; i--) {
                DynamicObject dyEntry = payNodeScmEntries.get(i);
                Date endTime = dyEntry.getDynamicObject(CAL_PERIOD).getDate(CAL_PERIOD_END_DATE);
                if (endTime.after(bredTime)) {
                    getModel().deleteEntryRow("entryentity", i);
                }
            }
            // 重新生成动态表单页面
            DynamicObject dy = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
            // When the version field is now empty, the old version is loaded by the primary key
            // carried in the custom value and kept in the page cache, where hisBredChanged finds
            // it later.
            if (Objects.nonNull(dy)){
                showDynamicEntryPage();
            } else {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynodegrp");
                DynamicObject oldPayNodeGrpHis = helper.queryOne(customValue);
                SWCPageCache cache = new SWCPageCache(getView());
                cache.put(PAY_NODE_GRP_HIS, PayNodeScmEdit.serialize(oldPayNodeGrpHis));
                showDynamicEntryPage(oldPayNodeGrpHis);
            }
        } else {
            // On the current page every row is dropped and the embedded sub-form is closed,
            // leaving the empty placeholder.
            getModel().deleteEntryData("entryentity");
            getView().setVisible(Boolean.TRUE, "nodataflex");
            closeSubPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case DO_NOTHING_GENERATE_CALLBACK:
                // A Boolean returned here reruns the generate operation with the
                // DO_NOTHING_GENERATE option set, which makes beforeGeneratePayNodeScmEnt skip its
                // checks.
                Object entrySaveReturnData = closedCallBackEvent.getReturnData();
                if (entrySaveReturnData instanceof Boolean) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DO_NOTHING_GENERATE, "true");
                    getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
                }
                break;
            case CLOSE_SUB_PAGE:
                // The embedded sub-form returns its edited rows as PayNodeScmEntity objects; a
                // null return leaves the entries as they are.
                List<PayNodeScmEntity> returnData = (List<PayNodeScmEntity>)closedCallBackEvent.getReturnData();
                if (Objects.nonNull(returnData)) {
                    // 重新生成子分录
                    reCreateEntry(returnData);
                    // 重新生成动态表单页面
                    showDynamicEntryPage(null,false);
                }
                break;
            default:
                break;
        }
    }

    private boolean entryFieldMustInput(String operateKey, Map<Long, Integer> calPeriodEntryIndexMap) {
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + this.getView().getPageId());
        // Both maps are keyed by pay-node id as a string and say whether that node's start or end
        // time must be filled.
        Map<String, Boolean> startFieldTypeMap = (Map<String, Boolean>)payNodeScmAppCache.get(START_FIELD_TYPE_MAP, Map.class);
        Map<String, Boolean> endFieldTypeMap = (Map<String, Boolean>) payNodeScmAppCache.get(END_FIELD_TYPE_MAP, Map.class);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        String confirmMessage = ResManager.loadKDString("请填写“时间窗口”第%s行：时间节点", "PayNodeScmEdit_1", "swc-hsas-formplugin", new Object[0]);
        List<String> errorMessages = new ArrayList<>();
        String number = getModel().getDataEntity().getString("number");
        String startTimeFieldName = ResManager.loadKDString("开始时间", "PayNodeScmEdit_0", "swc-hsas-formplugin", new Object[0]);
        String endTimeFieldName = ResManager.loadKDString("截止时间", "PayNodeScmEdit_2", "swc-hsas-formplugin", new Object[0]);
        // Each sub row of each period is checked; a required time left null adds one message per
        // missing time, built as number, the formatted row text, the node name and the field name.
        for (DynamicObject entryDynamicObject : entryEntity) {
            DynamicObjectCollection subEntries = entryDynamicObject.getDynamicObjectCollection("subentryentity");
            Long calPeriodPk = entryDynamicObject.getLong("calperiod.id");
            for (DynamicObject subEntry : subEntries) {
                long payNodePk = subEntry.getLong("paynode.id");
                String name = subEntry.getString("paynode.name");
                if (startFieldTypeMap.get(String.valueOf(payNodePk)) && subEntry.getDate("starttime") == null) {
                    errorMessages.add(number + '：' + String.format(Locale.ROOT, confirmMessage, calPeriodEntryIndexMap.get(calPeriodPk)) + '“' + name + '”' + '“' + startTimeFieldName + "”。");
                }
                if (endFieldTypeMap.get(String.valueOf(payNodePk)) && subEntry.getDate("endtime") == null) {
                    errorMessages.add(number + '：' + String.format(Locale.ROOT, confirmMessage, calPeriodEntryIndexMap.get(calPeriodPk)) + '“' + name + '”' + '“' + endTimeFieldName + "”。");
                }
            }
        }
        // All messages are shown together in an operation-result form, and false tells the caller
        // to cancel.
        if (!errorMessages.isEmpty()) {
            String formId = getView().getFormShowParameter().getFormId();
            String operationName = getOperationName(operateKey, formId);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operationName, ResManager.loadKDString("未完成", "PayNodeScmEdit_4",
                    "swc-hsas-formplugin", new Object[0]), errorMessages);
            getView().showForm(parameters);
            return false;
        }
        return true;
    }

    /**
     * Turns an operation key into its localized name for result forms; any key without a case
     * gives an empty string.
     */
    private String getOperationName(String operateKey, String formId) {
        switch (operateKey) {
            case "save":
                return ResManager.loadKDString("保存", "PayNodeScmEdit_5", "swc-hsas-formplugin", new Object[0]);
            case "submit":
                return ResManager.loadKDString("提交", "PayNodeScmEdit_6", "swc-hsas-formplugin", new Object[0]);
            case "audit":
                return ResManager.loadKDString("审核", "PayNodeScmEdit_35", "swc-hsas-formplugin", new Object[0]);
            case "donothing_confirmchange":
                return ResManager.loadKDString("确认变更", "PayNodeScmEdit_34", "swc-hsas-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 重新生成子分录
     */
    private void refreshEntryEntity() {
        // Reads the snapshot that beforeBindData stored under the same prefix and page id.
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + this.getView().getFormShowParameter().getPageId());

        byte[] payNodeScmEntryBytes = (byte[]) payNodeScmAppCache.get("entryentity", byte[].class);
        DynamicObjectCollection payNodeScmEntries = (DynamicObjectCollection) PayNodeScmEdit.deserialize(payNodeScmEntryBytes);
        // With no stored snapshot nothing is rebuilt.
        if(payNodeScmEntries == null) return;

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Rows are created between beginInit and endInit as one batch.
        model.beginInit();

        // Main rows are created first, one per snapshot period id, so their indexes match the
        // snapshot order used below.
        TableValueSetter entry = new TableValueSetter(new String[0]);
        entry.addField(CAL_PERIOD, new Object[0]);
        // 构建时间窗口主分录
        for (DynamicObject entryDynamicObject : payNodeScmEntries) {
            long calPeriodId = entryDynamicObject.getLong("calperiod.id");
            entry.addRow(new Object[]{calPeriodId});
        }
        model.batchCreateNewEntryRow("entryentity", entry);

        for (int index = 0; index < payNodeScmEntries.size(); index++) {
            DynamicObject entryDynamicObject = payNodeScmEntries.get(index);
            // Making each main row current first is what makes the following batch of sub rows
            // attach under that row.
            model.setEntryCurrentRowIndex("entryentity", index);

            TableValueSetter subEntryTableSetter = new TableValueSetter(new String[0]);
            subEntryTableSetter.addField(PAY_NODE, new Object[0]);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_START_TIME, new Object[0]);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_END_TIME, new Object[0]);
            DynamicObjectCollection subEntries = entryDynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subEntry : subEntries) {
                subEntryTableSetter.addRow(new Object[]{subEntry.getLong("paynode.id"), subEntry.getDate("starttime"), subEntry.getDate("endtime")});
            }
            model.batchCreateNewEntryRow(SUB_ENTRY_ENTITY, subEntryTableSetter);
        }
        model.endInit();
        getView().updateView("subentryentity");
        getView().updateView("entryentity");
    }

    private void payNodeGrpChanged(ChangeData changeDatum, IDataModel dataModel) {
        // 存在有效且适用的时间窗口清空当前信息
        DynamicObject newPayNodeGrp = (DynamicObject) changeDatum.getNewValue();
        // A template that already has another available, current-version time window is refused:
        // the tip is shown and the field cleared.
        if(Objects.nonNull(newPayNodeGrp)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynodescm");
            List<QFilter> filters = PayNodeHelper.getAvailableFilters();
            QFilter qFilter = new QFilter(PAY_NODE_GRP, "=", newPayNodeGrp.getPkValue());
            // The document being edited is excluded so re-picking its own template is not treated
            // as a clash.
            QFilter notSelf = new QFilter("id", "!=", getModel().getDataEntity().getPkValue());
            QFilter current = new QFilter("iscurrentversion", "=", "1");
            filters.add(qFilter);
            filters.add(notSelf);
            filters.add(current);
            DynamicObject existDy = helper.queryOne(filters.toArray(new QFilter[0]));
            if(Objects.nonNull(existDy)){
                getView().showTipNotification(ResManager.loadKDString("该模板已存在有效的时间窗口，请重新选择。", "PayNodeScmEdit_36", "swc-hsas-formplugin", new Object[0]));
                dataModel.setValue(PAY_NODE_GRP, null);
                return;
            }
        }

        // With no entries yet, the version valid at the effective date is filled in automatically
        // and the version field is enabled only while a template is set.
        if (dataModel.getEntryEntity("entryentity").isEmpty()) {
            if (newPayNodeGrp != null) {
                DynamicObject payNodeGrpHis = getPayNodeGrpHis(newPayNodeGrp.getPkValue());
                if (payNodeGrpHis != null) {
                    dataModel.setValue(PAY_NODE_GRP_HIS, payNodeGrpHis.getPkValue());
                } else {
                    dataModel.setValue(PAY_NODE_GRP_HIS, null);
                }
            } else {
                dataModel.setValue(PAY_NODE_GRP_HIS, null);
            }
            getView().updateView(PAY_NODE_GRP_HIS);
            getView().setEnable(newPayNodeGrp != null, PAY_NODE_GRP_HIS);
        } else {

            // With entries present the switch needs confirmation; the old template's key is the
            // rollback value.
            DynamicObject oldPayNodeGrp = (DynamicObject) changeDatum.getOldValue();
            String pkValue = Objects.nonNull(oldPayNodeGrp) ? oldPayNodeGrp.getPkValue() + "" : "";

            showConfirm(
                      CHANGE_PAY_NODE_GRP,
                            ResManager.loadKDString("切换时间窗口模板将清除列表信息，是否继续？", "PayNodeScmEdit_7", "swc-hsas-formplugin", new Object[0]),
                            "",
                            pkValue
                    );
        }
    }

    private void bredChanged(ChangeData changeDatum) {
        Date newBred = (Date) changeDatum.getNewValue();
        Date oldBred = (Date) changeDatum.getOldValue();
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        if (entryEntity.size() > 0) {
            // The old date travels as epoch milliseconds in text, or empty when there was none, so
            // setTimeFieldOldValue can restore it.
            String oldBredTime = oldBred != null ? oldBred.getTime() + "" : "";
            // Clearing the date leaves no way to filter periods, so the whole list has to be
            // cleared.
            if (null == newBred) {
                showConfirm(
                        CHANGE_BRED,
                        ResManager.loadKDString("修改单据生效日期，将清除时间窗口列表信息。是否继续？", "PayNodeScmEdit_9", "swc-hsas-formplugin", new Object[0]),
                        "",
                        oldBredTime
                );
            } else {
                // The history page compares against its loaded snapshot; the current page only
                // drops periods that now end before the date.
                if (BaseDataHisHelper.isHisPage(getView())) {
                    hisBredChanged(oldBredTime);
                } else {
                    currBredChanged(oldBredTime);
                }
            }
        } else {
            // 如果生效日期变化同时时间窗口模板生效日期晚于单据生效日期，则清空时间窗口模板并给出提示
            DynamicObject dataEntity = dataModel.getDataEntity();
            boolean flag;
            if (null == newBred) {
                flag = dataModel.getDataEntity().getDynamicObject("paynodegrphis") != null;
            } else {
                flag = validatePayNodeGrpHis(newBred);
            }
            if(flag) {
                // The version is cleared inside beginInit and endInit, as the other silent writes
                // in this class, and the tip asks for a new version.
                dataModel.beginInit();
                dataEntity.set("paynodegrphis", null);
                dataModel.endInit();
                getView().showTipNotification(ResManager.loadKDString("单据生效日期已修改，请重新选择时间窗口模板版本。", "PayNodeScmEdit_10", "swc-hsas-formplugin", new Object[0]));
                getView().updateView("paynodegrphis");
            }
        }

    }

    private void hisBredChanged(String oldBredTime) {
        // Nothing is done while no sub-form has been opened.
        String subPageId = getPageCache().get("subPageId");
        if (SWCStringUtils.isEmpty(subPageId))
            return;

        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();
        String hasChange = pageCache.get("hasChange");
        IFormView subView = view.getView(subPageId);
        // When no hasChange flag is set and the sub-form is absent, unchanged or has no change
        // description, the sub-form is just redrawn; otherwise the user must agree to fall back to
        // the loaded version.
        if (!SWCStringUtils.isNotEmpty(hasChange)
                && (subView == null || !subView.getModel().getDataChanged()
                || !SWCStringUtils.isNotEmpty(subView.getModel().getChangeDesc()))) {
            DynamicObject payNodeGrpHis = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
            // An empty version field falls back to the version cached by setPayNodeGrpHisChanged.
            if (Objects.isNull(payNodeGrpHis)) {
                SWCPageCache cache = new SWCPageCache(getView());
                byte[] payNodeGrpHisBytes = (byte[]) cache.get(PAY_NODE_GRP_HIS, byte[].class);
                payNodeGrpHis = (DynamicObject) PayNodeScmEdit.deserialize(payNodeGrpHisBytes);
            }
            showDynamicEntryPage(payNodeGrpHis);
        } else {
            showConfirm(
                    CHANGE_HIS_BRED,
                    ResManager.loadKDString("单据生效日期发生变更。部分更改内容无法保存，列表信息将回退至变更前版本。是否继续？", "PayNodeScmEdit_11", "swc-hsas-formplugin", new Object[0]),
                    "",
                    oldBredTime
            );
        }
    }

    private void currBredChanged(String oldBredTime) {
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        List<DynamicObject> endDateLessThanBred = new ArrayList<>();
        List<Integer> deleteRowList = new ArrayList<>(10);
        // Collects rows whose period ends strictly before the new effective date; when there are
        // none no confirmation is shown.
        long bredTime = getModel().getDataEntity().getDate("bsed").getTime();
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            DynamicObject calPeriod = dynamicObject.getDynamicObject(CAL_PERIOD);
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() < bredTime) {
                endDateLessThanBred.add(calPeriod);
                deleteRowList.add(index);
            }
        }
        if (deleteRowList.size() > 0) {
            // The row indexes and the old date are packed as JSON into the custom value, read back
            // in confirmCallBack.
            int[] deleteRows = deleteRowList.stream().mapToInt(Integer::intValue).toArray();
            Map<String, Object> map = new HashMap<>(2);
            map.put("oldBredTime", oldBredTime);
            map.put("deleteRows", deleteRows);
            showConfirm(
                    CHANGE_BRED_DEL_CAL_PERIOD,
                    ResManager.loadKDString("修改单据生效日期，将导致以下期间及时间窗口信息不可用。是否继续？", "PayNodeScmEdit_12", "swc-hsas-formplugin", new Object[0]),
                    buildDelConfirmMessages(endDateLessThanBred),
                    JSONObject.toJSONString(map)
            );
        }
    }

    private String buildDelConfirmMessages(List<DynamicObject> endDateLessThanBred) {
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject dynamicObject : endDateLessThanBred) {
            stringBuilder.append(dynamicObject.getString("number"));
            stringBuilder.append(',');
            stringBuilder.append(dynamicObject.getString("name"));
            // The Java escapes here produce the text backslash-r-backslash-n after each period,
            // not a real line break.
            stringBuilder.append("\\r\\n");
        }
        return stringBuilder.toString();
    }

    private void showConfirm(String actionId, String title, String messages, String customValue) {
        // The custom value is only attached when non-empty; callbacks check it with isEmpty before
        // using it.
        if(SWCStringUtils.isEmpty(customValue)) {
            getView().showConfirm(
                    title,
                    messages,
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this)
            );
        } else {
            getView().showConfirm(
                    title,
                    messages,
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this),
                    new HashMap(2),
                    customValue
            );
        }
    }

    private void rebuildRepeatEntryCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes reruns generation with "true", meaning overwrite; No reruns it with "false", meaning
        // keep; Cancel does nothing, so generation is abandoned.
        int result = messageBoxClosedEvent.getResult().getValue();
        if (MessageBoxResult.Yes.getValue() == result) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "true");
            getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
        } else if (MessageBoxResult.No.getValue() == result) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "false");
            getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
        }
    }

    private void changePayNodeGrpCallBack() {
        IDataModel model = getModel();
        IFormView view = getView();
        // The version is set inside beginInit and endInit, then all rows are deleted and the
        // sub-form closed, before setFrequency recalculates the frequency.
        model.beginInit();
        Object payNodeGrp = model.getValue(PAY_NODE_GRP);
        if(payNodeGrp != null) {
            DynamicObject dynamicObject = (DynamicObject) payNodeGrp;
            DynamicObject payNodeGrpHis = getPayNodeGrpHis(dynamicObject.getPkValue());
            if (Objects.nonNull(payNodeGrpHis)) {
                model.setValue(PAY_NODE_GRP_HIS, payNodeGrpHis.getPkValue());
            } else {
                model.setValue(PAY_NODE_GRP_HIS, null);
            }
        } else {
            model.setValue(PAY_NODE_GRP_HIS, null);
        }
        model.endInit();
        model.deleteEntryData("entryentity");
        view.setEnable(payNodeGrp != null, PAY_NODE_GRP_HIS);
        setNoDataFlexVisible();
        view.updateView("entryentity");
        view.updateView(PAY_NODE_GRP_HIS);
        closeSubPage();
        // 更新期间的频率
        setFrequency();
    }

    private DynamicObject getPayNodeGrpHis(Object pkValue) {
        SWCDataServiceHelper payNodeGrpHisServiceHelper = new SWCDataServiceHelper("hsas_paynodegrp");
        List<QFilter> qFilters = new ArrayList<>(10);
        // Filters the template's versions by boid, with the history-version filter added by
        // BaseDataHisHelper.
        QFilter boFilter = new QFilter("boid", "in", pkValue);
        BaseDataHisHelper.addHisVerFilter(boFilter);

        qFilters.add(boFilter);
        Date bsed = getModel().getDataEntity().getDate("bsed");
        // Keeps versions whose validity range, bsed to bsled inclusive, contains the document's
        // effective date.
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter bredFilter = new QFilter("bsed", "<=", bsed);
        bsledFilter.and(bredFilter);
        qFilters.add(bsledFilter);

        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        qFilters.add(dataStatusFilter);
        // Ordered by bsed descending, so the first match in the loop below has the latest start.
        DynamicObject[] query = payNodeGrpHisServiceHelper.query("datastatus,bsed,paynoderule", qFilters.toArray(new QFilter[0]), "bsed desc");

        DynamicObject result = null;

        for (DynamicObject dynamicObject : query) {
            // The first row with datastatus "1" wins and ends the search.
            if ("1".equals(dynamicObject.getString("datastatus"))) {
                result = dynamicObject;
                break;
            }
        }
        // When no row has status "1", the latest row is the default before the loop below.
        if (result == null && query.length > 0) {
            long min = 0L;
            result = query[0];
            for (DynamicObject dynamicObject : query) {
                Date dataBsed = dynamicObject.getDate("bsed");
                long dateDiff = SWCDateTimeUtils.dateDiff("d", bsed, dataBsed);
                if (min >= Math.abs(dateDiff)) {
                    min = dateDiff;
                    result = dynamicObject;
                }
            }
        }
        return result;
    }

    private void changeBredDelCalPeriodCallBack(String customValue) {
        JSONObject jsonObject = JSON.parseObject(customValue);
        JSONArray deleteRows = jsonObject.getJSONArray("deleteRows");
        IEntryOperate model = getModel();
        // The JSON array is turned back into an int array, the rows listed by currBredChanged are
        // deleted and the sub-form redrawn.
        model.deleteEntryRows("entryentity", deleteRows.toJavaList(int.class).stream().mapToInt(Integer::intValue).toArray());
        showDynamicEntryPage();
    }

    private void changeBredCallBack() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // The version is cleared inside beginInit and endInit, then all rows are deleted and the
        // sub-form closed.
        model.beginInit();
        dataEntity.set("paynodegrphis", null);
        model.endInit();
        model.deleteEntryData("entryentity");
        setNoDataFlexVisible();
        getView().updateView("entryentity");
        getView().updateView("paynodegrphis");
        closeSubPage();
    }

    private void setTimeFieldOldValue(String customValue) {
        // The custom value is epoch milliseconds; an empty value leaves the date as it is.
        if (SWCStringUtils.isEmpty(customValue)) return;
        getModel().beginInit();
        getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        getModel().endInit();
        getView().updateView("bsed");
    }

    private void setOldValue(String customValue, String field) {
        // The custom value is a primary key written back into the given field; an empty value
        // writes nothing.
        if (SWCStringUtils.isEmpty(customValue)) return;
        getModel().beginInit();
        getModel().setValue(field, Long.valueOf(customValue));
        getModel().endInit();
        getView().updateView(field);
    }

    private boolean validatePayNodeGrpHis(Date newBred) {
        // 如果存在时间窗口模板且时间窗口模板的生效日期晚于单据的生效日期
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (dynamicObject != null) {
            Date payNodeGrpHisBred = dynamicObject.getDate("bsed");
            // True only when a version is set and its own start is later than the new effective
            // date.
            return payNodeGrpHisBred.getTime() > newBred.getTime();
        }
        return false;
    }

    /**
     * 开始期间是否晚于截止期间
     *
     * @return true：晚于
     */
    private boolean validateStartEndDateOrder() {
        boolean flag = false;
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject startCalPeriod = dataEntity.getDynamicObject("startcalperiod");
        DynamicObject endCalPeriod = dataEntity.getDynamicObject("endcalperiod");
        if (startCalPeriod != null && endCalPeriod != null) {
            // Both periods are compared by their start dates; true means the start period begins
            // after the end period.
            Date calPeriodStartDate = startCalPeriod.getDate(CAL_PERIOD_START_DATE);
            Date calPeriodEndDate = endCalPeriod.getDate(CAL_PERIOD_START_DATE);
            flag = calPeriodStartDate.after(calPeriodEndDate);
        }
        return flag;
    }

    private void showDynamicEntryPage(DynamicObject payNodeGrpHis) {
        showDynamicEntryPage(payNodeGrpHis, true);
    }


    private void showDynamicEntryPage(DynamicObject payNodeGrpHis,boolean CloseSubPage) {
        // 默认关闭上一个加载的子页面
        if(CloseSubPage)
            closeSubPage();

        DynamicObjectCollection payNodeScmEntries = getModel().getEntryEntity("entryentity");
        // With no entries only the empty placeholder is shown and no sub-form is opened.
        if (payNodeScmEntries.isEmpty()) {
            getView().setVisible(Boolean.TRUE, "nodataflex");
        } else {
            // 获取有效的时间窗口模板分录
            getView().setVisible(Boolean.FALSE, "nodataflex");
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObjectCollection payNodeGrpHisEntries;
            // Without an argument the version comes from the data entity's version field.
            if (Objects.isNull(payNodeGrpHis)) {
                payNodeGrpHisEntries = dataEntity.getDynamicObject(PAY_NODE_GRP_HIS).getDynamicObjectCollection("entryentity");
            } else {
                payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            // Tells the sub-form whether this is the current page rather than a history page.
            formShowParameter.setCustomParam("isCurrPage", BaseDataHisHelper.isCurrPage(getView()));
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("dynamicentryap");
            formShowParameter.setFormId("hsas_paynodedyent");
            formShowParameter.setShowTitle(false);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_SUB_PAGE));

            // 按截止时间进行排序
            payNodeScmEntries.sort((o1, o2) -> {
                Date endTime1 = o1.getDynamicObject(CAL_PERIOD).getDate(CAL_PERIOD_END_DATE);
                Date endTime2 = o2.getDynamicObject(CAL_PERIOD).getDate(CAL_PERIOD_END_DATE);
                if (endTime1.before(endTime2)) {
                    return 1;
                } else if (endTime1.after(endTime2)) {
                    return -1;
                }
                return 0;
            });

            // seq is renumbered 1..n after sorting so row numbers follow the new order.
            for (int i = 0; i < payNodeScmEntries.size(); i++) {
                DynamicObject dy = payNodeScmEntries.get(i);
                dy.set("seq", i + 1);
            }

            // The entries and version rows go into the app cache before showForm, because the
            // sub-form reads its data from there.
            PayNodeCacheHelper.putAppCache(getView(), payNodeScmEntries, payNodeGrpHisEntries);

            getView().showForm(formShowParameter);
        }
    }

    private void showDynamicEntryPage() {
        showDynamicEntryPage(null);
    }

    private void resetSubEntryPayNode(DynamicObjectCollection payNodeScmEntries) {
        // Nothing is remapped when there are no main rows or no sub rows in the model.
        if (CollectionUtils.isEmpty(payNodeScmEntries))
            return;
        DynamicObjectCollection subEntry = getModel().getEntryEntity(SUB_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(subEntry))
            return;
        DynamicObject newPayNodeGrpHis = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (Objects.nonNull(newPayNodeGrpHis)) {
            DynamicObjectCollection payNodeGrpHisEntries = newPayNodeGrpHis.getDynamicObjectCollection("entryentity");
            // Maps node number to entry id in the version; a duplicate node number makes
            // Collectors.toMap throw IllegalStateException.
            Map<String, Long> numberIdMap = payNodeGrpHisEntries.stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NODE_NUMBER), dy -> dy.getLong("id")));
            for (int i = 0; i < subEntry.size(); i++) {
                String oldNumber = subEntry.get(i).getString("paynode.number");
                Long newId = numberIdMap.get(oldNumber);
                // A node number absent from the version leaves that sub row's pay node empty.
                getModel().setValue("paynode", newId, i);
            }
        }
        // 同步主分录下子分录的时间节点
        for (DynamicObject dy : payNodeScmEntries) {
            DynamicObjectCollection subDyCollection = dy.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (int i = 0; i < subDyCollection.size(); i++) {
                DynamicObject subDy = subDyCollection.get(i);
                subDy.set(PAY_NODE, getModel().getEntryEntity(SUB_ENTRY_ENTITY).get(i).get(PAY_NODE));
            }
        }
    }

    /**
     * @param value 要序列化的对象
     * @return 序列化结果
     */
    public static Object serialize(Serializable value) {
        // Uses Java serialization through commons-lang, giving a byte array stored in the caches.
        return SerializationUtils.serialize(value);
    }

    /**
     * @param value 要反序列化的对象
     * @return 反序列化结果对象
     */
    public static Serializable deserialize(byte[] value) {
        // A null byte array gives null, which callers treat as no cached value.
        return value == null ? null : (Serializable) SerializationUtils.deserialize(value);
    }

    private void setNoDataFlexVisible() {
        DynamicObjectCollection payNodeScmEntries = getModel().getEntryEntity("entryentity");
        // 重新设置noSelectDataFlex的可见性
        if (payNodeScmEntries.size() == 0) {
            // The placeholder is shown only while the entry list is empty.
            getView().setVisible(Boolean.TRUE, new String[]{"nodataflex"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"nodataflex"});
        }
    }

    private void closeSubPage() {
        String subPageId = getPageCache().get("subPageId");
        if (SWCStringUtils.isEmpty(subPageId))
            return;

        IFormView view = getView().getView(subPageId);
        if (view != null) {
            // The close is sent to the client with sendFormAction so the embedded page actually
            // goes away.
            view.close();
            getView().sendFormAction(view);
        }
    }

    private void beforeSelectCalPeriodF7(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Periods can only be picked once a version with a period type is set; otherwise the
        // picker is cancelled with a tip.
        DynamicObject calPeriodType = dataEntity.getDynamicObject("paynodegrphis.calperiodtype");
        if (SWCObjectUtils.isEmpty(calPeriodType)) {
            event.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先选择时间窗口模板版本。", "PayNodeScmEdit_18", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        List<QFilter> qFilters = buildCalPeriodTypeFilters(calPeriodType);
        if(CollectionUtils.isEmpty(qFilters)) return;

        ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
        getView().getPageCache().put("periodtypename", calPeriodType.getString("name"));
    }

    private List<QFilter> buildCalPeriodTypeFilters(DynamicObject calPeriodType) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        // Loads the period type with its entry rows, which are the periods of that type.
        DynamicObject calPeriodWithEntity = swcDataServiceHelper.queryOne("entryentity",calPeriodType.getPkValue());
        List<Object> ids = new ArrayList<>();
        if (calPeriodWithEntity != null) {
            DynamicObjectCollection collection = calPeriodWithEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(collection)) {
                ids = calPeriodWithEntity.getDynamicObjectCollection("entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
        }
        // With no periods found the filter still restricts the picker to ids in an empty list.
        return Lists.newArrayList(new QFilter("id", "in", ids));
    }

    private void beforeSelectPayNodeGrpHisF7(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        // The version picker needs the effective date to filter by validity, so it is cancelled
        // until one is set.
        if (bsed == null) {
            event.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先确认当前单据的生效日期。", "PayNodeScmEdit_19", "swc-hsas-formplugin", new Object[0]));
        } else {
            List<QFilter> qFilters = buildPayNodeGrpHisFilters(dataEntity);
            if (CollectionUtils.isNotEmpty(qFilters))
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
        }
    }

    private List<QFilter> buildPayNodeGrpHisFilters(DynamicObject dataEntity) {
        DynamicObject payNodeGrp = dataEntity.getDynamicObject(PAY_NODE_GRP);
        List<QFilter> qFilters = new ArrayList<>(10);
        // Same boid, validity and status filters as getPayNodeGrpHis, without the history-version
        // filter.
        QFilter boFilter = new QFilter("boid", "in", payNodeGrp.getPkValue());
        qFilters.add(boFilter);
        QFilter bsledFilter = new QFilter("bsled", ">=", dataEntity.getDate("bsed"));
        QFilter bredFilter = new QFilter("bsed", "<=", dataEntity.getDate("bsed"));
        bsledFilter.and(bredFilter);
        qFilters.add(bsledFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        qFilters.add(dataStatusFilter);
        return qFilters;
    }

    private void beforeGeneratePayNodeScmEnt(BeforeDoOperationEventArgs args, FormOperate operate) {
        // 第一次处理
        if (operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE, new RefObject())) {
            return;
        }

        IFormView formView = getView();
        // 必录字段检查
        List<String> mustInputCheck = mustInputCheck();
        if (!mustInputCheck.isEmpty()) {
            args.setCancel(true);
            String message = buildMustInputMessage(mustInputCheck);
            formView.showTipNotification(message);
            return;
        }
        long bredTime = getModel().getDataEntity().getDate("bsed").getTime();
        DynamicObject payNodeGrpHis = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        // 验证当前生效日期是否在该时间窗口模板生效时间范围内
        if (payNodeGrpHis.getDate("bsed").getTime() <= bredTime && payNodeGrpHis.getDate("bsled").getTime() >= bredTime) {

            // 获取本次选择的期间
            List<DynamicObject> calPeriods = selectCalPeriods();

            // 期间截至时间是否晚于单据生效日期
            List<DynamicObject> endDateLessThanBred = getEndDateLessThanBred(calPeriods);
            // Only when every selected period ends before the effective date is the run cancelled;
            // with 3 selected and 2 too early it goes on, and batchGeneratePayNodeScmEnt skips
            // those 2.
            if (endDateLessThanBred.size() == calPeriods.size()) {
                args.setCancel(true);
                buildAddFailMessage(calPeriods);
                return;
            }

            // 生成期间有效的分录
            Map<Integer, DynamicObject> repeat = new HashMap<>(16);
            Map<Integer, DynamicObject> remainCalperiods = new HashMap<>(16);
            // repeat maps an existing row index to the selected period already on that row.
            buildDelAndRepeatCalPeriods(calPeriods, remainCalperiods, repeat);
            if (BaseDataHisHelper.isHisPage(getView())) {
                // On the history page only repeats ending after the effective date need the
                // keep-or-overwrite question.
                repeat = hisFilterEndDateLessBred(repeat, bredTime);
            }
            if (rebuildRepeatConfirm(args, operate, repeat)) {
                return;
            }
        } else {
            formView.showTipNotification(ResManager.loadKDString("当前生效日期下，时间窗口模板版本不可用。请重新选择。", "PayNodeScmEdit_21", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private boolean rebuildRepeatConfirm(BeforeDoOperationEventArgs args, FormOperate operate, Map<Integer, DynamicObject> repeat) {
        // 重复值提醒是否覆盖
        if (!operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, new RefObject())) {
            if (repeat.size() > 0) {
                args.setCancel(true);
                rebuildRepeatConfirmMessage(repeat);
                return true;
            }
        } else {
            // 是否覆盖
            if (operate.getOption().getVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK).equals("true"))
                operate.getOption().setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "true");
        }
        return false;
    }

    /**
     * 根据期间生成单据体
     */
    private void batchGeneratePayNodeScmEnt(FormOperate operate) {
        // 获取有效的待生成的期间
        List<DynamicObject> calPeriods = selectCalPeriods();
        int oldLen = calPeriods.size();
        Map<Integer, DynamicObject> remainCalperiods = new HashMap<>(16);
        Map<Integer, DynamicObject> repeatCalPeriods = new HashMap<>(16);
        // 生成期间在生效日期后并且需要移除重复项
        List<DynamicObject> endDateLessThanBred = getEndDateLessThanBred(calPeriods);
        // 去除已经存在的期间
        buildDelAndRepeatCalPeriods(calPeriods, remainCalperiods, repeatCalPeriods);
        // 移除重复期间
        calPeriods.removeAll(repeatCalPeriods.values());
        // 移除生效日期前的期间
        calPeriods.removeAll(endDateLessThanBred);
        // Latest end date first; buildTimeByTimeRule reads the neighbour at index minus 1 as the
        // following period.
        sortCalPeriod(calPeriods);
        IDataModel model = getModel();
        DynamicObject payNodeGrpHis = model.getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (BaseDataHisHelper.isHisPage(getView())) {
            long bredTime = model.getDataEntity().getDate("bsed").getTime();
            repeatCalPeriods = hisFilterEndDateLessBred(repeatCalPeriods, bredTime);
        }
        // The option exists only after the user answered: "true" recomputes the repeat rows'
        // times, "false" keeps them but blanks times the version does not allow.
        if (operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, new RefObject())) {
            if (operate.getOption().getVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK).equals("true")) {
                rebuildRepeatEntry(calPeriods, repeatCalPeriods, payNodeGrpHis);
            } else {
                checkSubEntryFiledType(repeatCalPeriods, model, payNodeGrpHis);
            }
        }

        // New rows are appended after the existing ones.
        createEntry(calPeriods, payNodeGrpHis);
        showDynamicEntryPage();
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PayNodeScmEdit_37", "swc-hsas-formplugin", new Object[0]));
    }

    private void sortCalPeriod(List<DynamicObject> calPeriods) {
        calPeriods.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                long o1EndDate = o1.getDate(CAL_PERIOD_END_DATE).getTime();
                long o2EndDate = o2.getDate(CAL_PERIOD_END_DATE).getTime();
                // Compares second to first, so periods ending at 200 and 100 sort as [200, 100].
                return Long.compare(o2EndDate, o1EndDate);
            }
        });
    }

    private void checkSubEntryFiledType(Map<Integer, DynamicObject> repeatCalPeriods, IDataModel model, DynamicObject payNodeGrpHis) {
        // 重复值提醒不覆盖 则检测时间节点字段允许填写方式
        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        // Start times are allowed per node number by starttimebox; end times are always allowed,
        // so only start times can be blanked below.
        Map<String, Boolean> startFieldTypeMap = new HashMap<>(16);
        Map<String, Boolean> endFieldTypeMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : payNodeGrpHisEntries) {
            startFieldTypeMap.put(dynamicObject.getString(NODE_NUMBER), dynamicObject.getBoolean(START_TIME_CHECK_BOX));
            endFieldTypeMap.put(dynamicObject.getString(NODE_NUMBER), Boolean.TRUE);
        }
        model.beginInit();
        for (Map.Entry<Integer, DynamicObject> entrySet : repeatCalPeriods.entrySet()) {
            // Works inside beginInit and endInit on the existing rows named by the repeat map's
            // keys.
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entrySet.getKey());
            DynamicObjectCollection subEntryEntities = entryRowEntity.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subEntryEntity : subEntryEntities) {
                String payNodeNumber = subEntryEntity.getString("paynode.number");
                if (!startFieldTypeMap.get(payNodeNumber)) {
                    subEntryEntity.set(SUB_ENTRY_ENTITY_START_TIME, null);
                }
                if (!endFieldTypeMap.get(payNodeNumber)) {
                    subEntryEntity.set(SUB_ENTRY_ENTITY_END_TIME, null);
                }
            }
        }
        model.endInit();
    }

    /**
     * 根据单据生效日期-过滤历史期间
     * @param calPeriods 期间
     * @param bredTime 单据生效日期
     */
    private Map<Integer, DynamicObject> hisFilterEndDateLessBred(Map<Integer, DynamicObject> calPeriods, long bredTime) {
        Map<Integer, DynamicObject> result = new HashMap<>(calPeriods.size());
        for (Map.Entry<Integer, DynamicObject> entry : calPeriods.entrySet()) {
            DynamicObject calPeriod = entry.getValue();
            // Keeps periods ending strictly after the effective date; getEndDateLessThanBred
            // rejects only those ending before it, so a period ending exactly at that instant
            // passes there but is dropped here.
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() > bredTime) {
                result.put(entry.getKey(), calPeriod);
            }
        }
        return result;
    }

    private void rebuildRepeatEntry(List<DynamicObject> calPeriods, Map<Integer, DynamicObject> repeatCalPeriodMap, DynamicObject payNodeGrpHis) {
        Map<String, DynamicObject> map = new HashMap<>();
        Map<Integer, List<Map<String, String>>> workDataList = new HashMap<>(16);
        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        for (DynamicObject payNodeGrpHisEntry : payNodeGrpHisEntries) {
            map.put(payNodeGrpHisEntry.getString(NODE_NUMBER), payNodeGrpHisEntry);
        }
        IDataModel model = getModel();
        DynamicObject createOrg = payNodeGrpHis.getDynamicObject("createorg");
        // Repeat and new periods are joined and sorted latest first, so each row's neighbour
        // reflects the whole set when rules look at the next period.
        ArrayList<DynamicObject> repeatCalPeriods = new ArrayList<>(repeatCalPeriodMap.values());
        repeatCalPeriods.addAll(calPeriods);
        sortCalPeriod(repeatCalPeriods);
        for (Map.Entry<Integer, DynamicObject> entrySet : repeatCalPeriodMap.entrySet()) {
            // 获取当前期间在重复期间中的索引
            int index = getCurrentCalPeriodIndex(repeatCalPeriods, entrySet);
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entrySet.getKey());
            DynamicObjectCollection subEntryEntities = entryRowEntity.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subEntryEntity : subEntryEntities) {
                // The version entry is matched by the sub row's node number, and both times are
                // recomputed from it.
                DynamicObject payNodeGrpHisEntry = map.get(subEntryEntity.getDynamicObject(PAY_NODE).getString("number"));
                subEntryEntity.set(SUB_ENTRY_ENTITY_START_TIME, buildTimeByTimeRule(payNodeGrpHisEntry, repeatCalPeriods, index, (Long) createOrg.getPkValue(), SUB_ENTRY_ENTITY_START_TIME, workDataList));
                subEntryEntity.set(SUB_ENTRY_ENTITY_END_TIME, buildTimeByTimeRule(payNodeGrpHisEntry, repeatCalPeriods, index, (Long) createOrg.getPkValue(), SUB_ENTRY_ENTITY_END_TIME, workDataList));
            }
        }
    }

    // 获取当前期间在重复期间中的索引
    private int getCurrentCalPeriodIndex(List<DynamicObject> calPeriods, Map.Entry<Integer, DynamicObject> entrySet) {
        for (int index = 0; index < calPeriods.size(); index++) {
            // Matches with equals on the period objects; when no match is found an error is logged
            // and index 0 is used.
            if (entrySet.getValue().equals(calPeriods.get(index))) {
                return index;
            }
        }
        // 一般不会出现
        LOGGER.error("not find current calPeriod");
        return 0;
    }

    /**
     * 创建期间分录
     * @param calPeriods 结果期间
     * @param payNodeGrpHis 时间窗口模板明细
     */
    private void createEntry(List<DynamicObject> calPeriods, DynamicObject payNodeGrpHis) {
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // The row count before creation offsets the new rows: with 2 existing and 3 new, current
        // rows 2, 3 and 4 get the sub rows.
        int beforeCreateEntryRowCount = model.getEntryRowCount("entryentity");
        model.beginInit();

        model.batchCreateNewEntryRow("entryentity", createEntryTableSetter(calPeriods));

        // One calendar cache shared across all new rows, so each year's working calendar is loaded
        // once.
        Map<Integer, List<Map<String, String>>> workDataList = new HashMap<>(16);
        for (int index = 0; index < calPeriods.size(); index++) {
            model.setEntryCurrentRowIndex("entryentity", index + beforeCreateEntryRowCount);
            TableValueSetter subEntryTableSetter = createSubEntryTableSetter(payNodeGrpHis, calPeriods, workDataList, index);
            model.batchCreateNewEntryRow("subentryentity", subEntryTableSetter);
        }

        model.endInit();
        getView().updateView("subentryentity");
        getView().updateView("entryentity");
    }

    private void reCreateEntry(List<PayNodeScmEntity> returnData) {
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();

        int rowCount = model.getEntryRowCount("entryentity");
        // All existing rows are deleted first, then rebuilt in the order the sub-form returned.
        model.deleteEntryRows("entryentity", PaySalarySettingHelper.getDeleteRowIndexes(rowCount));
        model.beginInit();

        TableValueSetter entry = new TableValueSetter(new String[0]);
        entry.addField(CAL_PERIOD, new Object[0]);
        // 构建时间窗口主分录
        for (PayNodeScmEntity scmEntity : returnData) {
            entry.addRow(new Object[]{scmEntity.getCalPeriodId()});
        }
        model.batchCreateNewEntryRow("entryentity", entry);

        // Each main row is made current before its sub rows are created, so the sub rows attach to
        // it.
        for (int i = 0; i < returnData.size(); i++) {
            PayNodeScmEntity scmEntity = returnData.get(i);
            model.setEntryCurrentRowIndex("entryentity", i);

            TableValueSetter subEntryTableSetter = new TableValueSetter(new String[0]);
            subEntryTableSetter.addField(PAY_NODE, new Object[0]);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_START_TIME, new Object[0]);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_END_TIME, new Object[0]);
            for (PayNodeScmEntity.SubEntity subEntity : scmEntity.getPayNodes()) {
                subEntryTableSetter.addRow(new Object[]{subEntity.getPayNodeId(), subEntity.getStartTime(), subEntity.getEndTime()});
            }
            model.batchCreateNewEntryRow(SUB_ENTRY_ENTITY, subEntryTableSetter);
        }
        model.endInit();
        getView().updateView("subentryentity");
        getView().updateView("entryentity");
    }

    /**
     * 构建主分录
     * @param calPeriods 期间
     */
    private TableValueSetter createEntryTableSetter(List<DynamicObject> calPeriods) {
        TableValueSetter entry = new TableValueSetter(new String[0]);
        entry.addField(CAL_PERIOD, new Object[0]);
        // 构建时间窗口主分录
        for (DynamicObject dynamicObject : calPeriods) {
            long calPeriodId = dynamicObject.getLong("id");
            entry.addRow(new Object[]{calPeriodId});
        }
        return entry;
    }

    /**
     * 构建明细分录
     * @param payNodeGrpHis 时间窗口模板明细
     * @param calPeriods 期间
     * @param workDataList 年度工作日历明细
     * @param index 当前期间在期间中的索引
     * @return 明细分录参数构建
     */
    private TableValueSetter createSubEntryTableSetter(DynamicObject payNodeGrpHis,
                                                       List<DynamicObject> calPeriods,
                                                       Map<Integer, List<Map<String, String>>> workDataList,
                                                       int index) {
        TableValueSetter subEntryEntity = new TableValueSetter(new String[0]);
        subEntryEntity.addField(PAY_NODE, new Object[0]);
        subEntryEntity.addField(SUB_ENTRY_ENTITY_START_TIME, new Object[0]);
        subEntryEntity.addField(SUB_ENTRY_ENTITY_END_TIME, new Object[0]);
        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        for (DynamicObject payNodeGrpHisEntry : payNodeGrpHisEntries) {
            // One sub row per version entry, keyed by the entry's primary key, with start and end
            // worked out by rule for the period at this index.
            subEntryEntity.addRow(
                    new Object[]{
                            payNodeGrpHisEntry.getPkValue(),
                            buildTimeByTimeRule(payNodeGrpHisEntry, calPeriods, index, null, SUB_ENTRY_ENTITY_START_TIME, workDataList),
                            buildTimeByTimeRule(payNodeGrpHisEntry, calPeriods, index, null, SUB_ENTRY_ENTITY_END_TIME, workDataList)
                    }
            );
        }
        return subEntryEntity;
    }

    /**
     * 根据时间配置信息生成日期时间
     *
     * @param payNodeGrpHisEntry 结构体明细:开始结束时间配置信息
     * @param calPeriods         期间
     * @param index              当前期间在期间中的索引
     * @param createOrgID        创建组织
     * @param workDataList       年度工作日历明细
     * @param field              当前开始or结束时间
     * @return 生成日期
     */
    private Date buildTimeByTimeRule(
            DynamicObject payNodeGrpHisEntry,
            List<DynamicObject> calPeriods,
            int index, Long createOrgID,
            String field,
            Map<Integer, List<Map<String, String>>> workDataList
    ) {
        // A null config or one with auto-creation off gives a null time, so the field stays empty.
        PayNodeTimeConfig payNodeTimeConfig = jsonObjectParseDynamic(payNodeGrpHisEntry, field);
        if (payNodeTimeConfig != null && payNodeTimeConfig.getAutoCreateEnable()) {
            Date result = null;
            // 时间规则：期间、发薪日、工作日历
            String payNodeRule = payNodeTimeConfig.getPayNodeRule();
            switch (payNodeRule) {
                case "period":
                case "paydate":
                    // Period and pay-date rules read a date from the current period and shift it.
                    result = getCalPeriodTime(calPeriods.get(index), payNodeTimeConfig, workDataList);
                    break;
                case "workcalendar":
                    DynamicObject calPeriod = calPeriods.get(index);
                    // 下一期规则：取后一个期间计算
                    String workRule = payNodeTimeConfig.getWorkRule();
                    // For "nextperiod", the list is latest first, so the period that follows is
                    // the one at index minus 1.
                    if (SWCStringUtils.equals("nextperiod", workRule)) {
                        // The first row has no following period in the list, so the full period
                        // list of the type is sorted the same way and the entry just before this
                        // period is used.
                        if (index == 0) {
                            DynamicObject calPeriodType = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS + "." + CAL_PERIOD_TYPE);
                            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
                            DynamicObject calPeriodWithEntity = swcDataServiceHelper.queryOne(calPeriodType.getPkValue());
                            List<DynamicObject> sortAllCalPeriods = Lists.newArrayList();
                            sortAllCalPeriods.addAll(calPeriodWithEntity.getDynamicObjectCollection("entryentity"));
                            sortCalPeriod(sortAllCalPeriods);
                            calPeriod = null;
                            for (int i = 1; i < sortAllCalPeriods.size(); i++) {
                                if (sortAllCalPeriods.get(i).getPkValue().equals(calPeriods.get(0).getPkValue())) {
                                    calPeriod = sortAllCalPeriods.get(i - 1);
                                    break;
                                }
                            }
                            // When the period is the latest of its type, or is not found, there is
                            // no following period and the time stays empty.
                            if (calPeriod == null) {
                                return null;
                            }
                        } else {
                            calPeriod = calPeriods.get(index - 1);
                        }
                    }
                    result = getWorkCalendarTime(calPeriod, payNodeTimeConfig);
                    // The day found is moved to a working day, one step earlier for "before" and
                    // later for any other setting.
                    if (payNodeTimeConfig.getHolidayEnable()) {
                        boolean isBiggerDays = true;
                        if (SWCStringUtils.equals("before", payNodeTimeConfig.getHolidayWay())) {
                            isBiggerDays = false;
                        }
                        List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, workDataList);
                        result = WorkCalendarLoadService.getWorkDate(result, isBiggerDays, 1, workCalendar, true);
                    }
                    break;
                default:
                    break;
            }
            // The time of day from the config is applied; a null date stays null.
            return replaceTime(result, payNodeTimeConfig.getSpecificTime());
        }
        return null;

    }

    // 时间规则类型：工作日历
    private Date getWorkCalendarTime(DynamicObject calPeriod, PayNodeTimeConfig payNodeTimeConfig) {
        // 工作日历单位：天
        int workCalDay = payNodeTimeConfig.getWorkCalDay();

        Date calPeriodStartDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
        Date calPeriodEndDate = calPeriod.getDate(CAL_PERIOD_END_DATE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calPeriodStartDate);
        // Calendar is lenient, so setting a day beyond the month's length rolls into the next
        // month; the month checks below detect this.
        calendar.set(Calendar.DAY_OF_MONTH, workCalDay);

        if (SWCDateTimeUtils.getMonth(calPeriodStartDate) == SWCDateTimeUtils.getMonth(calPeriodEndDate)) {
            // 期间起始日期，存在日历设置的天数 && 该天数不存在于该月份，则取起始日期月份的月底
            if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != calendar.get(Calendar.MONTH) + 1) {
                calendar.setTime(calPeriodStartDate);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        } else {
            // 期间跨月：起始日期所在月计算的日期早于期间起始日期，则取截止日所在月
            if (calendar.getTime().getTime() < calPeriodStartDate.getTime()) {
                calendar.setTime(calPeriodEndDate);
                calendar.set(Calendar.DAY_OF_MONTH, workCalDay);
            } else {
                if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != calendar.get(Calendar.MONTH) + 1) {
                    calendar.setTime(calPeriodStartDate);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }
        }
        return calendar.getTime();
    }

    // 时间规则类型：期间、发薪日
    private Date getCalPeriodTime(DynamicObject calPeriod,
                                  PayNodeTimeConfig payNodeTimeConfig,
                                  Map<Integer, List<Map<String, String>>> workDataList
    ) {
        String payNodeRule = payNodeTimeConfig.getPayNodeRule();
        String calPeriodField = payNodeTimeConfig.getCalPeriodField();
        if (SWCStringUtils.equals("paydate", payNodeRule)) {
            // The pay-date rule always reads the period's paydate field, whatever field the config
            // names.
            calPeriodField = "paydate";
        }
        // The configured field name is lowercased to match the period's property keys.
        Date result = calPeriod.getDate(calPeriodField.toLowerCase());

        // 外层配置获取结果计算规则
        String dateType = payNodeTimeConfig.getDateType();
        int calPeriodDays = payNodeTimeConfig.getCalPeriodDays();
        String calPeriodWay = payNodeTimeConfig.getCalPeriodWay();
        boolean isBiggerDays = true;
        if (SWCStringUtils.equals("before", calPeriodWay)) {
            isBiggerDays = false;
        }
        // "work" shifts by working days using the calendar; any other type shifts by calendar
        // days.
        if (SWCStringUtils.equals("work", dateType)) {
            List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, workDataList);
            result = WorkCalendarLoadService.getWorkDate(result, isBiggerDays, calPeriodDays, workCalendar, false);
        } else {
            // A shift of zero leaves the date as read, with no holiday adjustment either.
            if (calPeriodDays != 0) {
                if (isBiggerDays) {// 往后
                    result = SWCDateTimeUtils.addDay(result, calPeriodDays);
                } else {// 往前
                    result = SWCDateTimeUtils.addDay(result, 0 - calPeriodDays);
                }
                if (payNodeTimeConfig.getHolidayEnable()) {
                    // 遇节假日按配置方向调整至工作日
                    List<Map<String, String>> workCalendar = loadYearWorkCalendar(result, workDataList);
                    // Here only "after" moves to a later working day; any other value moves
                    // earlier.
                    result = WorkCalendarLoadService.getWorkDate(result, SWCStringUtils.equals("after", payNodeTimeConfig.getHolidayWay()), 1, workCalendar, true);
                }
            }
        }
        return result;
    }

    /**
     * 加载工作日历数据
     *
     * @param result        时间
     * @param workDataListMap 缓存-避免加载重复
     * @return 工作日历数据
     */
    private List<Map<String, String>> loadYearWorkCalendar(Date result, Map<Integer, List<Map<String, String>>> workDataListMap) {
        List<Map<String, String>> workDataList;
        int year = SWCDateTimeUtils.getYear(result);
        // Calendars are cached by the year of the given date; on a miss, three years of data
        // around that date are loaded for the version's work plan and stored under that year.
        if (workDataListMap.get(year) != null) {
            workDataList = workDataListMap.get(year);
        } else {
            long workPlanId = getModel().getDataEntity().getLong("paynodegrphis.workplan.id");
            workDataList = WorkCalendarLoadService.loadThreeYearWorkCalendar(result, workPlanId);
            workDataListMap.put(year, workDataList);
        }
        return workDataList;
    }

    /**
     * 拼接时间
     * @param date         日期
     * @param specificTime 时间（秒）
     */
    public Date replaceTime(Date date, Integer specificTime) {
        if (date == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // specificTime is seconds after midnight: 30600 gives hour 8, second 0 and minute (30600 -
        // 28800 - 0) / 60 = 30, so 08:30:00.
        int hour = specificTime / 3600;
        int second = specificTime % 60;
        int minute = (specificTime - hour * 3600 - second) / 60;

        // Only hour, minute and second are set, so the date's milliseconds are kept.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime();
    }

    /**
     * 时间窗口模板明细结构-解析动态属性对象
     */
    private PayNodeTimeConfig jsonObjectParseDynamic(DynamicObject payNodeGrpHisEntry, String field) {
        String cfgJSON = "";
        if (SWCStringUtils.equals(SUB_ENTRY_ENTITY_START_TIME, field)) {
            // A start config is read only when the node's start checkbox is on; the end config is
            // always read.
            if(payNodeGrpHisEntry.getBoolean("starttimebox")){
                cfgJSON = payNodeGrpHisEntry.getString("starttimecfg");
            }
        } else if (SWCStringUtils.equals(SUB_ENTRY_ENTITY_END_TIME, field)) {
            cfgJSON = payNodeGrpHisEntry.getString("endtimecfg");
        }
        // An empty config string means the time is not generated.
        if (SWCStringUtils.isEmpty(cfgJSON))
            return null;

        return (PayNodeTimeConfig) JSONObject.parseObject(cfgJSON, PayNodeTimeConfig.class);
    }

    /**
     * 获取本次待添加的期间-有效的
     */
    private List<DynamicObject> selectCalPeriods() {
        DynamicObject payNodeScm = getModel().getDataEntity();
        DynamicObject startCalPeriod = payNodeScm.getDynamicObject(START_CAL_PERIOD);
        DynamicObject endCalPeriod = payNodeScm.getDynamicObject(END_CAL_PERIOD);
        if (startCalPeriod != null && endCalPeriod != null) {
            List<DynamicObject> result = new ArrayList<>(10);
            Date startCalPeriodDate = startCalPeriod.getDate(CAL_PERIOD_START_DATE);
            Date endCalPeriodDate = endCalPeriod.getDate(CAL_PERIOD_END_DATE);
            // 获取期间区间段的全部期间记录
            DynamicObject calPeriodType = payNodeScm.getDynamicObject(PAY_NODE_GRP_HIS + "." + CAL_PERIOD_TYPE);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
            DynamicObject calPeriodWithEntity = swcDataServiceHelper.queryOne(calPeriodType.getPkValue());
            DynamicObjectCollection calPeriods = calPeriodWithEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject calPeriod : calPeriods) {
                Date startDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
                Date endDate = calPeriod.getDate(CAL_PERIOD_END_DATE);
                // Keeps periods lying wholly inside the range from the start period's start date
                // to the end period's end date; with either period unset the result is empty.
                if (startCalPeriodDate.getTime() <= startDate.getTime()
                        && endCalPeriodDate.getTime() >= endDate.getTime()) {
                    result.add(calPeriod);
                }
            }
            return result;
        }
        return new ArrayList<>(0);
    }

    /**
     * 构建删除分录信息
     */
    private List<String> buildDelEntryConfirmMessage(Map<Integer, DynamicObject> delEntry) {
        List<String> failList = new ArrayList<>(10);
        for (Map.Entry<Integer, DynamicObject> calPeriodEntry : delEntry.entrySet()) {
            DynamicObject calPeriod = calPeriodEntry.getValue();
            failList.add(calPeriod.getString("number") + "，" + calPeriod.getString("name"));
        }
        return failList;
    }

    /**
     * 校验开始时间不晚于截止时间
     * @return true-通过
     */
    private boolean validateStartEndTime(String operateKey,Map<Long, Integer> calPeriodEntryIndexMap) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<String> feedbackMessages = new ArrayList<>(10);

        String feedbackMessage = ResManager.loadKDString("“时间窗口”第{0}行：时间节点“{1}”的开始时间应早于该节点的截止时间。", "PayNodeScmEdit_24", "swc-hsas-formplugin",new Object[0]);

        for (DynamicObject entryDynamicObject : entryEntity) {
            Long calPeriodPk = entryDynamicObject.getLong("calperiod.id");
            DynamicObjectCollection subEntryEntity = entryDynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subDynamicObject : subEntryEntity) {
                Date endTime = subDynamicObject.getDate(SUB_ENTRY_ENTITY_END_TIME);
                Date startTime = subDynamicObject.getDate(SUB_ENTRY_ENTITY_START_TIME);
                String name = subDynamicObject.getString("paynode.name");
                // Only rows with both times set are compared; equal times pass.
                if (endTime != null
                        && startTime != null
                        && startTime.getTime() > endTime.getTime()) {
                    feedbackMessages.add(MessageFormat.format(feedbackMessage, calPeriodEntryIndexMap.get(calPeriodPk), name));
                }
            }
        }

        if(feedbackMessages.size()==0) return true;

        // A single problem is shown as a tip; several are listed in an operation-result form.
        if (feedbackMessages.size() == 1) {
            getView().showTipNotification(feedbackMessages.get(0));
        } else {
            // 构造参数
            String formId = getView().getFormShowParameter().getFormId();

            String operationName = getOperationName(operateKey, formId);
            String failText = ResManager.loadKDString("失败", "PayNodeScmEdit_25", "swc-hsas-formplugin", new Object[0]);

            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operationName, operationName + failText, feedbackMessages);
            getView().showForm(parameters);
        }
        return false;

    }
    private void resetOrderPayNodeScmEntry(BeforeDoOperationEventArgs args) {
        String subPageId = getPageCache().get("subPageId");
        IFormView subView = getView().getView(subPageId);
        if (subView == null)
            return;
        IDataModel subModel = subView.getModel();
        DynamicObjectCollection subModelEntryEntity = subModel.getEntryEntity("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        Map<Long, Integer> map = new HashMap<>(entryEntity.size());
        for (DynamicObject subDynamicObject : subModelEntryEntity) {
            // Maps each period id to its seq in the sub-form and sends it as JSON in the
            // resetOrder option to the operation.
            map.put((Long) subDynamicObject.getDynamicObject("calperiod").getPkValue(), subDynamicObject.getInt("seq"));
        }
        FormOperate operate = (FormOperate)args.getSource();
        OperateOption option = operate.getOption();
        option.setVariableValue("resetOrder", JSONObject.toJSONString(map));
    }

    private void buildAddFailMessage(List<DynamicObject> calPeriods) {
        List<String> feedbackMessages = new ArrayList<>(10);
        for (DynamicObject calPeriod : calPeriods) {
            // Lists every selected period by name and number.
            feedbackMessages.add(calPeriod.getString("periodname") + ',' + calPeriod.getString("periodnumber"));
        }
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                ResManager.loadKDString("生成列表", "PayNodeScmEdit_22", "swc-hsas-formplugin", new Object[0]),
                ResManager.loadKDString("添加失败，期间截止日期需晚于等于单据生效日期。", "PayNodeScmEdit_26", "swc-hsas-formplugin", new Object[0]),
                feedbackMessages
        );
        getView().showForm(parameters);
    }

    private void buildDelAndRepeatCalPeriods(List<DynamicObject> calPeriods,
                                             Map<Integer, DynamicObject> remainCalperiods,
                                             Map<Integer, DynamicObject> repeatCalPeriods) {
        DynamicObjectCollection payNodeScmEnt = getModel().getEntryEntity("entryentity");
        // Indexes the selected periods by primary key for lookup against existing rows.
        Map<Long, DynamicObject> calPeriodMap = new HashMap<>(calPeriods.size());
        for (DynamicObject calPeriod : calPeriods) {
            calPeriodMap.put((Long) calPeriod.getPkValue(), calPeriod);
        }

        int size = payNodeScmEnt.size();
        for (int index = 0; index < size; index++) {
            DynamicObject entryCalPeriod = payNodeScmEnt.get(index).getDynamicObject(CAL_PERIOD);
            Long entryCalPeriodID = (Long) entryCalPeriod.getPkValue();
            // An existing row whose period was selected again goes into repeatCalPeriods with the
            // selected period object as value; other rows go into remainCalperiods with their own
            // period.
            if (calPeriodMap.get(entryCalPeriodID) != null) {
                repeatCalPeriods.put(index, calPeriodMap.get(entryCalPeriodID));
            } else {
                remainCalperiods.put(index, entryCalPeriod);
            }
        }
    }

    private void rebuildRepeatConfirmMessage(Map<Integer, DynamicObject> repeat) {
        StringBuilder stringBuilder = new StringBuilder();
        // Repeats are listed earliest end date first.
        List<DynamicObject> repeatPeriods = repeat.values().stream()
                .sorted(Comparator.comparing(o -> o.getDate(CAL_PERIOD_END_DATE))).collect(Collectors.toList());
        for (DynamicObject calPeriod : repeatPeriods) {
            stringBuilder.append(calPeriod.getString("periodnumber"));
            stringBuilder.append(',');
            stringBuilder.append(calPeriod.getString("periodname"));
            stringBuilder.append("\\r\\n");
        }
        // Renames the buttons: No means keep, Yes means overwrite; Cancel stays, and
        // rebuildRepeatEntryCallBack ignores it.
        Map<Integer, String> map = new HashMap<>(3);
        map.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("保留", "PayNodeScmEdit_31", "swc-hsas-formplugin", new Object[0]));
        map.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("覆盖", "PayNodeScmEdit_32", "swc-hsas-formplugin", new Object[0]));
        getView().showConfirm(
                ResManager.loadKDString("检测到以下期间已存在数据，请选择是否保留原数据。", "PayNodeScmEdit_33", "swc-hsas-formplugin", new Object[0]),
                stringBuilder.toString(),
                MessageBoxOptions.YesNoCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(DO_NOTHING_GENERATE_REBUILD_CALLBACK, this),
                map
        );

    }

    private List<String> mustInputCheck() {
        IDataModel dataModel = getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        List<String> fieldNames = new ArrayList<>(10);
        for (String fieldName : MUST_INPUT_FIELD) {
            // Each field key whose value is null is returned in MUST_INPUT_FIELD order.
            if (dataEntity.get(fieldName) == null) {
                fieldNames.add(fieldName);
            }
        }
        return fieldNames;
    }

    private String buildMustInputMessage(List<String> mustInputCheck) {
        String message = "";
        IDataModel dataModel = getModel();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("请先添加：", "PayNodeScmEdit_27", "swc-hsas-formplugin", new Object[0]));
        for (String fieldName : mustInputCheck) {
            IDataEntityProperty property = dataModel.getProperty(fieldName);
            // Each field's display name is quoted and followed by a separator, and message drops
            // the trailing one, so two fields give prefix plus A, separator, B.
            stringBuilder.append('“');
            stringBuilder.append(property.getDisplayName().getLocaleValue());
            stringBuilder.append('”');
            stringBuilder.append('、');
            if (stringBuilder.length() != 0) {
                message = stringBuilder.substring(0, stringBuilder.length() - 1);
            }
        }
        return message;
    }

    /**
     * 获取截止日期早于单据生效日期的期间
     * @param calPeriods 期间
     * @return 截止日期早于单据生效日期的期间
     */
    private List<DynamicObject> getEndDateLessThanBred(List<DynamicObject> calPeriods) {
        List<DynamicObject> failCalPeriods = new ArrayList<>(calPeriods.size());
        long bredTime = getModel().getDataEntity().getDate("bsed").getTime();
        for (DynamicObject calPeriod : calPeriods) {
            // Periods ending strictly before the effective date are returned; one ending at the
            // same instant is kept.
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() < bredTime) {
                failCalPeriods.add(calPeriod);
            }
        }
        return failCalPeriods;
    }

    /**
     * 日期校验提示
     */
    private void showTipNotification(String fieldKey) {
        // The tip names the side that was just cleared.
        if ("startcalperiod".equals(fieldKey)) {
            getView().showTipNotification(ResManager.loadKDString("开始期间需早于等于截止期间。", "PayNodeScmEdit_28", "swc-hsas-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("截止期间需晚于等于开始期间。", "PayNodeScmEdit_29", "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        DynamicObjectCollection payNodeScmEntries = getModel().getEntryEntity("entryentity");
        DynamicObject grp = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        // 刷新子页面使用的分录缓存
        if (grp != null) {
            DynamicObjectCollection payNodeGrpHisEntries = grp.getDynamicObjectCollection("entryentity");
            PayNodeCacheHelper.putAppCache(getView(), payNodeScmEntries, payNodeGrpHisEntries);
        }
    }

}
