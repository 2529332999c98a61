/*
 * Drives the edit form of a payroll calculation task template. It filters the F7 pickers for
 * payroll group, payroll scene, message template and schedule config, keeps dependent fields
 * consistent when "bsed", the payroll group or the notify way change, and runs log viewing and
 * manual schedule execution after the matching operations succeed. Per-scene notification settings
 * are kept in a single JSON field, "notifyconfig": initEntryData expands it into "entryentity"
 * rows on load and after each operation, and setNotifyConfig writes the rows back whenever a row's
 * notify object or template changes. Confirmation dialogs carry the value to restore as their
 * custom value, and confirmCallBack routes each answer by action id.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.business.task.CalTaskNewSheduleTask;
import kd.swc.hsas.common.enums.CalTaskTplMsgSceneEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.schedule.SwcBizSchConfigConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Registers itself as the F7 and click listener in registerListener, so picker and click events on
 * the header and entry fields come back into beforeF7Select, afterF7Select and click on this same
 * instance.
 */
public class CalTaskNewTemplateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener, AfterF7SelectListener {

    /**
     * Callback id of the notify-way confirmation; its custom value is the notify way held before
     * the change, used to restore it on Cancel.
     */
    private static final String MODIFYNOTIFYWAY_ACTION_ID = "modifynotifyway_confirmcallback";

    private static final String ACTION_NEWSHEDULE = "newshedule";

    /**
     * Callback id of the "bsed" change confirmation; its custom value is the old date as a string
     * of epoch milliseconds.
     */
    private static final String ACTION_BRED_CHANGE = "action_bred_change";
    /**
     * Callback id of the manual execution confirmation; its custom value is the schedule id read
     * from "schconfig.schedule".
     */
    private static final String ACTION_MANAUL_EXCUTESCH = "action_manaul_excutesch";

    /**
     * Operation keys whose successful run makes afterDoOperation open the log list or start manual
     * execution.
     */
    private static final String OP_VIEWLOG = "donothing_viewlog";
    private static final String OP_MANUAL = "donothing_manual";

    private static final String KEY_NAME_SAMPLE = "namesample";
    private static final String KEY_EXPSCENE = "expscene";
    private static final String KEY_NOTIFYOBJ = "notifyobj";
    /**
     * Notify object value meaning a row sends no notice; such rows get a locked template cell and
     * are skipped by isEntryDataCorrect.
     */
    private static final String NOTIFYOBJ_NOT_NOTIFY = "1";
    private static final String KEY_NOTIFYTPL = "notifytpl";
    private static final String KEY_MSGTEMPLATE = "msgtemplate";

    /**
     * Page-cache key set to "true" while a "bsed" confirmation is open; beforeDoOperation cancels
     * every operation while it is present, and modifyBredAfterConfirm removes it whatever the
     * answer.
     */
    private static final String PAGE_CACHE_MODIFY_BRED = "page_cache_modify_bred";

