/*
 * Runs the edit page of a pay-node group, whose entry grid lists time nodes. Each row stores its
 * start and end time rules as PayNodeTimeConfig JSON in starttimecfg and endtimecfg.
 * initPayNodeTimeConfig expands that JSON into display columns, and the header paynoderule decides
 * which of those columns are visible. Clicking a row's edit link opens the hsas_paynodetimecfg
 * modal with the row's config. closedCallBack takes the edited config back, stores it as JSON and
 * refreshes the display. Country limits the period-type and work-plan lookups, and before save or
 * submit every row gets a node number that starts with the header number.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 时间节点配置
 */
public class PayNodeGrpEdit extends HisBaseDataSummaryEdit implements HyperLinkClickListener,BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(PayNodeGrpEdit.class);
    public static final String NODENUMBER = "nodenumber";
    public static final String NODENAME = "nodename";
    /**
     * starttimeoperation and endtimeoperate are the hyperlink columns of the grid; the same keys
     * are passed as close-callback action IDs, so closedCallBack can switch on these constants to
     * tell start from end.
     */
    private static final String START_TIME_OPERATION = "starttimeoperation";
    /**
     * A per-row checkbox that turns on the start rule; when it is off, the start display fields
     * are cleared and the start link text is blank.
     */
    public static final String START_TIME_CHECK_BOX = "starttimebox";
    /**
     * Holds the JSON form of a PayNodeTimeConfig for the row; starttimecfg and endtimecfg are the
     * only persisted copy of each rule, and the display columns are rebuilt from them.
     */
    public static final String START_TIME_CFG = "starttimecfg";
    private static final String END_TIME_OPERATION = "endtimeoperate";
    public static final String END_TIME_CFG         = "endtimecfg";
    private static final String PAY_NODE = "paynode";
    private static final String CAL_PERIOD_TYPE = "calperiodtype";
    /**
     * Header value for the time rule base; "workcalendar" and "paydate" get their own column
     * layouts, and any other value uses the default period layout.
     */
    private static final String PAY_NODE_RULE = "paynoderule";
    /**
     * 工作日历
     */
    private static final String WORK_CALENDAR = "workcalendar";
    private static final String NO_DATA_FLEX = "nodataflex";
    /**
     * Page-cache flag meaning the node numbers of a copied record were already cleared once, so a
     * later rebind does not wipe numbers the user has since entered.
     */
    private static final String IS_COPY = "is_copy";
    private static final String COUNTRY = "country";
    private static final String WORKPLAN = "workplan";

    /**
     * Bound to the entry history entity; generateNumber only uses it to create an empty object
     * that the code rule numbers from.
     */
    private final SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_paynodegrpenthis");

    private static final String CALPERIOD_FIELD = "calperiodfield";
    private static final String END_CALPERIOD_FIELD = "endcalperiodfield";
    // 需要清空的数据
    private static final Set<String> KEYS_CLEAR = Sets.newHashSet("calperiodfield", "calperiodway", "workrule", "holidayway",
            "workcalday", "specifictime");

    /**
     * End-rule counterparts of KEYS_CLEAR; each key is a start key prefixed with "end", which
     * matches the keys built in initPayNodeTimeConfig.
     */
    private static final Set<String> KEYS_END_CLEAR = Sets.newHashSet("endcalperiodfield", "endcalperiodway", "endworkrule", "endholidayway",
            "endworkcalday", "endspecifictime");

    /**
     * FIELD_PERIOD holds the period-based display columns and FIELD_CALENDAR the work-calendar
     * ones; refreshEntryVisible shows one group and hides the other.
     */
    private static final List<String> FIELD_PERIOD = Lists.newArrayList(CALPERIOD_FIELD, "calperiodway", END_CALPERIOD_FIELD, "endcalperiodway");
    private static final List<String> FIELD_CALENDAR = Lists.newArrayList("workrule", "workcalday", "endworkrule", "endworkcalday");

    /**
     * The two link columns that setInVisible toggles as a pair.
     */
    private static final Set<String> FIELD_OPERATION = Sets.newHashSet(START_TIME_OPERATION, END_TIME_OPERATION);

    /**
     * New and loaded records both need the link text filled in, because that text is not taken
     * from stored data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setEntryFieldName();
    }

    @Override
    public void afterLoadData(EventObject e) {
        setEntryFieldName();
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    /**
     * Picks the column layout from paynoderule; by default period columns are shown and calendar
     * columns hidden. For "paydate", calperiodway and endcalperiodway stay visible, while the four
     * calendar columns plus calperiodfield and endcalperiodfield are hidden.
     */
    private void refreshEntryVisible() {
        EntryGrid entry = this.getView().getControl("entryentity");
        List<FieldEdit> fieldEdits = entry.getFieldEdits();
        List<String> hideFields = FIELD_CALENDAR;
        List<String> showFields = FIELD_PERIOD;
        if (WORK_CALENDAR.equals(this.getModel().getValue(PAY_NODE_RULE))) {
            hideFields = FIELD_PERIOD;
            showFields = FIELD_CALENDAR;
        } else if ("paydate".equals(this.getModel().getValue(PAY_NODE_RULE))) {
            // Copies are made so that removing and adding keys never changes the shared static
            // lists.
            showFields = Lists.newArrayList(FIELD_PERIOD);
            showFields.remove(CALPERIOD_FIELD);
            showFields.remove(END_CALPERIOD_FIELD);
            hideFields = Lists.newArrayList(FIELD_CALENDAR);
            hideFields.add(CALPERIOD_FIELD);
            hideFields.add(END_CALPERIOD_FIELD);
        }

        for (FieldEdit edit : fieldEdits) {
            if (hideFields.contains(edit.getFieldKey())) {
                edit.setVisible("beyondpolicy", false);
            }

            if (showFields.contains(edit.getFieldKey())) {
                edit.setVisible("beyondpolicy", true);
            }
        }
        // The grid must be refreshed for the new column visibility to render.
        this.getView().updateView("entryentity");
    }

    /**
     * 数据复制多一个数据的时候，把编号置空
     */
    private void checkIsCopy(){
        // 历史记录界面不需要，直接加载处理好的记录
        if(BaseDataHisHelper.isHisPage(getView())){
            return;
        }
        // 是否是复制过来的数据
        Boolean isCopy = Optional.ofNullable(this.getView().getFormShowParameter())
                .map(param -> param.getCustomParam("iscopy"))
                .map(copy -> (Boolean) copy)
                .orElse(Boolean.FALSE);
        // The page cache lives as long as the page, so the flag survives repeated afterBindData
        // calls.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isCopyAgain = Optional.ofNullable(pageCache.get(IS_COPY, Boolean.class)).orElse(Boolean.FALSE);
        // 如果是复制的，并且还没有清空过编码，就直接改空
        if(isCopy && !isCopyAgain){
            // Every row's number is blanked so that generateNumber builds fresh numbers at save
            // instead of keeping the source record's numbers.
            int size = getModel().getEntryEntity("entryentity").size();
            for(int i = 0 ; i < size ; i++){
                getModel().setValue(NODENUMBER,null,i);
            }
            pageCache.put(IS_COPY,Boolean.TRUE);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The no-data panel is always hidden on this edit page.
        this.getView().setVisible(Boolean.FALSE, NO_DATA_FLEX);
        this.checkIsCopy();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!entryEntity.isEmpty()) {
            // Once rows exist the rule base is locked, because each row's stored configs were
            // built under the current rule.
            this.getView().setEnable(Boolean.FALSE, PAY_NODE_RULE);
            for (int i = 0; i < entryEntity.size(); i++) {
                // Each row's stored JSON is expanded into display fields; if parsing gives null,
                // initPayNodeTimeConfig clears that side's fields instead.
                PayNodeTimeConfig startConfig = JSON.parseObject(entryEntity.get(i).getString(START_TIME_CFG), PayNodeTimeConfig.class);
                PayNodeTimeConfig endConfig = JSON.parseObject(entryEntity.get(i).getString(END_TIME_CFG), PayNodeTimeConfig.class);
                this.initPayNodeTimeConfig(startConfig, true, i);
                this.initPayNodeTimeConfig(endConfig, false, i);
            }
        }

        // Period type and work plan can only be edited once a country is set, since both lookups
        // are filtered by country.
        this.getView().setEnable(this.getModel().getValue(COUNTRY) != null, WORKPLAN, CAL_PERIOD_TYPE);

        boolean hisPage = BaseDataHisHelper.isHisPage(this.getView());
        if (hisPage) {
            //开始时间禁用掉
            this.getView().setEnable(Boolean.FALSE, -1, START_TIME_CHECK_BOX);
            // History pages are read-only for row structure and key header fields, so row add and
            // delete and these header edits are turned off.
            this.getView().setVisible(Boolean.FALSE, "newentry","deleteentry");
            this.getView().setEnable(Boolean.FALSE, "number", "calperiodtype", "country");
        }
        // Column visibility is applied after binding so it matches the loaded rule base.
        this.refreshEntryVisible();

        // Runs a second pass after the refresh to refill the link text; setEntryFieldName resets
        // the data-changed flag, so filling display text does not mark the form dirty.
        DynamicObjectCollection entryEntity2 = this.getModel().getEntryEntity("entryentity");
        if (!entryEntity2.isEmpty()) {
            setEntryFieldName();
            this.getView().updateView("entryentity");
            this.getView().setEnable(Boolean.FALSE, PAY_NODE_RULE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("advcontoolbarap");

        // Both lookups are routed to beforeF7Select, which adds filters before the list opens.
        BasedataEdit payNodeGrpHis =  getView().getControl(CAL_PERIOD_TYPE);
        payNodeGrpHis.addBeforeF7SelectListener(this);

        BasedataEdit workPlan =  getView().getControl(WORKPLAN);
        workPlan.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        PropertyChangedArgs args = e;
        // Only three fields react here; other changes fall through to default and do nothing.
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        switch (fieldKey) {
            case START_TIME_CHECK_BOX:
                // 是否开启开始时间配置
                Boolean newValue = (Boolean) changeSet[0].getNewValue();
                // 当前行索引
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // 如果不开启清空数据
                if(!newValue){
                    // A blank link text hides the start link in that row.
                    this.getModel().setValue(PayNodeGrpEdit.START_TIME_OPERATION, null, entryCurrentRowIndex);
                    // 获取开始时长字段，并赋值为空
                    KEYS_CLEAR.forEach(key -> getModel().setValue(key, null));

                }else{
                    // 开启则按已有配置回填
                    this.getModel().setValue(PayNodeGrpEdit.START_TIME_OPERATION, this.getOperationName(), entryCurrentRowIndex);
                    // Reads the row's saved start JSON again; with the checkbox now on, the start
                    // fields are refilled unless the config is null or auto-create is off.
                    DynamicObject dy = this.getModel().getEntryEntity("entryentity").get(entryCurrentRowIndex);
                    PayNodeTimeConfig startConfig = JSON.parseObject(dy.getString(START_TIME_CFG), PayNodeTimeConfig.class);
                    this.initPayNodeTimeConfig(startConfig, true, entryCurrentRowIndex);
                }
                break;
            case PAY_NODE_RULE: // 时间规则基准变更
                // Visibility is refreshed first for any rule value; only "workcalendar" needs the
                // extra frequency check below.
                this.refreshEntryVisible();
                if(!WORK_CALENDAR.equals(changeSet[0].getNewValue())){
                    return;
                }
                DynamicObject calPeriodType = this.getModel().getDataEntity().getDynamicObject(CAL_PERIOD_TYPE);
                if(Objects.isNull(calPeriodType)){
                    return;
                }
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
                // Looks up the frequency record of the chosen period type by id; if its type is
                // not MONTH, the user is warned and the rule base is reset to null.
                DynamicObject dynamicObject = swcDataServiceHelper.queryOne(calPeriodType.getString("calfrequency.id"));
                if(!SWCStringUtils.equals("MONTH",dynamicObject.getString("type"))){
                    // 选择工作日历项，但是期间类型的频率类型不为月提示重新选择
                    this.getView().showTipNotification(ResManager.loadKDString("所选期间类型的频度类型不为“月”，无法按照工作日历创建，请重新选择。",
                            "PayNodeGrpEdit_2", "swc-hsas-formplugin"));
                    this.getModel().setValue(PAY_NODE_RULE,null);
                }
                break;
            case "country":
                // Period type and work plan are cleared because their lookups depend on the old
                // country.
                this.getModel().setValue(CAL_PERIOD_TYPE, null);
                this.getModel().setValue(WORKPLAN, null);
                this.getView().setEnable(changeSet[0].getNewValue() != null, WORKPLAN, CAL_PERIOD_TYPE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Filters are added to the list dialog of the lookup being opened.
        String fieldKey = event.getProperty().getName();
        // 当前数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity();

        switch (fieldKey) {
            case CAL_PERIOD_TYPE:
                String payNodeRule = dataEntity.getString(PAY_NODE_RULE);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // With a country set, period types are limited to that country or to those whose
                // areatype is "1".
                if(!SWCObjectUtils.isEmpty(dataEntity.getDynamicObject(COUNTRY))){
                    QFilter qFilter = new QFilter(COUNTRY, QCP.equals, dataEntity.getLong(COUNTRY+".id"))
                            .or(new QFilter("areatype", QCP.equals, "1"));
					showParameter.getListFilterParameter().setFilter(qFilter);
                }
                // For any rule other than "workcalendar", only the country filter applies.
                if(!WORK_CALENDAR.equals(payNodeRule)){
                    return;
                }
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
                // Collects the primary keys of all MONTH frequencies, so only period types on a
                // monthly frequency can be picked under the work-calendar rule.
                QFilter qFilterCalFrequency = new QFilter("type", QCP.equals, CalFrequencyEnum.MONTH.name());
                DynamicObject[] calFrequencies = swcDataServiceHelper.query("type", new QFilter[]{qFilterCalFrequency});
                List<Object> pkIds = Arrays.stream(calFrequencies)
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                QFilter qFilter = new QFilter("calfrequency", QCP.in, pkIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case WORKPLAN:
                // 根据国家区域过滤中台工作日历方案
                ListShowParameter workPlanShowParameter = (ListShowParameter) event.getFormShowParameter();
                // The work-plan field is only enabled when a country is set (see afterBindData and
                // the country change), so a country id is expected here.
                QFilter countryFilter = new QFilter("countryid", QCP.equals, dataEntity.getLong(COUNTRY + ".id"));
                workPlanShowParameter.getListFilterParameter().setFilter(countryFilter);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row gets only the end link text; its start link stays blank until the start
        // checkbox is ticked. The row is expected to be the last one, at size minus one.
        String operationName = getOperationName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        this.getModel().setValue(END_TIME_OPERATION, operationName, entryEntity.size() - 1);
    }

    /**
     * 生成分录编码
     * @param entryDy 子单据体
     */
    private void generateNumber(DynamicObject entryDy){
        // String.valueOf turns a missing header number or name into the text "null". For example,
        // with header number "PN01", a row number "PN01-001" is kept, while an empty number or
        // "X01" is replaced by a new one from the code rule.
        String number = String.valueOf(getModel().getValue("number"));
        String name = String.valueOf(getModel().getValue("name"));
        DynamicObject dy =  swcDataServiceHelper.generateEmptyDynamicObject();
        dy.set("number",number);
        dy.set("name",name);
        // 如果编码为空，或者没有以大单据编号为头，就重新生成编码
        if(StringUtils.isEmpty(entryDy.getString(NODENUMBER))
                || !entryDy.getString(NODENUMBER).startsWith(number)){
            entryDy.set(NODENUMBER, CodeRuleHelper.getNumber(dy,null));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The superclass runs first; a cancel set here is added to whatever it decided.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save" :
            case "submit":
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Save and submit are cancelled when there are no rows, but numbering below still
                // runs over the empty collection.
                if(CollectionUtils.isEmpty(entryEntity)){
                    this.getView().showTipNotification(ResManager.loadKDString("请添加时间节点。", "PayNodeGrpEdit_6", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                // Numbers are assigned before the operation runs, so the saved rows carry them.
                for(DynamicObject dy : entryEntity){
                    generateNumber(dy);
                }
                break;
            case "newentry":
                // Adding a row needs a rule base, because the row's column layout and configs
                // depend on it.
                if(SWCStringUtils.isEmpty(this.getModel().getDataEntity().getString(PAY_NODE_RULE))){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写时间规则基准。",
                            "PayNodeGrpEdit_14", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        // After a successful submit, audit or change confirmation, the edit links are hidden and
        // the dirty flag is reset, so these display-only changes do not trigger an unsaved-changes
        // prompt.
        case "submit":
        case "audit":
        case "confirmchange":
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                setInVisible(false);
                this.getModel().setDataChanged(false);
                this.getView().updateView("entryentity");
            }
            break;
        case "unsubmit":
            // Unsubmit makes the record editable again, so the links are shown and their text is
            // refilled.
            setInVisible(true);
            setEntryFieldName();
            this.getModel().setDataChanged(false);
            this.getView().updateView("entryentity");
            break;
        case "newentry":
            // After a row is added the rule base is locked, matching the afterBindData rule.
            this.getView().setEnable(Boolean.FALSE, PAY_NODE_RULE);
            break;
        case "deleteentry":
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            //子单据中没有一行信息，允许修改规则基准
            if (entryEntity.size() == 0) {
                // The rule base is unlocked only when the last row has been deleted.
                this.getView().setEnable(Boolean.TRUE, PAY_NODE_RULE);
            }
            break;
        case "save":
            //需要刷新子表信息，否则，子表信息界面不显示最新的信息
            this.getView().updateView("entryentity");
            break;
        default:
            break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only link clicks from the entry grid open the rule dialog.
        Object source = hyperLinkClickEvent.getSource();
        if (source instanceof EntryGrid) {
            FormShowParameter parameters = getFormShowParameter(hyperLinkClickEvent);
            this.getView().showForm(parameters);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action ID is the link field key given to CloseCallBack in getFormShowParameter, so
        // it tells which rule was edited.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case START_TIME_OPERATION:
                PayNodeTimeConfig startOperationReturnData = (PayNodeTimeConfig) closedCallBackEvent.getReturnData();
                if (startOperationReturnData != null) {
                    // A null return means the dialog closed without data, and the row stays
                    // unchanged. Otherwise the display fields are rebuilt, the config is stored as
                    // JSON and the node name is taken from the dialog.
                    this.initPayNodeTimeConfig(startOperationReturnData, true, this.getModel()
                            .getEntryCurrentRowIndex("entryentity"));
                    this.getModel().setValue(START_TIME_CFG, JSON.toJSONString(startOperationReturnData));
                    getModel().setValue(NODENAME,startOperationReturnData.getNodeName());
                }
                break;
            case END_TIME_OPERATION:
                PayNodeTimeConfig endOperationReturnData = (PayNodeTimeConfig) closedCallBackEvent.getReturnData();
                if (endOperationReturnData != null) {
                    this.initPayNodeTimeConfig(endOperationReturnData, false, this.getModel()
                            .getEntryCurrentRowIndex("entryentity"));
                    this.getModel().setValue(END_TIME_CFG, JSON.toJSONString(endOperationReturnData));
                    getModel().setValue(NODENAME,endOperationReturnData.getNodeName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将 payNodeTimeConfig 配置，转成 字段值，赋进卡片中
     */
    private void initPayNodeTimeConfig(PayNodeTimeConfig payNodeTimeConfig, boolean isStart, int index) {
        // Since && binds tighter than ||, the clear branch runs when the start checkbox is off for
        // a start rule, when the config is null, or when auto-create is off. An end rule is
        // therefore never cleared because of the checkbox.
        boolean isOpen = this.getModel().getEntryEntity("entryentity").get(index).getBoolean(START_TIME_CHECK_BOX);
        if (!isOpen && isStart || payNodeTimeConfig == null || !payNodeTimeConfig.getAutoCreateEnable()) {
            if(isStart) {
                KEYS_CLEAR.forEach(key -> getModel().setValue(key, null, index));
            }else{
                KEYS_END_CLEAR.forEach(key -> getModel().setValue(key, null, index));
            }
            return;
        }

        // Prefixing "end" gives keys such as "endworkrule", the same keys listed in
        // KEYS_END_CLEAR.
        String workRuleKey = isStart ? "workrule" : "end".concat("workrule");
        String workCalDayKey = isStart ? "workcalday" : "end".concat("workcalday");
        String calPeriodFieldKey = isStart ? CALPERIOD_FIELD : "end".concat(CALPERIOD_FIELD);
        String calPeriodWayKey = isStart ? "calperiodway" : "end".concat("calperiodway");
        String holidayWayKey = isStart ? "holidayway" : "end".concat("holidayway");
        String specificTimeKey = isStart ? "specifictime" : "end".concat("specifictime");

        String payNodeRule = payNodeTimeConfig.getPayNodeRule();
        // The calendar branch shows the work rule and shows the monthly day text only when
        // workCalDay is above zero. Otherwise the period text joins the direction label, the day
        // count and the day-type label, e.g. "after" + 5 + "work" gives the after label, "5" and
        // the work-day label.
        if (WORK_CALENDAR.equals(payNodeRule)) {
            getModel().setValue(workRuleKey, payNodeTimeConfig.getWorkRule(), index);
            if (payNodeTimeConfig.getWorkCalDay() > 0) {
                getModel().setValue(workCalDayKey, String.format(Locale.ROOT, ResManager.loadKDString("每月%s日","PayNodeGrpEdit_7",
                        "swc-hsas-formplugin"),
                        payNodeTimeConfig.getWorkCalDay()), index);
            }
        } else {
            getModel().setValue(calPeriodFieldKey, payNodeTimeConfig.getCalPeriodField(), index);
            getModel().setValue(calPeriodWayKey, this.getConfigValue(payNodeTimeConfig.getCalPeriodWay()) + payNodeTimeConfig.getCalPeriodDays()
                    + this.getConfigValue(payNodeTimeConfig.getDateType()), index);
        }

        // With holidays on, the holiday-way label is put into the work-day template; otherwise the
        // "not needed" label is shown.
        boolean holidayEnable = payNodeTimeConfig.getHolidayEnable();
        if (holidayEnable) {
            // %s取工作日
            getModel().setValue(holidayWayKey, String.format(Locale.ROOT, ResManager.loadKDString("%s取工作日", "PayNodeGrpEdit_8", "swc-hsas-formplugin"),
                    this.getConfigValue(payNodeTimeConfig.getHolidayWay())), index);
        } else {
            // 不需要
            getModel().setValue(holidayWayKey, ResManager.loadKDString("不需要","PayNodeGrpEdit_9", "swc-hsas-formplugin"), index);
        }

        // specificTime is read as seconds since midnight: 34200 gives 34200/3600 = 9 hours and
        // 34200%3600/60 = 30 minutes, shown as 09:30 in the user's time format. A null value
        // leaves the time field as it was.
        Integer specificTime = payNodeTimeConfig.getSpecificTime();
        if (specificTime == null) {
            return;
        }
        // Only the hour and minute of the current moment are replaced; the format uses only the
        // time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, specificTime / 3600);
        calendar.set(Calendar.MINUTE, specificTime % 3600 / 60);
        getModel().setValue(specificTimeKey, SWCDateTimeUtils.format(calendar.getTime(), SWCDateTimeUtils.getUserTimeFormat()), index);
    }

    /**
     * 转换 PayNodeTimeConfig 中 选择框对应的中文
     *
     * @param key 选项值
     * @return 选项对应的显示文本
     */
    private String getConfigValue(String key) {
        // Maps the four stored option values to localized labels; any other key gives null, which
        // string concatenation renders as "null".
        String before = ResManager.loadKDString("向前","PayNodeGrpEdit_10",
                "swc-hsas-formplugin");
        String after = ResManager.loadKDString("向后","PayNodeGrpEdit_11",
                "swc-hsas-formplugin");
        String natural = ResManager.loadKDString("自然日","PayNodeGrpEdit_12",
                "swc-hsas-formplugin");
        String work = ResManager.loadKDString("工作日","PayNodeGrpEdit_13",
                "swc-hsas-formplugin");

        Map<String, String> configMap = Maps.newHashMapWithExpectedSize(4);
        configMap.put("before", before);
        configMap.put("after", after);
        configMap.put("natural", natural);
        configMap.put("work", work);

        return configMap.get(key);
    }

    /**
     * 构建时间规则配置页面的打开参数
     */
    private FormShowParameter getFormShowParameter(HyperLinkClickEvent hyperLinkClickEvent) {
        // The field key picks the title and which stored JSON to send. When no config parses, an
        // empty PayNodeTimeConfig is used, and the row's name and number plus the header rule base
        // are copied in so the dialog works with current values.
        String fieldName = hyperLinkClickEvent.getFieldName();
        String title = getPayNodeTimeRuleCfgTitle(fieldName);
        String data = getPayNodeTimeRuleCfg(this.getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex()),
                fieldName);
        DynamicObject entryDy = this.getModel().getEntryEntity("entryentity").get(hyperLinkClickEvent.getRowIndex());
        PayNodeTimeConfig config = Optional.ofNullable(JSON.parseObject(data, PayNodeTimeConfig.class)).orElseGet(PayNodeTimeConfig::new);
        config.setNodeName(entryDy.getString(NODENAME));
        config.setNodeNumber(entryDy.getString(NODENUMBER));
        config.setPayNodeRule((String)this.getModel().getDataEntity().getString(PAY_NODE_RULE));
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_paynodetimecfg");
        parameters.setShowTitle(false);
        parameters.setStatus(getOperationStatus());
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("data", JSON.toJSONString(config));
        parameters.setCustomParam("paynoderule", this.getModel().getValue(PAY_NODE_RULE));
        // The field key becomes the callback action ID that closedCallBack switches on.
        parameters.setCloseCallBack(new CloseCallBack(this, fieldName));
        return parameters;
    }

    /**
     * Field keys other than the two links give null, which makes getFormShowParameter start from
     * an empty config.
     */
    private String getPayNodeTimeRuleCfg(DynamicObject dynamicObject, String operationKey) {
        switch (operationKey) {
            case START_TIME_OPERATION:
                return dynamicObject.getString(START_TIME_CFG);
            case END_TIME_OPERATION:
                return dynamicObject.getString(END_TIME_CFG);
            default:
                return null;
        }
    }

    /**
     * 获取页面标题
     */
    private String getPayNodeTimeRuleCfgTitle(String operationKey) {
        // Other field keys give a null title.
        switch (operationKey) {
            case START_TIME_OPERATION:
                return ResManager.loadKDString("开始时间规则", "PayNodeGrpEdit_0", "swc-hsas-formplugin");
            case END_TIME_OPERATION:
                return ResManager.loadKDString("截止时间规则", "PayNodeGrpEdit_1", "swc-hsas-formplugin");
            default:
                return null;
        }
    }

    /**
     * Writes the link text straight onto the row objects: the start link only where the start
     * checkbox is ticked, and the end link on every row. The dirty flag is then reset, so this
     * display-only filling does not count as a user change.
     */
    private void setEntryFieldName() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String operationName = getOperationName();
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean(START_TIME_CHECK_BOX)) {
                dynamicObject.set(START_TIME_OPERATION, operationName);
            }
            dynamicObject.set(END_TIME_OPERATION, operationName);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Has a side effect: in VIEW status it hides both link columns. It always returns the
     * localized "edit" label.
     */
    private String getOperationName() {
        if (OperationStatus.VIEW.equals(this.getOperationStatus())) {
            setInVisible(false);
        }
        return ResManager.loadKDString("编辑","PayNodeGrpEdit_4",
                "swc-hsas-formplugin");
    }

    /**
     * true makes the two link columns visible and false hides them.
     */
    private void setInVisible(boolean inVisble) {
        EntryGrid entry = this.getView().getControl("entryentity");
        List<FieldEdit> fieldEdits = entry.getFieldEdits();
        for (FieldEdit edit : fieldEdits) {
            if (FIELD_OPERATION.contains(edit.getFieldKey())) {
                edit.setVisible("beyondpolicy",inVisble);
            }
        }
    }

    /**
     * Checks run in this order. ADDNEW is returned as is, and a user without permission gets VIEW.
     * On a history page a cached pageStatus of "view" gives VIEW. On the current page status "A"
     * gives EDIT and anything else VIEW. On other pages an empty datastatus or "-3" gives EDIT,
     * and any other value gives VIEW.
     */
    private OperationStatus getOperationStatus() {
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            return OperationStatus.ADDNEW;
        }
        if (!this.isPermFlag()) {
            return OperationStatus.VIEW;
        } else {
            if (BaseDataHisHelper.isHisPage(this.getView())) {
                Object pageStatus = this.getPageCache().get("pageStatus");
                if ("view".equals(pageStatus)) {
                    return OperationStatus.VIEW;
                }
            }

            if (BaseDataHisHelper.isCurrPage(this.getView())) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String status = dataEntity.getString("status");
                return "A".equals(status) ? OperationStatus.EDIT : OperationStatus.VIEW;
            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String status = dataEntity.getString("datastatus");
                return !StringUtils.isEmpty(status) && !"-3".equals(status) ? OperationStatus.VIEW : OperationStatus.EDIT;
            }
        }
    }

    private boolean isPermFlag() {
        // Checks the current user's permission on this view's entity with fixed identifiers; the
        // result decides whether the rule dialog can open in an editable status.
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                this.getView().getEntityId(), "4715a0df000000ac");
    }


}
