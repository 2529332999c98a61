/*
 * Drives the edit form for a payroll bank-account configuration, which holds two rule entries:
 * default rules ("opentryentity") and special rules ("specialentryentity"). Each special rule is
 * edited in a modal child form and handed back through a page-cached list of JSON strings, one per
 * row in row order, indexed by the row's seq. Save, submit and audit-change first check that rules
 * exist and cover the "other" salary items. Audit, enable and disable look for a clashing audited,
 * enabled record, ask the user in a confirmation form, and replay the operation with flags that
 * skip the checks already passed. Changing the country asks before clearing both rule entries and
 * restores the old country if the user declines.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 薪酬银行户口配置表单插件页面
 *
 */
public class PaySalaryAccountConfigPlugin extends PaySalaryAccountConfigBasePlugin {

    /**
     * Logger used only to note JSON conversion failures of special-rule DTOs.
     */
    private Log log = LogFactory.getLog(PaySalaryAccountConfigPlugin.class);
    private static final String COUNTRY = "country";
    private static final String AUDIT = "audit";
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    private static final String SAVE = "save";
    private static final String CLOSE = "close";
    /**
     * Option flag set when an operation is replayed after the confirmation form, so
     * checkAuditAndEnableData and checkDisableData skip their query and do not prompt again.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Key of the special-rule entry and its grid; also used to locate the focused row for the
     * view/check buttons.
     */
    private static final String SPECIALENTITY = "specialentryentity";
    //不可编辑时显示的查看按钮
    private static final String VIEW = "donothing_view";
    //可编辑时显示的查看按钮
    private static final String CHECK = "donothing_check";
    private static final String ADDSPECIAL = "add_special";
    /**
     * Callback ids below route closedCallBack and confirmCallBack; audit, enable, disable and
     * audit-change callbacks instead use the operation key itself as the id.
     */
    private static final String CALL_BACK_COUNTRY = "call_back_country";
    private static final String CALL_SELECT_COUNTRY = "call_select_country";
    private static final String CALL_BACK_SPECIAL = "call_back_special";
    /**
     * Confirm id for the save/submit warnings raised in checkData; a Yes replays the operation
     * cached under "operateKey".
     */
    private static final String CALL_BACK_CHECK_DATA = "call_back_check_data";
    /**
     * Operation key that re-runs the data checks and then the clash check, which checkSelectData
     * always allows.
     */
    private static final String AUDITCONFIRMCHANGE = "auditconfirmchange";