    /**
     * Fixed scene order for the notification rows. Default rows are built in this order, and
     * setMsgTplFilter and modifyNotifyWayAfterConfirm index this array by entry row index, so row
     * i is expected to hold scene KEY_SCENES[i]. With seven codes, seven default rows are created.
     */
    private static final String[] KEY_SCENES = new String[] {
            CalTaskTplMsgSceneEnum.TASKTPLCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.PAYROLLGROUPCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALPAYROLLSCENECALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALPERIODCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALPERSONRULECALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALLISTVIEWCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.TASKNEWDATAFAIL.getCode()
    };

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        if (isNewPage()) {
            getModel().setValue("chargeperson", RequestContext.get().getCurrUserId());
            // Resetting the flag before initEntryData matters because initEntryData records the
            // flag on entry and restores "unchanged" only if it was unchanged then.
            getModel().setDataChanged(false);
            initEntryData(false);
        } else {
            afterLoadData(evt);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initEntryData(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(getView(), "name");
        initPanel();
        setNameSample();
        setNotifyTplEnableByObj();
        // the org of a history version is read-only
        if (isHisPage()) {
            this.getView().setEnable(Boolean.FALSE, "org");
        }

        // keep BOS from filling entry rows by number
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit payrollGrp = this.getView().getControl("payrollgrp");
        payrollGrp.addBeforeF7SelectListener(this);
        BasedataEdit payrollScene = this.getView().getControl("payrollscene");
        payrollScene.addBeforeF7SelectListener(this);
        // The "notifytpl" cell holds derived text; clicking it is redirected in click to open the
        // "msgtemplate" picker instead.
        this.addClickListeners("notifytpl");

        BasedataEdit msgTemplate = this.getControl("msgtemplate");
        msgTemplate.addBeforeF7SelectListener(this);
        msgTemplate.addAfterF7SelectListener(this);

        BasedataEdit schPlan = this.getView().getControl("schconfig");
        schPlan.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "payrollgrp":
                payrollGrpF7(event);
                break;
            case "payrollscene":
                payrollSceneF7(event);
                break;
            case "msgtemplate":
                setMsgTplFilter(event);
                break;
            case "schconfig":
                schPlanF7(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control ctrl = (Control) evt.getSource();
        if ("msgtemplate".equals(ctrl.getKey())) {
            setNotifyTpl();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("confirmchange".equals(evt.getItemKey()) && !isEntryDataCorrect()) {
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // an effective date change is still awaiting confirmation
        if ("true".equals(getView().getPageCache().get(PAGE_CACHE_MODIFY_BRED))) {
            args.setCancel(true);
            return;
        }
        if ("save".equals(operateKey) || "submit".equals(operateKey)
            || "confirmchange".equals(operateKey)) {
            if (!this.isEntryDataCorrect()) {
                args.setCancel(true);
                return;
            }
        }
        // A primary key of 0L marks a data entity that has not been saved yet, so the extra
        // confirmation applies to first saves only.
        if (!isHisPage() && Long.valueOf(0).equals(getModel().getDataEntity().getPkValue())) {
            TaskConfirmEnum taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(), null);
            if (null != taskConfirmEnum) {
                // A true result cancels the operation; confirmCallBack forwards a Yes answer on
                // "callback_id_before_save_common" back to TaskConfirmEnum.
                boolean needCancel = taskConfirmEnum.confirmBeforeSave(this);
                if (needCancel) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if (!"enable".equals(operateKey) && !"disable".equals(operateKey)) {
                if (OP_VIEWLOG.equals(operateKey)) {
                    showTplLog();
                } else if (OP_MANUAL.equals(operateKey)) {
                    manualExecuteSch();
                }
            }
        }
        // Rebuilds from the possibly saved "notifyconfig", so the rows match the persisted JSON
        // after save or submit.
        initEntryData(true);
        setNotifyTplEnableByObj();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        switch (name) {
            case "bsed":
                modifyBred(changeSets);
                break;
            case "payrollgrp":
                modifyPayrollGrp(changeSets);
                break;
            case "notifyway":
                modifyNotifyWayBeforeConfirm(changeSets);
                break;
            case "nameprefix":
                setNameSample();
                break;
            case "namebody":
                setNameSample();
                break;
            case "namesuffix":
                setNameSample();
                break;
            case "notifyobj":
                // The config is serialized first, then the current row's template cell is locked
                // and cleared when the row notifies nobody, or unlocked otherwise. The clearing
                // setValue is not wrapped in beginInit, unlike the init-wrapped writes elsewhere.
                setNotifyConfig();
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                String notifyObj = (String) this.getModel().getValue(KEY_NOTIFYOBJ, entryCurrentRowIndex);
                if (NOTIFYOBJ_NOT_NOTIFY.equals(notifyObj)) {
                    getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, KEY_NOTIFYTPL);
                    getModel().setValue("notifytpl", null, entryCurrentRowIndex);
                } else {
                    getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, KEY_NOTIFYTPL);
                }
                break;
            case "msgtemplate":
                // Copies the picked template's text into the row and re-serializes, so
                // "notifyconfig" holds the new template id.
                setNotifyTpl();
                setNotifyConfig();
                break;
            case "notifytpl":
                // When the template text is emptied, the template reference is cleared inside
                // beginInit and endInit so the "msgtemplate" case is not entered again.
                // setNotifyConfig then serializes the rows explicitly, since the init-wrapped
                // change does not trigger it.
                int entryCurrentRowIndex1 = getModel().getEntryCurrentRowIndex("entryentity");
                Object notifyStr= getModel().getValue(KEY_NOTIFYTPL, entryCurrentRowIndex1);
                if(SWCObjectUtils.isEmpty(notifyStr)){
                    getModel().beginInit();
                    getModel().setValue("msgtemplate",null,entryCurrentRowIndex1);
                    getModel().endInit();
                    setNotifyConfig();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case KEY_NOTIFYTPL:
                String notifyway = (String)this.getModel().getValue("notifyway");
                if (SWCStringUtils.isEmpty(notifyway)) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("\u8bf7\u5148\u9009\u62e9\u901a\u77e5\u65b9\u5f0f", "CalTaskTemplatesEdit_12",
                                    "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                BasedataEdit basedataEdit = (BasedataEdit) getControl("msgtemplate");
                if (basedataEdit != null) {
                    basedataEdit.click();
                }
                break;
            case "scheduledesc":
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case MODIFYNOTIFYWAY_ACTION_ID:
                modifyNotifyWayAfterConfirm(result, event.getCustomVaule());
                break;
            case ACTION_BRED_CHANGE:
                modifyBredAfterConfirm(event, result);
                break;
            case ACTION_MANAUL_EXCUTESCH:
                // Manual execution runs only on Yes; Cancel simply closes the dialog.
                if (MessageBoxResult.Yes.equals(result)) {
                    executeSchAfterConfirm(event.getCustomVaule());
                }
                break;
            case "callback_id_before_save_common":
                if (result == MessageBoxResult.Yes) {
                    TaskConfirmEnum.confirmCallBack(this, callBackId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The pending flag is dropped first so operations are allowed again whatever the answer.
     * Cancel parses the stored epoch milliseconds back into a Date and restores "bsed" inside init
     * so modifyBred does not fire again. Any other answer clears the payroll group and scene.
     */
    private void modifyBredAfterConfirm(MessageBoxClosedEvent event, MessageBoxResult result) {
        this.getView().getPageCache().remove(PAGE_CACHE_MODIFY_BRED);
        if (MessageBoxResult.Cancel.equals(result)) {
            // restore the previous effective date
            String bredStr = event.getCustomVaule();
            getModel().beginInit();
            getModel().setValue("bsed", new Date(Long.parseLong(bredStr)));
            getModel().endInit();
            this.getView().updateView("bsed");
        } else {
            clearBred();
        }
    }

    // clears the payroll group and payroll scene
    private void clearBred() {
        // The writes happen inside init, so no propertyChanged runs and modifyPayrollGrp never
        // disables the scene; that is why the scene field is disabled and both fields are
        // refreshed explicitly here.
        getModel().beginInit();
        getModel().setValue("payrollgrp", null);
        getModel().setValue("payrollscene", null);
        getModel().endInit();
        this.getView().updateView("payrollgrp");
        this.getView().updateView("payrollscene");
        this.getView().setEnable(Boolean.FALSE, "payrollscene");
    }

    /**
     * Picking a payroll group requires "bsed", because the list filter compares each group's
     * "firstbsed" against it; without a date the picker is cancelled and a tip is shown.
     */
    private void payrollGrpF7(BeforeF7SelectEvent event) {
        if (SWCObjectUtils.isEmpty(getModel().getValue("bsed"))) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("\u8bf7\u5148\u7ef4\u62a4\u201c\u751f\u6548\u65e5\u671f\u201d\u7684\u503c\u3002", "CalTaskTemplatesEdit_18",
                            "swc-hsas-formplugin", new Object[0]));
            return;
        }
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        QFilter qFilter = buildSalaryCalGroupFilter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    // limits the scenes to those of the selected payroll group
    private void payrollSceneF7(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        DynamicObject dataEntity = getModel().getDataEntity();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", dataEntity.getLong("payrollgrp.id"));
        filter.and("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);
        String selProps = "payrollsceneentry,payrollscene.id";
        DynamicObject[] payrollGrpVs = helper.query(selProps, filter.toArray());
        Set<Long> payrollSceneIds = new HashSet<>(16);
        if (payrollGrpVs != null && payrollGrpVs.length > 0) {
            DynamicObjectCollection dyColl = payrollGrpVs[0].getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject dyObj : dyColl) {
                long payrollSceneId = (long)dyObj.getLong("payrollscene.id");
                payrollSceneIds.add(payrollSceneId);
            }
        }
        QFilter qFilter = new QFilter("id", "in", payrollSceneIds);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Offers only audited ("C"), enabled schedule configs whose "useobj" is the constant for
     * calculation task templates.
     */
    private void schPlanF7(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("useobj", "=", SwcBizSchConfigConstants.PRE_DATA_CAL_TASK_TPL);
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Nothing happens when there is no change set or no payroll group is chosen, since there is
     * nothing to clear. When the old date was null, the date was being set for the first time, so
     * the group and scene are cleared without asking. Otherwise the user confirms, and the old
     * date travels as the custom value.
     */
    private void modifyBred(ChangeData[] changeSets) {
        if (changeSets == null || changeSets.length <= 0) {
            return;
        }
        DynamicObject payrollGrp = getModel().getDataEntity().getDynamicObject("payrollgrp");
        if (SWCObjectUtils.isEmpty(payrollGrp)) {
            return;
        }
        // The flag is set before the null check so that no operation can slip through while the
        // dialog is open; the first-time branch removes it again at once.
        this.getView().getPageCache().put(PAGE_CACHE_MODIFY_BRED, "true");
        Date oldValue = (Date)changeSets[0].getOldValue();
        if (oldValue == null) {
            this.getView().getPageCache().remove(PAGE_CACHE_MODIFY_BRED);
            clearBred();
            return;
        }
        String msg = ResManager.loadKDString(
                "\u4fee\u6539\u751f\u6548\u65e5\u671f\u540e\uff0c\u85aa\u8d44\u6838\u7b97\u7ec4\u548c\u85aa\u8d44\u6838\u7b97\u573a\u666f\u7684\u503c\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "CalTaskTemplatesEdit_17",
                "swc-hsas-formplugin", new Object[0]);
        showConfirm(ACTION_BRED_CHANGE, msg, Long.toString(oldValue.getTime()));
    }

    /**
     * Needs a schedule on the selected config; otherwise an error is shown. It then reads the
     * stored "enable" value of this template from the database rather than the form, and "0" stops
     * with a tip naming the number. It also requires CalTaskNewTplHelper.getTplV to find a version
     * for this id. Only then does it ask for confirmation with the schedule id.
     */
    private void manualExecuteSch() {
        String schPlanId = getModel().getDataEntity().getString("schconfig.schedule");
        if (!SWCStringUtils.isEmpty(schPlanId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            // a disabled template may not be executed manually
            DynamicObject calTaskDy = helper.queryOne("enable", new QFilter[] {new QFilter("id", "=", this.getModel().getValue("id"))});
            if (calTaskDy != null && "0".equals(calTaskDy.getString("enable"))) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager
                        .loadKDString("%s\uff1a\u7981\u7528\u72b6\u6001\u4e0d\u5141\u8bb8\u624b\u5de5\u6267\u884c\u8c03\u5ea6\u8ba1\u5212\u3002", "CalTaskTemplatesEdit_11",
                                "swc-hsas-formplugin", new Object[0]), getModel().getValue("number")));
                return;
            }
            // a template version valid today is required
            if (null == CalTaskNewTplHelper.getTplV(getModel().getDataEntity().getLong("id"))) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager
                        .loadKDString("%s\uff1a\u5f53\u524d\u65e5\u671f\u65e0\u53ef\u7528\u6a21\u677f\u7248\u672c\u3002", "CalTaskTemplatesEdit_24",
                                "swc-hsas-formplugin", new Object[0]), getModel().getValue("number")));
                return;
            }
            String msg = ResManager.loadKDString("\u4f60\u6b63\u5728\u624b\u5de5\u6267\u884c\u6309\u6838\u7b97\u4efb\u52a1\u6a21\u677f\u521b\u5efa\u85aa\u8d44\u6838\u7b97\u4efb\u52a1\uff0c\u786e\u5b9a\u7ee7\u7eed\uff1f", "CalTaskTemplatesEdit_25",
                    "swc-hsas-formplugin", new Object[0]);
            showConfirm(ACTION_MANAUL_EXCUTESCH, msg, schPlanId);
        } else {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("\u8c03\u5ea6\u8ba1\u5212\u914d\u7f6e\u7684\u8c03\u5ea6\u8ba1\u5212\u4e3a\u7a7a\u3002", "CalTaskTemplatesEdit_23",
                            "swc-hsas-formplugin", new Object[0]));
        }

    }

    /**
     * Runs the template's task-creation job inside the current request. The params mark the job as
     * real-time and carry this template's id as "swcBizObjId", and the same id goes to executeBiz.
     * The message then tells the user to check the creation log later.
     */
    private void executeSchAfterConfirm(String customVaule) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("IS_SWC_JOB_REALTIME", "true");
        params.put("swcBizObjId", getModel().getDataEntity().getLong("id"));
        CalTaskNewSheduleTask calTaskNewSheduleTask = new CalTaskNewSheduleTask();
        try {
            calTaskNewSheduleTask.executeBiz(RequestContext.get(), params, getModel().getDataEntity().getLong("id"));
        } catch (Exception ignored) {}
        this.getView().showMessage(ResManager
                .loadKDString("\u8c03\u5ea6\u4f5c\u4e1a\u5df2\u6267\u884c\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\u6838\u7b97\u4efb\u52a1\u521b\u5efa\u65e5\u5fd7\u3002", "CalTaskTemplatesEdit_29",
                        "swc-hsas-formplugin", new Object[0]));
    }

    // opens the task creation log of this template
    private void showTplLog() {
        // Opens the generic list form "bos_list" over the task creation log in a new main tab,
        // with rights checking on, passing this template's number in a one-element array as custom
        // param "tplnumbers".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("tplnumbers", new String[] {getModel().getDataEntity().getString("number")});
        showParameter.setBillFormId("hsas_caltasknewlog");
        this.getView().showForm(showParameter);
    }

    // payroll groups of the org that are effective by the effective date
    private QFilter buildSalaryCalGroupFilter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Matches each group's org against the master id of the org chosen on this template, then
        // keeps only audited, enabled groups whose "firstbsed" is on or before this template's
        // "bsed".
        QFilter qFilter = new QFilter("org", "=", dataEntity.getLong("org.masterid"));
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("firstbsed", "<=", getModel().getDataEntity().getDate("bsed"));
        return qFilter;
    }

    /**
     * Asks before the notify way change takes effect; the custom value is the previous notify way
     * so that Cancel can restore it.
     */
    private void modifyNotifyWayTips(String customValue) {
        String msg = ResManager.loadKDString("\u4fee\u6539\u901a\u77e5\u65b9\u5f0f\u540e\uff0c\u5206\u5f55\u901a\u77e5\u6a21\u677f\u7684\u6570\u636e\u5c06\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "CalTaskTemplatesEdit_13",
                "swc-hsas-formplugin", new Object[0]);
        showConfirm(MODIFYNOTIFYWAY_ACTION_ID, msg, customValue);
    }

    /**
     * Shows an OK/Cancel confirm with relabelled buttons, keyed by the MessageBoxResult values
     * Cancel and Yes. The answer comes back to confirmCallBack under actionId, and customValue is
     * returned through getCustomVaule.
     */
    private void showConfirm(String actionId, String msg, String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u53d6\u6d88", "CalTaskTemplatesEdit_1",
                "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u786e\u5b9a", "CalTaskTemplatesEdit_3",
                "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * True only when this exact form id is opened in ADDNEW status.
     */
    private boolean isNewPage() {
        FormShowParameter param = this.getView().getFormShowParameter();
        return SWCStringUtils.equals(param.getFormId(), "hsas_caltasknewtpl") &&
                param.getStatus() == OperationStatus.ADDNEW;

    }

    /**
     * Any payroll group change clears the scene, because scenes are tied to a group. The scene
     * field is enabled only when the new group value is non-empty, so clearing the group also
     * locks the scene.
     */
    private void modifyPayrollGrp(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // a new payroll group invalidates the chosen scene
            getModel().setValue("payrollscene", null);
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getView().setEnable(Boolean.FALSE, "payrollscene");
            } else {
                this.getView().setEnable(Boolean.TRUE, "payrollscene");
            }
        }
    }

