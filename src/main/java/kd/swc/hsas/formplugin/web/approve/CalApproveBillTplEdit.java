/*
 * Edits a salary approval bill template. Opening is refused when a permission-filtered lookup
 * cannot find the requested id, and afterBindData lays out the wizard or the detail view depending
 * on the page kind and the iseffect flag. Operations, clicks, property changes, popup close
 * callbacks and confirm dialogs are each routed through a switch to private handlers. Scheme
 * cards, default rules and special rules (with approver and agent child lines) are kept consistent
 * by matching scheme ids. Saving goes through doSave after the page validators pass. Page cache
 * keys (pkId, iseffect, deleteFlag, is_close, copyed, schemeIds) carry state into beforeClosed and
 * pageRelease.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialEntryDTO;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialEntryDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 薪资审批单
 */
public class CalApproveBillTplEdit extends AbstractCalApproveBillTplEdit {
    protected static final Log logger = LogFactory.getLog(CalApproveBillTplEdit.class);
    /**
     * Callback ids for confirm dialogs; confirmCallBack switches on them, and the first three are
     * also the keys of OP_MAP.
     */
    private static final String SHARE_CHECK = "shareCheck";
    private static final String SHARE_CHECK_SUBMIT = "shareCheckSubmit";
    private static final String SHARE_CHECK_CHANGESAVE = "shareCheckChangeSave";
    /**
     * Used both as a confirm callback id and as the operate option variable that, when "true",
     * makes checkDefaultRule skip its empty-default-rule prompt.
     */
    private static final String DEFAULT_CHECK = "defaultEntryCheck";
    private static final String TOTAL_SHARE_CHECK = "totalShareCheck";
    /**
     * Used as a confirm callback id and as the option variable passed to the re-invoked audit
     * operations after the user confirms.
     */
    private static final String SHARE_MODIFY_EFFECT = "shareModifyEffect";
    private static final String SHARE_MODIFY_CONFIRM = "shareModifyConfirm";


    /**
     * Maps each share-check callback id to the operation key that shareCheckClose re-invokes after
     * a Yes answer, e.g. SHARE_CHECK_SUBMIT to "submit".
     */
    private static final Map<String, Object> OP_MAP;

    static {
        OP_MAP = new HashMap<>(16);
        OP_MAP.put(SHARE_CHECK,"saveandview");
        OP_MAP.put(SHARE_CHECK_SUBMIT,"submit");
        OP_MAP.put(SHARE_CHECK_CHANGESAVE,"changesave");
    }

