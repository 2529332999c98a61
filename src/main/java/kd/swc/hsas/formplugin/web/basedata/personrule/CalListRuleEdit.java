/*
 * Edits a name-list scope rule whose conditions live as JSON in the "rulecontent" field and are
 * shown and edited by the custom control "customcontrolap", which this plugin drives through
 * partial data maps passed to setData. After binding, the toolbar is rebuilt once per request
 * trace id, and the control gets the rule JSON, comparison operators per value type, a field tree
 * built from hsbs_callistfieldcfg rows, localized labels and a VIEW or EDIT page state. Custom
 * events from the control write the rule JSON back, open F7 pickers whose close callback carries
 * the condition row index, or open an expression viewer. The rule JSON is checked before save,
 * submit, change and trial-run operations, and the control's page state is switched after submit,
 * audit, confirm change or unsubmit succeeds.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.swc.hsas.business.callistrule.CalListRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.RuleParamTypeEnum;
import kd.swc.hsbp.common.util.RuleTypeOperatorsUtils;
import kd.swc.hsbp.common.util.RuleValidateUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.common.vo.RuleValidateInfo;

/**
 * 功能说明:名单范围规则
 */
public class CalListRuleEdit extends HRBaseDataCommonEdit {
    /**
     * Prefix of the close callback id for parameter pickers; openParamF7 appends the row index and
     * closedCallBack strips the prefix again, so "openConditionParamF7CallBack3" yields index "3".
     */
    private static final String OPEN_F7_CALLBACK = "openConditionParamF7CallBack";
    /**
     * 更新条件事件名
     */
    private static final String UPDATE_CONDITION_EVENT_NAME = "setValue";
    /**
     * Event names sent by the custom control; customEvent compares against these and ignores any
     * other name.
     */
    private static final String OPEN_DYNAMIC_OBJECT_F7_EVENT_NAME = "openParamF7";
    private static final String INIT_CONTROL_DATA_EVENT_NAME = "initConditionControlDataEvent";
    private static final String OPEN_EXPRESS_VIEW_EVENT_NAME = "openExpressView";
    private static final String KEY_RULECONTENT = "rulecontent";
    /**
     * Operation key of the trial-run button; addBtn sets the same literal on the button,
     * beforeDoOperation validates before it runs and afterDoOperation opens the preview for it.
     */
    private static final String OP_PRERUN = "donothing_prerun";

