/*
 * Form plugin for editing a salary calculation rule. It keeps an entry grid of salary items, each
 * with a data source, an optional formula and payout, cost-allotment and result-cover flags, plus
 * header fields for area type, country, tax calculation and the total and net salary items. Rows
 * come in through the salary item and formula pickers, through one-click adding of items that
 * formulas depend on, or through a full rebuild when the tax-calculation switch changes;
 * setEntryFieldState then recomputes which cells are editable. Deletion goes through a
 * confirmation form, with the page cache keys "hasCheckDelete", "currentSelectedRow" and
 * "formulaIndexList" carrying state between beforeDeleteRow, that form and deleteEntryData. Save,
 * submit and audit are gated by confirm prompts, and a confirmed answer re-invokes the operation
 * with an option variable that makes beforeDoOperation skip the same check.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.CalRuleHelper;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsas.business.calitem.TaxCalHSASServiceHelper;
import kd.swc.hsas.business.service.CalItemGroupServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算规则编辑插件
 */
public class CalRuleEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(CalRuleEdit.class);

    /**
     * Callback ids compared in confirmCallBack. A Yes answer re-invokes save, submit or audit with
     * the matching *_AFTERCONFIRM option variable set.
     */
    private static final String CALLBACKID_SAVE = "ILOVEYOUBABY";
    private static final String CALLBACKID_SUBMIT = "SORRYYOUAREAGOODMAN";
    private static final String CALLBACKID_AUDIT = "IAMFINE";
    /**
     * Option variable names. When the matching one is present, beforeDoOperation skips the
     * payout-item and no-formula checks, so a confirmed operation does not prompt a second time.
     */
    private static final String SAVE_AFTERCONFIRM = "notfirstsave";
    private static final String SUBMIT_AFTERCONFIRM = "notfirstsubmit";
    private static final String AUDIT_AFTERCONFIRM = "notfirstaudit";

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String CALRULEITEMENTRY = "calruleitementry";
    // 字段
    private static final String FIELD_SALARYITEM = "salaryitem";
    private static final String FIELD_ISPAYOUTITEM = "ispayoutitem";
    private static final String FIELD_ISCOSTALLOT = "iscostallot";
    private static final String FIELD_SALARYITEMTYPE = "salaryitemtype";
    private static final String FIELD_DATASOURCE = "datasource";
    private static final String FIELD_FORMULA = "formula";
    private static final String FIELD_CALITEMGROUP = "calitemgroup";
    private static final String FIELD_OPENTAXCAL = "opentaxcal";
    /**
     * Callback id of the confirm shown when the tax-calculation switch moves between "1" and "0".
     */
    private static final String OPENTAXCAL_CHANGE_EVENT_CALLBACK = "opentaxcalchangecallback";
    private static final String OPERATIONCOLUMN = "operationcolumn";
    private static final String TOTAL_SALARY = "totalsalary";// 总薪资
    private static final String NET_SALARY = "netsalary";// 净薪资
    private static final String ISCONVERT = "isconvert";
    private static final String CUSTOMPRORATIONRULE = "customprorationrule";
    private static final String FIELD_AREATYPE = "areatype";
    private static final String FIELD_COUNTRY = "country";
    /**
     * Callback id of the area-type confirm. The country confirm uses the literal "country" as its
     * id.
     */
    private static final String CALLBACK_AREATYPE = "areaType";

    private static final String FIELD_ALLOWRESULTCOVER = "allowresultcover";

    //字段
    private static final String MOVEENTRYUP = "moveentryup";
    private static final String MOVEENTRYDOWN = "moveentrydown";
    /**
     * Key of the smart-sorting operation. The same string is the close-callback action id of the
     * item-type picker, so closedCallBack routes the picker's result to resetEntitySort.
     */
    private static final String INTELLIGENTSORTING = "donothing_intelligentsorting";
    private static final String AFTERCALTYPE = "aftercaltype";
    /**
     * Same keys as TOTAL_SALARY and NET_SALARY. These two are used for the must-input toggles in
     * addRequired and propertyChanged.
     */
    private static final String TOTALSALARY = "totalsalary";
    private static final String NETSALARY = "netsalary";

    /**
     * 注册事件
     *
     * @param e 事件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(ADVCONTOOLBARAP);
        // One plugin instance handles F7 filtering for five basedata fields, and beforeF7Select
        // branches on the field key.
        BasedataEdit formula = this.getView().getControl(FIELD_FORMULA);
        formula.addBeforeF7SelectListener(this);
        BasedataEdit totalSalaryEdit = this.getView().getControl(TOTAL_SALARY);
        totalSalaryEdit.addBeforeF7SelectListener(this);
        BasedataEdit netSalaryEdit = this.getView().getControl(NET_SALARY);
        netSalaryEdit.addBeforeF7SelectListener(this);
        BasedataEdit salaryItemEdit = this.getView().getControl(FIELD_SALARYITEM);
        salaryItemEdit.addBeforeF7SelectListener(this);
        BasedataEdit prorationRuleEdit = this.getView().getControl(CUSTOMPRORATIONRULE);
        prorationRuleEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 初始化控件
     */
    @Override
    public void initialize() {
        LOGGER.info("start initialize");
        EntryGrid entryGrid = this.getControl("calruleitementry");
        // Runs for each cell while the grid packages row data for the client. calindex is copied
        // from seq so the shown step number follows the row position. For the operation column,
        // every item is hidden on rows that have no formula.
        entryGrid.addPackageDataListener(pkEvent -> {
            pkEvent.getRowData().set("calindex", pkEvent.getRowData().get("seq"));
            if (pkEvent.getSource() instanceof OperationColumn &&
                    OPERATIONCOLUMN.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                DynamicObject formula = pkEvent.getRowData().getDynamicObject(FIELD_FORMULA);
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if (formula == null) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
        LOGGER.info("end initialize");
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        LOGGER.info("start afterLoadData");
        //为分录重新设置序号
        IDataModel dataModel = this.getModel();
        // Renumbers seq as 1..n in row order; for example, loaded seqs 3, 7, 9 become 1, 2, 3.
        // setDataChanged(false) afterwards keeps this renumbering from counting as an unsaved
        // edit.
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        int i = 1;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            dynamicObject.set("seq", i);
            i++;
        }
        this.getModel().setDataChanged(false);
        LOGGER.info("end afterLoadData");
    }

    /**
     * 设置组件状态
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        LOGGER.info("start beforeBindData");
        final String isFirstCopy = "isFirstCopy";
        // Copy handling runs only when the form was opened with the "iscopy" parameter and the
        // page cache does not hold "false" under pageId + "isFirstCopy".
        IPageCache pageCache = this.getPageCache();
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
                && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
            // Rows whose salary item reference is null are marked for removal, and their non-zero
            // entryboid values are kept so the names can be looked up for warnings. Rows with an
            // item are kept for the state refresh below.
            List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
            Set<Long> entityIds = new HashSet(calruleItemEntryColl.size());
            List<Integer> indexList = new ArrayList(calruleItemEntryColl.size());
            for (int i = 0; i < calruleItemEntryColl.size(); i++) {
                DynamicObject dynamicObject = calruleItemEntryColl.get(i);
                if (dynamicObject != null) {
                    DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
                    if (salaryItemObj == null) {
                        long entryBoId = dynamicObject.getLong("entryboid");
                        if (entryBoId != 0) {
                            entityIds.add(entryBoId);
                        }
                        indexList.add(i);
                    } else {
                        salaryItem.add(dynamicObject);
                    }
                }
            }
            if (indexList.size() > 0) {
                IDataModel model = this.getView().getService(IDataModel.class);
                // The indexes are captured before any row is removed and are passed to a single
                // deleteEntryRows call.
                int[] rows = indexList.stream().mapToInt(Integer::intValue).toArray();
                model.deleteEntryRows(CALRULEITEMENTRY, rows);
                this.getView().updateView(CALRULEITEMENTRY);
            }
            if (entityIds.size() > 0) {
                CalItemGroupHelper calItemGroupHelper = new CalItemGroupHelper();
                // Looks up the removed rows by entryboid. Only rows that still return a salary
                // item name produce a warning line. The report then presents the copy as one
                // document copied, with the warnings listed.
                DynamicObject[] calRuleItemEntryInfos = calItemGroupHelper.getCalRuleItemEntryInfos(entityIds);
                List<String> warnMsgList = Arrays.stream(calRuleItemEntryInfos)
                        .filter(param -> param.getString("salaryitem.name") != null)
                        .map(param -> MessageFormat
                                .format(ResManager.loadKDString("{0}：已被禁用，已从当前计算规则中移出。", "CalRuleEdit_30", "swc-hsas-formplugin",
                                        new Object[0]), param.getString("salaryitem.name")))
                        .collect(Collectors.toList());
                if (warnMsgList.size() > 0) {
                    String totalMessage = ResManager.loadKDString("共1个单据，复制成功1张，失败0张。", "CalRuleEdit_31", "swc-hsas-formplugin",
                            new Object[0]);
                    showOperationResult(
                            ResManager.loadKDString("复制计算规则", "CalRuleEdit_32", "swc-hsas-formplugin",
                                    new Object[0]), totalMessage, warnMsgList);
                }
            }
            // After the deletions, the kept rows occupy indexes 0..k-1 in their original order, so
            // a running counter gives each row's current grid index. Example: rows [A, null, B]
            // become [A, B], and B is refreshed at index 1.
            int index = 0;
            for (DynamicObject dynamicObject : salaryItem) {
                setEntryFieldState(dynamicObject, index);
                index++;
            }
        }
        // These two calls run on every bind, not only for copies.
        loadOpenTaxCal();
        addRequired();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String option = (String) customParams.get("option");
        String action = (String) customParams.get("his_action");
        Long boId = (Long) customParams.get("boid");

        // 计算规则已被薪资核算场景引用时，提示“核算后处理类型”需与变更前保持一致
        if (Objects.nonNull(action) && (SWCStringUtils.equals(action, "open_insert_data_page") || SWCStringUtils
                .equals(action, "open_data_page"))) {
            // This check and the history-version check below show the same tip. The history case
            // fires only when "hisversion" is empty.
            List<DynamicObject> payRollScenes = querypayRollScenes(boId);
            if (payRollScenes.size() > 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。", "CalRuleEdit_45", "swc-hsas-formplugin",
                                new Object[0]));
            }
        }

        if (SWCStringUtils.equals(option, "showhisversion")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String hisversion = dataEntity.getString("hisversion");
            if (SWCStringUtils.isEmpty(hisversion)) {
                List<DynamicObject> payRollScenes = querypayRollScenes(boId);
                if (payRollScenes.size() > 0) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。", "CalRuleEdit_45", "swc-hsas-formplugin",
                                    new Object[0]));
                }
            }
        }

        LOGGER.info("end beforeBindData");
    }

    /**
     * 查询引用该计算规则的薪资核算场景
     *
     * @param boId 计算规则id
     * @return 引用该计算规则的薪资核算场景
     */
    private List<DynamicObject> querypayRollScenes(Long boId) {
        // Queries payroll scenes whose calrule.id equals boId and keeps each one unless it has
        // both datastatus "-2" and status "C". A scene with only one of those two values is still
        // kept. The result is an empty list when no scene references the rule.
        List<Object> pkList = new ArrayList(10);
        pkList.add(boId);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        String selectProperties = "name,number,aftercaltype,status,datastatus";
        QFilter pkFilter = new QFilter("calrule.id", "in", pkList);
        QFilter[] filters = new QFilter[] {pkFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);
        // 排除已删除的数据
        for (DynamicObject dynamicObject : query) {
            if (!(dynamicObject.getString("datastatus").equals("-2") && dynamicObject.getString("status").equals("C"))) {
                dynamicObjectList.add(dynamicObject);
            }
        }
        return dynamicObjectList;
    }

    /**
     * Shows opentaxcal and makes it required only when getTaxCalEnable is true, and defaults an
     * empty value to "1". That setValue runs outside beginInit, so it reaches propertyChanged.
     * openTaxCalChangeEvent reacts only to "1"→"0" or "0"→"1", so the empty-to-"1" default raises
     * no confirm. When tax calculation is not enabled, the value is cleared in init mode and the
     * field is hidden.
     */
    private void loadOpenTaxCal() {
        Boolean enableTaxCal = getTaxCalEnable();
        //判断开启个税计算是否显示，以及设置为必录
        if (enableTaxCal) {
            this.getView().setVisible(Boolean.TRUE, FIELD_OPENTAXCAL);
            ComboEdit taxCal = (ComboEdit) this.getView().getControl(FIELD_OPENTAXCAL);
            taxCal.setMustInput(true);
            String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
            if (SWCStringUtils.isEmpty(openTaxCal)) {
                this.getModel().setValue(FIELD_OPENTAXCAL, "1");
            }
            this.getView().updateView("country");
        } else {
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_OPENTAXCAL, null);
            this.getView().setVisible(Boolean.FALSE, FIELD_OPENTAXCAL);
            this.getModel().endInit();
            this.getView().updateView(FIELD_OPENTAXCAL);
        }
    }

    /**
     * 操作前处理结果校验
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For save, submit and audit, the first pass runs checks that either cancel the operation
        // with a confirm box or store message text under option variables such as
        // "confirmNoPayItem". A re-invoked pass carries a marker variable so that the check is
        // skipped.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "confirmchange":
            case "save":
                // If an earlier handler already cancelled the save, nothing here runs, including
                // the isdraft reset.
                if (args.cancel)
                    return;
                //点击保存后，保存为非草稿状态
                this.getModel().setValue("isdraft", Boolean.FALSE);

                // The RefObject only receives a value; the code tests only whether the variable
                // exists in the option.
                RefObject<String> afterConfirm = new RefObject();
                //计算公式依赖的薪酬项目未全部添加时，先询问用户是否补全，再保存
                if (!formOperate.getOption().tryGetVariableValue("handleItemDependonCallback", afterConfirm)) {
                    //如果弹窗显示过，则不展示说明
                    this.getPageCache().put("confirmShow", "1");
                    // The dependency check cancels the operation and shows a confirm when formulas
                    // use items that are not yet in the grid. Its callback either adds those items
                    // or re-invokes the operation with "handleItemDependonCallback" set.
                    if (!checkAndConfirmItemDependon(args, opKey)) {
                        return;
                    }
                }

                if (!formOperate.getOption().tryGetVariableValue(SAVE_AFTERCONFIRM, afterConfirm)) {
                    //如果弹窗显示过，则不展示说明
                    this.getPageCache().put("confirmShow", "1");
                    // Example: with afterCalType "1" and every row's ispayoutitem "0", the check
                    // gives false and the no-payout message is stored. With afterCalType "2", the
                    // check always passes.
                    boolean save_hasPayOutItem = checkHasPayOutItem();
                    if (!save_hasPayOutItem) {
                        String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？", "CalRuleEdit_0",
                                "swc-hsas-formplugin", new Object[0]);
                        formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                    }
                    // The no-formula messages for total and net salary are built only for save and
                    // confirmchange, not for submit or audit.
                    setConfirmNoFormulaMsg(formOperate);
                }
                break;
            case "submit":
                // Submit sets isdraft to false without first testing args.cancel, and marks the
                // option with "isDetail" set to "true".
                this.getModel().setValue("isdraft", Boolean.FALSE);
                formOperate.getOption().setVariableValue("isDetail", Boolean.TRUE.toString());

                RefObject<String> subAfterConfirm = new RefObject();
                //计算公式依赖的薪酬项目未全部添加时，先询问用户是否补全，再提交
                if (!formOperate.getOption().tryGetVariableValue("handleItemDependonCallback", subAfterConfirm)) {
                    if (!checkAndConfirmItemDependon(args, opKey)) {
                        return;
                    }
                }
                if (!formOperate.getOption().tryGetVariableValue(SUBMIT_AFTERCONFIRM, subAfterConfirm)) {
                    boolean submit_hasPayOutItem = checkHasPayOutItem();
                    if (!submit_hasPayOutItem) {
                        String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？", "CalRuleEdit_0",
                                "swc-hsas-formplugin", new Object[0]);
                        formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                    }
                }
                break;
            case "audit":
                RefObject<String> auditAfterConfirm = new RefObject();
                // For audit, the message goes into "confirmNoPayItem" only when the entity id is
                // hsas_calrule. For any other entity id, the audit is cancelled and a Yes/No
                // confirm with CALLBACKID_AUDIT is shown; its Yes answer re-invokes audit with
                // AUDIT_AFTERCONFIRM set.
                if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, auditAfterConfirm)) {
                    boolean audit_hasPayOutItem = checkHasPayOutItem();
                    if (!audit_hasPayOutItem) {
                        String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？", "CalRuleEdit_0",
                                "swc-hsas-formplugin", new Object[0]);
                        if (SWCStringUtils.equals(this.getView().getEntityId(), "hsas_calrule")) {
                            formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                            break;
                        }
                        args.setCancel(true);
                        ConfirmCallBackListener autCallBack = new ConfirmCallBackListener(CALLBACKID_AUDIT);
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, autCallBack);
                    }
                }
                break;
            // Smart sorting never runs as a real operation. It opens the item-type picker and
            // cancels, and the reordering happens in closedCallBack.
            case INTELLIGENTSORTING:
                openSalaryItemTypeF7();
                args.setCancel(true);
                break;
            case "viewsalaryitem":
                // Opens the salary item page for the current row's formula. The operation is
                // cancelled whether or not a formula was found.
                int index = this.getModel().getEntryCurrentRowIndex("calruleitementry");
                DynamicObject obj = this.getModel().getEntryRowEntity("calruleitementry", index);
                DynamicObject formulaObj = obj.getDynamicObject(FIELD_FORMULA);
                if (formulaObj != null) {
                    CalItemGroupHelper.opeanSalaryItemPage(this.getView(), formulaObj);
                }
                args.setCancel(true);
                break;
            case "saveasdraft":
                this.getModel().setValue("isdraft", Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds at most one confirm message and returns without one if either header item is empty. A
     * flag is set when the chosen total or net salary item sits in a row whose formula.number is
     * null. Both flags give one combined message; otherwise the single matching message is used.
     * Example: total item in a row without a formula and net item with a formula gives only
     * confirmTotalSalNoFormulaMsg.
     */
    private void setConfirmNoFormulaMsg(FormOperate formOperate) {
        DynamicObject totalSalaryItem = (DynamicObject) this.getModel().getValue(TOTAL_SALARY);
        DynamicObject netSalaryItem = (DynamicObject) this.getModel().getValue(NET_SALARY);
        if (totalSalaryItem == null || netSalaryItem == null)
            return;
        String totalSalaryItemNumber = totalSalaryItem.getString("number");
        String netSalaryItemNumber = netSalaryItem.getString("number");
        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        boolean hasSetupTotalSalary = false;
        boolean hasSetupNetSalary = false;
        for (DynamicObject dynamicObject : calruleitementry) {
            if (totalSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                    && dynamicObject.getString("formula.number") == null) {
                hasSetupTotalSalary = true;
            }
            if (netSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                    && dynamicObject.getString("formula.number") == null) {
                hasSetupNetSalary = true;
            }
        }
        if (hasSetupNetSalary && hasSetupTotalSalary) {
            formOperate.getOption().setVariableValue("confirmAllSalNoFormulaMsg",
                    MessageFormat.format(
                            ResManager.loadKDString("总薪资项目“{0}”、净薪资项目“{1}”未设置“计算公式”，是否继续？", "CalRuleEdit_25",
                                    "swc-hsas-formplugin", new Object[0]),
                            totalSalaryItem.getString("name"), netSalaryItem.getString("name")));
        } else if (hasSetupTotalSalary) {
            formOperate.getOption().setVariableValue("confirmTotalSalNoFormulaMsg", String.format(Locale.ROOT,
                    ResManager.loadKDString("总薪资项目“%s”未设置“计算公式”，是否继续？", "CalRuleEdit_21",
                            "swc-hsas-formplugin", new Object[0]), totalSalaryItem.getString("name")));
        } else if (hasSetupNetSalary) {
            formOperate.getOption().setVariableValue("confirmNetSalNoFormulaMsg", String.format(Locale.ROOT,
                    ResManager.loadKDString("净薪资项目（%s）未设置计算公式，确定继续？", "CalRuleEdit_22",
                            "swc-hsas-formplugin", new Object[0]), netSalaryItem.getString("name")));
        }
    }

    /**
     * Returns true when the grid is empty or afterCalType is "2". For "1", it returns true as soon
     * as one row has ispayoutitem "1". Any other afterCalType, including null, with rows present
     * returns false.
     */
    private boolean checkHasPayOutItem() {
        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        String afterCalType = this.getModel().getDataEntity().getString(AFTERCALTYPE);
        if (calruleitementry == null || calruleitementry.isEmpty()) {
            return true;
        } else {
            if (SWCStringUtils.equals(afterCalType, "2")) {
                return true;
            } else if (SWCStringUtils.equals(afterCalType, "1")) {
                for (DynamicObject dynamicObject : calruleitementry) {
                    String ispayoutitem = dynamicObject.getString(FIELD_ISPAYOUTITEM);
                    if (SWCStringUtils.equals(ispayoutitem, "1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 按钮事件处理
     *
     * @param evt 按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Buttons of the advcontoolbarap toolbar arrive here. Each target method does its own
        // precondition checks.
        String key = evt.getItemKey();
        switch (key) {
            case "additem":
                openSalaryItemF7();
                break;
            case "addformula":
                openFormulaF7();
                break;
            case "deleteentry":
                deleteEntry();
                break;
            case "showallformula":
                showAllFormula();
                break;
            case "move":
                openMovePage();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the editability of the row at grid index index, which must match the row's current
     * position. Rows in a calculation item group have salary item, type, data source and formula
     * locked. For other rows the data source decides the formula state: "1" unlocks it; "6" forces
     * allowresultcover to "0" in init mode and locks both fields; "8" sets allowresultcover to "0"
     * as a normal edit and locks the formula; any other source locks the formula.
     */
    private void setEntryFieldState(DynamicObject dynamicObject, int index) {
        DynamicObject calitemgroupObj = dynamicObject.getDynamicObject(FIELD_CALITEMGROUP);
        if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
            this.getView().setEnable(Boolean.FALSE, index, FIELD_SALARYITEM, FIELD_SALARYITEMTYPE, FIELD_DATASOURCE,
                    FIELD_FORMULA);
        } else {
            this.getView().setEnable(Boolean.TRUE, index, FIELD_SALARYITEM, FIELD_SALARYITEMTYPE, FIELD_DATASOURCE);

            String dataSource = dynamicObject.getString("datasource");
            if (dataSource != null && SWCStringUtils.equals("1", dataSource)) {
                this.getView().setEnable(Boolean.TRUE, index, FIELD_FORMULA);
            } else if (dataSource != null && SWCStringUtils.equals("6", dataSource)) {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", index);
                this.getModel().endInit();
                this.getView().setEnable(Boolean.FALSE, index, FIELD_ALLOWRESULTCOVER);
                this.getView().setEnable(Boolean.FALSE, index, FIELD_FORMULA);
            } else if (dataSource != null && SWCStringUtils.equals("8", dataSource)) {
                this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", index);
                this.getView().setEnable(Boolean.FALSE, index, FIELD_FORMULA);
            } else {
                this.getView().setEnable(Boolean.FALSE, index, FIELD_FORMULA);
            }
        }
        // When the row has a salary item, these four fields are enabled after the data-source
        // branch above has run. isconvert is enabled only for datatype ids 1020 or 1010.
        // ispayoutitem is locked again when tax calculation is "1" and the item's taxtag is "2".
        DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
        if (null != salaryItemObj) {
            this.getView().setEnable(Boolean.TRUE, index, FIELD_DATASOURCE, FIELD_ALLOWRESULTCOVER, FIELD_ISPAYOUTITEM,
                    FIELD_ISCOSTALLOT);
            long showType = salaryItemObj.getLong("datatype.id");
            if (showType == 1020L || showType == 1010L) {
                this.getView().setEnable(Boolean.TRUE, index, "isconvert");
            } else {
                this.getView().setEnable(Boolean.FALSE, index, "isconvert");
            }

            String taxTag = salaryItemObj.getString("taxtag");
            String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
            if (SWCStringUtils.equals("1", openTaxCal) && SWCStringUtils.equals("2", taxTag)) {
                this.getView().setEnable(Boolean.FALSE, index, FIELD_ISPAYOUTITEM);
            }
        } else {
            // A row without a salary item has every dependent field locked until an item is
            // chosen.
            this.getView().setEnable(Boolean.FALSE, index, FIELD_FORMULA, FIELD_DATASOURCE, FIELD_ALLOWRESULTCOVER,
                    FIELD_ISPAYOUTITEM, FIELD_ISCOSTALLOT);
        }
    }

    /**
     * 删除分录，需要另外走一遍校验
     */
    private void deleteEntry() {
        String entryKey = CALRULEITEMENTRY;
        // Toolbar delete path. The grid's current selection is sent to the confirm page, and
        // nothing is deleted until that page's close callback runs.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        if (rowIndexs.length > 0) {
            checkEntryDataAndOpenConfirmPage(rowIndexs);
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要操作的行。", "CalRuleEdit_4", "swc-hsas-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * 检验分录数据（因为在删除与移除操作需要校验同一组分录数据，这里统一提出来处理）
     *
     * @param rowIndexs
     */
    private void checkEntryDataAndOpenConfirmPage(int[] rowIndexs) {
        // Classifies the rows to delete for the confirm page. Rows in a calculation item group
        // count as group warnings. Other rows whose salaryitem.uniquecode is used by a formula in
        // the grid count as formula warnings. The rest count as successes. Example: selection [0,
        // 2, 4] with row 2 in a group and row 4 used by a formula gives totalCount 3, successNum
        // 1, groupWarningNum 1, formulaWarningNum 1.
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<String> dependOnSItemList = CalItemGroupHelper.getFormualDependSItemCodeList(entryList);
        int successCount = 0;
        List<Integer> groupIndexList = new ArrayList(rowIndexs.length);
        List<Integer> formulaIndexList = new ArrayList(rowIndexs.length);
        for (int index : rowIndexs) {
            DynamicObject entry = entryList.get(index);
            DynamicObject itemGroup = entry.getDynamicObject(FIELD_CALITEMGROUP);
            if (itemGroup != null) {
                groupIndexList.add(index);
            } else {
                if (dependOnSItemList.contains(entry.getString("salaryitem.uniquecode"))) {
                    formulaIndexList.add(index);
                } else {
                    successCount++;
                }
            }
        }
        // The formula-warning indexes are cached so that getDeleteRowIndexs can keep those rows
        // unless the user confirms deleting them. getDeleteRowIndexs removes the cache entry after
        // reading it.
        SWCPageCache page = new SWCPageCache(this.getView());
        page.put("formulaIndexList", formulaIndexList);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_deleteconfirm");
        parameter.setCaption(ResManager
                .loadKDString("操作确认", "CalRuleEdit_19", "swc-hsas-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "deleteentry_confirmcallback");
        parameter.setCloseCallBack(closeCallBack);

        parameter.setCustomParam("totalCount", rowIndexs.length);
        parameter.setCustomParam("successNum", successCount);
        parameter.setCustomParam("formulaWarningNum", formulaIndexList.size());
        parameter.setCustomParam("groupWarningNum", groupIndexList.size());
        parameter.setCustomParam("pageFlag", "hsas_calrule");
        this.getView().showForm(parameter);
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Dispatches by callback id. The area-type and country confirms pass the result to
        // AreaHelper together with the net and total salary keys and the entry key; the confirm
        // text says these are emptied when the value is switched.
        String[] keys = {NET_SALARY, TOTAL_SALARY};
        String[] entryEntityKeys = {CALRULEITEMENTRY};
        if (CALLBACKID_SAVE.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SAVE_AFTERCONFIRM, "true");
                this.getView().invokeOperation("save", operateOption);
            }
        } else if (CALLBACKID_SUBMIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SUBMIT_AFTERCONFIRM, "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        } else if (CALLBACKID_AUDIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        } else if (CALLBACK_AREATYPE.equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent, getModel(), getView(), keys, entryEntityKeys);
        } else if ("country".equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, getModel(), getView(), keys, entryEntityKeys);
        } else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), OPENTAXCAL_CHANGE_EVENT_CALLBACK)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            openTaxCalCallBackEvent(result);
        } else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "checkAndConfirmItemDependon")) {
            handleItemDependonCallback(messageBoxClosedEvent);
        }
    }

    /**
     * A Yes answer clears the cancel flag, rebuilds the grid through changeOpenTaxCalEvent and
     * refreshes the rows that have salary items. Any other answer restores the old value cached by
     * openTaxCalChangeEvent. The cancel flag is set to true first, so the propertyChanged raised
     * by that restore is consumed by openTaxCalChangeEvent instead of prompting again.
     */
    private void openTaxCalCallBackEvent(MessageBoxResult result) {
        //确定，需要清空页面上所有薪酬项目，根据新计算类型，重新拉取薪酬项目，并设置
        if (MessageBoxResult.Yes.equals(result)) {
            String pageId = this.getView().getPageId();
            SWCPageCache cache = new SWCPageCache(this.getView());
            cache.put(pageId + "_isOpenTaxCalCancel", false);
            changeOpenTaxCalEvent();
            int index = 0;
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
            List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
            for (int i = 0; i < calruleItemEntryColl.size(); i++) {
                DynamicObject dynamicObject = calruleItemEntryColl.get(i);
                if (dynamicObject != null) {
                    DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
                    if (salaryItemObj != null) {
                        salaryItem.add(dynamicObject);
                    }
                }
            }
            for (DynamicObject dynamicObject : salaryItem) {
                setEntryFieldState(dynamicObject, index);
                index++;
            }
            return;
        }
        //如果用户点击取消
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        Map<String, String> cacheMap = (Map<String, String>) cache
                .get(pageId + "_opentaxcalchange", Map.class);
        cache.put(pageId + "_isOpenTaxCalCancel", true);
        String oldValue = cacheMap.get("oldValue");
        this.getModel().setValue(FIELD_OPENTAXCAL, oldValue);
    }

    /**
     * 重新拉取薪酬项目数据
     */
    private void changeOpenTaxCalEvent() {
        // Rebuilds every row from a fresh salary item query ordered by number. After a tax switch,
        // the row order therefore follows item number, and rows without an item are dropped. The
        // old taxtag and datasource are kept per item id so getDataSourceOldEntryData can decide
        // which rows keep their source. Only the fields that loadItemToEntity writes are restored.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (entryColl == null || entryColl.size() == 0) {
            //如果分录数据为空，无需进行后续操作
            return;
        }
        List<Long> salaryItemIdList = new ArrayList<>(entryColl.size());
        for (DynamicObject entryObj : entryColl) {
            DynamicObject salaryItemObj = entryObj.getDynamicObject(FIELD_SALARYITEM);
            if (salaryItemObj == null) {
                continue;
            }
            salaryItemIdList.add(salaryItemObj.getLong("id"));
        }
        if (salaryItemIdList == null || salaryItemIdList.size() == 0) {
            return;
        }
        String selectProperties =
                "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,"
                        +
                        "salaryitemtype.id,salaryitemtype.name,salaryitemtype.number";
        QFilter filter = new QFilter("id", "in", salaryItemIdList);
        DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem")
                .query(selectProperties, new QFilter[] {filter}, "number asc");
        //记录原分录的个税标识与数据来源
        DynamicObjectCollection oldEntryDataColl = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        Map<Long, Map<String, String>> oldTaxAndDataSourceMap = new HashMap<>(16);
        for (DynamicObject entryDataObj : oldEntryDataColl) {
            Map<String, String> entryDataMap = new HashMap<>(2);
            DynamicObject salaryItemObj = entryDataObj.getDynamicObject(FIELD_SALARYITEM);
            if (SWCObjectUtils.isEmpty(salaryItemObj)) {
                continue;
            }
            entryDataMap.put("taxtag", salaryItemObj.getString("taxtag"));
            entryDataMap.put("datasource", entryDataObj.getString("datasource"));
            oldTaxAndDataSourceMap.put(salaryItemObj.getLong("id"), entryDataMap);
        }
        IDataModel dataModel = this.getModel();
        //防止删除触发分录数据校验
        this.getPageCache().put("hasCheckDelete", "1");
        dataModel.deleteEntryData(CALRULEITEMENTRY);
        this.loadItemToEntity(coll, dataModel, oldTaxAndDataSourceMap);
    }

    /**
     * Turns the selected rows into the rows to delete, using the confirm page's answers. For group
     * rows, when isCalItemGroupSItem is null or true, the group id is collected once and later
     * every row of that group is added, so one selected row removes its whole group; when it is
     * false, those rows are skipped. Other rows are added when the cached formula list exists and
     * lacks the index, or when isFormulaDependSItem is true.
     */
    private int[] getDeleteRowIndexs(int[] rowIndexs, Map<String, Boolean> map) {
        List<Integer> rowIndexList = new ArrayList<>();
        List<Long> calitemgroupObjIds = new ArrayList<>();
        Boolean isFormulaDependSItem = map.get("isFormulaDependSItem");
        Boolean isCalItemGroupSItem = map.get("isCalItemGroupSItem");
        SWCPageCache page = new SWCPageCache(this.getView());
        List<Integer> formulaIndexList = (List<Integer>) page.get("formulaIndexList", List.class);
        page.remove("formulaIndexList");
        DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        for (int index : rowIndexs) {
            DynamicObject dynamicObject = coll.get(index);
            DynamicObject calitemgroupObj = (DynamicObject) dynamicObject.get("calitemgroup");
            if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                if (isCalItemGroupSItem == null || isCalItemGroupSItem) {
                    long id = calitemgroupObj.getLong("id");
                    if (calitemgroupObjIds.contains(id)) {
                        continue;
                    } else {
                        calitemgroupObjIds.add(id);
                    }
                }
            } else {
                //被公式依赖的行，只有确认删除依赖项时才删除
                if (formulaIndexList != null && !formulaIndexList.contains(index) || isFormulaDependSItem) {
                    rowIndexList.add(index);
                }
            }
        }
        // Example: rows 1 and 3 share group 7, and the selection is [0, 3] with no formula
        // warnings. The first loop gives [0] and group {7}, this loop adds 1 and 3, and the sorted
        // result is [0, 1, 3]. The sort runs only when a group was collected; otherwise the
        // selection order is returned as is.
        if (calitemgroupObjIds.size() > 0) {
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dynamicObject = coll.get(i);
                DynamicObject calitemgroupObj = (DynamicObject) dynamicObject.get("calitemgroup");
                if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                    long id = calitemgroupObj.getLong("id");
                    if (calitemgroupObjIds.contains(id)) {
                        rowIndexList.add(i);
                    }
                }
            }

            Collections.sort(rowIndexList);
        }

        rowIndexs = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); i++) {
            rowIndexs[i] = rowIndexList.get(i);
        }
        return rowIndexs;
    }

    /**
     * 打开薪酬项目F7
     */
    private void openSalaryItemF7() {
        // Multi-select salary item list. It opens only when the country/area and effective date
        // are filled, and its selection returns to closedCallBack under the action id
        // "hsbs_salaryitem".
        if (checkAreaAndCountry() && checkBsed()) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
            showParameter.setHasRight(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_salaryitem"));
            showParameter.setListFilterParameter(new ListFilterParameter(getSalaryItemFilter(), null));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 打开薪酬项目分类F7,仅做当前选中薪资项目的显示
     */
    private void openSalaryItemTypeF7() {
        // Smart sorting requires every row to have a salary item, and the loop stops at the first
        // empty row. The picker then lists only the item types already used in the grid. The order
        // in which the user picks them drives resetEntitySort.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CALRULEITEMENTRY);
        Set<Long> ids = new HashSet<>(entryEntity.size());
        boolean hasNullEntry = false;
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (DynamicObject entry : entryEntity) {
                if (entry.getDynamicObject(FIELD_SALARYITEM) == null) {
                    hasNullEntry = true;
                    break;
                } else {
                    ids.add(entry.getLong("salaryitem.salaryitemtype.id"));
                }
            }
        }
        if (hasNullEntry) {
            this.getView().showTipNotification(
                            ResManager.loadKDString("分录为空或存在空行，请先维护薪酬项目后再进行智能排序。",
                                    "CalRuleEdit_39", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_salaryitemtype", true);
        showParameter.setHasRight(false);
        showParameter.setCaption(ResManager
                .loadKDString("按薪酬项目类别排序", "CalRuleEdit_44", "swc-hsas-formplugin",
                        new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, INTELLIGENTSORTING));
        //构建过滤项
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(new QFilter("id", "in", ids));
        showParameter.setListFilterParameter(new ListFilterParameter(filterList, null));
        this.getView().showForm(showParameter);
    }

    /**
     * Filters for the salary item picker: base data visible to the main org (when the form has one
     * and it is filled), items not already in the grid, enable "1", status "C", and the area
     * filter when AreaHelper returns one. Used by both the toolbar picker and the salaryitem F7 in
     * beforeF7Select.
     */
    private List<QFilter> getSalaryItemFilter() {
        List<QFilter> qFilters = new ArrayList<>(5);
        // 薪酬项目，根据组织过滤
        MainEntityType billEntityType = getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();// 来自主表的属性名称（在当前类中是“组织”的标志字段）
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (long) mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }
        List<Long> billIds = getEntryItemIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        // 添加国家/地区过滤
        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        return qFilters;
    }

    /**
     * Returns the distinct salary item ids in grid order and skips rows without an item. Used for
     * duplicate checks and for "not in" picker filters.
     */
    private List<Long> getEntryItemIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject salaryitemObj = (DynamicObject) dynamicObject.get("salaryitem");
            if (!SWCBaseUtils.isEmpty(salaryitemObj)) {
                long salaryitemId = salaryitemObj.getLong("ID");
                if (!billIds.contains(salaryitemId)) {
                    billIds.add(salaryitemId);
                }
            }
        }
        return billIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Action ids come from the CloseCallBacks set in the open methods. addItemsToEntity,
        // addFormulaRows and resetEntitySort return early on a null or empty selection.
        // deleteEntryData treats a null map as the user backing out.
        String callStr = e.getActionId();
        Object returnData = e.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            case "hsbs_salaryitem":
                dataColl = (ListSelectedRowCollection) returnData;
                addItemsToEntity(dataColl);
                break;
            // 打开公式F7
            case "hsas_formula":
                dataColl = (ListSelectedRowCollection) returnData;
                addFormulaRows(dataColl);
                break;
            case "deleteentry_confirmcallback":
                this.getPageCache().put("hasCheckDelete", "1");
                deleteEntryData((Map<String, Boolean>) returnData);
                break;
            case "callbackmovesync":
                if (returnData == null) {
                    return;
                }
                // "rownumber" is 1-based. Example: a target of 3 while the current row index is 2
                // becomes 2 after the decrement, which is equal, so nothing moves. setMove reads
                // the undecremented value from the map again.
                int rowNumber = (Integer) ((Map<String, Object>) returnData).get("rownumber");
                int calRuleItemEntry = this.getView().getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                if (--rowNumber == calRuleItemEntry) {
                    return;
                }
                setMove((Map<String, Object>) returnData);
                break;
            case "donothing_intelligentsorting":
                dataColl = (ListSelectedRowCollection) returnData;
                resetEntitySort(dataColl);
                break;
            default:
                break;
        }
    }

    /**
     * 新增一行，需刷新序号列的值
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row shifts row positions, so calindex is rewritten from seq and every row's state
        // is recomputed.
        flushEntitySort();
        setEntryFieldState(this.getModel());
    }

    /**
     * 删除分录数据，checkEntryDataAndOpenConfirmPage是否已被触发的标志另外进行设置
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // hasCheckDelete is "1" only while a confirmed or internal bulk deletion is running. Such
        // a delete goes ahead, and the flag is reset to "0" so the next delete is checked again.
        // Any other delete is cancelled and routed through the confirm page.
        if (!SWCStringUtils.equals(this.getPageCache().get("hasCheckDelete"), "1")) {
            // All of the grid's row indexes are kept. deleteEntryData later deletes those rows
            // instead of the grid selection.
            this.getPageCache().put("currentSelectedRow", Arrays.stream(e.getRowIndexs()).mapToObj(String::valueOf)
                    .collect(Collectors.joining(",")));
            checkEntryDataAndOpenConfirmPage(e.getRowIndexs());
            e.setCancel(true);
            return;
        }
        this.getPageCache().put("hasCheckDelete", "0");
    }

    /**
     * 根据排序好的薪资项目分类id，调整分录顺序
     */
    private void resetEntitySort(ListSelectedRowCollection dataColl) {
        // Reorders rows by the item types picked in smart sorting. The picked type ids are passed
        // in pick order to CalRuleHelper.resortEntryByItemTypeId; when it returns false, the grid
        // is left untouched. Otherwise all rows are deleted and recreated in init mode from
        // resultList as the helper leaves it, with each old seq carried into calindex. Row states
        // are refreshed afterwards.
        if (CollectionUtils.isEmpty(dataColl)) {
            return;
        }
        IDataModel dataModel = getModel();
        List<Long> itemTypeIdList = dataColl.stream()
                .map(data -> Long.valueOf(data.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CALRULEITEMENTRY);
        List<DynamicObject> resultList = new LinkedList<>();
        if (!CalRuleHelper.resortEntryByItemTypeId(itemTypeIdList, entryEntity, resultList)) {
            return;
        }
        //防止删除触发分录数据校验
        getPageCache().put("hasCheckDelete", "1");
        //删除所有分录数据
        getModel().deleteEntryData(CALRULEITEMENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("calitemgroup");
        vs.addField("salaryitem");
        vs.addField("datasource");
        vs.addField(FIELD_ISPAYOUTITEM);
        vs.addField(FIELD_ISCOSTALLOT);
        vs.addField(FIELD_FORMULA);
        vs.addField("calindex");
        vs.addField(FIELD_ALLOWRESULTCOVER);
        model.beginInit();
        for (DynamicObject dynamicObject : resultList) {
            String salaryItem = dynamicObject.getString("salaryitem.id");
            String dataSource = dynamicObject.getString("datasource");
            String isPayoutItem = dynamicObject.getString(FIELD_ISPAYOUTITEM);
            String isCostallot = dynamicObject.getString(FIELD_ISCOSTALLOT);
            String formula = dynamicObject.getString("formula.id");
            String allowrResultCover = dynamicObject.getString(FIELD_ALLOWRESULTCOVER);
            int seq = dynamicObject.getInt("seq");
            long templateId = dynamicObject.getLong("calitemgroup.id");

            // Values are positional and follow the addField order above, so both lists must change
            // together.
            vs.addRow(new Object[] {templateId != 0 ? templateId : 0L, salaryItem, dataSource, isPayoutItem,
                    isCostallot, formula, seq, allowrResultCover});
        }
        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        getView().updateView(CALRULEITEMENTRY);
        setEntryFieldState(dataModel);
    }

    /**
     * 刷新分录行号
     */
    private void flushEntitySort() {
        // Writes each row's seq into calindex at row index seq - 1, so it relies on seq running
        // 1..n without gaps. Example: rows with seq 1, 2, 3 set calindex on rows 0, 1, 2.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        for (DynamicObject entryDy : entryEntity) {
            int seq = entryDy.getInt("seq");
            this.getModel().setValue("calindex", seq, seq - 1);
        }
    }

    /**
     * 确认删除后的回调
     *
     * @param map "isFormulaDependSItem"前面是否出现过公式依赖的薪资项目相关弹窗,"isCalItemGroupSItem"前面是否出现过计算步骤相关的弹窗
     */
    private void deleteEntryData(Map<String, Boolean> map) {
        // A null map means the confirm page closed without a choice. Both cache flags are reset so
        // the next delete starts fresh.
        if (map == null) {
            this.getPageCache().put("hasCheckDelete", "0");
            this.getPageCache().put("currentSelectedRow", null);
            return;
        }
        String entryKey = CALRULEITEMENTRY;
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
        int[] rowIndexs;
        String currentSelectedRowStr = this.getPageCache().get("currentSelectedRow");
        if (SWCStringUtils.isEmpty(currentSelectedRowStr)) {
            rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        } else {
            rowIndexs = Arrays.stream(currentSelectedRowStr.split(",")).mapToInt(Integer::parseInt).toArray();
            // The rows saved by beforeDeleteRow are used once and then cleared. Later toolbar
            // deletes then fall back to the grid selection.
            this.getPageCache().put("currentSelectedRow", null);
        }
        if (rowIndexs.length > 0) {
            // The adjusted indexes drive both the header clearing and the delete. Clearing runs
            // first because it reads rows by these indexes. Positions change after the delete, so
            // calindex and row states are recomputed.
            rowIndexs = getDeleteRowIndexs(rowIndexs, map);
            // 清空薪资统计项目
            clearSalaryStatistics(rowIndexs);
            model.deleteEntryRows(entryKey, rowIndexs);
            this.getView().updateView(CALRULEITEMENTRY);
            flushEntitySort();
            setEntryFieldState(this.getModel());
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要操作的行。", "CalRuleEdit_4", "swc-hsas-formplugin", new Object[0]),
                    3000);
        }
    }

    /**
     * 清空薪资项目统计
     */
    private void clearSalaryStatistics(int[] rowIndexs) {
        // For each row about to be deleted, clears the total or net salary header when its number
        // equals the row's salaryitem.number. Rows without an item are ignored.
        String totalSalaryItemNumber = null;
        String netSalaryItemNumber = null;
        Object totalSalaryItem = this.getModel().getValue("totalsalary");
        Object netSalaryItem = this.getModel().getValue("netsalary");
        if (totalSalaryItem != null) {
            totalSalaryItemNumber = ((DynamicObject) totalSalaryItem).getString("number");
        }
        if (netSalaryItem != null) {
            netSalaryItemNumber = ((DynamicObject) netSalaryItem).getString("number");
        }
        for (int index : rowIndexs) {
            DynamicObject entry = this.getModel().getEntryRowEntity("calruleitementry", index);
            String itemNumber = entry.getString("salaryitem.number");
            if (itemNumber != null) {
                if (itemNumber.equals(totalSalaryItemNumber)) {
                    this.getModel().setValue("totalsalary", null);
                }
                if (itemNumber.equals(netSalaryItemNumber)) {
                    this.getModel().setValue("netsalary", null);
                }
            }
        }
    }

    /**
     * 个税计算-根据地区判断，如果地区类型是国家，则显示checkbox
     */
    private Boolean getTaxCalEnable() {
        // Tax calculation is offered only when areatype is "2" and a country is filled, and the
        // per-country status comes from TaxCalServiceHelper. Every other case returns false.
        Boolean openTaxCal = Boolean.FALSE;
        String areatype = (String) this.getModel().getValue(FIELD_AREATYPE);
        if (SWCStringUtils.equals(areatype, "2")) {
            DynamicObject countryObj = (DynamicObject) getModel().getValue(FIELD_COUNTRY);
            if (!SWCObjectUtils.isEmpty(countryObj)) {
                long countryId = countryObj.getLong("id");
                //判断开启个税按钮是否显示,且设置必录
                openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
            }
        }
        return openTaxCal;
    }

    private void addRequired() {
        // Sets must-input on total and net salary only when aftercaltype is "1" and never clears
        // it. Clearing is done in propertyChanged when the type changes.
        String afterCalType = (String) this.getModel().getValue("aftercaltype");
        if (SWCStringUtils.equals(afterCalType, "1")) {
            FieldEdit netsalaryField = this.getControl(NETSALARY);
            netsalaryField.setMustInput(true);
            FieldEdit totalsalaryField = this.getControl(TOTALSALARY);
            totalsalaryField.setMustInput(true);
        }
    }

    /**
     * 展示操作结果
     *
     * @param operateName 操作名称
     * @param title       标题题目
     * @param failList    失败信息
     */
    private void showOperationResult(String operateName, String title, List<String> failList) {
        // Opens the shared operation result form, built by SWCShowFormServiceHelper, with the
        // given title, summary line and one entry per message.
        FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }

    /**
     * 控制分录字段的状态
     */
    private void setEntryFieldState(IDataModel dataModel) {
        // Recomputes every row's state. The counter matches grid positions because no row is
        // skipped.
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        int index = 0;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            setEntryFieldState(dynamicObject, index);
            index++;
        }
    }

    /**
     * 向分录添加薪资项目并填值
     */
    private void addItemsToEntity(ListSelectedRowCollection dataColl) {
        // Picked rows become Long ids, which are reloaded with the fields that loadItemToEntity
        // needs and sorted by number. New rows therefore arrive in number order, not in pick
        // order.
        if (dataColl == null || dataColl.size() == 0) {
            return;
        }

        IDataModel dataModel = this.getModel();
        List<Long> billIds = new ArrayList<>(dataColl.size());
        for (ListSelectedRow listSelectedRow : dataColl) {
            billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        String selectProperties =
                "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,"
                        +
                        "salaryitemtype.id,salaryitemtype.name,salaryitemtype.number";
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem").query(selectProperties,
                new QFilter[] {filter}, "number asc");
        this.loadItemToEntity(coll, dataModel, null);
        int index = 0;
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
        for (int i = 0; i < calruleItemEntryColl.size(); i++) {
            DynamicObject dynamicObject = calruleItemEntryColl.get(i);
            if (dynamicObject != null) {
                DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
                if (salaryItemObj != null) {
                    salaryItem.add(dynamicObject);
                }
            }
        }

        for (DynamicObject dynamicObject : salaryItem) {
            setEntryFieldState(dynamicObject, index);
            index++;
        }

    }

    /**
     * 拼装数据
     *
     * @param coll
     * @param dataModel
     */
    private void loadItemToEntity(DynamicObject[] coll, IDataModel dataModel,
            Map<Long, Map<String, String>> oldTaxAndDataSourceMap) {
        // Appends one row per queried item that is not already in the grid. The formula lookup
        // takes current, enabled formulas with status "C" for these items, the form's country and
        // create org, and firstbsed on or before bsed. It runs only when bsed is set, and for an
        // item with several formulas the first one returned is kept.
        List<Long> salaryIds =
                Arrays.stream(coll).map(param -> param.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("salaryitem", "in", salaryIds);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));

        long countryId = this.getModel().getDataEntity().getLong("country.id");
        QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        qFilter.and(countryFilter);

        long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        qFilter.and(new QFilter("createorg", "=", orgId));
        Date bsed = this.getView().getModel().getDataEntity().getDate("bsed");
        Map<Long, DynamicObject> formulaMap = new HashMap<>(16);
        if (bsed != null) {
            qFilter.and(new QFilter("firstbsed", "<=", bsed));
            CalItemGroupServiceHelper calItemGroupServiceHelper = new CalItemGroupServiceHelper();
            List<DynamicObject> dynamicObjectList = calItemGroupServiceHelper.selectSalaryItem(qFilter);
            formulaMap =
                    dynamicObjectList.stream().collect(Collectors.toMap(key -> key.getLong("salaryitem.id"),
                            value -> value, (v1, v2) -> v1));
        }
        // 添加结果提示
        List<String> failList = new ArrayList<>();
        int total = 0;
        int success = 0;
        int fail = 0;
        int index = 0;
        // Duplicates are checked against the rows present before this call. Each skipped item adds
        // one line to failList.
        List<Long> entryItemIds = getEntryItemIds();
        String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_SALARYITEM);
        vs.addField(FIELD_DATASOURCE);
        vs.addField(FIELD_ISPAYOUTITEM);
        vs.addField(FIELD_ISCOSTALLOT);
        vs.addField(FIELD_FORMULA);
        vs.addField(FIELD_ALLOWRESULTCOVER);
        for (DynamicObject dynamicObject : coll) {
            total += 1;
            long salaryItemId = dynamicObject.getLong("id");
            String salaryItemName = dynamicObject.getString("name");
            if (entryItemIds.contains(salaryItemId)) {
                fail += 1;
                failList.add(ResManager.loadKDString("{0}：已经存在，不能重复添加。", "CalRuleEdit_11",
                        "swc-hsas-formplugin", new Object[] {salaryItemName}));
                continue;
            }
            success += 1;

            //分录设置值
            String isPayoutItem = dynamicObject.getString(FIELD_ISPAYOUTITEM);

            boolean isCostAllot = dynamicObject.getBoolean(FIELD_ISCOSTALLOT);
            String taxTag = dynamicObject.getString("taxtag");
            // With no old data, the data source comes from the item's taxtag and the tax switch.
            // During a tax-switch rebuild, getDataSourceOldEntryData decides per item.
            String datasource = "1";
            if (oldTaxAndDataSourceMap == null || oldTaxAndDataSourceMap.size() == 0) {
                datasource = TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);
            } else {
                datasource = getDataSourceOldEntryData(oldTaxAndDataSourceMap, salaryItemId, taxTag, openTaxCal);
            }

            //设置计算公式
            index = index + 1;
            // A formula id is written only when the data source is "1"; otherwise the formula
            // column gets 0. Data source "6" writes allowresultcover as "0", and every other
            // source writes "1".
            long id = 0;
            DynamicObject formulaObj = formulaMap.get(dynamicObject.getLong("id"));
            if (!SWCObjectUtils.isEmpty(formulaObj) && SWCStringUtils.equals("1", datasource)) {
                id = formulaObj.getLong("id");
            }
            if (datasource != null && SWCStringUtils.equals("6", datasource)) {
                vs.addRow(new Object[] {salaryItemId, datasource, isPayoutItem,
                        isCostAllot ? "1" : "0", id, "0"});
            } else {
                vs.addRow(new Object[] {salaryItemId, datasource, isPayoutItem,
                        isCostAllot ? "1" : "0", id, "1"});
            }
        }

        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);
        // Example: picking 3 items, one of which is already in the grid, adds 2 rows and reports 3
        // added, 2 succeeded and 1 failed, with the duplicate's line. With no failures, no report
        // is shown.
        if (fail != 0) {
            String totalMessage = ResManager.loadKDString("共添加{0}个薪酬项目，{1}个添加成功，{2}个添加失败。",
                    "CalRuleEdit_12", "swc-hsas-formplugin", new Object[] {total, success, fail});
            showOperationResult(
                    ResManager.loadKDString("添加薪酬项目", "CalRuleEdit_13", "swc-hsas-formplugin",
                            new Object[0]), totalMessage, failList);
        }
    }

    /**
     * 根据原分录数据获取数据来源
     *
     * @param oldTaxAndDataSourceMap 原分录数据来源
     * @param salaryItemId           薪酬项目id
     * @param taxTag                 个税标识
     * @param openTaxCal             开启个税计算
     * @return 当前分录数据来源
     */
    private String getDataSourceOldEntryData(Map<Long, Map<String, String>> oldTaxAndDataSourceMap,
            long salaryItemId, String taxTag, String openTaxCal) {
        // Items absent from the old rows get "1". Items whose old taxtag was "2" get a source
        // recomputed from the new taxtag and the tax switch. All other items keep their old
        // source; for example, an old taxtag "1" with source "4" stays "4".
        Map<String, String> dataMap = oldTaxAndDataSourceMap.get(salaryItemId);
        if (dataMap == null || dataMap.size() == 0) {
            return "1";
        } else {
            String oldTaxTag = dataMap.get("taxtag");
            String oldDataSource = dataMap.get("datasource");

            if (SWCStringUtils.equals(oldTaxTag, "2")) {
                return TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);
            } else {
                return oldDataSource;

            }
        }
    }

    /**
     * 字段值变更联动处理，选择薪资项目时带出公式
     *
     * @param e 界面值变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For entry fields, only the first element of the change set is read.
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals(FIELD_SALARYITEM)) {
            ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject obj = (DynamicObject) data.getNewValue();
            DynamicObject oldObj = (DynamicObject) data.getOldValue();
            // Choosing an item fills in the data source, formula and flags. Clearing the item
            // leaves them as they are, but row states are refreshed either way.
            if (obj != null) {
                // 联动其他字段
                setValueBySalaryItem(obj, oldObj, rowIndex, parentRowIndex);
            }
            setEntryFieldState(this.getModel());
        } else if (fieldKey.equals(FIELD_DATASOURCE)) {
            ChangeData data = e.getChangeSet()[0];
            String dataSource = (String) data.getNewValue();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Source "1" unlocks the formula without clearing it. Source "6" forces cover to "0",
            // locks it and sets isconvert to "1". Source "8" sets isconvert and, when
            // checkInsuranceSourceItemType passes, forces cover to "0", clears and locks the
            // formula and unlocks cover. Any other source sets isconvert, clears the formula and
            // locks it.
            if (SWCStringUtils.equals("1", dataSource)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, FIELD_FORMULA);
            } else if (SWCStringUtils.equals("6", dataSource)) {
                this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", rowIndex, parentRowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, FIELD_ALLOWRESULTCOVER);
                this.getModel().setValue(ISCONVERT, "1", rowIndex, parentRowIndex);
            } else if (SWCStringUtils.equals("8", dataSource)) {
                this.getModel().setValue(ISCONVERT, "1", rowIndex, parentRowIndex);
                boolean isSuccess = checkInsuranceSourceItemType(parentRowIndex, rowIndex);
                if (isSuccess) {
                    this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, FIELD_ALLOWRESULTCOVER);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, FIELD_FORMULA);
                }
            } else {
                this.getModel().setValue(ISCONVERT, "1", rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, FIELD_FORMULA);
            }
            //隐藏按钮
            hideOperationColumn(data);
        } else if (fieldKey.equals(FIELD_ISPAYOUTITEM)) {
            ChangeData data = e.getChangeSet()[0];
            String ispayoutitem = (String) data.getNewValue();
            // Only the value "1" is validated. The revert to "0" raises this handler again with
            // "0", which passes without checks.
            if ("1".equals(ispayoutitem)) {
                int dataIndex = data.getRowIndex();
                DynamicObject item = (DynamicObject) this.getModel().getValue(FIELD_SALARYITEM, dataIndex);
                String datatypeNumber = item.getString("datatype.number");
                // 只有金额类型的薪酬项目才可设置为“实发项目”
                if (!"1020_S".equals(datatypeNumber)) {
                    this.getModel().setValue(FIELD_ISPAYOUTITEM, "0", dataIndex);
                    getView().updateView(CALRULEITEMENTRY);
                    String errMsg = ResManager
                            .loadKDString("只可将数据类型为“金额”的薪酬项目设置为“实发项目”。", "CalRuleEdit_15",
                                    "swc-hsas-formplugin", new Object[0]);
                    getView().showErrorNotification(errMsg);
                    setEntryFieldState(this.getModel());
                }
            }
        } else if (fieldKey.equals(FIELD_FORMULA)) {
            // 薪酬项目不为空时并且公式有效，则可以查看
            ChangeData data = e.getChangeSet()[0];
            DynamicObject formula = (DynamicObject) data.getNewValue();
            // A new formula refreshes only its own row in the view, then all row states. When the
            // formula was cleared, hideOperationColumn hides the row's view button.
            if (formula != null) {
                this.getView().updateView(CALRULEITEMENTRY, data.getRowIndex());
                setEntryFieldState(this.getModel());
            }
            // 隐藏按钮
            hideOperationColumn(data);
        } else if (fieldKey.equals(ISCONVERT)) {
            ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String isConvert = (String) data.getNewValue();
            // Turning isconvert on clears the same row's custom proration rule.
            if (SWCStringUtils.equals("1", isConvert)) {
                this.getModel().setValue(CUSTOMPRORATIONRULE, null, rowIndex, parentRowIndex);
            }
        } else if (fieldKey.equals(FIELD_AREATYPE)) {
            // A change of area type or country may prompt to clear the grid. loadOpenTaxCal runs
            // at once, without waiting for the answer, because getTaxCalEnable reads both fields.
            checkOpenConfirmPage(e.getChangeSet(), true);
            loadOpenTaxCal();
        } else if (fieldKey.equals(FIELD_COUNTRY)) {
            checkOpenConfirmPage(e.getChangeSet(), false);
            loadOpenTaxCal();
        } else if (SWCStringUtils.equals(fieldKey, FIELD_OPENTAXCAL)) {
            openTaxCalChangeEvent(e);
        } else if (SWCStringUtils.equals(fieldKey, AFTERCALTYPE)) {
            // aftercaltype "2" drops must-input on net and total salary. Any other value,
            // including empty, sets it, whereas addRequired handles only "1".
            String afterCalType = this.getModel().getDataEntity().getString(AFTERCALTYPE);
            if (SWCStringUtils.equals(afterCalType, "2")) {
                FieldEdit netsalaryField = this.getControl(NETSALARY);
                netsalaryField.setMustInput(false);
                FieldEdit totalsalaryField = this.getControl(TOTALSALARY);
                totalsalaryField.setMustInput(false);
            } else {
                FieldEdit netsalaryField = this.getControl(NETSALARY);
                netsalaryField.setMustInput(true);
                FieldEdit totalsalaryField = this.getControl(TOTALSALARY);
                totalsalaryField.setMustInput(true);
            }
        }
    }

    /**
     * Used for data source "8". When the row has an item whose salaryitemtype.id differs from the
     * fixed id compared here, the source is cleared, an error is shown and false is returned. Rows
     * without an item return true.
     */
    private boolean checkInsuranceSourceItemType(int parentRowIndex, int rowIndex) {
        DynamicObject salaryItem = (DynamicObject) this.getModel().getValue(FIELD_SALARYITEM, rowIndex, parentRowIndex);
        if (salaryItem != null) {
            long salaryItemTypeId = salaryItem.getLong(FIELD_SALARYITEMTYPE + ".id");
            if (salaryItemTypeId != 1393357138549742592L) {
                this.getModel().setValue(FIELD_DATASOURCE, null, rowIndex, parentRowIndex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("仅薪酬项目类别为“社会保险扣减”的薪酬项目，可设置数据来源为“社保云服务”。",
                                "CalRuleEdit_40", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 更改薪酬项目时，联动更改分录其他相关字段的值
     *
     * @param newItem
     * @param oldItem
     * @param rowIndex
     * @param parentRowIndex
     */
    private void setValueBySalaryItem(DynamicObject newItem, DynamicObject oldItem, int rowIndex,
            int parentRowIndex) {
        // Fills a row from a newly chosen item. The formula query uses the same filters as
        // loadItemToEntity, takes the first match and runs only when bsed is set. The data source
        // comes from taxtag and the tax switch, and any formula is dropped unless the source is
        // "1".
        if (newItem == null) {
            return;
        }
        long salaryItemId = newItem.getLong("id");
        QFilter qFilter = new QFilter("salaryitem", "=", salaryItemId);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));

        long countryId = this.getModel().getDataEntity().getLong("country.id");
        QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        qFilter.and(countryFilter);

        long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        qFilter.and(new QFilter("createorg", "=", orgId));
        Date bsed = this.getView().getModel().getDataEntity().getDate("bsed");
        Long formulaId = null;
        if (bsed != null) {
            qFilter.and(new QFilter("firstbsed", "<=", bsed));
            CalItemGroupServiceHelper calItemGroupServiceHelper = new CalItemGroupServiceHelper();
            List<DynamicObject> formulaList = calItemGroupServiceHelper.selectSalaryItem(qFilter);
            if (!CollectionUtils.isEmpty(formulaList)) {
                formulaId = formulaList.get(0).getLong("id");
            }
        }

        String taxTag = newItem.getString("taxtag");
        String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
        String dataSource = TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);
        if (formulaId != null && !SWCStringUtils.equals("1", dataSource)) {
            formulaId = null;
        }
        this.getModel().setValue("datasource", dataSource, rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_FORMULA, formulaId, rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_ISPAYOUTITEM, newItem.getLong(FIELD_ISPAYOUTITEM), rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_ISCOSTALLOT, newItem.getBoolean(FIELD_ISCOSTALLOT) ? "1" : "0", rowIndex,
                parentRowIndex);
        // 清空总薪资/净薪资
        DynamicObject totalSalary = (DynamicObject) this.getModel().getValue(TOTAL_SALARY);
        DynamicObject netSalary = (DynamicObject) this.getModel().getValue(NET_SALARY);
        // If the replaced item was the chosen total or net salary item, that header is cleared.
        // With no old item, the compared id is 0.
        long oldItemId = (oldItem == null) ? 0 : oldItem.getLong("id");
        if (totalSalary != null && totalSalary.getLong("id") == oldItemId) {
            this.getModel().setValue(TOTAL_SALARY, null);
        }
        if (netSalary != null && netSalary.getLong("id") == oldItemId) {
            this.getModel().setValue(NET_SALARY, null);
        }

    }

    /**
     * 开启个税计算值变更事件
     *
     * @param e
     */
    private void openTaxCalChangeEvent(PropertyChangedArgs e) {
        // With an empty grid, the switch changes freely. Otherwise a cancel flag left by
        // openTaxCalCallBackEvent is consumed first, so the restore done on cancel does not prompt
        // again. Only "1"→"0" and "0"→"1" prompt, and the old and new values are cached under
        // pageId + "_opentaxcalchange" for the callback.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (entryDatas == null || entryDatas.size() == 0) {
            //如果之前没有分录数据，无需清空
            return;
        }
        //如果之前有分录数据，弹出是否提示框
        SWCPageCache cache = new SWCPageCache(this.getView());
        Boolean isCancel = (Boolean) cache.get(this.getView().getPageId() + "_isOpenTaxCalCancel", Boolean.class);
        //是否为取消
        if (isCancel != null && isCancel) {
            cache.remove(this.getView().getPageId() + "_isOpenTaxCalCancel");
            return;
        }
        ChangeData[] changeDatas0 = e.getChangeSet();
        ChangeData data = changeDatas0[0];
        String oldValue = (String) data.getOldValue();
        String newValue = (String) data.getNewValue();
        //如果当前存在薪酬项目数据，用户点击后，需要先拼装数据，走二次确认逻辑
        if (SWCStringUtils.equals(oldValue, "1") && SWCStringUtils.equals(newValue, "0")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(ResManager
                            .loadKDString("切换后，需要手工维护个税结果项目的数据来源。是否切换？", "CalRuleEdit_33",
                                    "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        } else if (SWCStringUtils.equals(oldValue, "0") && SWCStringUtils.equals(newValue, "1")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(ResManager
                            .loadKDString("切换后，个税结果项目的数据来源将自动调整为个税云服务。是否切换？", "CalRuleEdit_34", "swc-hsas-formplugin",
                                    new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        }
    }

    /**
     * 操作完成后刷新分录状态
     *
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After save, the grid selection state is cleared and row states are recomputed. The
        // status operations only clear the selection. Row moves rewrite calindex.
        switch (args.getOperateKey()) {
            case "save":
            case "saveandnew":
                EntryGrid entryGrid = this.getControl(CALRULEITEMENTRY);
                entryGrid.clearEntryState();
                setEntryFieldState(this.getModel());
                break;
            case "submit":
            case "unsubmit":
            case "unaudit":
            case "disable":
            case "enable":
                entryGrid = this.getControl(CALRULEITEMENTRY);
                entryGrid.clearEntryState();
                break;
            case "moveentryup":
            case "moveentrydown":
                flushEntitySort();
                break;
            default:
                break;
        }
    }

    /**
     * 加载数据后处理
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());

        setCostItemVisible();
        // This setVisible for the cost-allotment field runs after setCostItemVisible for the same
        // field.
        this.getView().setVisible(CostHelper.isEnableCost(), FIELD_ISCOSTALLOT);

        DynamicObjectCollection calruleItemEntryColl = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        // On every bind, locks the formula on rows with data source "4" or "6".
        // setDataChanged(false) at the end keeps the bind steps from marking the form as changed.
        this.getModel().beginInit();
        for (int i = 0; i < calruleItemEntryColl.size(); i++) {
            DynamicObject dynamicObject = calruleItemEntryColl.get(i);
            String dataSource = dynamicObject.getString("datasource");
            if (SWCStringUtils.equals("4", dataSource) || SWCStringUtils.equals("6", dataSource)) {
                this.getView().setEnable(Boolean.FALSE, i, FIELD_FORMULA);
            }
        }
        this.getModel().endInit();

        this.getView().updateView(CALRULEITEMENTRY);
        this.getModel().setDataChanged(false);
    }

    /**
     * 是否显示单据中“成本分摊”字段
     */
    private void setCostItemVisible() {
        // Reads the salary parameters with org id 0 and shows iscostallot according to
        // "isshowcostitem". Nothing changes when no parameter map is returned.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(0L);
        if (paramMap != null) {
            Boolean isshowcostitem = (Boolean) paramMap.get("isshowcostitem");
            this.getView().setVisible(isshowcostitem, FIELD_ISCOSTALLOT);
        }
    }

    /**
     * 打开计算公式F7
     */
    private void openFormulaF7() {
        // Formula picker for adding rows. It shows base data of the main org, formulas whose
        // salary item is not in the grid yet, enable "1", status "C", usetype "0", the area
        // filter, and firstbsed on or before bsed; checkBsed above ensures bsed is set. The picked
        // formulas go to addFormulaRows.
        if (checkAreaAndCountry() && checkBsed()) {
            List<QFilter> qFilters = new ArrayList<>();
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_formula", true);
            showParameter.setHasRight(true);
            MainEntityType billEntityType = getModel().getDataEntityType();
            String mainOrgProp = billEntityType.getMainOrg();// 来自主表的属性名称（在当前类中是“组织”的标志字段）
            if (StringUtils.isNotBlank(mainOrgProp)) {
                DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
                if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                    long orgID = (long) mainOrgObj.getPkValue();
                    IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
                    QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formula", orgID);
                    qFilters.add(qFilter);
                }
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_formula"));
            List<Long> billIds = getEntryItemIds();
            if (billIds.size() > 0) {
                qFilters.add(new QFilter("salaryitem", "not in", billIds));
            }
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("usetype", "=", "0"));
            // 添加国家/地区过滤
            String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
            long countryId = this.getModel().getDataEntity().getLong("country.id");
            QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
            if (null != areaFilter) {
                qFilters.add(areaFilter);
            }
            // 添加生效日期过滤
            Date bsedDate = getModel().getDataEntity().getDate("bsed");
            QFilter dateFilter = new QFilter("firstbsed", "<=", bsedDate);
            qFilters.add(dateFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 生效日期值不为空方可添加
     *
     * @return false 未填写
     */
    private boolean checkBsed() {
        if (getModel().getValue("bsed") == null) {
            this.getView().showTipNotification(ResManager
                            .loadKDString("请先填写生效日期。", "CalRuleEdit_35", "swc-hsas-formplugin",
                                    new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查地区和国家值，有一项为空时，不可选择计算公式
     *
     * @return
     */
    private boolean checkAreaAndCountry() {
        if (!AreaHelper.checkArea(this.getModel().getDataEntity())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "请先选择国家/地区后，再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。", "CalRuleEdit_26",
                            "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检测当前分录下是否填写薪酬项目
     *
     * @param index
     * @return
     */
    private boolean checkSalaryItemExist(int index) {
        // The message shows the 1-based row number; for example, index 0 appears as row 1.
        if (this.getModel().getValue(FIELD_SALARYITEM, index) == null) {
            this.getView().showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，请先填写薪酬项目。", "CalRuleEdit_36",
                            "swc-hsas-formplugin", new Object[0]), index + 1));
            return false;
        }
        return true;
    }

    /**
     * 添加公式数据行
     *
     * @param data
     */
    @SuppressWarnings("unchecked")
    private void addFormulaRows(ListSelectedRowCollection data) {
        // getSelectFormulaMap turns the picked formulas into a map and fills errorMsgList with the
        // rejected ones. Each map value adds a row with its salary item, data source 1, the
        // formula and the item's payout and cost flags. The summary reports the picked count, the
        // map size and the error count, and is shown only when there are errors.
        if (data == null || data.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_SALARYITEM);
        vs.addField(FIELD_DATASOURCE);
        vs.addField(FIELD_FORMULA);
        vs.addField(FIELD_ISPAYOUTITEM);
        vs.addField(FIELD_ISCOSTALLOT);

        model.beginInit();
        DynamicObject salaryItem = null;
        List<String> errorMsgList = new ArrayList<>(10);
        Map<String, DynamicObject> dataMap = CalItemGroupServiceHelper
                .getSelectFormulaMap(data, errorMsgList);
        DynamicObject tempFormula = null;
        for (Map.Entry<String, DynamicObject> entry : dataMap.entrySet()) {
            tempFormula = entry.getValue();
            salaryItem = tempFormula.getDynamicObject(FIELD_SALARYITEM);
            boolean isCostAllot = salaryItem.getBoolean(FIELD_ISCOSTALLOT);
            vs.addRow(new Object[] {salaryItem.getPkValue(), 1, tempFormula.getPkValue(),
                    salaryItem.getString(FIELD_ISPAYOUTITEM), isCostAllot ? "1" : "0"});
        }
        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);

        if (errorMsgList.size() > 0) {
            String totalMessage = MessageFormat.format(
                    ResManager.loadKDString("共添加{0}个公式，{1}个添加成功，{2}个添加失败。",
                            "CalRuleEdit_17", "swc-hsas-formplugin", new Object[0]),
                    data.size(), dataMap.size(), errorMsgList.size());
            showOperationResult(
                    ResManager.loadKDString("添加公式", "CalRuleEdit_16", "swc-hsas-formplugin",
                            new Object[0]), totalMessage, errorMsgList);
        }
    }

    /**
     * 分录行未设置公式时，隐藏该行的查看操作按钮
     */
    private void hideOperationColumn(ChangeData data) {
        // Reads the row from the change data and leaves rows that have a formula unchanged.
        DynamicObject entryObj = data.getDataEntity();
        DynamicObject formula = entryObj.getDynamicObject(FIELD_FORMULA);
        if (formula != null) {
            return;
        }
        int index = data.getRowIndex();
        EntryGrid grid = (EntryGrid) getControl(CALRULEITEMENTRY);
        List<String> operationKeys = new ArrayList<>(1);
        operationKeys.add("viewsalaryitem");
        grid.hideOperateItems(OPERATIONCOLUMN, index, operationKeys);
    }

    /**
     * 查看分录中的全部计算公式
     */
    private void showAllFormula() {
        // Collects the formula ids of every row that has one, in grid order, and opens them
        // together under the rule's name.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<Long> formulaBaseIdList = new ArrayList(collection.size());
        DynamicObject itemObj = null;
        for (DynamicObject entry : collection) {
            itemObj = (DynamicObject) entry.get(FIELD_FORMULA);
            if (itemObj != null) {
                formulaBaseIdList.add(itemObj.getLong("id"));
            }
        }
        CalItemGroupHelper.showAllFormula(formulaBaseIdList, this.getView(),
                this.getModel().getDataEntity().getString("name"));
    }

    /**
     * F7选择前设置过滤条件
     *
     * @param arg f7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // The formula F7 opens only when bsed is set and the current row has a salary item. It
        // lists that item's formulas for the country with usetype "0" and firstbsed on or before
        // bsed. setFilter replaces the picker's filter, while the salaryitem branch appends to the
        // existing filters.
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case FIELD_FORMULA:
                // 获取薪酬项目，将薪酬项目加入F7过滤条件
                if (checkBsed()
                        && checkSalaryItemExist(this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY))) {
                    int index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                    DynamicObject obj = this.getModel().getEntryRowEntity(CALRULEITEMENTRY, index);
                    Long salaryItemId = obj.getLong("salaryitem.id");
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    // 公式过滤条件为生效日期里面包含当前生效日期的，且引用项目包含当前薪酬项目的公式
                    QFilter qFilter = new QFilter("salaryitem", "=", salaryItemId);
                    // 添加国家/地区过滤
                    long countryId = this.getModel().getDataEntity().getLong("country.id");
                    QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                    qFilter.and(countryFilter);
                    // 添加生效日期过滤
                    Date bsedDate = getModel().getDataEntity().getDate("bsed");
                    QFilter dateFilter = new QFilter("firstbsed", "<=", bsedDate);
                    qFilter.and(new QFilter("usetype", "=", "0"));
                    qFilter.and(dateFilter);
                    param.getListFilterParameter().setFilter(qFilter);
                } else {
                    arg.setCancel(true);
                }
                break;
            case TOTAL_SALARY:
                openSelectedSalaryItemF7(arg);
                break;
            case NET_SALARY:
                openSelectedSalaryItemF7(arg);
                break;
            case FIELD_SALARYITEM:
                if (checkAreaAndCountry() && checkBsed()) {
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    param.getListFilterParameter().getQFilters().addAll(getSalaryItemFilter());
                } else {
                    arg.setCancel(true);
                }
                break;
            case CUSTOMPRORATIONRULE:
                addProrationRuleFilter(arg);
                break;
            default:
                break;
        }
    }

    /**
     * Limits proration rules by country, base data of the create org and firstbsed on or before
     * bsed. bsed is not checked here.
     */
    private void addProrationRuleFilter(BeforeF7SelectEvent arg) {
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        DynamicObject data = getModel().getDataEntity();
        List<QFilter> qFilters = new ArrayList<>(10);
        long countryId = data.getLong("country.id");
        QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        long createOrgId = data.getLong("createorg.id");
        IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationrule", createOrgId);
        Date bsed = data.getDate("bsed");
        QFilter filter = new QFilter("firstbsed", "<=", bsed);
        qFilters.add(countryFilter);
        qFilters.add(qFilter);
        qFilters.add(filter);
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /**
     * 选择项目时过滤为金额类型的项目
     */
    private void openSelectedSalaryItemF7(BeforeF7SelectEvent arg) {
        DynamicObjectCollection dyObjs = getModel().getEntryEntity(CALRULEITEMENTRY);
        String AMOUNT_TYPE = "1020_S";
        // The set is built only to test whether any amount-type row exists. The id list below then
        // applies the same predicate.
        Set set = dyObjs.stream()
                .filter(dyObj -> StringUtils.equals(dyObj.getString("salaryitem.datatype.number"), AMOUNT_TYPE))
                .collect(Collectors.toSet());
        // The F7 opens only if at least one row holds an amount-type item. The filter lists only
        // the amount-type items.
        if (!CollectionUtils.isEmpty(set)) {
            List<Long> selectedSalaryItems = dyObjs.stream()
                    .filter(dyObj -> StringUtils.equals(dyObj.getString("salaryitem.datatype.number"), AMOUNT_TYPE))
                    .map(dyObj -> dyObj.getLong("salaryitem.id"))
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", selectedSalaryItems);
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            this.getView().showMessage(
                    ResManager.loadKDString("没有可用的薪酬项目，请先在“薪酬项目构成及计算公式”中添加“金额”类型的薪酬项目。",
                            "CalRuleEdit_20", "swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
        }
    }

    /**
     * 选择地区后二次确认接口
     *
     * @param changeSets 变更集合
     */
    private void checkOpenConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        // With an empty grid and no total or net salary, the change is applied at once through
        // AreaHelper. Otherwise a confirm is shown whose custom value is the old area type, or the
        // old country id as a string. It is an empty string when there was no old value.
        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        Object netsalary = this.getModel().getDataEntity().get(NET_SALARY);
        Object totalsalary = this.getModel().getDataEntity().get(TOTAL_SALARY);
        if (calruleitementry.isEmpty() && null == netsalary && null == totalsalary) {
            AreaHelper.setAreaTypeAndcountryStatus(getModel(), getView());
            return;
        }
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        String callBack = "";
        if (isAraeType) {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String) changeData.getOldValue();
            }
            callBack = CALLBACK_AREATYPE;
        } else {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject) oldValue;
                Object countryId = country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = "country";
        }
        this.getView().showConfirm(
                ResManager.loadKDString("切换后，将清空“薪酬项目构成及计算公式”和“总薪资与净薪资”。是否切换？",
                        "CalRuleEdit_27", "swc-hsas-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(callBack), null, customValue);

    }

    //调整计算步骤
    private void openMovePage() {
        // Exactly one row must be selected. The adjustment form receives the row count as "max"
        // and returns its choice to closedCallBack under "callbackmovesync".
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState(CALRULEITEMENTRY).getSelectedRows();
        if (rowIndexs == null || rowIndexs.length == 0) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择要操作的数据。", "CalRuleEdit_41", "swc-hsas-formplugin", new Object[0]));
            return;
        } else if (rowIndexs.length > 1) {
            getView().showTipNotification(ResManager
                    .loadKDString("只能选择一条记录。", "CalRuleEdit_42", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calorderadjustment");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        int entryEntitysize = dyEntryEntity.size();
        showParameter.setCustomParam("max", String.valueOf(entryEntitysize));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Moves the selected row to the 1-based "rownumber", only when "clickStatus" is "ok". The
     * target is clamped to 1..size and then made 0-based. Example with 5 rows: selected index 3
     * and target 2 gives index 1, and rows 1 and 2 are passed to moveEntryRowsDown. Selected index
     * 1 and target 4 gives index 3, and rows 2 and 3 go to moveEntryRowsUp.
     */
    public void setMove(Map<String, Object> returnData) {
        Object rowNumberObj = returnData.get("rownumber");
        String clickStatus = (String) returnData.get("clickStatus");
        if (!SWCStringUtils.equals(clickStatus, "ok") || rowNumberObj == null) {
            return;
        }
        int rowNumber = Integer.parseInt(rowNumberObj.toString());

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState(CALRULEITEMENTRY).getSelectedRows();

        DynamicObjectCollection dyEntryEntity = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        int entryEntitysize = dyEntryEntity.size();
        if (rowNumber > entryEntitysize) {
            rowNumber = entryEntitysize;
        } else if (rowNumber < 1) {
            rowNumber = 1;
        }
        List<Integer> moveList = new ArrayList<>(entryEntitysize);
        rowNumber--;
        if (rowIndexs[0] == rowNumber) {
            return;

        } else if (rowIndexs[0] > rowNumber) {
            for (int index = rowNumber; index <= rowIndexs[0] - 1; index++) {
                moveList.add(index);
            }
            int[] moveArray = new int[moveList.size()];
            for (int index = 0; index < moveList.size(); index++) {
                moveArray[index] = moveList.get(index);
            }
            this.getModel().moveEntryRowsDown(CALRULEITEMENTRY, moveArray);
            // The grid is refreshed explicitly when the moved row was the last row in the downward
            // branch, or the first row in the upward branch.
            if (rowIndexs[0] == entryEntitysize - 1) {
                getView().updateView(CALRULEITEMENTRY);
            }
        } else if (rowIndexs[0] < rowNumber) {
            for (int index = rowIndexs[0] + 1; index <= rowNumber; index++) {
                moveList.add(index);
            }
            int[] moveArray = new int[moveList.size()];
            for (int index = 0; index < moveList.size(); index++) {
                moveArray[index] = moveList.get(index);
            }
            this.getModel().moveEntryRowsUp(CALRULEITEMENTRY, moveArray);

            if (rowIndexs[0] == 0) {
                getView().updateView(CALRULEITEMENTRY);
            }
        }
        // calindex is rewritten from the new seq values.
        flushEntitySort();
    }

    /**
     * 校验计算公式中依赖的薪资项目是否存在，不存在给弹窗提示确认
     *
     * @param args   操作参数
     * @param opKey  操作key
     * @return 校验有问题返回false，否则true
     */
    private boolean checkAndConfirmItemDependon(BeforeDoOperationEventArgs args, String opKey) {
        // Returns true with an empty grid or when the helper reports no missing unique codes.
        // Otherwise it looks up the names and ids of the missing items, builds the message with
        // dealErrorData and shows an OK/Cancel confirm. The confirm's custom value is JSON holding
        // the item ids and the operation key. It then cancels the operation and returns false. If
        // tempDataMap is empty despite missing codes, the query still runs but true is returned.
        List<String> uniqueCodeList = new ArrayList<>(10);
        if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(CALRULEITEMENTRY))) {
            return true;
        }
        Map<String, List<String>> tempDataMap =
                CalItemGroupHelper.checkFormulaDependOnSItemIsExist(this.getModel().getDataEntity(),
                        "hsas_calrule", uniqueCodeList);
        if (uniqueCodeList.size() == 0) {
            return true;
        }
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "name,uniquecode";
        QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
        DynamicObject[] result = salaryItemHelper.query(fields, new QFilter[] {qFilter});
        Map<String, String> salaryItemMap = new HashMap(result.length);
        for (DynamicObject salaryItem : result) {
            salaryItemMap.put(salaryItem.getString("uniquecode"), salaryItem.getString("name"));
        }
        if (tempDataMap == null || tempDataMap.size() == 0) {
            return true;
        } else {
            String s = ResManager.loadKDString("计算公式中使用的薪酬项目未全部添加，是否要一键添加？", "CalRuleEdit_37",
                    "swc-hsas-formplugin", new Object[0]);
            String message = dealErrorData(salaryItemMap, tempDataMap);
            Map<String, Object> valueMap = new HashMap<>(2);
            List<Long> salaryItemIdList =
                    Arrays.stream(result).map(salaryItem -> salaryItem.getLong("id"))
                            .collect(Collectors.toList());
            valueMap.put("salaryItemIdList", salaryItemIdList);
            valueMap.put("operationKey", opKey);
            // If encoding fails, only an error is logged, and the confirm carries a null custom
            // value.
            String valueMapStr = null;
            try {
                valueMapStr = JSONUtils.toString(valueMap);
            } catch (Exception e) {
                LOGGER.error("项目依赖参数编码失败");
            }

            this.getView().showConfirm(s, message, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("checkAndConfirmItemDependon"), null, valueMapStr);
            args.setCancel(true);
            return false;
        }
    }

    /**
     * A Yes answer adds the missing items through loadItemToEntity, and the original operation
     * stays cancelled. Any other answer re-invokes the stored operation with
     * "handleItemDependonCallback" set, which makes beforeDoOperation skip the dependency check.
     * JSON numbers may decode as Integer or Long, so both are converted to Long.
     */
    private void handleItemDependonCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        Map<String, Object> valueMap;
        try {
            valueMap = (Map<String, Object>) JSONUtils.cast(messageBoxClosedEvent.getCustomVaule(), Map.class);
        } catch (Exception e) {
            LOGGER.error("解码失败");
            valueMap = new HashMap<>(0);
        }
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            List<Object> salaryItemIdList = (List<Object>) valueMap.get("salaryItemIdList");
            if (CollectionUtils.isEmpty(salaryItemIdList)) {
                return;
            }
            List<Long> itemIdList = salaryItemIdList.stream().map(itemId -> (itemId instanceof Long) ?
                    (Long) itemId :
                    ((Integer) itemId).longValue()).collect(Collectors.toList());
            String selectProperties =
                    "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,"
                            +
                            "salaryitemtype.id,salaryitemtype.name,salaryitemtype.number";
            QFilter filter = new QFilter("id", "in", itemIdList);
            DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem")
                    .query(selectProperties, new QFilter[] {filter}, "number asc");
            IDataModel dataModel = this.getModel();
            this.loadItemToEntity(coll, dataModel, null);
        } else {
            String operationKey = (String) valueMap.get("operationKey");
            if (SWCStringUtils.isEmpty(operationKey)) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("handleItemDependonCallback", "true");
            this.getView().invokeOperation(operationKey, operateOption);
        }
    }

    /**
     * 处理保存时，提醒用户需要一键添加的数据展示
     *
     * @param salaryItemMap 存在的薪酬项目
     * @param errorDataMap  需要添加项目
     * @return
     */
    private String dealErrorData(Map<String, String> salaryItemMap, Map<String, List<String>> errorDataMap) {
        // Builds one line per errorDataMap entry: the entry key fills {0}, and the names of its
        // missing codes, joined with '、', fill {1}. The trailing separator is cut off. Example: an
        // entry with codes [a, b] named "Base" and "Bonus" lists "Base、Bonus"; a second entry
        // starts on a new line.
        StringBuilder message = new StringBuilder();
        StringBuilder param = new StringBuilder();
        String msg = ResManager.loadKDString("{0}：计算公式使用的薪酬项目未全部添加，缺少{1}。", "CalRuleEdit_38",
                "swc-hsas-formplugin", new Object[0]);
        for (Map.Entry<String, List<String>> entry : errorDataMap.entrySet()) {
            param.setLength(0);
            for (String itemCode : entry.getValue()) {
                param.append(salaryItemMap.get(itemCode)).append('、');
            }
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(MessageFormat.format(msg, entry.getKey(), param.substring(0, param.length() - 1)));
        }

        return message.toString();
    }
}