    /**
     * Refuses to open an existing template the user may not query: the template is looked up with
     * the permission filters from packageFilterForTpl(false) plus an id filter, and no result
     * cancels the open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        // The id comes from the show parameter's pkId, or else from the custom parameter "pkId";
        // with neither (a new bill) no check is made.
        Object pkId = formShowParameter.getPkId();
        if(pkId == null){
            pkId = formShowParameter.getCustomParam("pkId");
            if (pkId == null) {
                return;
            }
        }

        List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(false);
        // The id may arrive as a string or a number, so it is converted to Long before it goes
        // into the filter.
        filters.add(new QFilter("id","=",ObjectConverter.convert(pkId,Long.class, false)));
        DynamicObject object = new SWCDataServiceHelper("hsas_approvebilltpl").queryOne("id", filters.toArray(new QFilter[0]));
        // A null row means the id is outside the permitted set (or absent), so the open is
        // cancelled with the no-query-permission message.
        if(object == null){
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("您没有“薪资审批单”的“查询”权限。", "CalApproveBillTplEdit_28", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * Adds nothing to the parent's behaviour after new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    /**
     * Sets panel visibility and initial data for three cases: a current page that is a copy, a
     * current page that is not a copy (wizard or effective view), and a non-current page (change
     * or audit view). Every branch ends with setDataChanged(false) so these setup writes are not
     * counted as user edits when beforeClosed asks getDataChanged.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // isCurrPage separates the editable current template from the other page kinds handled in
        // the else branch.
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            Object isCopy = getView().getFormShowParameter().getCustomParam("iscopy");
            // The "copyed" page cache flag makes the copy run only on the first binding; later
            // bindings of the same page skip copyData.
            if (isCopy != null && (boolean) isCopy) {
                String copyed = getView().getPageCache().get("copyed");
                if (!"1".equals(copyed)) {
                    // In copy mode the show parameter's pkId is the source template; copyData(…,
                    // true) also bumps the copy number and suffixes number and name.
                    String pkId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId().toString();
                    // 复制数据
                    copyData(Long.valueOf(pkId), true);
                    getView().getPageCache().put("copyed", "1");
                } else {
                    // On a rebind after the copy, an empty scheme entry gets the default overview
                    // settings and the left tree is rebuilt from it.
                    if (CollectionUtils.isEmpty(getModel().getEntryEntity("schemeentryentity"))) {
                        ApproveSettingDTO pageData = new ApproveSettingDTO();
                        ApproveSettingHelper.setDefaultApproveSettingView(pageData);
                        this.setApproveSettingViewData(pageData);
                        ApproveSettingHelper.buildLeftTree(this.getView(), schemeNodes);
                    }
                }
                ApproveSettingHelper.showDetail(this.getView(), schemeNodes);
                this.getView().setVisible(Boolean.TRUE, new String[]{"tbmain"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tpassistant"});
                BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
                // The operation column is shown only while the bill is being added.
                if (billStatus == BillOperationStatus.ADDNEW) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"operationcolumnap"});
                }
                this.getModel().setDataChanged(false);
            } else {
                // A template not yet effective opens in wizard mode: the main toolbar and preview
                // are hidden, the assistant panel shows, page 1 is activated and the default
                // overview settings are loaded.
                if(!getModel().getDataEntity().getBoolean("iseffect")){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tbmain"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"tpassistant"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview_show"});
                    setTab(1);
                    ApproveSettingDTO pageData = new ApproveSettingDTO();
                    ApproveSettingHelper.setDefaultApproveSettingView(pageData);
                    this.setApproveSettingViewData(pageData);
                }else{
                    // An effective template hides the wizard, assistant and preview panels and
                    // shows the scheme detail instead.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"wizardap"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tpassistant"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"preview_show","flexpanelap1"});
                    ApproveSettingHelper.showDetail(this.getView(), schemeNodes);
                    BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
                    if (billStatus == BillOperationStatus.ADDNEW) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"operationcolumnap"});
                    }
                }
                this.getModel().setDataChanged(false);
            }

        }else {
            // On non-current pages the number stays read-only.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            Object isChange = getView().getFormShowParameter().getCustomParam("isChange");
            // For a change the source id comes from the custom parameter "pkId", which is cast to
            // Long, and copyData runs without the copy-number suffixing.
            if(isChange != null && (boolean) isChange){
                Long pkId = (Long) getView().getFormShowParameter().getCustomParam("pkId");
                // 复制数据
                copyData(pkId, false);
            }else{
                String dataStatus = (String) this.getModel().getValue("datastatus");
                // Any data status other than the temporary version puts the bill view in AUDIT
                // status.
                if (!HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())){
                    ((IBillView)getView()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"tbmain"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tpassistant"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"creator", "createtime"});
            ApproveSettingHelper.showDetail(this.getView(), schemeNodes);
            // In VIEW status the operation column is hidden.
            if(this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW){
                this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
            }
            this.getModel().setDataChanged(false);
        }

        // When opened with viewdetail = "viewdetail", the change and history toolbar items are
        // hidden on every page kind.
        if(StringUtils.equals((String) getView().getFormShowParameter().getCustomParam("viewdetail"), "viewdetail")){
            this.getView().setVisible(Boolean.FALSE, new String[]{
                    "bar_change","bar_hisinfo"});
        }
    }

    /**
     * Dispatches each operation key to its check or action; a handler that sets args cancel stops
     * the operation. The default-rule grid and collection are fetched up front because several
     * cases use them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        EntryGrid defaultEntry = (EntryGrid) this.getView().getControl("defaultruleentity");
        DynamicObjectCollection defaultDyCollection = this.getModel().getEntryEntity("defaultruleentity");
        IFormView view=this.getView();
        switch (key) {
            case "refresh":
                this.refreshValue(args, formOperate);
                break;
            case "donothing_nextpage":
                this.isShowSummary(Boolean.FALSE);
                this.beforeNextPageDo(args);
                break;
            case "donothing_lastpage":
                this.isShowSummary(Boolean.FALSE);
                this.toLastPage();
                break;
            case "deleteoverview":
                 if(!this.deleteOverViewValidate()){
                     args.setCancel(true);
                 }
                break;
            case "totop":
                ApproveSettingHelper.moveEntryTop(view,defaultDyCollection,"defaultruleentity");
                this.getView().updateView("defaultruleentity");
                break;
            case "todown":
                ApproveSettingHelper.moveEntryDown(view,defaultDyCollection,"defaultruleentity");
                this.getView().updateView("defaultruleentity");
                break;
            case "deletedefaultentry":
                this.beforeDeleteDefaultEntry(args, defaultEntry);
                break;
            case "preview_show":
                this.previewShow(args);
                break;
            case "addspecialentry":
                this.beforeAddSpecialEntry();
                break;
            case "editspecialrule":
                this.openSpecialRule();
                break;
            case "saveandview":
                this.saveAndView(args, formOperate, view);
                break;
            case "saveview":
                this.saveView(args, formOperate);
                break;
            case "savemodify":
                this.saveViewModify(args);
                break;
            case "submit":
            case "changesave":
                // The || chain short-circuits, so only the first failing check runs and shows its
                // message. pageTwoValidate and pageThreeValidate return true on failure, while
                // checkRuleEntry and checkOverViewEntry return true on success, hence the
                // negations.
                if (pageTwoValidate() || pageThreeValidate() || !checkRuleEntry() || !checkOverViewEntry()) {
                    args.setCancel(true);
                }
                break;
            case "auditconfirmchange":
                this.confirmChange(args);
                break;
            // Unsubmit puts the show parameter back to ADDNEW status and redraws the whole view.
            case "unsubmit":
                ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.ADDNEW);
                this.getView().updateView();
                break;
                default:
        }
    }

    /**
     * Registers the click listeners the click switch handles, the toolbar item listener for
     * bar_modifyeffect and the node click listener on the scheme tree.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView schemeTreeView = (TreeView)this.getView().getControl("schemetreeviewap");
        this.addClickListeners(new String[]{"fieldvalue", "refresh_preview", "show_preview", "buttonap", "viewcard", "editcard", "deletecard", "btn_add", "btn_remove", "addspecialentryap", "addspecialentry"});
        this.addItemClickListeners(new String[]{"bar_modifyeffect"});
        schemeTreeView.addTreeNodeClickListener(this);

    }

    /**
     * After an operation, updateSeq runs first for every key, so moves and deletions of special
     * rows re-sync executeseq. A save whose "showTips" option is "false" has its result message
     * hidden.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = args.getOperateKey();

        IFormView view=this.getView();
        updateSeq(key);
        if (StringUtils.equals("save", key)) {
            // "showTips" defaults to "true"; doSave sets it to "false" on current pages, so the
            // platform's own save message is suppressed there.
            boolean idShowTips = Boolean.parseBoolean(formOperate.getOption().getVariableValue("showTips", String.valueOf(true)));
            if (!idShowTips) {
                OperationResult operationResult = args.getOperationResult();
                // A missing result ends the method early, which also skips the pkId caching below.
                if (operationResult == null) {
                    return;
                }
                operationResult.setShowMessage(false);
            }
        }
        switch (key){
            case "save":
                // The saved id is cached so pageRelease can find the template to clean up when the
                // page is released.
                this.getView().getPageCache().put("pkId", getModel().getDataEntity().getString("id"));
                ApproveSettingHelper.buildLeftTree(view, schemeNodes);
                break;
            case "savemodify":
                // Success is reported only when the operation result is successful; a failed
                // savemodify shows nothing extra here.
                if(args.getOperationResult().isSuccess())
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "CalApproveBillTplTips_11", "swc-hsas-formplugin", new Object[0]));
                break;
            case "delete":
                // deleteFlag lets beforeClosed close the page without the unsaved-change prompt
                // after a delete.
                getView().getPageCache().put("deleteFlag", "true");
                break;
                default:
        }
    }



    /**
     * Routes control clicks by control key; the two entry collections and the model are read once
     * here for the handlers that need them.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view=this.getView();
        String key = ((Control)evt.getSource()).getKey();
        DynamicObjectCollection defaultEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
        DynamicObjectCollection schemeEntryEntity = this.getModel().getEntryEntity("schemeentryentity");
        IDataModel model = this.getModel();
        switch (key){
            case "fieldvalue":
                this.clickFieldValue();
                break;
            case "show_preview":
                // pageTwoValidate returns true when a required overview field is missing, so true
                // means no preview.
                boolean isShowPreview = pageTwoValidate();
                if(isShowPreview){
                    return;
                }
                showPreview(view);
                break;
            case "refresh_preview":
                this.clickRefreshPreview(view);
                break;
            case "buttonap":
                this.clickAddCard();
                break;
            case "viewcard":
                this.editCard("view");
                break;
            case "editcard":
                this.editCard("edit");
                break;
            case "deletecard":
                this.clickDeleteCard(view, defaultEntryEntity, schemeEntryEntity, model);
                break;
            case "btn_add":
                this.addShowColumn(defaultEntryEntity, schemeEntryEntity);
                break;
            default:
        }
    }



    /**
     * Validates the overview row being edited. For valuetype, the values "2" and "3" (the total
     * and average choices named in the message) are allowed only when the row's fieldtype is
     * "amount" or "num"; otherwise the choice is cleared through invokeRefreshOperation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();

        if (StringUtils.equals("valuetype", fieldKey)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = (DynamicObject)this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            // Rows with no field value chosen yet are not checked, because their field type is
            // still unknown.
            if(StringUtils.isEmpty(selectOvDy.getString("fieldvalue"))){
                return;
            }
            String fieldType = selectOvDy.getString("fieldtype");
            // Only the first change in the set is checked, which is the single edited cell.
            String newValue = (String) changeData[0].getNewValue();
            boolean newValueMatch = StringUtils.equals("2", newValue) || StringUtils.equals("3", newValue);
            boolean fieldTypeMatch = StringUtils.equals("amount", fieldType) || StringUtils.equals("num", fieldType);
            if (newValueMatch && !fieldTypeMatch) {
                this.invokeRefreshOperation("valuetype");
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "只有“金额”或“数值”类型的字段才能选择取合计值或取平均值。", "CalApproveBillTplTips_3",
                        "swc-hsas-formplugin", new Object[0]));
            }
        }

        // For fieldvalue, the typed key is looked up in the map built for the template's create
        // org. Each map value has the form "type-field", e.g. "amount-x" sets fieldtype "amount"
        // and selectfield "x". An unknown key clears the field and shows an error.
        if (StringUtils.equals("fieldvalue", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            Map<String, String> fieldMap = ApproveSettingHelper.setFieldMap(this.getModel().getDataEntity().getLong("createorg.id"));
            String originalFieldType = "";
            // A null map leaves the type empty, which the next check treats as an unknown field.
            if(null != fieldMap){
                originalFieldType = fieldMap.get(newValue);
            }
            if (HRStringUtils.isEmpty(originalFieldType)) {
                this.invokeRefreshOperation("fieldvalue");
                this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的取值字段。", "CalApproveBillTplTips_30",
                        "swc-hsas-formplugin", new Object[0]));
                return;
            }
            String[] fieldTypeArr = originalFieldType.split("-");
            this.getModel().setValue("fieldtype", fieldTypeArr[0]);
            this.getModel().setValue("selectfield", fieldTypeArr[1]);

            // After the new field type is stored, the row's existing value type is checked again,
            // so a total or average choice that no longer fits the new field is cleared, with a
            // tip rather than an error.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = (DynamicObject)this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            String valueType = selectOvDy.getString("valuetype");
            String fieldType = selectOvDy.getString("fieldtype");
            boolean valueTypeMatch = StringUtils.equals("2", valueType) || StringUtils.equals("3", valueType);
            boolean fieldTypeMatch = StringUtils.equals("amount", fieldType) || StringUtils.equals("num", fieldType);
            if (valueTypeMatch && !fieldTypeMatch) {
                this.invokeRefreshOperation("valuetype");
                this.getView().showTipNotification(ResManager.loadKDString(
                                "只有“金额”或“数值”类型的字段才能选择取合计值或取平均值。", "CalApproveBillTplTips_3",
                        "swc-hsas-formplugin", new Object[0]));
            }
        }
        // Every property change ends with the duplicate display-name check; it only shows an error
        // and does not undo the change.
        checkOverViewEntry();
    }

    /**
     * Routes popup close results by the action id given to each CloseCallBack when the popup was
     * opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel dataModel = this.getModel();
        switch (actionId){
            case "fieldvalue":
                this.setRowValue(event);
                break;
            case "buttonap":
                this.addCardClose(event);
                break;
            case "editcard":
                this.editCardClose(event, dataModel);
                break;
            case "addspecialentryap":
                addSpecialEntryClose(event);
                break;
            case "editspecialrule":
                editSpecialRuleClose(event);
                break;
                default:
        }
    }

    /**
     * Routes confirm-dialog answers by callback id; the three share-check ids share one handler,
     * which picks the operation to re-run from OP_MAP.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key){
            case "continue_close":
                this.callBackClose(messageBoxClosedEvent);
                break;
            case SHARE_CHECK:
            case SHARE_CHECK_SUBMIT:
            case SHARE_CHECK_CHANGESAVE:
                this.shareCheckClose(messageBoxClosedEvent, key);
                break;
            case TOTAL_SHARE_CHECK:
                this.totalShareCheckClose(messageBoxClosedEvent);
                break;
            case DEFAULT_CHECK:
                this.defaultCheckClose(messageBoxClosedEvent);
                break;
            case SHARE_MODIFY_EFFECT:
                this.shareModifyEffectClose(messageBoxClosedEvent);
                break;
            case SHARE_MODIFY_CONFIRM:
               this.shareModifyConfirmClose(messageBoxClosedEvent);
               break;
                default:
        }
    }

    /**
     * Decides whether closing needs a confirmation. deleteFlag closes freely. The is_close flag
     * set by callBackClose allows exactly one close and is removed. Otherwise an effective
     * template prompts only when data changed, and a template not yet effective always prompts and
     * cancels this close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        SWCPageCache pageCache = new SWCPageCache(getView());
        if (pageCache.get("deleteFlag", String.class) != null) {
            return;
        }
        Boolean isContinueClose = (Boolean) pageCache.get("is_close", Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("is_close");
        } else {
            boolean isEffect = getModel().getDataEntity().getBoolean("iseffect");
            if (isEffect) {
                // Records "true" under iseffect so pageRelease keeps the template instead of
                // deleting it.
                this.getView().getPageCache().put("iseffect", "true");
                if (this.getModel().getDataChanged()) {
                    ApproveSettingHelper.showChangeForm(this.getView(), this);
                    event.setCancel(true);
                }
            } else {
                ApproveSettingHelper.showChangeForm(this.getView(), this);
                event.setCancel(true);
            }
        }
    }

    /**
     * Cleans up after the page is released, keyed by the cached pkId. No pkId (never saved) means
     * nothing to do. iseffect "true" keeps the template. A missing iseffect deletes the template
     * row only if it is still stored with iseffect '0'. Other values also delete the display
     * schemes cached under "schemeIds".
     */
    @Override
    public void pageRelease(EventObject event) {
        String pkId = this.getView().getPageCache().get("pkId");
        if (StringUtils.isEmpty(pkId)) {
            return;
        }
        String isEffect = getView().getPageCache().get("iseffect");
        if (null != isEffect) {
            if (StringUtils.equals("true", isEffect)) {
                return;
            }
        }else if(isEffect == null){
            SWCDataServiceHelper approveTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            QFilter filter = new QFilter("id", "=", Long.valueOf(pkId));
            // The iseffect '0' condition limits deletion to templates that never became effective,
            // even though the id matches.
            filter.and(new QFilter("iseffect", "=",'0'));
            approveTplHelper.delete(new QFilter[]{filter});
            return;
        }


        // Reached only when iseffect is cached with a value other than "true".
        SWCDataServiceHelper approveTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter filter = new QFilter("id", "=", Long.valueOf(pkId));
        filter.and(new QFilter("iseffect", "=",'0'));
        approveTplHelper.delete(new QFilter[]{filter});
        SWCPageCache pageCache = new SWCPageCache(getView());
        Map<Long, String> schemeIdMap = (Map) pageCache.get("schemeIds", Map.class);
        if (null ==schemeIdMap || schemeIdMap.isEmpty()) {
            return;
        }
        // Only the map keys are used; they are the display scheme ids to delete.
        Set<Long> schemeIdList = schemeIdMap.keySet();

        SWCDataServiceHelper displaySchemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        displaySchemeHelper.delete(schemeIdList.toArray());

    }