    /**
     * Registers a packaging listener so the special-rule grid shows exactly one of its two view
     * buttons per row, depending on whether the bill can be edited.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(SPECIALENTITY);
        entryGrid.addPackageDataListener(pkEvent -> {
            // Only the operation column "operationcolumnap" is touched; other cells pass through
            // the listener unchanged.
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                BillOperationStatus billStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
                for (OperationColItem operationColItem : operationColItems) {
                    String operationKey = operationColItem.getOperationKey();
                    // Editable means a new bill, or an edited bill showing the current page rather
                    // than a history page; e.g. EDIT on a history page gives false, so the check
                    // button is hidden and the view button stays.
                    boolean isModify = BillOperationStatus.ADDNEW.equals(billStatus) || (BillOperationStatus.EDIT.equals(billStatus) && BaseDataHisHelper.isCurrPage(this.getView()));
                    if (!isModify && CHECK.equals(operationKey)) {
                        operationColItem.setVisible(false);
                    }
                    if (isModify && VIEW.equals(operationKey)) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Before binding, fills the display-only fields of default rules and builds the special-rule
     * cache for view, edit and new forms, then marks the model clean.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = showParameter.getStatus();
        // Sets the hint label above the rules; setLabelValue leaves the label untouched if the
        // text is empty.
        this.setLabelValue("labelap", ResManager.loadKDString("请确保每一行规则都能定位到唯一的银行卡,否则将影响薪资发放设置的自动生成。",
                "PaySalaryAccountConfigPlugin_7",
                "swc-hsas-formplugin", new Object[0]));
        switch (operationStatus) {
            case VIEW:
            case EDIT:
                // View and edit share the same preload; the cache must be built here because
                // closedCallBack reads it by seq when a special-rule form closes.
                this.preloadDefaultRule();
                SWCPageCache cache = new SWCPageCache(this.getView());
                // preloadSpecialRuleToCache also rewrites each row's "empscope" text, so the grid
                // is refreshed right after.
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                this.getView().updateView("specialentryentity");
                break;
            case ADDNEW:
                this.preloadDefaultRule();
                //新增时设置默认控制策略
                this.getModel().setValue("ctrlstrategy", "7");
                cache = new SWCPageCache(this.getView());
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                this.getView().updateView("specialentryentity");
                break;
            default :
                break;
        }
        ((ComboEdit)this.getControl("opsalaryitemshow")).setMustInput(true);
        ((ComboEdit)this.getControl("oppaycurrencyshow")).setMustInput(true);
        // The preload steps write display fields into the model; resetting the dirty flag keeps
        // them from counting as user changes when the form is closed.
        this.getModel().setDataChanged(false);

    }

    /**
     * On a history page the number, name and country are locked, since those pages show a past
     * version of the record.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 是否是历史页面
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            //禁止编辑基础字段
            getView().setEnable(Boolean.FALSE, "number", "name", "country");
        }
    }

    /**
     * Only a country change is handled; the old value is kept so it can be put back if the user
     * cancels in confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        Object oldObj = e.getChangeSet()[0].getOldValue();
        switch (fieldKey) {
            case COUNTRY:
                // With both rule entries empty there is nothing to clear, so the new country is
                // accepted without a prompt and no old id is cached.
                if (this.getModel().getEntryEntity("opentryentity").isEmpty() && this.getModel().getEntryEntity(SPECIALENTITY).isEmpty()) {
                    return;
                }
                this.changeCountry();
                // The old country is stored as its id string, or null when none was set; the
                // restore in confirmCallBack writes that value back as is.
                String id = (oldObj==null)?null:((DynamicObject)oldObj).getString("id");
                this.getView().getPageCache().put(COUNTRY, id);
                break;
            default :
                break;
        }

    }

    /**
     * Routes each operation to its pre-check; any check that fails cancels the operation and may
     * open a prompt that later replays it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case SAVE:
            case "submit":
            case AUDITCONFIRMCHANGE:
                // The data checks run only when "ignoreCheck" is absent or empty; confirmCallBack
                // and closedCallBack set it to "1" when they replay the operation.
                if (SWCStringUtils.isEmpty(operate.getOption().getVariableValue("ignoreCheck", null))) {
                    if (!(this.checkData(beforeDoOperationEventArgs, operateKey))) {
                        return;
                    }
                }
                // Audit-change also needs the clash check, reached only once checkData has passed
                // or been skipped, because a failed check returns first.
                if (AUDITCONFIRMCHANGE.equals(operateKey)) {
                    this.checkAuditAndEnableData(beforeDoOperationEventArgs);
                }
                break;

                // Audit and enable skip checkData and go straight to the search for another
                // audited, enabled record.
                case AUDIT:
                case ENABLE:
                this.checkAuditAndEnableData(beforeDoOperationEventArgs);
                break;
            case DISABLE:
                this.checkDisableData(beforeDoOperationEventArgs);
                break;
            // Adding a default-rule row needs a country first, since the rule forms are filtered
            // by it.
            case "newentry":
                if (isNotSelectCountry()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。",
                            "PaySalaryAccountConfigBasePlugin_0",
                            "swc-hsas-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                }
                break;
                case ADDSPECIAL:
                    if (isNotSelectCountry()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。",
                                "PaySalaryAccountConfigBasePlugin_0",
                                "swc-hsas-formplugin", new Object[0]));
                        beforeDoOperationEventArgs.setCancel(true);
                    }
                    break;
            // The view button (read-only mode) opens the focused special rule in the child form
            // with view status.
            case VIEW:
                FormShowParameter showParameter = this.getSpecialForm();
                showParameter.setStatus(OperationStatus.VIEW);
                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                // The focused row index becomes the seq passed to the child form and later used to
                // find the cached rule and the row to update.
                int index = proxy.getEntryState(SPECIALENTITY).getFocusRow();
                this.openSpecialRuleForm(showParameter, true, index);
                break;
            // The check button opens the same form for the focused row with its default status, so
            // the rule can be edited.
            case CHECK:
                showParameter = this.getSpecialForm();
                proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                index = proxy.getEntryState(SPECIALENTITY).getFocusRow();
                this.openSpecialRuleForm(showParameter, true, index);
                break;
            default :
                break;
        }
    }

    /**
     * After an operation, updates dependent settings, opens the special-rule form for new rows, or
     * rebuilds the rule cache after rows move.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Save and submit fall through into the same branch as unsubmit, disable, audit,
            // enable and audit-change.
            case "submit":
            case SAVE:
                //撤销提交后将单据状态设回编辑
            case "unsubmit":
            case DISABLE:
            case AUDIT:
            case ENABLE:
                case AUDITCONFIRMCHANGE:
                // After unsubmit the bill status is set back to edit, so the grid listener shows
                // the editable buttons again.
                if ("unsubmit".equals(operateKey)) {
                    BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
                    showParameter.setBillStatus(BillOperationStatus.EDIT);
                }
                // The id option exists only on replays made by closedCallBack, copied from the
                // confirmation form's return data.
                OperationResult operationResult = args.getOperationResult();
                RefObject<String> id = new RefObject();
                // On success the settings tied to that returned record id are updated through the
                // helper with the flag true; without an id nothing is called.
                if (operationResult.isSuccess() && ((((FormOperate)args.getSource())).getOption().tryGetVariableValue("id", id))) {
                    PaySalarySettingHelper.disableOrEnableBo(Collections.singletonList(Long.parseLong(id.getValue())), true);
                }
                // 刷新特殊规则分录
                this.getView().updateView("specialentryentity");
                break;
                // A new special rule is opened with seq equal to the current row count, e.g. 3
                // rows give seq 3, so setSpecialEntity appends a row on return.
                case ADDSPECIAL:
                    FormShowParameter showParameter = this.getSpecialForm();
                    this.openSpecialRuleForm(showParameter, false, this.getModel().getDataEntity(true).getDynamicObjectCollection(SPECIALENTITY).size());
                    break;
            // Moving rows changes their order, so the cache is rebuilt to keep list index and row
            // index matched.
            case "movesepentryup":
            case "movesepentrydown":
                SWCPageCache cache = new SWCPageCache(this.getView());
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                break;
            default :
                break;
        }
    }

    /**
     * Handles returns from the special-rule form, the replace/disable confirmation form, and the
     * country picker.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // A null return means the child form closed without data; only an "isOk" of true
            // writes anything back.
            case CALL_BACK_SPECIAL:
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                if (returnData == null) {
                    return;
                }
                // The returned seq selects the rule in the cached list, which the child form is
                // expected to have filled; a JSON failure is only logged and leaves the row
                // untouched.
                if ((Boolean)returnData.get("isOk")) {
                    Integer seq = (Integer)returnData.get("seq");
                    SWCPageCache cache = new SWCPageCache(this.getView());
                    List<String> specialRuleList = cache.get("specialRuleList", ArrayList.class);
                    try {
                        PaySalAccountConfigDTO dto = SWCJSONUtils.cast(specialRuleList.get(seq), PaySalAccountConfigDTO.class);
                        this.setSpecialEntity(seq, dto);
                    } catch (IOException e) {
                        log.info("JSON error");
                    }
                }
                break;
            // These action ids are operation keys set by showEditAuditConfirmForm; a confirmed
            // dialog replays the same operation.
            case AUDIT:
            case ENABLE:
                case DISABLE:
                case AUDITCONFIRMCHANGE:
                returnData = (Map<String, Object>)event.getReturnData();
                if (returnData == null) {
                    return;
                }
                // Both flags are set on replay so checkData and the clash check are skipped and
                // the operation runs straight through.
                if ((Boolean)returnData.get("isOk")) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                    operateOption.setVariableValue("ignoreCheck", "1");
                    // The id is passed on only if the form returned one, which afterDoOperation
                    // then uses to update the dependent settings.
                    Long id = (Long)returnData.get("id");
                    if (id != null) {
                        operateOption.setVariableValue("id", String.valueOf(id));
                    }
                    // 重新执行原操作
                    this.getView().invokeOperation(actionId, operateOption);
                }
                break;
            // Applies the first selected country from the picker; the value is set in init mode
            // and the control refreshed by hand.
            case CALL_SELECT_COUNTRY:
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
                this.getModel().beginInit();
                // With no selection the country is left as it was, but the control is still
                // refreshed.
                if (selectedRows != null && !selectedRows.isEmpty()) {
                    ListSelectedRow selectedRow = selectedRows.get(0);
                    this.getModel().setValue(COUNTRY, selectedRow.getPrimaryKeyValue());
                }
                this.getModel().endInit();
                this.getView().updateView(COUNTRY);
                break;
            default :
                break;
        }
    }
    /**
     * Answers the two confirm dialogs: clearing rules after a country change, and going on with a
     * save despite rule warnings.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        switch (messageBoxClosedEvent.getCallBackId()) {
            // Yes clears both rule entries for the new country; any other answer puts back the
            // country id cached by propertyChanged.
            case CALL_BACK_COUNTRY:
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    this.clearRuleEntry();
                } else {
                    // The restore runs in init mode so it is written as a load, then the control
                    // is refreshed explicitly.
                    this.getModel().beginInit();
                    this.getModel().setValue(COUNTRY, this.getView().getPageCache().get(COUNTRY));
                    this.getModel().endInit();
                    this.getView().updateView(COUNTRY);
                }
                break;
            // Yes re-invokes the cached operation with "ignoreCheck" set, so checkData does not
            // warn again; Cancel leaves it cancelled.
            case CALL_BACK_CHECK_DATA:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operation =  OperateOption.create();
                    operation.setVariableValue("ignoreCheck", "1");
                    this.getView().invokeOperation(this.getView().getPageCache().get("operateKey"),operation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes a rule returned by the child form into the special entry, appending when seq is past
     * the last row and updating in place otherwise.
     */
    private void setSpecialEntity(int seq, PaySalAccountConfigDTO dto) {
        DynamicObjectCollection specialRuleCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(SPECIALENTITY);
        String ruleContent = dto.getPayRuleDetailDTO().getRuleContent();
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        String showRuleData = ApproveSettingHelper.getConditionTxt(filterRow, ApproveSettingHelper.getPaySalaryAccountSpRuleMap());
        // Example: with 2 rows, seq 2 appends a new row, while seq 1 updates the second row
        // through the model.
        if (seq >= specialRuleCollection.size()) {
            DynamicObject newData = specialRuleCollection.addNew();
            newData.set("empscope", showRuleData);
            newData.set("rulecontent", ruleContent);
            PaySalarySettingHelper.setSpecialRuleDataToSubEntry(seq, dto,this.getView());
        } else {
            // Existing rows are changed with model setValue so the change goes through the model
            // at that row index.
            this.getModel().setValue("empscope", showRuleData, seq);
            this.getModel().setValue("rulecontent", ruleContent, seq);
            PaySalarySettingHelper.setSpecialRuleDataToSubEntry(seq, dto,this.getView());
        }
        // Only the touched row is refreshed, which also covers a newly appended row.
        this.getView().updateView(SPECIALENTITY, seq);
    }

