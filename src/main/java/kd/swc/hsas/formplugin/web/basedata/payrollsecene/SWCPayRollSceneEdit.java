/*
 * Form plugin for editing a payroll scene whose calculation rules are kept in named groups,
 * serialized with fastjson as a list of SceneGroupVO in the groupcontent field. The chooseindex
 * field holds the index of the selected group. updateRuleAp builds one clickable panel per group
 * and reloads the selected group's rows into entryentity and callistrule, and
 * setEntryToGroupContent writes the grid back after edits. Most lookups are filtered by org, and
 * often by country, and are cancelled until those are filled. Business data cleared from a row is
 * kept in the page cache under its calculation style id and put back when the row is enabled
 * again.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

/**
 * Besides the form events, the plugin receives lookup events, grid bind events and grid
 * set-row-data events. The grid and the rule group panel always show only one group at a time, and
 * groupcontent holds every group.
 */
public class SWCPayRollSceneEdit extends AbstractBasePlugIn
        implements BeforeF7SelectListener, EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * Used twice: as the prefix of a page cache key joined with "," and the row's calculation
     * style id, and as the JSON property that holds the cached id array. For example, calculation
     * style id 42 gives the key "bizDataIdSetCache,42".
     */
    private static final String CACHE_BIZ_DATA_ID_SET = "bizDataIdSetCache";
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";
    private static final String DELETE_ENTRY = "deleteentry";
    /**
     * The three group operation keys are also used as close callback action ids, so closedCallBack
     * can send each modal's result to addGroup or modifyGroup.
     */
    private static final String ADD_GROUP = "donothing_addgroup";
    private static final String MODIFY_GROUP = "donothing_modifygroup";
    private static final String DEL_GROUP = "donothing_delgroup";
    private static final String KEY_CHOOSEINDEX = "chooseindex"; // 当前选择rule index
    private static final String KEY_GROUPCONTENT = "groupcontent"; // 规则组信息content  json

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 注册F7选择监听
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this,
                new String[] {"periodtype", "calrule", "callistrule", "calbordermulbd", "salaryslipview",
                        "callistview", "schemeaftercal", "genbizdata"});
        addClickListeners(new String[] {"calbordermulbd"});
        // “添加”按钮添加点击事件
        addClickListeners(new String[] {ADD_SALARY_CAL_STYLE});
        // “删除”按钮添加点击事件
        addClickListeners(new String[] {DELETE_ENTRY});
        // Registering as bind-data and set-row-data listener makes entryGridBindData and
        // entryGridSetRowData run for this grid.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Boolean visible = getModel().getDataEntity(true).getBoolean("lssuepayslip");
        this.setSalSlipInfoVisible(visible);
        // 重置后续处理
        this.initSchemeAfterCal(true);
        // 是否已经勾选融合考勤集成规则，若未勾选，按融合考勤集成参数决定是否可见
        Boolean isEnableAtt = (Boolean)this.getModel().getValue("isenableatt");
        // A scene that already has attendance enabled keeps the checkbox visible. Otherwise the
        // checkbox shows only when isEnableWtcInte reports that the integration parameter allows
        // it.
        if (isEnableAtt) {
            this.getView().setVisible(isEnableAtt, new String[] {"isenableatt"});
        } else {
            boolean enableWtcInte = isEnableWtcInte();
            this.getView().setVisible(enableWtcInte, new String[] {"isenableatt"});
        }
        // 根据是否启用考勤设置考勤期间可见性
        this.setMatchAttPeriodVisible();

        // 从 groupcontent 获取规则组列表
        List<SceneGroupVO> groups = this.getGroups();
        // Groups are sorted by index because the JSON list keeps insertion order, and addGroup
        // appends at the end.
        List<SceneGroupVO> sortRules =
                groups.stream().sorted(Comparator.comparingInt(SceneGroupVO::getIndex)).collect(Collectors.toList());

        // 若无数据，自动生成默认规则组
        if (sortRules.size() > 0) {
            // A chooseindex of 0 means nothing is selected yet, because group indexes start at 1.
            // For example, groups with indexes 3 and 1 sort to [1, 3], and chooseindex becomes 1.
            int chooseIndex = this.getModel().getDataEntity().getInt("chooseindex");
            if (chooseIndex == 0) {
                this.getModel().setValue("chooseindex", sortRules.get(0).getIndex()); // 默认选中排序第一个
            }
            this.updateRuleAp();
        } else {
            // 没有规则组 生成默认规则组
            SceneGroupVO vo = new SceneGroupVO();
            // The default group gets index 1 and a localized name. It is written to groupcontent
            // before updateRuleAp runs, because updateRuleAp reads the groups from that field
            // again and not from this local list.
            vo.setIndex(1);
            vo.setName(ResManager.getLocaleString("默认规则", "SWCPayRollSceneEdit_1", "swc-hsas-formplugin"));
            groups.add(vo);
            this.getModel().setValue("chooseindex", vo.getIndex());
            this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
            this.updateRuleAp();
        }
        // Binding writes chooseindex, groupcontent and the grid rows. Resetting the flag keeps
        // these writes from counting as unsaved user changes.
        this.getModel().setDataChanged(false);
        this.lockBizDataCellIfNeeded(null);
    }

    @Override
    public void setView(IFormView view) {
        // Runs every time a view is attached, so the common fields are locked before any data
        // binding.
        super.setView(view);
        // 设置通用字段的锁定状态
        SWCPayRollSceneService.createInstance().lockCommonFields(this.getView());

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        this.lockBizDataCellIfNeeded(null);
        this.getView().updateView("entryentity");
    }

    @Override
    public void initialize() {
        // 按行设置数据时表体不自动新增行
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            pageCache.put("BOS.setRowDataByNumberAutoAddRow", Boolean.FALSE.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData changeData;
        String key = args.getProperty().getName();
        // Returns when the change set is empty or its first element is null, and changeData is
        // assigned inside the condition.
        if (SWCArrayUtils.isEmpty(args.getChangeSet()) || (changeData = args.getChangeSet()[0]) == null) {
            return;
        }

        switch (key) {
            case "org":
            case "country":
                this.clearInfoIfCountryAndOrgChanged(key, changeData);
                break;
            case "attachcondition":
                // The locks are applied again only if at least one row change was handled, but the
                // grid is redrawn in every case.
                boolean update = false;
                for (ChangeData data : args.getChangeSet()) {
                    if (data != null) {
                        update = true;
                        this.updateMultiBizDataEntryViewList(data);
                    }
                }
                if (update) {
                    this.lockBizDataCellIfNeeded(null);
                }
                this.getView().updateView("entryentity");
                break;
            case "lssuepayslip":
                // Boolean.TRUE.equals treats a null new value as false, so the payslip fields are
                // then hidden and cleared.
                Boolean visible = Boolean.TRUE.equals(changeData.getNewValue());
                this.setSalSlipInfoVisible(visible);
                break;
            case "isenableatt":
                this.setMatchAttPeriodVisible();
                break;
            case "aftercaltype":
                this.initSchemeAfterCal(false);
                break;
            case "schemeaftercal":
                this.changeGenbizdataVisible();
                break;
            default:
                break;
        }

        // 薪酬计算方式、考勤规则联动、参与核算数据、计算子集规则 变更 --> 规则组相关对象
        if ("salarycalcstyle".equals(key) || "attachcondition".equals(key) || "calbordermulbd".equals(key)
                || "callistrule".equals(key)) {
            this.setEntryToGroupContent();
        }
    }

    /**
     * Replaces the rules of the group whose index equals chooseindex with one SceneRuleVO per grid
     * row, in row order, and stores the current callistrule id on it. Then the whole list is
     * serialized again. For example, a grid with two rows gives two rules. If no group matches,
     * groupcontent is written back without changes.
     */
    private void setEntryToGroupContent() {
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        // 获取选中规则对象 前端获取 数据最新
        SceneGroupVO group =
                groups.stream().filter(o -> (o.getIndex() == currentRowIndex)).findAny().orElse(null);
        if (group != null) {
            DynamicObject calListRule = this.getModel().getDataEntity().getDynamicObject("callistrule");
            DynamicObjectCollection entryColl =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            // 设置规则项下的属性
            group.setCalListRuleId(calListRule != null ? calListRule.getLong("id") : null);
            List<SceneRuleVO> rules = new ArrayList<>(10);
            for (DynamicObject entry : entryColl) {
                SceneRuleVO rule = new SceneRuleVO();
                rule.setAttachcondition(entry.getString("attachcondition"));
                rule.setCalcstyle(entry.getLong("salarycalcstyle.id"));
                DynamicObjectCollection mulbizItems = entry.getDynamicObjectCollection("calbordermulbd");
                // Rows without a multi-select collection leave bizItems unset on the rule.
                if (mulbizItems != null) {
                    // fbasedataid_id holds the referenced id of each selected business data item.
                    List<Long> bizItems = mulbizItems.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                    rule.setBizItems(bizItems);
                }
                rules.add(rule);
            }
            group.setRules(rules);
        }
        this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()) {
            // Cancels the add operation when org or country is missing. checkFieldInValid has
            // already shown the tip for the first missing field.
            case ADD_SALARY_CAL_STYLE:
                // 新增薪酬核算方式按钮事件
                List<String> fieldList = Arrays.asList("org", "country");
                // 检测国家地区、组织是否有效
                if (this.checkFieldInValid(fieldList)) {
                    args.setCancel(true);
                    break;
                }
                // 打开薪酬核算方式单据列表
                this.openSalaryCalStyleBaseView();
                break;
            case DELETE_ENTRY:
                // 删除缓存数据
                this.deleteCache(args);
                break;
            case "changesave":
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
            case "confirmchangenoaudit":
                // Every save-like operation gets the option variable isDetail set to "true" before
                // it runs.
                OperateOption option = formOperate.getOption();
                option.setVariableValue("isDetail", Boolean.TRUE.toString());
                break;
            case ADD_GROUP: // 添加规则组
                this.showAddGroupForm();
                break;
            case MODIFY_GROUP: // 修改
                this.showModiyGroupForm();
                break;
            case DEL_GROUP: // 删除
                this.delGroup();
            default:
                break;
        }
    }

    /**
     * Opens the group dialog in modal mode with the used indexes, the selected group's name as a
     * JSON string and its index. The result comes back to modifyGroup through the MODIFY_GROUP
     * callback. Nothing opens if chooseindex matches no group.
     */
    private void showModiyGroupForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addrulegroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, MODIFY_GROUP));

        List<SceneGroupVO> groups = this.getGroups();
        // 已用过indexs
        List<Integer> indexs = groups.stream().map(o -> o.getIndex()).collect(Collectors.toList());

        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        SceneGroupVO group =
                groups.stream().filter(o -> (o.getIndex() == currentRowIndex)).findAny().orElse(null);

        if (group == null) {
            return;
        }
        parameter.setCustomParam("indexs", indexs);
        parameter.setCustomParam("name", JSON.toJSONString(group.getName()));
        parameter.setCustomParam("index", group.getIndex());

        this.getView().showForm(parameter);
    }

    private void showAddGroupForm() {
        // Same dialog as for editing, but it gets only the used indexes, and its result goes to
        // addGroup through the ADD_GROUP callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addrulegroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_GROUP));

        List<SceneGroupVO> groups = this.getGroups();
        // 已用过indexs
        List<Integer> indexs = groups.stream().map(o -> o.getIndex()).collect(Collectors.toList());
        parameter.setCustomParam("indexs", indexs);
        this.getView().showForm(parameter);
    }

    private void delGroup() {
        // Refuses to delete the only group. Otherwise it removes the selected group and selects
        // the first remaining group in list order, which can differ from sorted order. For
        // example, a list [5, 2] with 5 selected leaves [2], and chooseindex becomes 2.
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        if (groups.size() == 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("规则分组不允许为空，请至少维护一组规则。",
                            "SWCPayRollSceneEdit_2", "swc-hsas-formplugin", new Object[] {}));
            return;
        }
        // remove item
        groups.removeIf(o -> (o.getIndex() == currentRowIndex));
        this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
        // 0 is written only when removeIf removed every group, which happens only if all of them
        // shared the selected index.
        this.getModel().setValue(KEY_CHOOSEINDEX, groups.size() > 0 ? groups.get(0).getIndex() : 0);
        this.updateRuleAp();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 初始化支持公共取数的对象
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        switch (name) {
            case "calrule":
                // 薪酬核算账套
                List<String> fieldList = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                DynamicObject data = this.getModel().getDataEntity();
                String afterCalType = data.getString("aftercaltype");
                QFilter afterCalTypeFilter = null;
                // Any aftercaltype other than "1", including an empty value, filters the accounts
                // on "2".
                if ("1".equals(afterCalType)) {
                    afterCalTypeFilter = new QFilter("aftercaltype", "=", "1");
                } else {
                    afterCalTypeFilter = new QFilter("aftercaltype", "=", "2");
                }
                QFilter filter =
                        sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                beforeF7SelectEvent.addCustomQFilter(filter);
                beforeF7SelectEvent.addCustomQFilter(afterCalTypeFilter);
                break;
            case "periodtype":
            case "salaryslipview":
                // 薪酬期间类型
                // 核算工资条视图
                fieldList = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case "callistview":
            case "callistrule":
                // 计算子集视图 || 计算子集规则
                fieldList = Collections.singletonList("org");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // 不按国家地区过滤
                filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", null, name);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case "calbordermulbd":
                // 计算子集自定义业务数据（按组织+国家地区过滤 && 生成子集 && 非滚动周期）
                fieldList = Arrays.asList("org", "country");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                filter.and("islistgenerate", "=", "1");
                filter.and("cycle", "=", "0");
                // Typed or number-based lookups get the filter directly. A click is cancelled and
                // replaced by openBizDataMultiSelectedView, which applies the same three
                // conditions. Any other source is cancelled.
                if ("getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
                        || "setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())
                        || "setItemByNumber".equals(beforeF7SelectEvent.getSourceMethod())) {
                    beforeF7SelectEvent.addCustomQFilter(filter);
                } else if ("click".equals(beforeF7SelectEvent.getSourceMethod())) {
                    beforeF7SelectEvent.setCancel(true);
                    this.openBizDataMultiSelectedView();
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "schemeaftercal":
            case "genbizdata":
                // 核算后薪酬方案
                fieldList = Collections.singletonList("org");
                if (this.checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                if (SWCStringUtils.equals("schemeaftercal", name)) {
                    filter.and("number", "!=", "1010_S");// 排除内置方案1010_S
                }
                QFilter countryFilter = this.getCountryFilter();
                if (countryFilter == null) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                beforeF7SelectEvent.addCustomQFilter(filter);
                beforeF7SelectEvent.addCustomQFilter(countryFilter);
                break;
            default:
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        this.lockBizDataCellIfNeeded(null);
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // 字段值来源于excel的列数据。key为列字段,value为excel列数据,item.item1为excel的行
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        // 薪酬计算方式不需要处理
        columnMap.remove("salarycalcstyle");
        // key为行号
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        this.getModel().beginInit();
        // 把选择考勤规则项对应的参与核算数据列更新成空
        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {
            // Rows at or beyond the current row count are skipped, since initialize stops new rows
            // from being added automatically.
            if (customColumnEntry.getKey() == null || customColumnEntry.getKey() >= entryEntity.size()) {
                continue;
            }
            Integer index = customColumnEntry.getKey();
            DynamicObject entity = entryEntity.get(index);

            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
            // 若考勤规则项列数据存在，取当前值；否则取entryEntity当前值
            Object attachCond = cellsInCurrRow.get("attachcondition");
            String attachConditionVal;
            if (!(attachCond instanceof String)
                    || (attachConditionVal = ((String)attachCond).trim()).length() == 0) {
                attachConditionVal = entity.getString("attachcondition");
            }
            Boolean hasBizData = "1".equals(attachConditionVal);
            attachConditionVal = hasBizData ? "1" : "0";
            if (!hasBizData) {
                this.getModel().setValue("calbordermulbd", null, index);
                // 移除当前行的参与核算数据列数据
                List<Tuple<Integer, Object>> bizDataTuples = columnMap.get("calbordermulbd");
                if (bizDataTuples != null && !bizDataTuples.isEmpty()) {
                    // item1 of each tuple is the row number, so only this row's pasted business
                    // data is dropped.
                    bizDataTuples.removeIf(bizDataTuple -> (index.equals(bizDataTuple.item1)));
                }
            }
            this.getModel().setValue("attachcondition", attachConditionVal, index);
            this.getView().setEnable(hasBizData, index, new String[] {"calbordermulbd"});
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        this.lockBizDataCellIfNeeded(null);
        // 移除考勤规则项列数据，否则考勤规则项列会设置对应的值
        columnMap.remove("attachcondition");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_salarycalcstyle":
                // 重置薪酬核算方式
                this.updateEntryEntity(returnData);
                break;
            case "hsbs_bizitem":
                if (returnData instanceof ListSelectedRowCollection) {
                    // 多选，返回的是：ListSelectedRowCollection
                    ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
                    // Written without a row index. openBizDataMultiSelectedView made the focused
                    // row the current entry row before the list opened.
                    this.getView().getModel().setValue("calbordermulbd", collection.getPrimaryKeyValues());
                }
                break;
            case ADD_GROUP: // 添加规则组
                // The dialog result is expected to carry "name" as an OrmLocaleValue and "index"
                // as an Integer.
                this.addGroup((Map)returnData);
                break;
            case MODIFY_GROUP:
                this.modifyGroup((Map)returnData);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case DELETE_ENTRY:
                this.setEntryToGroupContent();
                break;
            case "changesave":
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
            case "confirmchangenoaudit":
                // 保存后仍需要刷新界面
                this.updateRuleAp();
                break;
            default:
        }
    }

    private void modifyGroup(Map groupData) {
        // The name is copied into a new LocaleString. Both name and index are set on the group
        // that matches chooseindex, and chooseindex then follows the new index. For example,
        // editing group 2 and getting back index 4 makes the panel key rulegroupsap_4, which is
        // the one shown as selected.
        OrmLocaleValue localName = (OrmLocaleValue)groupData.get("name");
        LocaleString name = new LocaleString();
        name.putAll(localName);
        Integer index = (Integer)groupData.get("index");

        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        SceneGroupVO group =
                groups.stream().filter(o -> (o.getIndex() == currentRowIndex)).findAny().orElse(null);
        // 修改内容
        if (group != null) {
            group.setName(name);
            group.setIndex(index);
            // 选中
            this.getModel().setValue("chooseindex", index);
            this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
            // 刷新页面
            this.updateRuleAp();
        }
    }

    private void addGroup(Map groupData) {
        // 新增项
        OrmLocaleValue localName = (OrmLocaleValue)groupData.get("name");
        LocaleString name = new LocaleString();
        name.putAll(localName);
        Integer index = (Integer)groupData.get("index");

        List<SceneGroupVO> groups = this.getGroups();
        SceneGroupVO group = new SceneGroupVO();
        group.setName(name);
        group.setIndex(index);
        group.setRules(new ArrayList<>(10));
        // add item
        groups.add(group);
        this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
        // 选中index
        this.getModel().setValue("chooseindex", index);
        // 刷新页面
        this.updateRuleAp();
    }

    /**
     * Builds the rulegroupsap container as metadata: one row panel per group in ascending index
     * order. The selected group gets a left theme border, theme-colored text and a white
     * background, and its rules are loaded into the model. The built control then replaces the
     * client container through updateControlMetadata.
     */
    private void updateRuleAp() {
        FlexPanelAp rulegroupsap = new FlexPanelAp();
        rulegroupsap.setKey("rulegroupsap");
        rulegroupsap.setDirection("column");
        rulegroupsap.setJustifyContent("flex-start");
        rulegroupsap.setAlignItems("stretch");
        rulegroupsap.setGrow(0);
        rulegroupsap.setWrap(false);

        List<SceneGroupVO> groups = this.getGroups();
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        // 按index升序
        List<SceneGroupVO> sortRules =
                groups.stream().sorted(Comparator.comparingInt(SceneGroupVO::getIndex)).collect(Collectors.toList());

        for (SceneGroupVO rule : sortRules) {
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setGrow(0);
            // click and onGetControl read the index back from this key with split("_")[1]. For
            // example, "rulegroupsap_3" gives 3.
            panelAp.setKey(("rulegroupsap_" + rule.getIndex()));
            panelAp.setHeight(new LocaleString("50px"));
            panelAp.setDirection("row");
            panelAp.setWrap(false);
            panelAp.setShrink(0);
            panelAp.setJustifyContent("flex-start");
            panelAp.setAlignItems("center");
            panelAp.setClickable(true);

            // border
            Style style = new Style();
            Border border = new Border();
            String borderStyle = "1px_solid_#e5e5e5";
            border.setRight(borderStyle);
            border.setBottom(borderStyle);
            style.setBorder(border);
            Padding padding = new Padding();
            padding.setLeft("20px");
            style.setPadding(padding);
            panelAp.setStyle(style);

            LabelAp labelAp = new LabelAp();
            labelAp.setName(rule.getName());
            labelAp.setKey(("rulegroupname_" + rule.getIndex()));
            panelAp.getItems().add(labelAp);
            panelAp.setBackColor("#f5f5f5");
            if (currentRowIndex == rule.getIndex()) {
                border.setLeft("3px_solid_themeColor");
                // Clearing the right border leaves the selected panel open toward the content
                // side.
                border.setRight("");
                labelAp.setForeColor("themeColor");
                panelAp.setBackColor("#ffffff");

                // 更新rule对应的内容
                IFormView curView = this.getView();
                AbstractFormDataModel model = (AbstractFormDataModel)curView.getModel();
                // Old rows and callistrule are cleared first, so a group without a stored rule id
                // or rules shows an empty grid.
                model.beginInit();
                model.deleteEntryData("entryentity");
                model.setValue("callistrule", null);
                // 判断是否已经设置了计算子集规则
                Long calListRuleId = rule.getCalListRuleId();

                if (calListRuleId != null) {
                    this.getModel().setValue("callistrule", calListRuleId);
                }
                TableValueSetter setter = new TableValueSetter();
                setter.addField("salarycalcstyle");
                setter.addField("attachcondition");
                List<SceneRuleVO> rules = rule.getRules();
                if (rules != null) {
                    for (SceneRuleVO sceneRuleVO : rules) {
                        setter.addRow(new Object[] {sceneRuleVO.getCalcstyle(), sceneRuleVO.getAttachcondition()});
                    }
                    model.batchCreateNewEntryRow("entryentity", setter);
                    // Row i matches rule i because the grid was emptied and the batch rows were
                    // created in rule order.
                    for (int i = 0; i < rules.size(); i++) {
                        model.setValue("calbordermulbd", rules.get(i).getBizItems().toArray(), i);
                    }
                }

                model.endInit();
                this.getView().updateView("entryentity");
                this.getView().updateView("callistrule");
            }
            rulegroupsap.getItems().add(panelAp);
        }
        this.getView().updateControlMetadata("rulegroupsap", rulegroupsap.createControl());
    }

    /**
     * Shows a tip and returns null when country is empty, and the caller then cancels the lookup.
     * Otherwise it matches the country id, or any record whose areatype is "1".
     */
    private QFilter getCountryFilter() {
        DynamicObject country = (DynamicObject)this.getModel().getValue("country");
        if (country == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先维护国家/地区。", "SWCPayRollSceneEdit_0",
                            "swc-hsas-formplugin", new Object[] {}));
            return null;
        }
        QFilter filter = new QFilter("country", "=", country.getLong("id"));
        filter.or(new QFilter("areatype", "=", "1"));
        return filter;
    }

    /**
     * 初始化核算后薪酬方案，交互后续处理
     * 
     * @param init 初始化标识
     */
    private void initSchemeAfterCal(boolean init) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String afterCalType = dataEntity.getString("aftercaltype");
        // 本期核算
        if (SWCStringUtils.equals("1", afterCalType)) {
            // 设置默认核算后薪酬方案
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            Long schemeAfterCal = sceneService.getDefaultSchemeAfterCal();
            this.getModel().setValue("schemeaftercal", schemeAfterCal);
            // 默认是内置方案不可编辑
            this.getView().setEnable(false, new String[] {"schemeaftercal"});
            // 设置是否生成业务数据
            this.changeGenbizdataVisible(schemeAfterCal);
            // 工资条信息面板可见
            this.getView().setVisible(true, new String[] {"salslipflex"});
        } else {
            // The id is read before the scheme may be cleared below. If it is 0,
            // changeGenbizdataVisible returns without changing visibility.
            long schemeAfterCalId = dataEntity.getLong("schemeaftercal.id");
            if (!init) {
                // 核算后薪酬方案
                this.getModel().setValue("schemeaftercal", null);
            }
            // 设置是否生成业务数据
            this.changeGenbizdataVisible(schemeAfterCalId);
            this.getView().setEnable(true, new String[] {"schemeaftercal"});
            // 工资条信息面板不可见
            this.getView().setVisible(false, new String[] {"salslipflex"});
            // 不发放工资条
            this.getModel().setValue("lssuepayslip", false);
            // 其他关联值置为空
            this.getModel().setValue("releasesalaryslip", null);
            this.getModel().setValue("salaryslipview", null);
        }
        if (!init) {
            // 清空薪酬核算账套
            this.getModel().setValue("calrule", null);
        }
        this.getView().updateView("schemeaftercal");
    }

    /**
     * 设置生成业务数据字段可见性
     * 
     * @param schemeAfterCal 核算后薪酬方案
     */
    private void changeGenbizdataVisible(Long schemeAfterCal) {
        if (schemeAfterCal == 0) {
            return;
        }
        // 初始化支持公共取数的对象
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        // 核算后薪酬方案
        DynamicObject schemeAfterCalObj = sceneService.getSchemeAfterCalObjById(schemeAfterCal);
        if (schemeAfterCalObj.getBoolean("genbizdata")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"genbizdata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"genbizdata"});
        }

    }

    /**
     * Reads the flag from the scheme already referenced on the data entity, so no lookup by id is
     * needed after the user picks a scheme.
     */
    private void changeGenbizdataVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean genBizdata = dataEntity.getBoolean("schemeaftercal.genbizdata");
        if (genBizdata) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"genbizdata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"genbizdata"});
        }
    }

    /**
     * 检测国家地区或者组织是否发生了变化，如果发生了变化，清除部分数据
     * 
     * @param propName 属性名称
     * @param changeData 改变后的值
     */
    private void clearInfoIfCountryAndOrgChanged(String propName, ChangeData changeData) {
        // Goes on unless both values are non-null with equal ids, so setting or clearing the field
        // also resets. An org change also clears callistrule, callistview and the rule id of every
        // group. Both cases clear the common data and the rules of every group, save groupcontent
        // and refresh the whole view.
        DynamicObject newDyObj, oldDyObj;
        if ((newDyObj = (DynamicObject)changeData.getNewValue()) == null
                || (oldDyObj = (DynamicObject)changeData.getOldValue()) == null
                || newDyObj.getLong("id") != oldDyObj.getLong("id")) {
            List<SceneGroupVO> groups = this.getGroups();
            if ("org".equals(propName)) {
                // 清空依赖组织的值
                IDataModel model = this.getModel();
                model.setValue("callistrule", null);
                model.setValue("callistview", null);
                if (groups != null) {
                    groups.forEach(groupVO -> groupVO.setCalListRuleId(null));
                }
            }
            // 清空依赖国家地区和组织的数据
            this.clearCommonData(groups);
            this.getModel().setValue("groupcontent", JSON.toJSONString(groups));
            this.getView().updateView();
        }
    }

    /**
     * 设置考勤期间可见性
     */
    private void setMatchAttPeriodVisible() {
        // The attendance period is shown, and must be filled, only while isenableatt is checked.
        Boolean enableAtt = (Boolean)this.getModel().getValue("isenableatt");
        this.getView().setVisible(enableAtt, new String[] {"matchattperiod"});
        FieldEdit matchAttPeriodItem = this.getControl("matchattperiod");
        matchAttPeriodItem.setMustInput(enableAtt);
    }

    /**
     * 判断字段是否有效/是否已经填写
     * 
     * @param fieldList 属性名称
     * @return 是否有效
     */
    private boolean checkFieldInValid(List<String> fieldList) {
        // Returns true when a field is missing, and an empty list also counts as missing. A field
        // is missing when it is null or a DynamicObject with id 0. The check stops at the first
        // missing field and shows its tip. For example, org filled and country null gives the
        // country tip and true.
        if (SWCListUtils.isEmpty(fieldList)) {
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String field : fieldList) {
            Object dyObj;
            boolean hasInputted = (dyObj = dataEntity.get(field)) == null
                    || (dyObj instanceof DynamicObject) && ((DynamicObject)dyObj).getLong("id") == 0L;
            if (hasInputted) {
                this.showMustInputInfoForPointKey(field);
                return true;
            }
        }
        return false;
    }

    /**
     * 更新多业务数据参与核算
     * 
     * @param changeData 改变数据
     */
    private void updateMultiBizDataEntryViewList(ChangeData changeData) {
        // Any new value other than "0" puts back the cached business data. "0" caches the row's
        // business data and clears it.
        DynamicObject dynamicObject =
                this.getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
        // 考勤规则项不为0时可维护参与核算数据
        Boolean enable = !"0".equals(changeData.getNewValue());
        if (enable) {
            // 把上次维护的内容放进去
            this.putLastValueIfExists(dynamicObject, changeData.getRowIndex());
        } else {
            // 灰化清除业务数据
            this.clearBizDataIfLocked(dynamicObject);
        }
    }

    /**
     * put上一次数据
     */
    private void putLastValueIfExists(DynamicObject currDyObj, int currRowIndex) {
        // 缓存上次内容
        String lastBizDataJson = this.getView().getPageCache()
                .get(CACHE_BIZ_DATA_ID_SET + "," + currDyObj.getLong("salarycalcstyle.id"));
        if (lastBizDataJson == null) {
            return;
        }
        // 把上次内容放进去
        DynamicObjectCollection multiBizDataColl = (DynamicObjectCollection)this.getModel()
                .getEntryRowEntity("entryentity", currRowIndex).getDynamicObjectCollection("calbordermulbd");
        // Clearing first makes the cached ids replace the current items rather than add to them.
        multiBizDataColl.clear();
        JSONArray bizDataIdJsonArr =
                (JSONArray)JSON.parseObject(lastBizDataJson).get(CACHE_BIZ_DATA_ID_SET);
        bizDataIdJsonArr.forEach(bizDataId -> {
            multiBizDataColl.addNew().set("fbasedataid_id", bizDataId);
        });
    }

    /**
     * 参与核算数据 当考勤规则项不为1，锁定单元格
     *
     * @param needLockRows 需要锁住的行
     */
    private void lockBizDataCellIfNeeded(int[] needLockRows) {
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel()
                .getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            int seq = entry.getInt("seq") - 1;
            // 考勤规则项为1时参与核算数据可编辑
            Boolean enable = "1".equals(entry.getString("attachcondition"));
            this.getView().setEnable(enable, seq, new String[] {"calbordermulbd"});
        }
    }

    /**
     * 返回 参与核算数据 当考勤规则项为0的行数
     *
     * @return 需要锁住的行
     */
    private int[] needLockRows() {
        // Returns the zero-based indexes of rows whose attachcondition is "0", or null for an
        // empty grid. For example, seq 1 with "1" and seq 2 with "0" give [1].
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }
        return entryEntity.stream()
                .filter(dyObj -> ("0".equals(dyObj.getString("attachcondition"))))
                .mapToInt(dyObj -> dyObj.getInt("seq") - 1).toArray();
    }

    /**
     * 清空并缓存 参与核算业务数据 业务数据
     *
     * @param currDyObj 当前行对象
     */
    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        // Ids are put in a set, so duplicates collapse and order is lost. Two rows with the same
        // calculation style id share one cache key, and the later write wins. The field is set to
        // null only after caching.
        if (currDyObj == null) {
            return;
        }
        DynamicObjectCollection multiBizDataColl =
                currDyObj.getDynamicObjectCollection("calbordermulbd");
        if (SWCListUtils.isEmpty(multiBizDataColl)) {
            return;
        }
        Set<Long> bizDataIdSet = multiBizDataColl.stream()
                .map(bizData -> bizData.getString("fbasedataid_id")).map(Long::valueOf).collect(Collectors.toSet());
        // 以json字符串的形式放到pageCache里
        JSONObject bizDataJson = new JSONObject();
        bizDataJson.put(CACHE_BIZ_DATA_ID_SET, bizDataIdSet);
        this.getView().getPageCache()
                .put(CACHE_BIZ_DATA_ID_SET + "," + currDyObj.getLong("salarycalcstyle.id"), bizDataJson.toJSONString());
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * 清空依赖国家地区和组织的数据
     */
    private void clearCommonData(List<SceneGroupVO> groups) {
        // The grid rows are deleted and every group's rules are replaced with an empty list. The
        // caller writes the changed groups back to groupcontent.
        IDataModel model = this.getModel();
        model.setValue("periodtype", null);
        model.setValue("calrule", null);
        model.setValue("salaryslipview", null);
        model.setValue("schemeaftercal", null);
        model.setValue("genbizdata", null);
        model.deleteEntryData("entryentity");
        if (groups != null) {
            for (SceneGroupVO group : groups) {
                group.setRules(new ArrayList<>(10));
            }
        }
    }

    /**
     * 获取必填属性异常信息
     *
     * @param fieldKey comboBox or ReferenceEdit 对象
     */
    private void showMustInputInfoForPointKey(String fieldKey) {
        // The message comes from the PayRollSceneErrorInfo map. A field that is not in the map
        // shows no tip, but checkFieldInValid still reports it as missing.
        String errMsg;
        Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
        if (SWCStringUtils.isNotEmpty(fieldKey) && (errMsg = errMsgMap.get(fieldKey)) != null) {
            this.getView().showTipNotification(errMsg);
        }
    }

    /**
     * 打开 薪酬核算方式单据列表
     */
    private void openSalaryCalStyleBaseView() {
        // Makes the focused row current and opens a multi-select list of calculation styles,
        // filtered like the lookups and limited to salarycalstyle "1". Styles already in the grid
        // are preselected. The selection comes back to updateEntryEntity through the
        // hsas_salarycalcstyle callback.
        int currRowIndex =
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity")
                        .getFocusRow();
        this.getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));
        QFilter filter =
                SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(), "org",
                        "country", "salarycalcstyle");
        filter.and("salarycalstyle", "=", "1");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        Object[] selectedSalaryCalStyleIdArr = this.getSelectedSalaryCalStyleIdArr();
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已经选择的薪酬核算方式id,用于初始化已选择数据
     *
     * @return object
     */
    private Object[] getSelectedSalaryCalStyleIdArr() {
        // Returns null for an empty grid. Otherwise it keeps only the grid's style ids that still
        // pass the same filter as the list, so preselection matches the rows the list can show.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }
        List<Long> salaryCalStyleList = entryEntity.stream()
                .map(dyObj -> dyObj.getLong("salarycalcstyle.id")).collect(Collectors.toList());
        QFilter filter =
                SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(), "org",
                        "country", "salarycalcstyle");
        filter.and("salarycalstyle", "=", "1");
        filter.and("id", "in", salaryCalStyleList);
        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);
    }

    /**
     * 删除上次缓存内容
     *
     * @param args 操作参数
     */
    private void deleteCache(BeforeDoOperationEventArgs args) {
        // Each selected row's business data is cached and cleared before the delete runs. Nothing
        // happens when no row is selected.
        int[] selectedRows =
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity")
                        .getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        for (int selectRow : selectedRows) {
            this.clearBizDataIfLocked(this.getModel().getEntryRowEntity("entryentity", selectRow));
        }
    }

    /**
     * 根据选择的薪酬核算方式更新分录
     *
     * @param returnData 选择结果
     */
    private void updateEntryEntity(Object returnData) {
        // Matches the grid against the selection. Rows whose style was dropped are cached and
        // removed, and matched ids are taken off the list, so only new ids remain. For example,
        // grid [A, B] and selection [B, C] give grid [B, C], with C's attachcondition set to "0".
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)returnData;
        List<Long> newSalaryCalStyleIdList =
                listSelectedRowCollection.stream().map(pkId -> (Long)pkId.getPrimaryKeyValue())
                        .collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                this.clearBizDataIfLocked(entryDyObj);
                iterator.remove();
            } else {
                // The primitive long is boxed to Long, so this removes by value, not by position.
                newSalaryCalStyleIdList.remove(oldSalaryCalStyleId);
            }
        }
        // 保留的行在前，新选择的行在后，重新组装分录数据
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        // Kept rows are copied into the setter with their own values, including their business
        // data collections, before deleteEntryData removes them.
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            lastDyObj.getString("attachcondition");
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);
            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);
            index++;
        }
        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            vs.set("attachcondition", "0", index);
            index++;
        }
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        this.lockBizDataCellIfNeeded(null);
        model.endInit();
        // The rebuilt rows are copied into the selected group, so switching groups keeps the new
        // selection.
        this.setEntryToGroupContent();
        this.getView().updateView();
    }

    /**
     * 多选业务数据
     */
    private void openBizDataMultiSelectedView() {
        // Makes the clicked row current so the result in closedCallBack lands on it. The list uses
        // the same filter as the typed lookup, and the row's current items are preselected.
        int currClickRowIndex =
                ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).getEntryState("entryentity")
                        .getFocusRow();
        this.getModel().setEntryCurrentRowIndex("entryentity", currClickRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_bizitem", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_bizitem"));
        QFilter filter =
                SWCPayRollSceneService.createInstance().getCommonQFilter(this.getModel().getDataEntity(), "org",
                        "country", "calbordermulbd");
        filter.and("islistgenerate", "=", "1");
        filter.and("cycle", "=", "0");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // 把已选的回填
        DynamicObject calBorderEntity =
                this.getModel().getEntryRowEntity("entryentity", currClickRowIndex);
        DynamicObjectCollection multiBizDataColl =
                calBorderEntity.getDynamicObjectCollection("calbordermulbd");
        if (!SWCListUtils.isEmpty(multiBizDataColl)) {
            Object[] bizDataItems = multiBizDataColl.stream()
                    .map(bizData -> bizData.getLong("fbasedataid_id")).toArray();
            showParameter.setSelectedRows(bizDataItems);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Visibility and enable state change together. Hiding also clears both values under beginInit
     * and endInit, then redraws both fields.
     */
    private void setSalSlipInfoVisible(Boolean visible) {
        this.getView().setVisible(visible, new String[] {"releasesalaryslip", "salaryslipview"});
        this.getView().setEnable(visible, new String[] {"releasesalaryslip", "salaryslipview"});
        if (!visible) {
            this.getModel().beginInit();
            this.getModel().setValue("releasesalaryslip", null);
            this.getModel().setValue("salaryslipview", null);
            this.getModel().endInit();
            this.getView().updateView("releasesalaryslip");
            this.getView().updateView("salaryslipview");
        }
    }

    /**
     * 是否启用了 融合考勤参数，且方案为方案一或方案二
     *
     * @return true 启用了
     */
    private boolean isEnableWtcInte() {
        // True only when the wtcinte parameter has enableWtcInte set and a scheme equal to
        // FIELD_SCHEME_ONE or FIELD_SCHEME_TWO. A missing scheme defaults to FIELD_SCHEME_THREE,
        // which gives false. A null map also gives false.
        Map<String, Object> paramMap =
                SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean)paramMap.get("enableWtcInte");
            Integer scheme =
                    (Integer)paramMap.getOrDefault("scheme",
                            WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)
                    || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (key.contains("rulegroupsap_")) {
            // For example, "rulegroupsap_4" splits into ["rulegroupsap", "4"], so clickIndex is 4.
            int clickIndex = Integer.parseInt(key.split("_")[1]);
            int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
            if (clickIndex == currentRowIndex) {
                return;
            }
            this.getModel().setValue(KEY_CHOOSEINDEX, clickIndex);
            this.updateRuleAp();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (SWCStringUtils.isNotEmpty(key) && key.contains("rulegroupsap_")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(SWCPayRollSceneEdit.this);
            e.setControl(container);
        }
    }

    /**
     * Parses groupcontent again on every call, so each caller gets its own list. Changes last only
     * after they are written back to groupcontent. An empty field gives an empty list.
     */
    private List<SceneGroupVO> getGroups() {
        String groupcontent = this.getModel().getDataEntity().getString(KEY_GROUPCONTENT);
        if (SWCStringUtils.isEmpty(groupcontent)) {
            return new ArrayList<>(10);
        }
        return JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true),
                Arrays.asList("chooseindex", "callistrule", "entryentity"), BizChangedHelper.OperateEnum.DELETE);// 主表3个字段
        DynamicObjectCollection entryColl = (DynamicObjectCollection)this.getModel()
                .getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryColl != null) {
            for (DynamicObject entry : entryColl) {
                BizChangedHelper.operateBizChangedSet(entry,
                        Arrays.asList("salarycalcstyle", "calbordermulbd", "attachcondition"), BizChangedHelper.OperateEnum.DELETE);
                DynamicObjectCollection bizDatas =
                        entry.getDynamicObjectCollection("calbordermulbd");
                if (bizDatas != null) {
                    bizDatas.forEach(o -> o.getDataEntityState().setBizChanged(false));
                }
            }
        }
        this.getModel().getDataEntity(true).getDataEntityState().setRemovedItems(false);
    }
}