    /**
     * Opens the special-rule popup modally for a new rule; its result returns through the
     * "addspecialentryap" callback to addSpecialEntryClose.
     */
    private void beforeAddSpecialEntry() {
        FormShowParameter specialParameter = new FormShowParameter();
        specialParameter.setFormId("hsas_approvespecial");
        specialParameter.getOpenStyle().setShowType(ShowType.Modal);
        specialParameter.setCloseCallBack(new CloseCallBack(this, "addspecialentryap"));
        this.getView().showForm(specialParameter);
    }

    /**
     * Runs the same check chain as submit and changesave and cancels the confirm-change operation
     * on the first failure.
     */
    private void confirmChange(BeforeDoOperationEventArgs args){
        if (pageTwoValidate() || pageThreeValidate() || !checkRuleEntry() || !checkOverViewEntry()) {
            args.setCancel(true);
        }
    }

    /**
     * After all checks pass, the template is marked effective and saved through doSave; the
     * savemodify operation itself is not cancelled, so afterDoOperation shows its success message.
     */
    private void saveViewModify(BeforeDoOperationEventArgs args){
        if (pageTwoValidate() || pageThreeValidate() || !checkRuleEntry() || !checkOverViewEntry()) {
            args.setCancel(true);
        }else{
            getModel().setValue("iseffect",Boolean.TRUE);
            this.doSave();
        }
    }

    /**
     * Unlike the other save paths, this one also runs pageOneValidate, which enforces a unique
     * number and name. On a failed save only the first error or validation message is shown.
     */
    private void saveView(BeforeDoOperationEventArgs args, FormOperate formOperate){
        if (pageOneValidate()|| pageTwoValidate() || pageThreeValidate() || !checkRuleEntry() || !checkOverViewEntry()) {
            args.setCancel(true);
        } else {
            getModel().setValue("iseffect",Boolean.TRUE);
            OperationResult operationResult = this.doSave();
            if(operationResult.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "CalApproveBillTplTips_11", "swc-hsas-formplugin", new Object[0]));
            }else{
                this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }

    /**
     * Final wizard save. When the default rule entry is empty, checkDefaultRule asks for
     * confirmation and the operation is cancelled. A Yes answer re-invokes saveandview with
     * DEFAULT_CHECK "true", which lets this branch pass. The template is then switched to the edit
     * view, marked effective and saved, and the summary panel is shown.
     */
    private void saveAndView(BeforeDoOperationEventArgs args, FormOperate formOperate, IFormView view){
        if (pageThreeValidate() || !checkRuleEntry() || !checkOverViewEntry()) {
            args.setCancel(true);
        } else {
            boolean checkDefaultRule = this.checkDefaultRule(formOperate);
            boolean idDefaultEntryCheck = Boolean.parseBoolean(formOperate.getOption().getVariableValue(DEFAULT_CHECK, String.valueOf(false)));
            if (!checkDefaultRule && !idDefaultEntryCheck) {
                args.setCancel(true);
            } else {
                ApproveSettingHelper.showEditView(view);
                getModel().setValue("iseffect",Boolean.TRUE);
                this.doSave();
                this.isShowSummary(Boolean.TRUE);
            }
        }
    }

    /**
     * Opens the overview text preview only if every overview row has its required fields and a
     * display name, and at least one row is enabled.
     */
    private void previewShow(BeforeDoOperationEventArgs args){
        if (pageTwoValidate()|| validateOverviewEnable()) {
            args.setCancel(true);
        } else {
            FormShowParameter overviewParameter = new FormShowParameter();
            overviewParameter.setFormId("hsas_approveoverviewtext");
            overviewParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(overviewParameter);
        }
    }

    /**
     * Does not delete rows here: it unchecks the tree nodes of the selected default-rule schemes.
     * With no selection it shows a tip and cancels the operation.
     */
    private void beforeDeleteDefaultEntry(BeforeDoOperationEventArgs args, EntryGrid defaultEntry) {
        int[] selectRows = defaultEntry.getSelectRows();
        if (null != selectRows && 0 != selectRows.length) {
            DynamicObjectCollection schemeEntryEntity = getModel().getEntryEntity("defaultruleentity");
            List<DynamicObject> selectedEntryEntity = new ArrayList<>(10);
            for (int row : selectRows) {
                selectedEntryEntity.add(schemeEntryEntity.get(row));
            }
            removeShowColumn(selectedEntryEntity);
        } else {
            showNotSelectedTips();
            args.setCancel(true);
        }
    }

    /**
     * Moves to the next wizard page only when the current page's validator passes; otherwise the
     * operation is cancelled.
     */
    private void beforeNextPageDo(BeforeDoOperationEventArgs args){
        boolean validate = this.validate();
        if (!validate) {
            args.setCancel(true);
            return;
        }
        this.toNextPage();
    }

    /**
     * A refresh started by invokeRefreshOperation carries ispropertyrefresh "true". It is
     * cancelled as a real refresh, and the named field on the current overview row is cleared and
     * that cell redrawn. A plain refresh passes through untouched.
     */
    private void refreshValue(BeforeDoOperationEventArgs args, FormOperate formOperate){
        boolean isPropertyRefresh = Boolean.parseBoolean(formOperate.getOption().getVariableValue("ispropertyrefresh", String.valueOf(false)));
        if (isPropertyRefresh) {
            args.setCancel(true);
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = (DynamicObject)this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            String refreshField = formOperate.getOption().getVariableValue("refreshfield");
            selectOvDy.set(refreshField, null);
            this.getView().updateView(refreshField, entryIndex);
        }
    }