    /**
     * True when no country is set; used to block adding either kind of rule.
     */
    private boolean isNotSelectCountry () {
        return null == this.getModel().getDataEntity().getDynamicObject(COUNTRY);
    }

    /**
     * Removes every row of both rule entries; the cast is needed because deleteEntryData lives on
     * the abstract model class.
     */
    private void clearRuleEntry() {
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        model.deleteEntryData("opentryentity");
        model.deleteEntryData(SPECIALENTITY);
    }

    /**
     * Hands the child form the country, the use organization, the target row seq and the modify
     * flag, then shows it.
     */
    private void openSpecialRuleForm(FormShowParameter showParameter, boolean isModify, int seq){
        showParameter.setCustomParam("countryId", this.getModel().getDataEntity().getLong("country.id"));
        showParameter.setCustomParam("useOrgId", this.getModel().getDataEntity().getLong("useorg.id"));
        showParameter.setCustomParam("seq", seq);
        showParameter.setCustomParam("isModify", isModify);
        this.getView().showForm(showParameter);
    }

    /**
     * Every special-rule form opened here closes back with CALL_BACK_SPECIAL.
     */
    private FormShowParameter getSpecialForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SPECIAL));
        parameter.setFormId("hsas_payaccountusecfg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * Returns true when the rules may be saved; otherwise it cancels the operation and shows a tip
     * or a confirm whose Yes replays it.
     */
    private boolean checkData (BeforeDoOperationEventArgs args, String operateKey) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
        DynamicObjectCollection specialEntity = this.getModel().getEntryEntity(SPECIALENTITY);
        // A null entry counts as empty; only both entries empty gives the hard stop with no way to
        // go on.
        boolean isEmpty = (entryEntity == null || entryEntity.isEmpty()) && (specialEntity == null || specialEntity.isEmpty());
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置发放规则。",
                    "PaySalaryAccountConfigPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // Special rules alone are allowed after a confirm, since the default rules are missing.
        if (entryEntity==null||entryEntity.isEmpty()) {
            String msg =  ResManager.loadKDString("未设置默认规则，请确保特殊规则已包含所有人员。确定继续？",
                    "PaySalaryAccountConfigPlugin_10",
                    "swc-hsas-formplugin", new Object[0]);
            this.showSecondForm(msg, operateKey);
            args.setCancel(true);
            return false;
        }

        // True when no default-rule salary item is in NOTTARGET, e.g. every row names a specific
        // item; one matching row passes.
        boolean  isAllTarget = entryEntity.stream().noneMatch(obj ->PaySalaryAccountConstants.NOTTARGET.contains(obj.getString("opsalaryitem")));
        if (isAllTarget) {
            String msg =   ResManager.loadKDString("默认规则设置中未对“其他”实发项目进行设置。请确认所有实发项目都已设置，避免遗漏。确定继续？",
                    "PaySalaryAccountConfigPlugin_11",
                    "swc-hsas-formplugin", new Object[0]);
            this.showSecondForm(msg, operateKey);
            args.setCancel(true);
            return false;
        }
        return true;
    }




    /**
     * Shows an OK/Cancel confirm with localized labels and caches the operation key for
     * confirmCallBack to replay.
     */
    private void showSecondForm(String msg, String operateKey) {
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PaySalaryAccountConfigPlugin_9",
                "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "PaySalaryAccountConfigPlugin_8",
                "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_CHECK_DATA);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
        // The key is cached in the same request that shows the dialog and is read only when the
        // dialog closes.
        this.getView().getPageCache().put("operateKey", operateKey);
    }

    /**
     * Shows the confirm warning that switching country clears the default and special rules; the
     * answer comes back to confirmCallBack under CALL_BACK_COUNTRY.
     */
    private void changeCountry() {
        String msg = ResManager.loadKDString("切换后将清空已配置的默认规则和特殊规则，确定继续？", "PaySubjectEdit_BLUE_3", "swc-hsbs-formplugin", new Object[0]);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PaySalaryAccountConfigPlugin_9",
                "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "PaySalaryAccountConfigPlugin_8",
                "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_COUNTRY);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
    }

    /**
     * Before audit, enable or audit-change, searches for another audited, enabled record in the
     * same organization and country, and asks whether to replace it.
     */
    private void checkAuditAndEnableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // Skipped on replays carrying "afterconfirm", and when checkSelectData rejects the
        // record's status pair for this operation.
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm) && this.checkSelectData(operate.getOperateKey())) {
            Long useOrgId = this.getModel().getDataEntity().getLong("useorg.id");
            Long countryId = this.getModel().getDataEntity().getLong("country.id");
            String number =  this.getModel().getDataEntity().getString("number");
            // Filters: status "C", enable "1", visible to the use organization, same country, a
            // different number, and the current history version only.
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgId);
            orgFilter.and(new QFilter("country.id", "=", countryId));
            // Excluding the record's own number keeps it from matching itself, including its
            // history versions.
            QFilter idFilter = new QFilter("number", "!=", number);
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            QFilter[] filters = new QFilter[]{statusFilter, enableFilter, orgFilter, idFilter, hisCurrFilter};
            DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(filters);
            // When a clash is found the operation is cancelled; the confirmation form's callback
            // replays it under the same key.
            if (auditData != null) {
                this.showEditAuditConfirmForm(auditData, operate.getOperateKey());
                args.setCancel(true);
            }
        }
    }

    /**
     * Before disable, asks for confirmation only if this record itself has status "C" and enable
     * "1"; otherwise the disable runs unprompted.
     */
    private void checkDisableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            DynamicObject data = this.getModel().getDataEntity();
            // Both values must match, e.g. status "C" with enable "0" goes straight through.
            if ("C".equals(data.get("status")) && "1".equals(data.get("enable"))) {
                this.showEditAuditConfirmForm(data, operate.getOperateKey());
                args.setCancel(true);
            }
        }
    }

    /**
     * Decides from the record's status and enable values whether the clash search should run for
     * an operation.
     */
    private boolean checkSelectData(String operateKey) {
        boolean isLegal = false;
        String status = this.getModel().getDataEntity().getString("status");
        String enable = this.getModel().getDataEntity().getString("enable");
        switch (operateKey) {
            case AUDIT:
                // Audit is checked only from status "B" with enable "1"; any other pair skips the
                // search.
                if ("B".equals(status) && "1".equals(enable)) {
                    isLegal = true;
                }
                break;
            case ENABLE:
                // Enable is checked only from status "C" with enable "0".
                if ("C".equals(status) && "0".equals(enable)) {
                    isLegal = true;
                }
                break;
                // Audit-change always runs the search; unknown keys return false.
                case AUDITCONFIRMCHANGE:
                    isLegal = true;
                break;
            default :
                break;
        }

        return isLegal;
    }

    /**
     * Opens the modal confirmation form whose close callback id is the operation key, so
     * closedCallBack can replay that operation.
     */
    private void showEditAuditConfirmForm(DynamicObject auditData, String actionId) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        String context;
        // For disable the message warns that the organization and country will have no usable
        // configuration, and no record id is sent.
        if (StringUtils.equals(DISABLE,actionId)) {
            context = ResManager.loadKDString("当前数据已审核且可用，若禁用成功，“{0}”({1})下将无可用配置。是否继续？", "PaySalaryAccountConfigList_2", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.FALSE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
        }else {
             // For audit, enable and audit-change the message asks whether to replace the found
             // record, and its id is passed to the form and may come back in the return data.
             context = ResManager.loadKDString("{0}（{1}）：下存在已审核且可用数据，是否替换？", "PaySalaryAccountConfigList_1", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.TRUE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
            parameters.setCustomParam("id", auditData.getLong("id"));
        }
        // {0} is filled with the use organization name and {1} with the country name of the record
        // passed in.
        context =  MessageFormat.format(context, auditData.getString("useorg.name"), auditData.getString("country.name"));
        parameters.setCustomParam("context", context);
        this.getView().showForm(parameters);
    }

    /**
     * Sets a label's text only for a non-empty value, so an empty string keeps the designer's
     * text.
     */
    private void setLabelValue(String fieldKey, String value) {
        Label label = this.getControl(fieldKey);
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
        }
    }


    /**
     * Builds the page-cached special-rule list: for each row it parses the rule JSON into a
     * filter, rewrites the readable scope text, and serializes a DTO of the row and its sub
     * entries.
     */
    private List<String> preloadSpecialRuleToCache() {
        DynamicObjectCollection specialRuleEntity = this.getModel().getEntryEntity(SPECIALENTITY);
        List<String> specialRuleList = new ArrayList<>(10);
        // Rows are handled in order and each success appends one string, so list index i matches
        // row i for the seq lookups.
        for (DynamicObject specialRule : specialRuleEntity) {
            String ruleContent = specialRule.getString("rulecontent");
            // The stored rule content is serialized FilterCondition JSON; its filter rows become
            // the "empscope" text shown in the grid.
            FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            String showRuleData = ApproveSettingHelper.getConditionTxt(filterRow, ApproveSettingHelper.getPaySalaryAccountSpRuleMap());
            specialRule.set("empscope", showRuleData);
            // The sub entries of the row become part of the DTO, which setSpecialEntity later
            // writes back through the helper.
            DynamicObjectCollection subEntryEntity = specialRule.getDynamicObjectCollection("subentryentity");
            PaySalAccountConfigDTO paySalAccountConfigDTO = PaySalarySettingHelper.getSpecialRuleDataToCache(subEntryEntity, ruleContent);
            try {
                // A serialization failure is only logged and that row adds nothing to the list.
                specialRuleList.add(SWCJSONUtils.toString(paySalAccountConfigDTO));
            } catch (IOException e) {
                log.info("JSON ERROR");
            }
        }
        return specialRuleList;
    }

    /**
     * Fills the four display fields of each default rule from either the raw mark or the name of
     * the referenced data.
     */
    private void preloadDefaultRule() {
        DynamicObjectCollection defaultRuleEntity = this.getModel().getEntryEntity("opentryentity");
        for (DynamicObject defaultRule : defaultRuleEntity) {
            String salaryItemMark = defaultRule.getString("opsalaryitem");
            // A referenced id of 0 means no linked data, so the raw mark is shown; e.g. id 0 and
            // mark "X" shows "X", otherwise the linked name.
            String salaryItemShow = defaultRule.getLong("opsalaryitemdata.id") == 0L ? salaryItemMark : defaultRule.getString("opsalaryitemdata.name");
            defaultRule.set("opsalaryitemshow", salaryItemShow);

            String payCurrencyMark = defaultRule.getString("oppaycurrency");
            String payCurrencyShow = defaultRule.getLong("oppaycurrencydata.id") == 0L ? payCurrencyMark : defaultRule.getString("oppaycurrencydata.name");
            defaultRule.set("oppaycurrencyshow", payCurrencyShow);

            String bankPurposeMark = defaultRule.getString("opbankpurpose");
            String bankPurposeShow = defaultRule.getLong("opbankpurposedata.id") == 0L ? bankPurposeMark : defaultRule.getString("opbankpurposedata.name");
            defaultRule.set("opbankpurposeshow", bankPurposeShow);

            String relationMark = defaultRule.getString("oppayrollacrelation");
            String relationShow = defaultRule.getLong("oppayrollacrelationdata.id") == 0L ? relationMark : defaultRule.getString("oppayrollacrelationdata.name");
            defaultRule.set("oppayrollacrelationshow", relationShow);

        }
        // One refresh after the loop updates all default-rule rows at once.
        this.getView().updateView("opentryentity");
    }

}