    @Override
    public void afterBindData(EventObject e) {
        // The toolbar is rebuilt on every bind, but the page-cache flag inside addBtn limits the
        // change to once per trace id.
        this.addBtn();
        super.afterBindData(e);
        // On history pages the org and number fields are locked even when the rest of the form is
        // editable.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"org","number"});
        }
        // Runs after the parent binding so the control is filled from the rule JSON of the loaded
        // record.
        this.initConditionControlDataEvent();
    }

    /**
     * The flag key combines the request trace id with "_addBtn", so afterBindData and
     * afterDoOperation in the same request change the toolbar only once, while a request with
     * another trace id rebuilds it. The old buttons are deleted before the new ones are added, so
     * a rebuild never leaves two controls with the same key.
     */
    private void addBtn() {
        String traceId = RequestContext.get().getTraceId();
        String cache = this.getPageCache().get(traceId + "_addBtn");
        if (SWCStringUtils.isEmpty(cache)) {
            Container toolBar = (Container) this.getView().getControl("tbmain");
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclosehis"});
            // Removes the stock history close button and any prerun or exit button added earlier,
            // so addControls below adds exactly one of each.
            toolBar.deleteControls(new String[]{"tblclosehis", "prerun", "bar_close", "tblclosehisnew"});
            List<Map<String, Object>> items = new ArrayList<>(10);
            BarItemAp preBtn = new BarItemAp();
            preBtn.setKey("prerun");
            preBtn.setName(new LocaleString(ResManager.loadKDString("名单试运行",
                    "CalListRuleEdit_25", "swc-hsas-formplugin")));
            // Must match OP_PRERUN, or the validation and preview branches for the trial run would
            // never be reached.
            preBtn.setOperationKey("donothing_prerun");
            items.add(preBtn.createControl());
            BarItemAp closeBtn = new BarItemAp();
            closeBtn.setKey("tblclosehisnew");
            closeBtn.setName(new LocaleString(ResManager.loadKDString("退出",
                    "CalListRuleEdit_24", "swc-hsas-formplugin")));
            // The exit button reuses the standard close operation rather than a key of its own.
            closeBtn.setOperationKey("close");
            items.add(closeBtn.createControl());
            toolBar.addControls(items);
            this.getPageCache().put(traceId + "_addBtn", "1");
        }
    }

    /**
     * Labels for the custom control, sent under the "text" key at init; keys such as
     * "FitAllCondition" and "CustomCondition" are what the control looks up, so renaming one
     * leaves that label blank on screen.
     */
    private Map<String, String> getCusControlLangMap() {
        Map<String, String> langMap = new HashMap<>(16);
        langMap.put("conditionParamTh",
                ResManager.loadKDString("入参字段", "CalListRuleEdit_3", "swc-hsas-formplugin"));
        langMap.put("comparisonOptTh",
                ResManager.loadKDString("判断条件", "CalListRuleEdit_4", "swc-hsas-formplugin"));
        langMap.put("valueTypeTh",
                ResManager.loadKDString("比较值类型", "CalListRuleEdit_5", "swc-hsas-formplugin"));
        langMap.put("valueTh", ResManager.loadKDString("比较值", "CalListRuleEdit_6", "swc-hsas-formplugin"));
        langMap.put("param", ResManager.loadKDString("参数", "CalListRuleEdit_7", "swc-hsas-formplugin"));
        langMap.put("value", ResManager.loadKDString("值", "CalListRuleEdit_8", "swc-hsas-formplugin"));
        langMap.put("yes", ResManager.loadKDString("是", "CalListRuleEdit_9", "swc-hsas-formplugin"));
        langMap.put("no", ResManager.loadKDString("否", "CalListRuleEdit_10", "swc-hsas-formplugin"));
        langMap.put("addCondition",
                ResManager.loadKDString("添加条件", "CalListRuleEdit_11", "swc-hsas-formplugin"));
        langMap.put("expressTitle",
                ResManager.loadKDString("条件逻辑：", "CalListRuleEdit_12", "swc-hsas-formplugin"));
        langMap.put("and", ResManager.loadKDString("并且", "CalListRuleEdit_13", "swc-hsas-formplugin"));
        langMap.put("or", ResManager.loadKDString("或者", "CalListRuleEdit_14", "swc-hsas-formplugin"));
        langMap.put("FitAllCondition",
                ResManager.loadKDString("满足所有条件（并且）", "CalListRuleEdit_15", "swc-hsas-formplugin"));
        langMap.put("JustFitOne",
                ResManager.loadKDString("满足任意条件（或者）", "CalListRuleEdit_16", "swc-hsas-formplugin"));
        langMap.put("CustomCondition",
                ResManager.loadKDString("自定义逻辑", "CalListRuleEdit_17", "swc-hsas-formplugin"));
        langMap.put("noResults",
                ResManager.loadKDString("无可用的参数", "CalListRuleEdit_21", "swc-hsas-formplugin"));
        return langMap;
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        String event = args.getEventName();
        String eventArgs = args.getEventArgs();
        // The control sends the whole rule JSON; propertyChanged handles changes of this field by
        // refreshing rulecontentshow.
        if (CalListRuleEdit.UPDATE_CONDITION_EVENT_NAME.equals(event)) {
            this.getModel().setValue(CalListRuleEdit.KEY_RULECONTENT, eventArgs);
        } else if (CalListRuleEdit.OPEN_DYNAMIC_OBJECT_F7_EVENT_NAME.equals(event)) {
            // The event args are a JSON object carrying entityNumber, index and isMulti, as read
            // by openParamF7.
            this.openParamF7(this, eventArgs,OPEN_F7_CALLBACK);
        } else if (CalListRuleEdit.OPEN_EXPRESS_VIEW_EVENT_NAME.equals(event)) {
            this.openExpressView();
        } else if (CalListRuleEdit.INIT_CONTROL_DATA_EVENT_NAME.equals(event)) {
            this.initConditionControlDataEvent();
        }
    }

    /**
     * Checks the expression only when a rule exists; with empty content the viewer still opens and
     * receives the empty value as its data. A failed check shows the messages and does not open
     * the viewer.
     */
    public void openExpressView() {
        String value = (String) this.getModel().getValue(CalListRuleEdit.KEY_RULECONTENT);
        if (SWCStringUtils.isNotEmpty(value)) {
            RuleConditionInfo ruleConditionInfo = JSON
                    .parseObject(value, RuleConditionInfo.class);
            RuleValidateInfo ruleValidateInfo = new RuleValidateInfo();
            RuleValidateUtil.validExpression(ruleConditionInfo, ruleValidateInfo);
            if (!ruleValidateInfo.isSuccess()) {
                this.showErrorMsg(ruleValidateInfo);
                return;
            }
        }
        FormShowParameter bill = new FormShowParameter();
        // Opened read-only and modal, with the rule JSON passed under the "data" custom parameter.
        bill.setStatus(OperationStatus.VIEW);
        bill.setFormId("hsbp_ruleexpressview");
        bill.getOpenStyle().setShowType(ShowType.Modal);
        bill.setHasRight(true);
        bill.setCustomParam("data", this.getModel().getValue(CalListRuleEdit.KEY_RULECONTENT));
        bill.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(bill);
    }

    /**
     * One message goes to a notification; any other count, including an empty list, opens the
     * operation-result form listing every message.
     */
    private void showErrorMsg(RuleValidateInfo ruleValidateInfo) {
        List<String> msgList = ruleValidateInfo.getMsgList();
        if (msgList.size() == 1) {
            this.getView().showErrorNotification(msgList.get(0));
        } else {
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("操作失败", "CalListRuleEdit_18", "swc-hsas-formplugin"),
                    ResManager.loadKDString("参数设置校验发现错误。", "CalListRuleEdit_19", "swc-hsas-formplugin"),
                    msgList);
            this.getView().showForm(resultParameter);
        }
    }

    // 解析规则返回规则表达式
    protected Map<String, Object> getConditionExpress(String ruleContent) {
        Map<String, Object> conditionExpress = new HashMap<>();
        if (SWCStringUtils.isNotEmpty(ruleContent)) {
            conditionExpress.put("value", JSON.parseObject(ruleContent, RuleConditionInfo.class)
                    .getConditionExpressStr());
        } else {
            conditionExpress.put("value", "");
        }
        return conditionExpress;
    }

    /**
     * entityNumber has the form "object.field". The field must be a basedata property, and the
     * list shown is the entity that field points to. The picker is modal and reports back to the
     * given plugin under actionId plus the row index.
     */
    private void openParamF7(AbstractFormPlugin plugin, String argsJson, String actionId) {
        Map argsMap = SerializationUtils.fromJsonString(argsJson, Map.class);
        String entityNumber = argsMap.get("entityNumber").toString();
        String index = argsMap.get("index").toString();
        String[] entitys = entityNumber.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entitys[0]);
        BasedataProp property = (BasedataProp) type.getProperty(entitys[1]);
        String entityId = property.getBaseEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

        // The status and enable filters are added only when the target entity has such a property,
        // since filtering on a missing field would not apply.
        DynamicProperty statusProperty = dataEntityType.getProperty("status");
        DynamicProperty enableProperty = dataEntityType.getProperty("enable");

        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityId, false, 0,true);
        if (statusProperty != null) {
            // setFilter sets the status filter first; the enable filter is then appended to the
            // same filter list, so an entity with both fields gets both conditions.
            fsp.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
        }
        if (enableProperty != null) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        }

        // With index "2" the callback id becomes "openConditionParamF7CallBack2", which
        // closedCallBack parses back into "2".
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId + index));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        boolean isMulti = Boolean.parseBoolean(argsMap.get("isMulti").toString());

        if (isMulti) {

            // For multi-select, ids already stored on that condition are preselected. The index is
            // 1-based, so "1" reads conditionList.get(0). A value "101,102" preselects two rows.
            String ruleContent = this.getModel().getDataEntity().getString("rulecontent");
            if (SWCStringUtils.isNotEmpty(ruleContent)) {
                RuleConditionInfo ruleConditionInfo = JSON.parseObject(ruleContent,
                        RuleConditionInfo.class);
                List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
                ConditionInfo conditionInfo = conditionList.get(Integer.parseInt(index) - 1);
                String value = conditionInfo.getValue();

                if (SWCStringUtils.isNotEmpty(value)) {
                    String[] idsStr = value.split(",");
                    fsp.setSelectedRows(idsStr);
                }
            }
            fsp.setMultiSelect(true);
        }

        fsp.setShowTitle(false);
        // Org fields pass their own list parameters to the picker in place of the defaults.
        if (property instanceof OrgProp) {
            Map<String, Object> showFormCustomParams = ((OrgProp) property).getShowFormCustomParams();
            fsp.setCustomParams(showFormCustomParams);
        }
        plugin.getView().showForm(fsp);
    }

    /**
     * Rule content that parses to an object with no conditions is reported as a data error and
     * nothing is sent to the control. Null or empty content parses to null and goes on as a new,
     * empty rule.
     */
    private void initConditionControlDataEvent() {
        String ruleContent = this.getModel().getDataEntity().getString("rulecontent");
        RuleConditionInfo ruleConditionInfo = JSON.parseObject(ruleContent,
                RuleConditionInfo.class);
        if (ruleConditionInfo != null
                && SWCListUtils.isEmpty(ruleConditionInfo.getConditionList())) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据错误", "CalListRuleEdit_20",
                            "swc-hsas-formplugin"));
            return;
        }
        Map<String, Object> data = new HashMap<>(16);
        // The "init" flag marks this as a full payload; the later updates from closedCallBack,
        // propertyChanged and afterDoOperation send only the keys they change.
        data.put("init", "true");
        data.put("value", ruleContent);
        data.put("comparisonOpt", this.getComparisonOperatorsMap());
        String pageState;
        // History pages take the state cached under "pageStatus"; a missing value or "view"
        // becomes "VIEW", and any other cached value is passed on unchanged.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            pageState = this.getPageCache().get("pageStatus");
            if (SWCStringUtils.isEmpty(pageState) || SWCStringUtils.equals(pageState, "view")) {
                pageState = "VIEW";
            }
        } else {
            BillShowParameter formShowParameter = (BillShowParameter) this.getView()
                    .getFormShowParameter();
            BillOperationStatus billStatus = formShowParameter.getBillStatus();
            // A bill in VIEW, SUBMIT or AUDIT status is shown read-only; every other status, such
            // as ADDNEW or EDIT, gives "EDIT".
            pageState = billStatus == BillOperationStatus.VIEW
                    || billStatus == BillOperationStatus.SUBMIT
                    || billStatus == BillOperationStatus.AUDIT ? "VIEW"
                            : "EDIT";
        }
        data.put("pageState", pageState);
        data.put("conditionExpress", this.getConditionExpress(ruleContent));
        data.put("hideButton", Boolean.FALSE);
        // The control starts with one condition row, and its last remaining row shows no delete
        // button.
        data.put("defaultRows", 1);
        data.put("showDeleteOnlyOneRow", Boolean.FALSE);
        // 加载档案字段
        SWCDataServiceHelper fieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // In edit mode only fields flagged as usable by rules are offered. In view mode the
        // always-true filter loads every configured field, so a saved rule that names a field no
        // longer flagged still finds its entry.
        QFilter filter = new QFilter("isusedbyrule", "=", Boolean.TRUE);
        if (SWCStringUtils.equals("VIEW", pageState)) {
            filter = new QFilter("1", "=", 1);
        }

        DynamicObjectCollection configs = fieldHelper.queryOriginalCollection(
                "name,number,type,isusedbyrule,perruleobj.number,perruleobj.name",
                new QFilter[] {filter});
        // 资源国际化
        Map<String, List<DynamicObject>> configGrp = configs.stream()
                .collect(Collectors.groupingBy(config -> config.getString("perruleobj.number")));
        for (Map.Entry<String, List<DynamicObject>> configEntry : configGrp.entrySet()) {
            String entityNumber = configEntry.getKey();
            List<DynamicObject> subConfigs = configEntry.getValue();
            // Each config's name is replaced by the display name of the matching property in the
            // entity metadata, where one exists.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            for (DynamicObject subConfig : subConfigs) {
                String key = subConfig.getString("number");
                // Start and end date on the payroll task object keep their configured names.
                if (SWCStringUtils.equals(entityNumber, "hsas_calpayrolltask")
                    && (SWCStringUtils.equals(key, "startdate")
                    || SWCStringUtils.equals(key, "enddate"))) {
                    continue;
                }
                // Only the first segment of a dotted key is looked up, so a key "a.b" takes the
                // display name of property "a".
                String[] entitys = key.split("\\.");
                DynamicProperty property = dataEntityType.getProperty(entitys[0]);
                if (property != null) {
                    subConfig.set("name", property.getDisplayName());
                }
            }
        }

        // Both the field tree and the value list are built from the renamed configs, so they show
        // the same names.
        data.put("param", getConfigFiledParam(configs));
        data.put("valueParam", getConfigFiledValueParam(configs));
        data.put("text", this.getCusControlLangMap());
        this.updateConditionData(data);
    }

    /**
     * Builds a two-level tree: one node per object display name, each with its field entries. Ids
     * have the form "objectNumber.fieldNumber", for example "obj.field". Fields of hsas_employee
     * and hsas_pernontsprop are filed under the hsas_personhr object's name, so they merge into
     * that group. If no hsas_personhr config is present, personName stays "" and those fields land
     * in a group with an empty name.
     */
    private static List<Map<String, Object>> getConfigFiledParam(DynamicObjectCollection cfgs) {
        Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> groupList = new HashMap<>(16);
        String personName = "";
        for (DynamicObject cfg : cfgs) {
            if (SWCStringUtils.equals(cfg.getString("perruleobj.number"), "hsas_personhr")) {
                personName = cfg.getString("perruleobj.name");
                break;
            }
        }
        for (DynamicObject cfg : cfgs) {
            String type = cfg.getString("type");
            String objName = cfg.getString("perruleobj.name");
            String objNumber = cfg.getString("perruleobj.number");
            // Only the group and label name change; the id and number keep the field's real object
            // number.
            if (SWCStringUtils.equals("hsas_employee", objNumber)
                    || SWCStringUtils.equals("hsas_pernontsprop", objNumber)) {
                objName = personName;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", objNumber + "." + cfg.getString("number"));
            map.put("number", objNumber + "." + cfg.getString("number"));
            map.put("text", objName + '.' + cfg.getString("name"));
            map.put("name", objName + '.' + cfg.getString("name"));
            map.put("type", type);
            if (SWCStringUtils.equals(type, RuleParamTypeEnum.BOOLEAN.getValue())) {
                map.put("enumList", JSON.toJSONString(getBoolean()));
            } else if (SWCStringUtils.equals(type, RuleParamTypeEnum.ENUM.getValue())) {
                // Entity metadata is cached per call in entityTypeMap, so each object number is
                // looked up once.
                MainEntityType entityType = entityTypeMap.get(objNumber);
                if (entityType == null) {
                    entityType =
                            EntityMetadataCache.getDataEntityType(objNumber);
                    entityTypeMap.put(objNumber, entityType);
                }
                ComboProp comboProp = (ComboProp) entityType.getProperty(cfg.getString("number"));
                // An enum field with no matching property is left out of the tree entirely, since
                // it is skipped before being added to a group.
                if (comboProp == null) {
                    continue;
                }
                map.put("enumList", JSON.toJSONString(comboProp.getComboItems()));
            } else if (SWCStringUtils.equals(type, RuleParamTypeEnum.DYNAMICOBJECT.getValue())) {
                MainEntityType entityType = entityTypeMap.get(objNumber);
                if (entityType == null) {
                    entityType =
                            EntityMetadataCache.getDataEntityType(objNumber);
                    entityTypeMap.put(objNumber, entityType);
                }
                BasedataProp comboProp =
                        (BasedataProp) entityType.getProperty(cfg.getString("number"));
                if (comboProp == null) {
                    continue;
                }
                // Basedata fields that point to haos_adminorghr are marked with isadminorg for the
                // control.
                if (SWCStringUtils.equals(comboProp.getBaseEntityId(), "haos_adminorghr")) {
                    map.put("isadminorg", "true");
                }
            }
            List<Map<String, Object>> fieldList = groupList.computeIfAbsent(objName, val -> new ArrayList<>(10));
            fieldList.add(map);
        }
        // Group order follows HashMap iteration, not the order of the config rows.
        List<Map<String, Object>> rootList = new ArrayList<>(groupList.size());
        for (Map.Entry<String, List<Map<String, Object>>> groupListEntry : groupList.entrySet()) {
            String name =  groupListEntry.getKey();
            List<Map<String, Object>> fields =  groupListEntry.getValue();
            Map<String, Object> filedDataMap = new HashMap<>();
            filedDataMap.put("text", name);
            filedDataMap.put("children", fields);
            rootList.add(filedDataMap);
        }
        return rootList;
    }

    /**
     * Fixed yes/no option list for boolean fields, with localized names and the values true and
     * false.
     */
    private static List<Map<String, Object>> getBoolean() {
        List<Map<String, Object>> booleanList = new ArrayList<>();
        Map<String, Object> trueMap = new HashMap<>();
        LocaleString trueString = new LocaleString(
                ResManager.loadKDString("是", "CalListRuleEdit_1", "swc-hsas-formplugin"));
        trueMap.put("name", trueString);
        trueMap.put("value", Boolean.TRUE);
        booleanList.add(trueMap);
        Map<String, Object> falseMap = new HashMap<>();
        LocaleString falseString = new LocaleString(
                ResManager.loadKDString("否", "CalListRuleEdit_2", "swc-hsas-formplugin"));
        falseMap.put("name", falseString);
        falseMap.put("value", Boolean.FALSE);
        booleanList.add(falseMap);
        return booleanList;
    }

    // 加载比较字段
    private static Map<String, List<Map<String, Object>>> getConfigFiledValueParam(
            DynamicObjectCollection cfgs) {
        Map<String, List<Map<String, Object>>> paramMap =
                Maps.newHashMapWithExpectedSize(100);
        for (DynamicObject cfg : cfgs) {
            String objName = cfg.getString("perruleobj.name");
            String type = cfg.getString("type");
            // getOrDefault creates a new list on the first row of each type, and the put below
            // stores it, so later rows of that type append to the same list.
            List<Map<String, Object>> list = paramMap.getOrDefault(type, new ArrayList<Map<String, Object>>(20));
            Map<String, Object> map = new HashMap<>();
            map.put("id", cfg.getString("perruleobj.number") + "." + cfg.get("number"));
            map.put("number", cfg.getString("perruleobj.number") + "." + cfg.get("number"));
            map.put("text", objName + '.' + cfg.getString("name"));
            map.put("name", objName + '.' + cfg.getString("name"));
            map.put("type", type);
            list.add(map);
            paramMap.put(type, list);
        }
        return paramMap;
    }

    /**
     * Passes a data map to the custom control; the payloads here range from the full init map to
     * one or two keys. The timestamp that some callers add makes each of their payloads differ
     * from the previous one.
     */
    private void updateConditionData(Map<String, Object> data) {
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }

    /**
     * Comparison operators keyed by value type, covering boolean, date, string, number, basedata,
     * enum and admin-org types.
     */
    protected Map getComparisonOperatorsMap() {
        Map<String, List> comparisonOperatorsMap = new HashMap<>();
        comparisonOperatorsMap.put(RuleParamTypeEnum.BOOLEAN.getValue(),
                RuleTypeOperatorsUtils.getBooleanComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.DATE.getValue(),
                RuleTypeOperatorsUtils.getDateComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.STRING.getValue(),
                RuleTypeOperatorsUtils.getStringComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.NUMBER.getValue(),
                RuleTypeOperatorsUtils.getNumberComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.DYNAMICOBJECT.getValue(),
                RuleTypeOperatorsUtils.getObjectComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.ENUM.getValue(),
                RuleTypeOperatorsUtils.getEnumComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.ADMINORG.getValue(),
                RuleTypeOperatorsUtils.getAdminOrgComparisonOperators());
        return comparisonOperatorsMap;
    }

    /**
     * 选择参数后添加已选记录
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only pickers opened by openParamF7 are handled here; other close callbacks pass through
        // untouched.
        if (actionId.startsWith(OPEN_F7_CALLBACK)) {
            // 获取当前第几行
            String index = actionId.replace(OPEN_F7_CALLBACK, "");
            // A picker closed without a selection returns null, and that null is still sent as
            // paramValue.
            Map<String, Object> resultMap = this.getF7CallBack(index, event);

            // 更新当前行数据
            Map<String, Object> data = new HashMap<>();
            data.put("paramValue", resultMap);
            data.put("timestamp",System.currentTimeMillis());
            this.updateConditionData(data);
        }
    }

    /**
     * Collects id, name and number of each selected row into three parallel lists in selection
     * order, tagged with the row index so the control knows which condition to update.
     */
    private Map<String, Object> getF7CallBack(String index, ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedCol = (ListSelectedRowCollection) event.getReturnData();
        if (null == selectedCol) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(32);
        List<String> idList = Lists.newArrayListWithExpectedSize(32);
        List<String> nameList = Lists.newArrayListWithExpectedSize(32);
        List<String> numberList = Lists.newArrayListWithExpectedSize(32);
        for (ListSelectedRow select : selectedCol) {
            idList.add(select.getPrimaryKeyValue().toString());
            nameList.add(select.getName());
            numberList.add(select.getNumber());
        }
        resultMap.put("idList", idList);
        resultMap.put("nameList", nameList);
        resultMap.put("numberList", numberList);
        resultMap.put("index", index);
        return resultMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            // The chosen date is sent to the control as a formatted string.
            case "ruledate":
                Date newData = (Date)args.getChangeSet()[0].getNewValue();
                // A cleared value, including the clearing done below, ends here without sending
                // anything.
                if(null == newData){
                    return;
                }
                String data = HRDateTimeUtils.formatDate(newData);
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("date", data);
                dataMap.put("timestamp",System.currentTimeMillis());
                this.updateConditionData(dataMap);
                // The field is cleared so that picking the same date again still counts as a
                // change.
                this.getModel().setValue("ruledate", null);
                break;
            case KEY_RULECONTENT:
                // Keeps the display field rulecontentshow in step with the parameter values of the
                // current rule JSON.
                this.getModel().setValue("rulecontentshow", CalListRuleHelper
                        .getParamValues(this.getModel().getDataEntity().getString(KEY_RULECONTENT)));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 先执行校验，不通过则取消操作
        switch (operateKey) {
            case "save":
            case "submit":
            case "donothing_changehis":
            case "confirmchange":
            case OP_PRERUN:
                if (!args.isCancel()) {
                    String value = (String) this.getModel().getValue(KEY_RULECONTENT);
                    RuleValidateInfo ruleValidateInfo = RuleValidateUtil.validCondition(value);
                    if (!ruleValidateInfo.isSuccess()) {
                        args.setCancel(true);
                        this.showErrorMsg(ruleValidateInfo);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param afterDoOperationEventArgs 操作之后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Operations can refresh the toolbar, so the custom buttons are added again; the
        // page-cache flag keeps this to once per trace id.
        this.addBtn();
        switch (operateKey) {
            case "submit":
            case "audit":
            case "confirmchange":
                // After a successful submit, audit or confirm change the control switches to
                // read-only.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    Map<String, Object> dataMap = new HashMap<>(1);
                    dataMap.put("pageState", "VIEW");
                    this.updateConditionData(dataMap);
                }
                break;
            case "unsubmit":
                // A successful unsubmit makes the conditions editable again.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    Map<String, Object> dataMap = new HashMap<>(1);
                    dataMap.put("pageState", "EDIT");
                    this.updateConditionData(dataMap);
                }
                break;
            // Reached only when beforeDoOperation did not cancel the trial run; the preview form
            // gets the rule JSON as it stands on the data entity.
            case OP_PRERUN:
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_previewpersoncfg");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam(KEY_RULECONTENT,
                        this.getModel().getDataEntity().getString(KEY_RULECONTENT));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 不必检验字段列表
     */
    @Override
    protected List<String> getUnCheckField() {
        // ruledate is a helper field that propertyChanged clears after each pick, so it is
        // excluded from the field checks.
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add("ruledate");
        return uncheckFieldList;
    }
}