    /**
     * 添加卡片关闭后，读取返回数据，新增一条方案实体
     *
     * @param event
     */
    private void addCardClose(ClosedCallBackEvent event) {
        // The popup returns a Base64-serialized ApproveSchentDTO; empty return data means the
        // popup was closed without adding.
        String returnData = (String) event.getReturnData();
        if (SWCStringUtils.isNotEmpty(returnData)) {
            ApproveSchentDTO schentDTO = (ApproveSchentDTO) SerializationUtils.deSerializeFromBase64(returnData);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // referReportName keeps the referreport code itself and is written to its own column
            // next to the code.
            String referReportName = schentDTO.getReferreport();
            StringJoiner approvePayDetailStr = new StringJoiner(",");
            String reportSchemeName;
            // For referreport "3", the comma-separated pay-detail names are mapped to field names
            // and joined with commas, and names the map lacks are dropped: "a,b" where only a is
            // mapped gives just a's field. The raw name string becomes the display name.
            if("3".equals(schentDTO.getReferreport())){
                reportSchemeName = schentDTO.getPaydetail();
                if(reportSchemeName != null){
                    String[] nameArr = reportSchemeName.split(",");
                    for(String name : nameArr){
                        String filed = ApproveSettingHelper.getPayDetailFieldNameMap().get(name);
                        if(StringUtils.isNotEmpty(filed)){
                            approvePayDetailStr.add(filed);
                        }
                    }
                }
            }else{
                reportSchemeName = schentDTO.getReportschemename();
            }

            TableValueSetter setter = ApproveSettingHelper.createApproveSchemeTableSetter();
            model.beginInit();
            // One generated id fills both of the last two columns of the new row.
            Long newEntryId = ID.genLongId();
            // Values must follow the column order defined by createApproveSchemeTableSetter.
            setter.addRow(new Object[]{schentDTO.getSchemename(), schentDTO.getReferreport(), schentDTO.getReportscheme(),approvePayDetailStr.toString(),
                    schentDTO.getIsdisplaytotal(), schentDTO.getSumtype(), referReportName, reportSchemeName, schentDTO.getDisplayZeroItem(),schentDTO.getDisplayEmptyItem(),newEntryId,newEntryId});
            model.batchCreateNewEntryRow("schemeentryentity", setter);
            model.endInit();
            this.getView().updateView("schemeentryentity");
            // The left tree is rebuilt so the new card appears in it.
            ApproveSettingHelper.buildLeftTree(this.getView(), schemeNodes);
        }
    }

    /**
     * 保存
     *
     * @return
     */
    private OperationResult doSave() {
        // Saves with full processing, not only validation.
        return this.doSave(false);
    }

    /**
     * Runs the save locally on the current data entity. Current pages use "save" with showTips
     * "false", so afterDoOperation hides the platform message; other pages use "changesave".
     * onlyValidate adds an option flag the operation can read.
     */
    private OperationResult doSave(boolean onlyValidate) {
        OperateOption option = OperateOption.create();
        if (onlyValidate) {
            option.setVariableValue("onlyValidate", "true");
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        if (BaseDataHisHelper.isCurrPage(getView())) {
            option.setVariableValue("showTips", "false");
            return opImpl.localInvokeOperation("save", new DynamicObject[]{this.getModel().getDataEntity(true)}, option);
        }
        return opImpl.localInvokeOperation("changesave", new DynamicObject[]{this.getModel().getDataEntity(true)}, option);
    }

    /**
     * Applies the edited card to the current scheme row. The new name is then copied into the
     * default rules and the special approver and agent lines that reference the same scheme id.
     */
    private void editCardClose(ClosedCallBackEvent event, IDataModel dataModel) {
        String returnData = (String) event.getReturnData();
        if (SWCStringUtils.isNotEmpty(returnData)) {
            //  修改基础数据
            ApproveSchentDTO dto = (ApproveSchentDTO) SerializationUtils.deSerializeFromBase64(returnData);
            int entryIndex = this.getModel().getEntryCurrentRowIndex("schemeentryentity");
            dataModel.beginInit();
            DynamicObjectCollection schemeCollection = dataModel.getEntryEntity("schemeentryentity");
            DynamicObject scheme = schemeCollection.get(entryIndex);
            ILocaleString schemeNameLocale = dto.getSchemename();
            // The current locale's text of the name is what the default and special rules store.
            String schemeName = schemeNameLocale.getLocaleValue();
            scheme.set("schemename", schemeNameLocale);
            scheme.set("referreport", dto.getReferreport());
            // reportscheme is written through the model's setValue with the row index, while the
            // other fields are set directly on the row object.
            this.getModel().setValue("reportscheme", dto.getReportscheme(), entryIndex);
            scheme.set("isdisplaytotal", dto.getIsdisplaytotal());
            scheme.set("sumtype", dto.getSumtype());
            String referReportName = dto.getReferreport();
            StringJoiner approvePayDetailStr = new StringJoiner(",");
            String reportSchemeName;
            if("3".equals(dto.getReferreport())){
                reportSchemeName = dto.getPaydetail();
                if(reportSchemeName != null){
                    String[] nameArr = reportSchemeName.split(",");
                    for(String name : nameArr){
                        String filed = ApproveSettingHelper.getPayDetailFieldNameMap().get(name);
                        approvePayDetailStr.add(filed);
                    }
                }
            }else{
                reportSchemeName = dto.getReportschemename();
            }

            scheme.set("approvepaydetail",approvePayDetailStr.toString());
            scheme.set("referreportname", referReportName);
            scheme.set("reportschemename", reportSchemeName);
            scheme.set("isdisplayzeroitem", dto.getDisplayZeroItem());
            scheme.set("isdisplayemptyitem", dto.getDisplayEmptyItem());
            dataModel.endInit();
            this.getView().updateView("schemeentryentity");
            ApproveSettingHelper.buildLeftTree(this.getView(), schemeNodes);
            // The row id read here is the key by which the default and special rules refer to this
            // scheme.
            long schemeId = scheme.getLong("id");

            //同步修改默认规则
            DynamicObjectCollection defaultEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
            if (CollectionUtils.isNotEmpty(defaultEntryEntity)) {
                for (DynamicObject defaultDy : defaultEntryEntity) {
                    if (schemeId == defaultDy.getLong("defaultschemeentry")){
                        defaultDy.set("defaultschemename",schemeName);
                    }
                }
            }
            this.getView().updateView("defaultruleentity");
            //同步修改特殊规则
            modifySchemeEffect(schemeId,schemeName);
        }
    }

    /**
     * 编辑特殊规则关闭
     *
     * @param event
     */
    private void editSpecialRuleClose(ClosedCallBackEvent event) {
        Map<String, Object> editReturnData = (Map<String, Object>) event.getReturnData();
        if (editReturnData == null || editReturnData.isEmpty()) {
            return;
        }
        this.specialEntryCloseEdit(editReturnData);
    }

    /**
     * 新增特殊规则关闭返回值设置至其分录和明细
     *
     * @param event
     */
    private void addSpecialEntryClose(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        this.specialEntryClose(returnData);
    }

    /**
     * A Yes answer re-runs audit with SHARE_MODIFY_EFFECT "true" in the option.
     */
    private void shareModifyEffectClose(MessageBoxClosedEvent messageBoxClosedEvent){
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(SHARE_MODIFY_EFFECT, "true");
            this.getView().invokeOperation("audit", operateOption);
        }
    }