    /**
     * No prompt appears when the notify way is set for the first time (old value null) or when
     * "notifyconfig" is empty; in those cases the new way simply stays.
     */
    private void modifyNotifyWayBeforeConfirm(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // ask only when a notify way was set and templates are configured
            if (changeSets[0].getOldValue() != null) {
                if (!SWCStringUtils.isEmpty((String)getModel().getValue("notifyconfig"))) {
                    String oldValue = (String) changeSets[0].getOldValue();
                    modifyNotifyWayTips(oldValue);
                }
            }
        }
    }

    /**
     * Cancel writes the old notify way back inside init so this handler is not re-entered. Any
     * other answer clears "notifyconfig" and then blanks "notifytpl" and "msgtemplate" in rows 0
     * to 6 by index, one pair per entry of KEY_SCENES.
     */
    private void modifyNotifyWayAfterConfirm(MessageBoxResult result, String customVaule) {
        if (MessageBoxResult.Cancel.equals(result)) {
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("notifyway", customVaule);
            model.endInit();
            this.getView().updateView("notifyway");
        } else {
            getModel().setValue("notifyconfig", null);
            for (int i = 0; i < KEY_SCENES.length; i++) {
                getModel().setValue(KEY_NOTIFYTPL,null,i);
                getModel().setValue(KEY_MSGTEMPLATE,null,i);
            }
        }
    }

    /**
     * Whether the page shows a history version.
     * @return isHispage
     */
    private boolean isHisPage() {
        return BaseDataHisHelper.isHisPage(this.getView());
    }


    /**
     * Fills the notify way combo from enabled "msg_channel" records, showing each channel's name
     * and storing its number, with "sysnotice" left out. Then it sets whether the scene field is
     * editable, and on a history page it locks "number".
     */
    private void initPanel() {
        ComboEdit notifyWay = this.getControl("notifyway");
        String selectProperties = "name,number";
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection msgChannels = new SWCDataServiceHelper("msg_channel")
                .queryOriginalCollection(selectProperties, qFilter.toArray());
        List<ComboItem> data = new ArrayList<>(msgChannels.size());
        for (DynamicObject msgChannel : msgChannels) {
            if ("sysnotice".equals(msgChannel.getString("number"))) {
                continue;
            }
            data.add(new ComboItem(new LocaleString(msgChannel.getString("name")),
                    msgChannel.getString("number")));
        }
        notifyWay.setComboItems(data);

        setPayrollSceneEnable();
        if(isHisPage()){
            this.getView().setEnable(Boolean.FALSE,"number");
        }
    }

    /**
     * An empty "bsed" clears both group and scene, keeping the rule that a group is chosen only
     * after the date. The scene field is then editable exactly when a group value is present.
     */
    private void setPayrollSceneEnable() {
        Date bsed = getModel().getDataEntity().getDate("bsed");
        if (SWCObjectUtils.isEmpty(bsed)) {
            getModel().setValue("payrollgrp", null);
            getModel().setValue("payrollscene", null);
        }
        Object value = getModel().getValue("payrollgrp");
        if (value != null) {
            this.getView().setEnable(Boolean.TRUE, "payrollscene");
        } else {
            this.getView().setEnable(Boolean.FALSE, "payrollscene");
        }
    }

    /**
     * Builds the sample task name from prefix, body and suffix.
     */
    private void setNameSample() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String namePrefix = dataEntity.getString("nameprefix");
        String nameBody = dataEntity.getString("namebody");
        String nameSuffix = dataEntity.getString("namesuffix");
        if (SWCObjectUtils.isEmpty(namePrefix) || SWCObjectUtils.isEmpty(nameBody)
                || SWCObjectUtils.isEmpty(nameSuffix)) {
            return;
        }
        String payrollGrpName = dataEntity.getString("payrollgrp.name");
        if (SWCObjectUtils.isEmpty(payrollGrpName)) {
            payrollGrpName = ResManager
                    .loadKDString("\u85aa\u8d44\u6838\u7b97\u7ec4\u540d\u79f0", "CalTaskTemplatesEdit_27", "swc-hsas-formplugin",
                            new Object[0]);
        }
        String payrollSceneName = dataEntity.getString("payrollscene.name");
        if (SWCObjectUtils.isEmpty(payrollSceneName)) {
            payrollSceneName = ResManager
                    .loadKDString("\u85aa\u8d44\u6838\u7b97\u573a\u666f\u540d\u79f0", "CalTaskTemplatesEdit_26", "swc-hsas-formplugin",
                            new Object[0]);
        }
        String calRuleName = dataEntity.getString("payrollscene.calrule.name");
        if (SWCObjectUtils.isEmpty(calRuleName)) {
            calRuleName = ResManager
                    .loadKDString("\u8ba1\u7b97\u89c4\u5219\u540d\u79f0", "CalTaskTemplatesEdit_22", "swc-hsas-formplugin",
                            new Object[0]);
        }
        String periodName = ResManager
                .loadKDString("\uff08\u671f\u95f4\u540d\u79f0\uff09", "CalTaskNewTplNameCfgPlugin_7",
                        "swc-hsas-formplugin", new Object[0]);
        switch (nameBody) {
            case "A":
                getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + periodName + nameSuffix);
                break;
            case "B":
                getView().getModel().setValue(KEY_NAME_SAMPLE,
                        namePrefix + calRuleName + periodName + nameSuffix);
                break;
            case "C":
                getView().getModel().setValue(KEY_NAME_SAMPLE,
                        namePrefix + payrollGrpName + periodName + nameSuffix);
                break;
            case "D":
                getView().getModel().setValue(KEY_NAME_SAMPLE,
                        namePrefix + payrollSceneName + periodName + nameSuffix);
                break;
            default:
                break;
        }
    }

    /**
     * Records the changed flag, deletes all rows and rebuilds them. With an empty "notifyconfig",
     * one row per scene in KEY_SCENES is created, and the rows are serialized straight back, so
     * the field then holds seven maps. Otherwise each map parsed from the JSON becomes one row
     * holding scene, notify object and template id. If parsing fails, the list stays empty and no
     * rows are created.
     */
    private void initEntryData(boolean isAfterDoOp) {
        boolean dataChanged = this.getModel().getDataChanged();
        String notifyCfgStr = getModel().getDataEntity().getString("notifyconfig");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity");
        TableValueSetter setter = new TableValueSetter();
        setter.addField(KEY_EXPSCENE);
        setter.addField(KEY_NOTIFYOBJ);
        setter.addField(KEY_NOTIFYTPL);
        setter.addField(KEY_MSGTEMPLATE);
        if (SWCObjectUtils.isEmpty(notifyCfgStr)) {
            for (String scene : KEY_SCENES) {
                // String.valueOf(1) equals NOTIFYOBJ_NOT_NOTIFY, so every default row starts as
                // "notify nobody" with no template.
                setter.addRow(new Object[] {scene, String.valueOf(1),
                        null, null});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            setNotifyConfig();
        } else {
            List<Map<String, String>> dataList = new ArrayList<>(10);
            try {
                dataList = (List)SerializationUtils.fromJsonString(notifyCfgStr, List.class);
            } catch (Exception ignored) {}
            for (Map<String, String> rowMap : dataList) {
                String scene = rowMap.get(KEY_EXPSCENE);
                String notifyObj = rowMap.get(KEY_NOTIFYOBJ);
                String msgTemplate = rowMap.get(KEY_MSGTEMPLATE);
                // "notifytpl" is not stored in the JSON; it is filled below from the referenced
                // template's "msgtemplate" text.
                setter.addRow(new Object[] {scene, notifyObj, null, msgTemplate});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            DynamicObjectCollection entryEntity =
                    getModel().getEntryEntity("entryentity");
            int i = 0;
            for (DynamicObject entity : entryEntity) {
                DynamicObject msgDy = entity.getDynamicObject(KEY_MSGTEMPLATE);
                if (msgDy != null) {
                    entity.set(KEY_NOTIFYTPL, msgDy.getString("msgtemplate"));
                }
                // After an operation the view is already bound, so each refilled cell is pushed
                // explicitly; during load, binding follows and shows them.
                if (isAfterDoOp) {
                    getView().updateView(KEY_NOTIFYTPL, i);
                }
                i++;
            }

        }
        // The flag is cleared when the form was unchanged before the rebuild, or after any
        // operation; a form that already had user edits on load keeps its changed state.
        if (!dataChanged || isAfterDoOp) {
            getModel().setDataChanged(false);
        }
    }

    // message templates of the selected channel for the current row's scene
    private void setMsgTplFilter(BeforeF7SelectEvent event) {
        QFilter qFilter = new QFilter("msgentity.number", "=", "hsas_caltasknewtpl");
        qFilter.and("msgtype", "=", "message");
        qFilter.and("msgchannel", "=",
                this.getModel().getDataEntity().getString("notifyway"));
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        qFilter.and("msgscene", "=", "hsas_".concat(KEY_SCENES[entryCurrentRowIndex]));
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Overwrites "notifyconfig" with the JSON of the current rows, so it must run after any row
     * edit that should be persisted.
     */
    private void setNotifyConfig() {
        getModel().setValue("notifyconfig",
                SerializationUtils.toJsonString(getResultList()));
    }

    /**
     * Produces one map per row, in row order, with scene, notify object and template id (as a
     * string); the derived template text is left out.
     */
    private List<Map<String, String>> getResultList() {
        List<Map<String, String>> resultList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            Map<String, String> rowMap = new HashMap<>(16);
            rowMap.put(KEY_EXPSCENE, entity.getString(KEY_EXPSCENE));
            rowMap.put(KEY_NOTIFYOBJ, entity.getString(KEY_NOTIFYOBJ));
            rowMap.put(KEY_MSGTEMPLATE, entity.getString("msgtemplate.id"));
            resultList.add(rowMap);
        }
        return resultList;
    }

    // copies the selected template's content into the current row
    private void setNotifyTpl() {
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject msgTpl =
                (DynamicObject)getModel().getValue("msgtemplate", entryCurrentRowIndex);
        if (!SWCObjectUtils.isEmpty(msgTpl)) {
            String msgTemplateContent = msgTpl.getString("msgtemplate");
            getModel().setValue(KEY_NOTIFYTPL, msgTemplateContent, entryCurrentRowIndex);
        }
    }

    // rows that notify nobody get a locked template field
    private void setNotifyTplEnableByObj() {
        DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject entity : entryEntity) {
            String notifyObj = entity.getString(KEY_NOTIFYOBJ);
            if (NOTIFYOBJ_NOT_NOTIFY.equals(notifyObj)) {
                getView().setEnable(Boolean.FALSE, index, KEY_NOTIFYTPL);
            }
            index++;
        }
    }

    // every row with a notify object needs a template
    private boolean isEntryDataCorrect() {
        DynamicObjectCollection entryEntity =
                getModel().getEntryEntity("entryentity");
        int index = 1;
        for (DynamicObject entry : entryEntity) {
            String notifyObjStr = entry.getString(KEY_NOTIFYOBJ);
            String notifyTplStr = entry.getString(KEY_NOTIFYTPL);
            if (!NOTIFYOBJ_NOT_NOTIFY.equals(notifyObjStr) && SWCObjectUtils.isEmpty(notifyTplStr)) {
                getView().showTipNotification(
                        String.format(Locale.ROOT, ResManager
                                .loadKDString("\u5355\u636e\u4f53\u7b2c%s\u884c\uff1a\u6307\u5b9a\u901a\u77e5\u5bf9\u8c61\u65f6\uff0c\u5fc5\u987b\u9009\u62e9\u5bf9\u5e94\u7684\u901a\u77e5\u6a21\u677f\u3002",
                                        "CalTaskTemplatesEdit_28", "swc-hsas-formplugin",
                                        new Object[0]), index));
                return false;
            }
            index++;
        }
        return true;
    }
}