    /**
     * A Yes answer re-runs auditconfirmchange with the same SHARE_MODIFY_EFFECT flag.
     */
    private void shareModifyConfirmClose(MessageBoxClosedEvent messageBoxClosedEvent){
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(SHARE_MODIFY_EFFECT, "true");
            this.getView().invokeOperation("auditconfirmchange", operateOption);
        }
    }

    /**
     * 默认规则检查提示关闭
     *
     * @param messageBoxClosedEvent
     */
    private void defaultCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DEFAULT_CHECK, "true");
            this.getView().invokeOperation("saveandview", operateOption);
        }
    }

    /**
     * 合计分摊检查提示关闭，再次保存
     *
     * @param messageBoxClosedEvent
     */
    private void totalShareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(TOTAL_SHARE_CHECK, "true");
            this.getView().invokeOperation("saveview", operateOption);
        }
    }

    /**
     * 审批分摊规则保存检查：校验失败继续保存按钮
     *
     * @param messageBoxClosedEvent
     */
    private void shareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent, String key) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(SHARE_CHECK, "true");
            operateOption.setVariableValue(DEFAULT_CHECK, "true");
            this.getView().invokeOperation(OP_MAP.get(key).toString(), operateOption);
        }
    }

    /**
     * 关闭窗口 提示显示
     *
     * @param messageBoxClosedEvent
     */
    private void callBackClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put("is_close", Boolean.TRUE);
            getModel().setDataChanged(false);
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 新增审批特殊规则方案
     *
     * @param condition 过滤条件
     * @param isSaveCopy 是否保存复制
     */
    private void addSpecialRules(DynamicObjectCollection apvEntryEntity, DynamicObjectCollection ageEntryEntity, String condition, int row, Boolean isSaveCopy) {
        DynamicObjectCollection schemeDyCollection = getModel().getEntryEntity("schemeentryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        StringJoiner approveScheme = new StringJoiner("；");
        StringJoiner agentScheme = new StringJoiner("；");
        String approveSchemeSet = null;
        Map<Long,Long> schemeBoIdMap = new HashMap<>(16);
        // Maps scheme row id to its entryboid3 value, used for each child line's third column.
        for(DynamicObject dynamicObject : this.getView().getModel().getEntryEntity("schemeentryentity")){
            Long schemeId = dynamicObject.getLong("id");
            Long schemeBoId = dynamicObject.getLong("entryboid3");
            schemeBoIdMap.put(schemeId,schemeBoId);
        }
        // Makes the index the new parent row will take current, so the child lines created later
        // attach under it.
        getModel().setEntryCurrentRowIndex("specialentryentity", row);
        TableValueSetter apvSpecialSetter = new TableValueSetter();
        TableValueSetter ageSpecialSetter = new TableValueSetter();
        if(CollectionUtils.isNotEmpty(apvEntryEntity)){
            apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter2(apvSpecialSetter);
            for(DynamicObject apvDy : apvEntryEntity){
                Long schemeId = null;
                for(DynamicObject schemeDy : schemeDyCollection){
                    if(StringUtils.equals(schemeDy.getString("schemename"),apvDy.getString("apvspecialschename"))){
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                Long schemeBoId = schemeBoIdMap.get(schemeId);
                apvSpecialSetter.addRow(new Object[]{apvDy.getString("apvspecialschename"), schemeId, schemeBoId});
                // Approver names are joined with a full-width semicolon into approveschemeset.
                approveScheme.add(apvDy.getString("apvspecialschename"));
            }
            approveSchemeSet = approveScheme.toString();
        }
        String agentSchemeSet;
        Boolean isSame;
        if(CollectionUtils.isNotEmpty(ageEntryEntity)){
            ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter2(ageSpecialSetter);
            for(DynamicObject ageDy : ageEntryEntity){
                Long schemeId = null;
                for(DynamicObject schemeDy : schemeDyCollection){
                    if(StringUtils.equals(schemeDy.getString("schemename"),ageDy.getString("agespecialschename"))){
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                Long schemeBoId = schemeBoIdMap.get(schemeId);
                ageSpecialSetter.addRow(new Object[]{ageDy.getString("agespecialschename"), schemeId, schemeBoId});
                agentScheme.add(ageDy.getString("agespecialschename"));
            }
            agentSchemeSet = agentScheme.toString();
            isSame = Boolean.FALSE;
        }else{
            // With no agent lines, agentschemeset holds the "same as approver" text and issame is
            // TRUE.
            agentSchemeSet = String.format(ResManager.loadKDString("与审批人一致", "CalApproveBillTplEdit_24", "swc-hsas-formplugin"));
            isSame = Boolean.TRUE;
        }

        if(isSaveCopy){
            model.beginInit();
            model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
            model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
            model.endInit();
            return;
        }
        TableValueSetter specialSetter = new TableValueSetter();
        specialSetter = ApproveSettingHelper.createSpecialEntryTableSetter(specialSetter);
        String conditionTxt = "";
        // The condition is a FilterCondition in JSON, turned into readable text with the
        // special-rule field map; a null condition leaves the text empty.
        if (null != condition) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(condition, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            conditionTxt = ApproveSettingHelper.getConditionTxt(filterRow, ApproveSettingHelper.getApproveBillTplSpRuleMap());
        }
        specialSetter.addRow(new Object[]{conditionTxt, condition, approveSchemeSet, agentSchemeSet, isSame});
        model.beginInit();
        model.batchCreateNewEntryRow("specialentryentity", specialSetter);
        model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
        model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
        model.endInit();
    }

    /**
     * 编辑特殊规则
     *
     * @param condition
     * @param apvEntryEntity
     * @param ageEntryEntity
     */
    private void editSpecialRules(DynamicObjectCollection apvEntryEntity, DynamicObjectCollection ageEntryEntity, String condition, int row) {
        // Parent values go to the edited row, and its child lines are replaced by the returned
        // ones.
        int entryIndex = getModel().getEntryCurrentRowIndex("specialentryentity");
        DynamicObjectCollection schemeDyCollection = getModel().getEntryEntity("schemeentryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        StringJoiner approveScheme = new StringJoiner("；");
        StringJoiner agentScheme = new StringJoiner("；");
        String approveSchemeSet = null;
        Map<Long,Long> schemeBoIdMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : this.getView().getModel().getEntryEntity("schemeentryentity")) {
            Long schemeId = dynamicObject.getLong("id");
            Long schemeBoId = dynamicObject.getLong("entryboid3");
            schemeBoIdMap.put(schemeId, schemeBoId);
        }
        getModel().setEntryCurrentRowIndex("specialentryentity", entryIndex);
        TableValueSetter apvSpecialSetter = new TableValueSetter();
        TableValueSetter ageSpecialSetter = new TableValueSetter();
        if(CollectionUtils.isNotEmpty(apvEntryEntity)){
            apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter2(apvSpecialSetter);
            for(DynamicObject apvDy : apvEntryEntity){
                Long schemeId = null;
                for(DynamicObject schemeDy : schemeDyCollection){
                    if(StringUtils.equals(schemeDy.getString("schemename"),apvDy.getString("apvspecialschename"))){
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                Long schemeBoId = schemeBoIdMap.get(schemeId);
                apvSpecialSetter.addRow(new Object[]{apvDy.getString("apvspecialschename"), schemeId, schemeBoId});
                approveScheme.add(apvDy.getString("apvspecialschename"));
            }
            approveSchemeSet = approveScheme.toString();
        }
        String agentSchemeSet;
        Boolean isSame;
        if(CollectionUtils.isNotEmpty(ageEntryEntity)){
            ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter2(ageSpecialSetter);
            for(DynamicObject ageDy : ageEntryEntity){
                Long schemeId = null;
                for(DynamicObject schemeDy : schemeDyCollection){
                    if(StringUtils.equals(schemeDy.getString("schemename"),ageDy.getString("agespecialschename"))){
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                Long schemeBoId = schemeBoIdMap.get(schemeId);
                ageSpecialSetter.addRow(new Object[]{ageDy.getString("agespecialschename"), schemeId, schemeBoId});
                agentScheme.add(ageDy.getString("agespecialschename"));
            }
            agentSchemeSet = agentScheme.toString();
            isSame = Boolean.FALSE;
        }else{
            agentSchemeSet = String.format(ResManager.loadKDString("与审批人一致", "CalApproveBillTplEdit_24", "swc-hsas-formplugin"));
            isSame = Boolean.TRUE;
        }

        String conditionTxt = "";
        if (null != condition) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(condition, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            conditionTxt = ApproveSettingHelper.getConditionTxt(filterRow, ApproveSettingHelper.getApproveBillTplSpRuleMap());
        }
        // The parent values are written through setValue at the current row index before the child
        // lines are rebuilt.
        getModel().setValue("conditiontxt", conditionTxt, entryIndex);
        getModel().setValue("condition", condition, entryIndex);
        getModel().setValue("approveschemeset",approveSchemeSet, entryIndex);
        getModel().setValue("agentschemeset", agentSchemeSet, entryIndex);
        getModel().setValue("issame", isSame, entryIndex);
        model.beginInit();
        // Deletes the existing approver and agent lines, then recreates them from the returned
        // collections.
        model.deleteEntryData("approvespecialruleentity");
        model.deleteEntryData("agentspecialruleentity");
        model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
        model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
        model.endInit();
    }

    /**
     * 点击添加页签
     */
    private void clickAddCard() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approveaddview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "buttonap"));
        this.getView().showForm(parameter);
    }

    /**
     * The scheme id is read before the row is deleted, because deleteSchemeEffect needs it to
     * remove default and special rule lines that still reference the card.
     */
    private void clickDeleteCard(IFormView view, DynamicObjectCollection defaultEntryEntity, DynamicObjectCollection schemeEntryEntity, IDataModel model) {
            int cardEntryIndex = model.getEntryCurrentRowIndex("schemeentryentity");
            DynamicObject schemeDy = (DynamicObject) schemeEntryEntity.get(cardEntryIndex);
            long schemeId = schemeDy.getLong("id");
            model.deleteEntryRow("schemeentryentity", cardEntryIndex);
            this.getView().updateView("schemeentryentity");
            ApproveSettingHelper.buildLeftTree(view, schemeNodes);
            deleteSchemeEffect(defaultEntryEntity, model, schemeId);
    }

    /**
     * Refreshes the overview preview text. It stops on missing overview fields, and when every row
     * is disabled it shows an error and hides the preview panel. An empty overview entry also
     * counts as all disabled, since 0 disabled rows equals the size 0.
     */
    private void clickRefreshPreview(IFormView view){
        boolean showPreview = pageTwoValidate();
        if(showPreview){
            return;
        }
        DynamicObjectCollection overViewEntryEntity = this.getModel().getEntryEntity("overviewentryentity");
        int isNotEnableNum = getIsNotEnableNum(overViewEntryEntity);
        if(isNotEnableNum == overViewEntryEntity.size()){
            this.getView().showErrorNotification(ResManager.loadKDString("请至少启用一行数据，再点击预览。",
                    "CalApproveBillTplTips_24", "swc-hsas-formplugin", new Object[0]));
            this.showHiddenPreview();
            return;
        }
        ApproveSettingHelper.setPreviewText(view, overViewEntryEntity);
    }

    /**
     * 点击取值字段
     */
    private void clickFieldValue() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_approveselectvalue");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("approvebilltplid", "hsas_approvebilltpl");
        showParameter.setCustomParam("orgId", this.getModel().getDataEntity().getLong("createorg.id"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldvalue"));
        this.getView().showForm(showParameter);
    }

    /**
     * Activates the tab mapped to the page number and shows the navigation buttons for that
     * position. With three pages, page 1 shows only nextpage, and page 3 shows lastpage and
     * confirmandpreview. curpage is stored as a BigDecimal and read back as an int by validate.
     */
    @Override
    protected void setTab(int toPage) {
        super.setTab(toPage);
        String tabKey = pageMap.get(toPage);
        Tab tab = (Tab) this.getControl("tabap");
        if (SWCStringUtils.isNotEmpty(tabKey)) {
            tab.activeTab(tabKey);
            getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
            this.getView().setVisible(toPage != 1, new String[]{"lastpage"});
            this.getView().setVisible(toPage != pageMap.size(), new String[]{"nextpage"});
            this.getView().setVisible(toPage == pageMap.size(), new String[]{"confirmandpreview"});
            getModel().setDataChanged(false);
        }
    }

    /**
     * Pairs with refreshValue: the "refresh" operation it starts is cancelled there and clears the
     * named field on the current overview row.
     */
    protected void invokeRefreshOperation(String opKey) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ispropertyrefresh", "true");
        operateOption.setVariableValue("refreshfield", opKey);
        this.getView().invokeOperation("refresh", operateOption);
    }

    /**
     * 设置选中的一行值
     *
     * @param event
     */
    private void setRowValue(ClosedCallBackEvent event) {
        String name = (String) event.getReturnData();
        if (StringUtils.isEmpty(name)) {
            return;
        }
        getModel().setValue("fieldvalue", name);
    }

    /**
     * Loads the DTO into the model through the helper and redraws the overview grid.
     */
    private void setApproveSettingViewData(ApproveSettingDTO pageData) {
        IDataModel model = this.getModel();
        ApproveSettingHelper.setDataFromObject((AbstractFormDataModel)model, pageData);
        this.getView().updateView("overviewentryentity");
    }

    /**
     * 检查分录数据是否为空
     */
    private boolean checkRuleEntry() {
        DynamicObjectCollection specialDyCollection = getModel().getEntryEntity("specialentryentity");
        DynamicObjectCollection defaultDyCollection = getModel().getEntryEntity("defaultruleentity");
        if (defaultDyCollection.isEmpty() && specialDyCollection.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请设置审批流程视图显示规则。", "CalApproveBillTplTips_16", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查概览分录中的显示名称是否重复
     * @return
     */
    private boolean checkOverViewEntry(){
        DynamicObjectCollection overViewDyCollection = getModel().getEntryEntity("overviewentryentity");
        List<String> displayNameList = new ArrayList<>(10);
        for(DynamicObject overViewEntry : overViewDyCollection){
            String displayName = overViewEntry.getString("displayname");
            if(StringUtils.isNotEmpty(displayName)) {
                displayNameList.add(displayName);
            }
        }
        List<String> displayNameRepeatList = displayNameList.stream().distinct().collect(Collectors.toList());
        if(displayNameList.size() != displayNameRepeatList.size()){
            this.getView().showErrorNotification(ResManager.loadKDString("显示名称不可重复。",
                    "CalApproveBillTplTips_23", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 检查默认显示规则为空时提示
     * @return
     */
    private boolean checkDefaultRule(FormOperate formOperate){
        boolean idDefaultEntryCheck = Boolean.parseBoolean(formOperate.getOption().getVariableValue(DEFAULT_CHECK, String.valueOf(false)));
        if(!idDefaultEntryCheck){
            DynamicObjectCollection defaultDyCollection = this.getModel().getEntryEntity("defaultruleentity");
            if(defaultDyCollection.isEmpty()) {
                this.getView().showConfirm(ResManager.loadKDString("您未对审批视图的默认显示规则进行设置，若审批流程节点匹配不到特殊规则，将造成流程异常。确定继续？",
                        "CalApproveBillTplTips_15", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DEFAULT_CHECK));
                return false;
            }else {
                return true;
            }
        }
        return true;
    }

    /**
     * 隐藏预览
     */
    private void showHiddenPreview(){
        String isShowPreviewTab = this.getPageCache().get("isShowPreviewTab");
        if(!StringUtils.equals(isShowPreviewTab, "true")){
            this.getView().setVisible(Boolean.TRUE, new String[]{
                    "flexpanelap_hidden"});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{
                "flexpanelap_show"});
    }

    /**
     * 显示审批概览预览面板
     */
    private void showPreviewFlex(){
        this.getView().setVisible(Boolean.FALSE, new String[]{
                "flexpanelap_hidden"});
        this.getView().setVisible(Boolean.TRUE, new String[]{
                "flexpanelap_show"});
    }

    /**
     * Shows the preview panel and fills its text only after the overview passes
     * validateOverviewEnable.
     */
    private void showPreview(IFormView view){
        if(validateOverviewEnable()){
            return;
        }
        showPreviewFlex();
        DynamicObjectCollection ovDyCollection = this.getModel().getEntryEntity("overviewentryentity");
        ApproveSettingHelper.setPreviewText(view, ovDyCollection);
    }

    /**
     * 校验概览可用性，不可用时提示
     * @return
     */
    private boolean validateOverviewEnable(){
        DynamicObjectCollection ovDyCollection = getModel().getEntryEntity("overviewentryentity");
        int row = 0;
        for (DynamicObject ovDy : ovDyCollection) {
            ++row;
            if (StringUtils.isEmpty(ovDy.getString("displayname"))) {
                this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("请填写“审批概览字段设置”中第%s行的“显示名称”。",
                        "CalApproveBillTplTips_4", "swc-hsas-formplugin", new Object[0]), row));
                return true;
            }
        }
        int isNotEnableNum = getIsNotEnableNum(ovDyCollection);
        if(isNotEnableNum == ovDyCollection.size()){
            this.getView().showErrorNotification(ResManager.loadKDString("请至少启用一行数据，再点击预览。",
                    "CalApproveBillTplTips_24", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Counts rows whose isenable flag is false; callers compare the count with the collection size
     * to detect all-disabled.
     */
    private int getIsNotEnableNum(DynamicObjectCollection overViewEntryEntity){
        int isNotEnableNum = 0;
        for(DynamicObject overViewDy : overViewEntryEntity){
            if(!overViewDy.getBoolean("isenable")){
                isNotEnableNum++;
            }
        }
        return isNotEnableNum;
    }



    /**
     * @param type edit 编辑 view 查看
     */
    private void editCard(String type) {
        IDataModel dataModel = this.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_approveaddview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        int entryIndex = this.getModel().getEntryCurrentRowIndex("schemeentryentity");
        DynamicObjectCollection schemeCollection = dataModel.getEntryEntity("schemeentryentity");
        DynamicObject dynamicObject = schemeCollection.get(entryIndex);
        DynamicObject reportSchemeDy = dynamicObject.getDynamicObject("reportscheme");
        Long reportScheme = null;
        if(null != reportSchemeDy){
            reportScheme = reportSchemeDy.getLong("id");
        }
        formShowParameter.setCustomParam("schemename", SerializationUtils.serializeToBase64(dynamicObject.getLocaleString("schemename")));
        formShowParameter.setCustomParam("referreport", dynamicObject.getString("referreport"));
        formShowParameter.setCustomParam("reportscheme", reportScheme);
        formShowParameter.setCustomParam("reportschemename", dynamicObject.getString("reportschemename"));
        formShowParameter.setCustomParam("isdisplaytotal", dynamicObject.getBoolean("isdisplaytotal"));
        formShowParameter.setCustomParam("isdisplayzeroitem", dynamicObject.getBoolean("isdisplayzeroitem"));
        formShowParameter.setCustomParam("isdisplayemptyitem", dynamicObject.getBoolean("isdisplayemptyitem"));
        formShowParameter.setCustomParam("sumtype", dynamicObject.getString("sumtype"));
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "editcard"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 将方案树中选中的审批视图添加到默认规则分录中
     * @param entryEntity 默认规则分录
     * @param scheneEntry 审批视图分录
     */
    private void addShowColumn(DynamicObjectCollection entryEntity, DynamicObjectCollection scheneEntry){
        TreeView tree = (TreeView)this.getView().getControl("schemetreeviewap");
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        List<Map<String,Object>> resultNodesList = new ArrayList<>();
        resultNodesList.addAll(selectedNodesList);
        int selectSize = resultNodesList.size();
        if(selectSize == 0) {
            showNotSelectedTips();
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<Long,String> schemeIdMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : entryEntity){
            Long schemeId = dynamicObject.getLong("defaultschemeentry");
            schemeIdMap.put(schemeId,"1");
        }
        Map<Long,Long> schemeBoIdMap = new HashMap<>(16);
        for(DynamicObject dynamicObject : scheneEntry){
            Long schemeId = dynamicObject.getLong("id");
            Long schemeBoId = dynamicObject.getLong("entryboid3");
            schemeBoIdMap.put(schemeId,schemeBoId);
        }

        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            // Tree node ids are strings and must parse as Long scheme ids.
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            if(!schemeIdMap.containsKey(schemeId)){
                newSize++;
            }
        }
        if(newSize == 0){
            return;
        }
        int count = model.getEntryRowCount("defaultruleentity");
        // count is read before the batch creation, so count + tag addresses the newly created
        // rows.
        model.batchCreateNewEntryRow("defaultruleentity", newSize);
        int tag = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            String schemeName = (String) selectedNodes.get("text");
            Long schemeBoId = schemeBoIdMap.get(schemeId);
            if(!schemeIdMap.containsKey(schemeId)){
                this.getModel().setValue("defaultschemename", schemeName, count + tag);
                this.getModel().setValue("defaultschemeentry", schemeId, count + tag);
                this.getModel().setValue("defaultschemeentryboid", schemeBoId, count + tag);
                tag++;
            }
        }
        // Pushes the accumulated model changes to the client.
        getView().sendFormAction(getView());
    }



    /**
     * Opens the special-rule popup for the current special row. Its condition, issame flag and
     * JSON-serialized approver and agent lines are passed in, and the edit returns through the
     * "editspecialrule" callback.
     */
    private void openSpecialRule() {
        int entryIndex = getModel().getEntryCurrentRowIndex("specialentryentity");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approvespecial");
        DynamicObject specialDy = (DynamicObject) this.getModel().getEntryEntity("specialentryentity").get(entryIndex);
        DynamicObjectCollection apvEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
        ApvSpecialEntryDTO apvSpecialEntryDTO = new ApvSpecialEntryDTO();
        List<ApvSpecialDTO> apvSpecialDTOList = new ArrayList<>(apvEntryEntity.size());
        apvEntryEntity.forEach(apv -> {
            ApvSpecialDTO apvSpecialDTO = new ApvSpecialDTO();
            apvSpecialDTO.setApvspecialschename(apv.getString("apvspecialschename"));
            apvSpecialDTO.setApvspecialschentry(apv.getLong("apvspecialschentry"));
            apvSpecialDTOList.add(apvSpecialDTO);
        });
        apvSpecialEntryDTO.setApvSpecialDTOList(apvSpecialDTOList);
        List<AgeSpecialDTO> ageSpecialDTOList = new ArrayList<>(ageEntryEntity.size());
        ageEntryEntity.forEach(age -> {
            AgeSpecialDTO ageSpecialDTO = new AgeSpecialDTO();
            ageSpecialDTO.setAgespecialschename(age.getString("agespecialschename"));
            ageSpecialDTO.setAgespecialschentry(age.getLong("agespecialschentry"));
            ageSpecialDTOList.add(ageSpecialDTO);
        });
        AgeSpecialEntryDTO ageSpecialEntryDTO = new AgeSpecialEntryDTO();
        ageSpecialEntryDTO.setAgeSpecialDTOList(ageSpecialDTOList);
        parameter.setCustomParam("condition", specialDy.getString("condition"));
        parameter.setCustomParam("approvespecialruleentity", SerializationUtils.toJsonString(apvSpecialEntryDTO));
        parameter.setCustomParam("agentspecialruleentity", SerializationUtils.toJsonString(ageSpecialEntryDTO));
        parameter.setCustomParam("issame", specialDy.getBoolean("issame"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "editspecialrule"));
        this.getView().showForm(parameter);

    }

    /**
     * Unchecks the tree nodes of the given default-rule rows, using the scheme id as the node id
     * string.
     */
    private void removeShowColumn(List<DynamicObject> entryEntityCollection){
        List<String> schemeIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entryEntityCollection) {
            String schemeId = String.valueOf(dynamicObject.getLong("defaultschemeentry"));
            schemeIdList.add(schemeId);
        }
        TreeView treeView = (TreeView) this.getView().getControl("schemetreeviewap");
        treeView.uncheckNodes(schemeIdList);
    }

    /**
     * Fills the model from the source template and gives the copied scheme rows fresh ids. With
     * isCopy, the copy number is raised and appended to number and name. Source copynum 0 gives
     * number "X_1", name "Y_1" and a model copynum of 2.
     */
    private void copyData(Long pkId, boolean isCopy) {
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(pkId);
        if (isCopy) {
            apvSchemeDy.set("copynum", apvSchemeDy.getInt("copynum") + 1);
            getModel().setValue("copynum", apvSchemeDy.getInt("copynum") + 1);
            String serialNumStr = apvSchemeDy.getString("copynum");
            getModel().setValue("number", apvSchemeDy.getString("number") + "_" + serialNumStr);
            getModel().setValue("name", apvSchemeDy.getString("name") + "_" + serialNumStr);
        }

        DynamicObject dataEntity = getModel().getDataEntity();
        // New ids for the scheme rows are generated in one batch sized to the entry, so the copied
        // rows do not keep the source template's row ids.
        EntityType entityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getAllEntities().get("schemeentryentity");
        DynamicObjectCollection scheneEntry = dataEntity.getDynamicObjectCollection("schemeentryentity");
        long ids[] = ORM.create().genLongIds(entityType, scheneEntry.size());
        for (int index = 0; index < scheneEntry.size(); index++) {
            scheneEntry.get(index).set("id", ids[index]);
        }

        // The helper completes the data entity, then the default and special rule grids are
        // redrawn.
        ApproveSettingHelper.assembleData(dataEntity);
        this.getView().updateView("defaultruleentity");
        this.getView().updateView("specialentryentity");
    }

    /**
     * Adds a new special rule from the popup's return map. The row index is the current size, so
     * the rule is appended at the end; an empty entry gives index 0.
     */
    private void specialEntryClose(Map<String, Object> returnData) {
        DynamicObjectCollection apvEntryEntity = (DynamicObjectCollection)returnData.get("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = (DynamicObjectCollection)returnData.get("agentspecialruleentity");
        String condition = (String)returnData.get("datafilter");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("specialentryentity");
        int row = CollectionUtils.isEmpty(entryEntity)?0:entryEntity.size();
        //添加特殊规则
        addSpecialRules(apvEntryEntity,ageEntryEntity,condition, row, Boolean.FALSE);

        this.getView().updateView("specialentryentity");
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        // Copies each row's seq into executeseq after the rows change.
        updateSeq("modifySpecialEntry");
        this.getView().updateView("specialentryentity");
    }

    /**
     * The computed row is passed on, but editSpecialRules writes to the current special row.
     */
    private void specialEntryCloseEdit(Map<String, Object> returnData) {
        DynamicObjectCollection apvEntryEntity = (DynamicObjectCollection)returnData.get("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = (DynamicObjectCollection)returnData.get("agentspecialruleentity");
        String condition = (String)returnData.get("datafilter");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("specialentryentity");
        int row = CollectionUtils.isEmpty(entryEntity)?0:entryEntity.size();
        //编辑特殊规则
        editSpecialRules(apvEntryEntity,ageEntryEntity,condition, row);

        this.getView().updateView("specialentryentity");
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        updateSeq("modifySpecialEntry");
        this.getView().updateView("specialentryentity");
    }

    /**
     * Only entry moves, special-rule edits and special-row deletions resequence executeseq; other
     * keys do nothing.
     */
    private void updateSeq(String key){
            if(StringUtils.equals("moveentryup",key) || StringUtils. equals("moveentrydown",key)
                    || StringUtils.equals("modifySpecialEntry",key) || StringUtils.equals("deletespecialentry",key)){
                updateSpecialSeq();
        }
    }

    /**
     * Runs the validator for the current wizard page and inverts it, so true means the page
     * passed; pages outside 1 to 3 always pass.
     */
    private boolean validate(){
        int curPage = getModel().getDataEntity().getInt("curpage");
        switch (curPage){
            case 1:
                return !pageOneValidate();
            case 2:
                return !pageTwoValidate();
            case 3:
                return !pageThreeValidate();
        }
        return true;
    }

    /**
     * Returns true when the number or name is already used by another template. One match with
     * this template's own id passes, while one match with another id, or two or more matches,
     * fails. Number is checked before name, so only the first conflict is reported.
     */
    private boolean pageOneValidate(){
        String number = this.getView().getModel().getDataEntity().getString("number");
        String name = this.getView().getModel().getDataEntity().getString("name");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter filter = new QFilter("number","=",number);
        DynamicObject[] tplDyList = helper.query("id,number",new QFilter[]{filter});
        long pkId = this.getModel().getDataEntity().getLong("id");
        String exitMeg = ResManager.loadKDString("数据已存在","CalApproveBillTplTips_21",
                "swc-hsas-formplugin", new Object[0]);
        if(null != tplDyList && 0 != tplDyList.length && (1 != tplDyList.length || tplDyList[0].getLong("id") != pkId)){
            FieldTip numberFieldTip = ApproveSettingHelper.showValidateTip(false,exitMeg,"number");
            this.getView().showFieldTip(numberFieldTip);
            this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在，请修改。"
                    ,"CalApproveBillTplTips_0","swc-hsas-formplugin", new Object[0]));
            numberFieldTip = ApproveSettingHelper.showValidateTip(true,null,"number");
            this.getView().showFieldTip(numberFieldTip);
            return true;
        }

        filter = new QFilter("name","=",name);
        tplDyList = helper.query("id,name",new QFilter[]{filter});
        if(null != tplDyList && 0 != tplDyList.length && (1 != tplDyList.length || tplDyList[0].getLong("id") != pkId)){
            FieldTip nameFieldTip = ApproveSettingHelper.showValidateTip(false,exitMeg,"name");
            this.getView().showFieldTip(nameFieldTip);
            this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，请修改。"
                    ,"CalApproveBillTplTips_1","swc-hsas-formplugin", new Object[0]));
            nameFieldTip = ApproveSettingHelper.showValidateTip(true,null,"name");
            this.getView().showFieldTip(nameFieldTip);
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first overview row missing its display name, field type or value type,
     * checked in that order, and reports the 1-based row.
     */
    private boolean pageTwoValidate(){
        DynamicObjectCollection ovDyCollection = this.getModel().getEntryEntity("overviewentryentity");
        int row = 0;
        for(DynamicObject ovDy : ovDyCollection){
            ++row;
            if(StringUtils.isEmpty(ovDy.getString("displayname"))){
                this.getView().showErrorNotification(String.format(Locale.ROOT,ResManager.loadKDString(
                        "请填写“审批概览字段设置”中第%s行的“显示名称”。","CalApproveBillTplTips_4",
                        "swc-hsas-formplugin", new Object[0]),row));
                return true;
            }
            if(StringUtils.isEmpty(ovDy.getString("fieldtype"))){
                this.getView().showErrorNotification(String.format(Locale.ROOT,ResManager.loadKDString("请填写“审批概览字段设置.取值字段”第%s行。",
                        "CalApproveBillTplTips_5","swc-hsas-formplugin", new Object[0]),row));
                return true;
            }
            if(StringUtils.isEmpty(ovDy.getString("valuetype"))){
                this.getView().showErrorNotification(String.format(Locale.ROOT,ResManager.loadKDString("请填写“审批概览字段设置.取值方式”第%s行。",
                        "CalApproveBillTplTips_6","swc-hsas-formplugin", new Object[0]),row));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true, after an error, when no scheme card has been added.
     */
    private boolean pageThreeValidate(){
        DynamicObjectCollection schemeCollection = getModel().getEntryEntity("schemeentryentity");
        if(schemeCollection.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请设置至少一个审批视图。", "CalApproveBillTplTips_14", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Deletes the selected overview rows whose datasource is "2" and keeps the others as preset
     * rows. The result is true only when every selected row was deletable; any preset row in the
     * selection shows a tip and returns false, cancelling the operation after the deletable rows
     * are already gone.
     */
    private boolean deleteOverViewValidate(){
        boolean isDeleteSys = false;
        EntryGrid ovEntry = (EntryGrid)this.getView().getControl("overviewentryentity");
        int[] selectRows = ovEntry.getSelectRows();
        if(null != selectRows && 0 != selectRows.length){
            DynamicObjectCollection ovEntity = this.getModel().getEntryEntity("overviewentryentity");
            Map<Integer,DynamicObject> ovMap = new HashMap<>(16);
            for(int row : selectRows){
                ovMap.put(row,ovEntity.get(row));
            }
            List<Integer> deleteRows = new ArrayList<>(10);
            for(Map.Entry<Integer, DynamicObject> entry : ovMap.entrySet()){
                if(StringUtils.equals("2",entry.getValue().getString("datasource"))){
                    deleteRows.add(entry.getKey());
                }else{
                    isDeleteSys = true;
                }
            }
            if(CollectionUtils.isNotEmpty(deleteRows)) {
                int[] delRows = deleteRows.stream().mapToInt(Integer::valueOf).toArray();
                this.getModel().deleteEntryRows("overviewentryentity",delRows);
            }
            if(isDeleteSys){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "系统预置数据不允许删除。", "CalApproveBillTplTips_2", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            return true;
        }else{
            showNotSelectedTips();
            return false;
        }
    }

    /**
     * Shared tip for operations that need a selected row.
     */
    private void showNotSelectedTips() {
        this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7",
                "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * Renames, across every special row, the approver and agent lines that point to the scheme.
     * Each special row is made current before its child grids are redrawn, so updateView shows
     * that row's lines. The helper then refreshes the special entry.
     */
    private void modifySchemeEffect(long schemeId,String schemeName){
        int row = 0;
        DynamicObjectCollection specialEntryEntity = getModel().getEntryEntity("specialentryentity");
        for(DynamicObject specialDy : specialEntryEntity){
            getModel().setEntryCurrentRowIndex("specialentryentity", row++);
            DynamicObjectCollection apvSpecialEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageSpecialEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            if (CollectionUtils.isNotEmpty(apvSpecialEntryEntity)) {
                for(DynamicObject dynamicObject : apvSpecialEntryEntity){
                    if(schemeId == dynamicObject.getLong("apvspecialschentry")){
                        dynamicObject.set("apvspecialschename",schemeName);
                    }
                }
                this.getView().updateView("approvespecialruleentity");
            }
            if (CollectionUtils.isNotEmpty(ageSpecialEntryEntity)) {
                for(DynamicObject dynamicObject : ageSpecialEntryEntity){
                    if(schemeId == dynamicObject.getLong("agespecialschentry")){
                        dynamicObject.set("agespecialschename",schemeName);
                    }
                }
                this.getView().updateView("agentspecialruleentity");
            }
        }
        ApproveSettingHelper.initSpecialEntity(getView(),specialEntryEntity);
    }

    /**
     * Removes everything that referenced a deleted scheme. The default-rule row is located by the
     * last match in the loop. Matching approver and agent lines are deleted under each special
     * row, and special rows left with no approver lines are deleted and resequenced. Agent lines
     * alone do not keep a special row.
     */
    private void deleteSchemeEffect(DynamicObjectCollection defaultEntryEntity, IDataModel model, long schemeId){
        if (CollectionUtils.isNotEmpty(defaultEntryEntity)) {
            int deleteDefaultRow = -1;
            // deleteDefaultRow is overwritten on every match, so only the last matching row is
            // removed.
            for(int i = 0 ; i < defaultEntryEntity.size(); i++){
                if(schemeId == defaultEntryEntity.get(i).getLong("defaultschemeentry")) {
                    deleteDefaultRow = i;
                }
            }
            if (-1 != deleteDefaultRow) {
                model.deleteEntryRow("defaultruleentity", deleteDefaultRow);
            }
            this.getView().updateView("defaultruleentity");
        }
        int row = 0;
        DynamicObjectCollection specialEntryEntity = getModel().getEntryEntity("specialentryentity");
        for(DynamicObject specialDy : specialEntryEntity){
            // The special row is made current first so deleteEntryRows on the child entries acts
            // on this row's lines.
            getModel().setEntryCurrentRowIndex("specialentryentity", row++);
            DynamicObjectCollection apvSpecialEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageSpecialEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            Set<Integer> deleteApvSpecialRows = new HashSet<>(16);
            Set<Integer> deleteAgeSpecialRows = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(apvSpecialEntryEntity)) {
                for(int i = 0 ; i < apvSpecialEntryEntity.size(); i++){
                    if(schemeId == apvSpecialEntryEntity.get(i).getLong("apvspecialschentry")){
                        deleteApvSpecialRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(deleteApvSpecialRows)) {
                    int[] delApvSpecialRows = deleteApvSpecialRows.stream().mapToInt(Integer::intValue).toArray();
                    model.deleteEntryRows("approvespecialruleentity", delApvSpecialRows);
                    this.getView().updateView("approvespecialruleentity");
                }
            }
            if (CollectionUtils.isNotEmpty(ageSpecialEntryEntity)) {
                for(int i = 0 ; i < ageSpecialEntryEntity.size(); i++){
                    if(schemeId == ageSpecialEntryEntity.get(i).getLong("agespecialschentry")) {
                        deleteAgeSpecialRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(deleteAgeSpecialRows)) {
                    int[] delAgeSpecialRows = deleteAgeSpecialRows.stream().mapToInt(Integer::intValue).toArray();
                    model.deleteEntryRows("agentspecialruleentity", delAgeSpecialRows);
                    this.getView().updateView("agentspecialruleentity");
                }
            }
        }
        ApproveSettingHelper.initSpecialEntity(getView(), specialEntryEntity);

        DynamicObjectCollection specialEntry = getModel().getEntryEntity("specialentryentity");
        Set<Integer> deleteSpecialRows = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(specialEntry)) {
            for(int i=0; i < specialEntry.size(); i++){
                // Emptiness is read after the child deletions above, so rows whose approver lines
                // all referenced the deleted scheme are removed here.
                if(CollectionUtils.isEmpty(specialEntry.get(i).getDynamicObjectCollection("approvespecialruleentity"))){
                    deleteSpecialRows.add(i);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(deleteSpecialRows)) {
            int[] delSpecialRows = deleteSpecialRows.stream().mapToInt(Integer::intValue).toArray();
            model.deleteEntryRows("specialentryentity",delSpecialRows);
            this.getView().updateView("specialentryentity");
            updateSeq("deletespecialentry");
        }
    }

    /**
     * Copies each special row's seq into executeseq and redraws that cell row by row, so the
     * displayed execution order follows the current row order.
     */
    private void updateSpecialSeq(){
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("specialentryentity");
        for(DynamicObject dynamicObject : entryEntity){
            int seq = dynamicObject.getInt("seq");
            dynamicObject.set("executeseq",seq);
        }
        for(int i = 0; i < entryEntity.size(); i++){
            this.getView().updateView("executeseq",i);
        }
    }

    /**
     * Shows or hides the summary panel; the wizard page navigation hides it and saveAndView shows
     * it.
     */
    private void isShowSummary(Boolean isShow){
        this.getView().setVisible(isShow,new String[]{"summaryflexpanel"});
    }

}
