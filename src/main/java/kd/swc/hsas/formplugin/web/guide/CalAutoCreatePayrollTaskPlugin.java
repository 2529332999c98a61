/*
 * Drives a quick-create form for a payroll calculation task, where the user picks a payroll group,
 * then a scene from a list opened for that group, then a period. From the period the form derives
 * the calculation rule version and a default task name. Changes to a field flow through
 * propertyChanged, which clears and disables the fields that depend on it, so the group, scene,
 * period and rule version chain stays consistent. On save, beforeDoOperation runs name,
 * permission, confirmation and attendance-range checks. afterDoOperation then creates the task
 * through PayRollTaskService, refreshes or notifies the parent view, closes this form and can
 * start adding calculation persons.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Registers itself as the F7 selection listener so the group lookup gets permission filters and
 * the scene lookup is replaced by a custom list form.
 */
public class CalAutoCreatePayrollTaskPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Operation key handled as the save action by both beforeDoOperation and afterDoOperation.
     */
    private static final String OP_SAVE = "donothing_ok";
    /**
     * Operation key of the close button; it is routed through a change check instead of closing at
     * once.
     */
    private static final String BTN_CLOSE = "donothing_close";
    private static final String BTN_OK = "btnok";
    /**
     * Permission item passed to the data-rule filter, the page-permission check and the scene list
     * form, so all three judge access against the same item.
     */
    private static final String HRQXX0182 = "2B+P=Q5GPS2Z";
    /**
     * Written to only when task creation throws in updatePayrollTask.
     */
    private static Log log = LogFactory.getLog(CalAutoCreatePayrollTaskPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the OK button gets a click listener; save and close arrive as operations in
        // beforeDoOperation.
        addClickListeners(new String[] { BTN_OK });
        // The period field is registered too, but beforeF7Select acts only on group and scene, so
        // period lookups fall to its default branch.
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this,
                new String[] { "payrollgroup", "payrollscene", "period" });
    }

    public void createNewData(BizDataEventArgs args) {
        // Scene and period start disabled; propertyChanged enables scene once a group is set, and
        // enables period once a scene version is set.
        this.getView().setEnable(Boolean.FALSE, new String[] { "payrollscene", "period" });
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        // The tracker default is written before the model's dirty flag is reset, so this prefill
        // does not count as a user change when the close button compares changes.
        this.setDefaultTracker();
        this.setTrackerFilter();

        // 默认未脏状态
        getModel().setDataChanged(false);

        // A non-empty calplatformflag means the form was opened from the calculation platform; the
        // group is then copied from the grandparent view's data entity and the scene field is
        // enabled.
        String calPlatform = (String) this.getView().getFormShowParameter().getCustomParam("calplatformflag");
        if (!StringUtils.isEmpty(calPlatform)) {
            IFormView parentView = this.getView().getParentView().getParentView();
            if (parentView != null) {
                DynamicObject params = parentView.getModel().getDataEntity();
                this.getModel().setValue("payrollgroup", params.getLong("payrollgroup.id"));
                this.getView().setEnable(Boolean.TRUE, new String[] { "payrollscene" });
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets = args.getChangeSet();
        // An empty change set leaves all dependent fields untouched.
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }
        String name = args.getProperty().getName();
        switch (name) {
            // Three outcomes for a group change. If the group is cleared, its dependents are
            // cleared and scene and period are disabled. If it switches, say from group 10 to
            // group 20, the dependents are cleared and scene is enabled. If the same id is set
            // again, only the scene is enabled.
            case "payrollgroup": {
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // A null id is treated as the group having been cleared by the check below.
                Long newPayRollGroupId = payRollTaskService
                        .getFieldPkId((DynamicObject) changeSets[0].getNewValue());
                if (newPayRollGroupId == null) {
                    this.clearFields("payrollscene", "payrollscenev", "payrollgroupv", "period",
                            "calrulev");
                    this.getView().setEnable(Boolean.FALSE, new String[] { "payrollscene" });
                    this.getView().setEnable(Boolean.FALSE, new String[] { "period" });
                    break;
                }
                // 薪资组织切换清空所有相关字段
                if (!newPayRollGroupId
                        .equals(payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getOldValue()))) {
                    // 清空数据
                    this.clearFields("payrollscene", "payrollscenev", "payrollgroupv", "period",
                            "calrulev");
                    this.getView().setEnable(Boolean.TRUE, new String[] { "payrollscene" });
                    break;
                }
                this.getView().setEnable(Boolean.TRUE, new String[] { "payrollscene" });
                break;
            }
            case "tasktype":
                // The task type decides the auto-add-person switch.
                this.adjustAutoAddPersonSwitch((String) changeSets[0].getNewValue());
                break;
            case "payrollscenev":
                // The scene version is written by closedCallBack after a scene is picked; its
                // change decides whether period can be chosen.
                this.adjustCalRuleAndPeriod((DynamicObject) changeSets[0].getNewValue());
                break;
            case "period":
                // A period change derives the rule version and the default name.
                this.adjustCalRuleVersion((DynamicObject) changeSets[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * With a new scene version, any earlier period and rule version no longer match, so they are
     * cleared and period is opened for a fresh pick. With no scene version, every scene-derived
     * field is cleared and period is locked.
     */
    private void adjustCalRuleAndPeriod(DynamicObject paySceneVDyObj) {
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            this.clearFields("period", "calrulev");
            this.getView().setEnable(Boolean.TRUE, new String[] { "period" });
        }
        else {
            this.clearFields("payrollgroupv", "payrollscene", "period", "calrulev", "callistviewv");
            getView().setEnable(Boolean.FALSE, new String[] { "period" });
        }
    }

    /**
     * Keeps a period only when a usable rule version is found for it. Each failure path clears
     * both calrulev and period: a missing period or id 0, no scene version, a list-rule error, no
     * rule version, or a version without a payout item.
     */
    private void adjustCalRuleVersion(DynamicObject periodDyObj) {
        if (periodDyObj == null || periodDyObj.getLong("id") == 0L) {
            this.clearFields("calrulev", "period");
            return;
        }
        DynamicObject payRollSceneVDyObj;
        if ((payRollSceneVDyObj = this.getModel().getDataEntity().getDynamicObject("payrollscenev")) != null) {
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            // The period end date is the reference date for the list-rule check, the rule version
            // query and the group version check.
            Date endDate = periodDyObj.getDate("enddate");
            Long calListRuleID;
            // The list rule is checked only when the scene version has one (non-zero id); a
            // non-null message from checkCalListRuleV rejects the period.
            if ((calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0L) {
                String errMsg;
                if ((errMsg = payRollTaskService.checkCalListRuleV(calListRuleID, endDate)) != null) {
                    getView().showErrorNotification(errMsg);
                    clearFields("calrulev", "period");
                    return;
                }
            }
            Long calRuleId;
            DynamicObject[] calRuleVersionArr;
            Long calRuleVId;
            // The first entry of the versions returned for the rule at the end date becomes the
            // task's rule version. A rule id of 0, a null or empty array, or a first entry with id
            // 0 all fall through to the tip below.
            if ((calRuleId = payRollSceneVDyObj.getLong("calrule.id")) != 0L && (calRuleVersionArr = PayRollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate)) != null
                    && calRuleVersionArr.length != 0) {
                if ((calRuleVId = calRuleVersionArr[0].getLong("id")) != 0L) {
                    IDataModel model = this.getModel();
                    DynamicObject payrollSceneVInfo;
                    String afterCal;
                    // aftercal is tested with contains, so it may hold several codes. When it
                    // includes the personal-pay code, the chosen version must have a payout item
                    // or the period is rejected.
                    if ((payrollSceneVInfo = (DynamicObject) model.getValue("payrollscenev")) != null
                            && (afterCal = payrollSceneVInfo.getString("aftercal")) != null && afterCal.contains(AfterCalEnum.PERSONALPAY.getCode())
                            && !payRollTaskService.verifyHasPayoutItem(calRuleVersionArr[0])) {
                        clearFields("calrulev", "period");
                        String msg = ResManager.loadKDString("根据期间默认使用的计算规则版本未包含实发项目，请通过高阶创建切换计算规则版本创建核算任务，或联系管理员处理。",
                                "CalAutoCreatePayrollTaskPlugin_1", "swc-hsas-formplugin", new Object[0]);
                        getView().showErrorNotification(msg);
                        return;
                    }
                    // The rule version is set before the name is built, so
                    // getCalPayRollTaskDefaultName sees it in the data entity.
                    model.setValue("calrulev", calRuleVId);
                    String defaultPayRollTaskName;
                    // An empty default name clears the name field rather than keeping an old one.
                    if ((defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(getModel().getDataEntity())).length() > 0)
                        this.getModel().setValue("name", defaultPayRollTaskName);
                    else {
                        this.getModel().setValue("name", null);
                    }
                    // The payroll group version check runs last, after the rule version and name
                    // have been written.
                    payRollTaskService.verifyPayrollGrpV(getView(), endDate);
                    return;
                }
            }
            // Reached when no rule version could be used for the period's end date.
            getView().showTipNotification(
                    ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。", "CalAutoCreatePayrollTaskPlugin_0",
                            "swc-hsas-formplugin", new Object[0]));
            clearFields("calrulev", "period");
            return;
        }

        // Without a scene version no rule can be resolved, so the period is dropped.
        clearFields("calrulev", "period");
    }

    /**
     * Task type "0" turns auto-add on; any other value turns it off. For example, type "1" with
     * auto-add on sets it to false. The value is written only when it differs, but the control is
     * refreshed either way.
     */
    private void adjustAutoAddPersonSwitch(String newValue) {
        Boolean isCommonSwitch = "0".equals(newValue);
        boolean preAutoAddPerson = getModel().getDataEntity(true).getBoolean("isautoaddperson");
        if (!isCommonSwitch.equals(preAutoAddPerson)) {
            this.getModel().setValue("isautoaddperson", isCommonSwitch);
        }
        this.getView().updateView("isautoaddperson");
    }

    private void setDefaultTracker() {
        // The tracker field is multi-valued, so the single default tracker is wrapped in a
        // collection.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        this.getModel().setValue("tracker", collection);
    }

    private void setTrackerFilter() {
        // Only trackers whose enable value is "1" are offered in the tracker lookup.
        QFilter qFilter = new QFilter("enable", "=", "1");
        BasedataEdit trackerF7 = (BasedataEdit) this.getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup": {
                // Filters are appended to the lookup's own filter list, so they combine with any
                // filters already there.
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                // 薪资组权限控制
                QFilter dataRuleForBdPropFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                        "hsas_calpayrolltask", "payrollgroup", HRQXX0182);
                // A null data-rule filter means no data rule applies and nothing is added; the
                // organisation authority filter is appended after this in either case.
                if (dataRuleForBdPropFilter != null) {
                    qFilters.add(dataRuleForBdPropFilter);
                }

                // 添加薪资组织权限过滤
                PayRollTaskService.setOrgAuthorFilter(qFilters);
                break;
            }
            case "payrollscene": {
                // The standard scene lookup is always cancelled. In its place, a list for the
                // chosen group as of today (time part stripped) is shown, and its selection
                // returns through closedCallBack under "hsas_payrollgrpschis".
                event.setCancel(true);
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                // Without a group, or with group id 0, there is nothing to list, so the scene
                // field is locked and emptied.
                if ((payRollGrpDyObj = (DynamicObject) getModel().getValue("payrollgroup")) != null
                        && ((payRollGrpId = payRollGrpDyObj.getLong("id")) != 0L)) {
                    ListShowParameter showParameter = PayRollTaskService.createInstance()
                            .getPayRollGroupEntityInfoShowParameter(payRollGrpId,
                                    SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    // The list form receives the same permission item used by the group filter and
                    // the save checks.
                    showParameter.setCustomParam("permissionId", HRQXX0182);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }
                else {
                    this.getView().setEnable(Boolean.FALSE, new String[] { "payrollscene" });
                    getModel().setValue("payrollscene", null);
                }
                break;
            }
            default: {
                break;
            }
        }

    }


    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // An empty return, such as the list closed without a pick, changes nothing.
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            // 薪资组与核算人员表选择返回
            case "hsas_payrollgrpschis": {
                ListSelectedRowCollection returnDataList;
                PayRollTaskService payRollTaskService;
                // 重新设置返回的值
                returnDataList = (ListSelectedRowCollection) returnDataObj;
                payRollTaskService = PayRollTaskService.createInstance();

                // The result is either a List of error messages, each shown with no fields
                // written, or a Map of field keys to ids.
                Object result = PayRollTaskService
                        .checkAndGetPayRollGroupInfo((Long) returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for (String errMsg : ((List<String>) result)) {
                        this.getView().showErrorNotification(errMsg);
                    }
                    break;
                }
                else if (result instanceof Map) {
                    Map<String, Long> resultMap = (Map<String, Long>) result;
                    // 根据周期类型自动赋值并校验期间信息
                    boolean isInValid = payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this,
                            resultMap.get("periodtype"));
                    // A true result from the period-type check means the selection is rejected
                    // before any field is written.
                    if (isInValid) {
                        break;
                    }
                    // Only these four keys are copied from the result map; other entries, such as
                    // periodtype, serve only the check above.
                    List<String> needStoreFieldArr = Arrays.asList("payrollscene", "payrollscenev",
                            "payrollgroupv", "callistviewv");
                    for (Map.Entry<String, Long> entry : resultMap.entrySet()) {
                        if (needStoreFieldArr.contains(entry.getKey())) {
                            this.getModel().setValue(entry.getKey(), entry.getValue());
                        }
                    }
                    // The whole view is refreshed so every written field is displayed.
                    this.getView().updateView();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            // The save checks run in a fixed order: duplicate name, data and function rights, page
            // permission, type-specific confirmation, then the attendance range. Each one that
            // fails cancels the save.
            case OP_SAVE:
                String taskName = getModel().getDataEntity().getString("name");
                // A count above zero means the name is already in use; the save is cancelled, and
                // any field tip and message from checkFieldsMustInput are shown.
                if (taskName != null && PayRollTaskHelper.queryCount(taskName) > 0) {
                    args.setCancel(true);
                    Map<String, Object> resultMap = PayRollTaskService.checkFieldsMustInput(taskName);
                    if (!resultMap.isEmpty()) {
                        this.getView().showFieldTip((FieldTip) resultMap.get("FieldTip"));
                        this.getView().showTipNotification((String) resultMap.get("errMsg"));
                        break;
                    }
                }
                // 根据数据权限与功能权限校验新建与修改
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }
                // 校验是否有页面权限
                boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",
                        "hsas_calpayrolltask", HRQXX0182);
                // Page permission is checked against the same permission item used by the group
                // lookup.
                if (!hasViewPermssion) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无薪资核算任务的快速创建权限。", "CalAutoCreatePayrollTaskPlugin_7",
                                    "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The confirmation handler is chosen by entity id and whether the task type is
                // "0"; a null result means no confirmation applies. If confirmBeforeSave returns
                // true, the save waits, and the answer comes back through confirmCallBack.
                TaskConfirmEnum taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(),
                        "0".equals(this.getModel().getValue("tasktype")));
                if (taskConfirmEnum != null && taskConfirmEnum.confirmBeforeSave(this)) {
                    args.setCancel(true);
                    break;
                }
                DynamicObject srcTaskInfoDyObj;
                DynamicObject payrollSceneVInfo;
                // The attendance check below runs only when a scene version is selected.
                if ((payrollSceneVInfo = (srcTaskInfoDyObj = this.getModel().getDataEntity())
                        .getDynamicObject("payrollscenev")) != null
                                && payrollSceneVInfo.getBoolean("isenableatt")) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    // The attendance range is built from the scene version, the task's period and
                    // the scene's period type; an empty result cancels the save.
                    DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo,
                            srcTaskInfoDyObj.getDynamicObject("period"),
                            payrollSceneVInfo.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(calPeriodObj)) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。",
                                "CalAutoCreatePayrollTaskPlugin_8", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            case BTN_CLOSE:
                // 关闭前修改检查
                ConfirmCallBackListener listener = new ConfirmCallBackListener("continue_close", this);
                IDataModel dataModel = this.getModel();
                String changeDesc = null;

                List<String> allNeedShowFieldBorderList = Arrays.asList("name", "tasktype", "payrollgroup",
                        "payrollscene", "period", "isautoaddperson", "tracker", "description");
                // The listed user-entered fields are passed to BizChangedHelper with RETAIN before
                // the model's change state is read.
                BizChangedHelper.operateBizChangedSet(dataModel.getDataEntity(true), allNeedShowFieldBorderList,
                        BizChangedHelper.OperateEnum.RETAIN);
                // The change description is read only when the model reports a change; otherwise
                // it stays null and the form closes without a prompt.
                if (dataModel.getDataChanged()) {
                    changeDesc = dataModel.getChangeDesc();
                }

                if (SWCStringUtils.isNotEmpty(changeDesc)) {
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                            "CalAutoCreatePayrollTaskPlugin_2", "swc-hsas-formplugin", new Object[0])
                            + "\r\n" + ResManager.loadKDString("请保存，否则将丢失这些更改。", "CalAutoCreatePayrollTaskPlugin_3",
                                    "swc-hsas-formplugin", new Object[0]);
                    // Turns literal backslash-r backslash-n sequences in the loaded texts into
                    // real line breaks.
                    msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                    // The user's answer returns through confirmCallBack, which closes this form
                    // and its parent.
                    this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                            listener);
                }
                else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case OP_SAVE:
                // Post-save work runs only for the save operation key.
                updatePayrollTask(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result acts. "continue_close" closes this form and then its parent; any other
        // id belongs to a save confirmation and is passed to TaskConfirmEnum.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if ("continue_close".equals(messageBoxClosedEvent.getCallBackId())) {
                this.getView().close();
                this.getView().getParentView().close();
            }
            else {
                TaskConfirmEnum.confirmCallBack(this, messageBoxClosedEvent.getCallBackId());
            }
        }
    }

    /**
     * The order matters: a failed operation only logs a failure entry; otherwise the task is
     * created, save errors reopen fields, the parent is updated, this form closes, persons may be
     * added, and success is logged.
     */
    private void updatePayrollTask(AfterDoOperationEventArgs args) {
        ResManager.loadKDString("保存", "CalAutoCreatePayrollTaskPlugin_4",
                "swc-hsas-formplugin", new Object[0]);
        // When the operation result is unsuccessful, no task is created and a failure entry is
        // logged.
        if (!args.getOperationResult().isSuccess()) {
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存失败。", "CalAutoCreatePayrollTaskPlugin_6",
                    "swc-hsas-formplugin");

            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskPlugin_4",
                    "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), OP_SAVE, opNameBridge, null, opDescBridge, null);
            return;
        }
        DynamicObject srcTaskInfoDyObj = this.getModel().getDataEntity();
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Map<String, String> resultMap = null;
        try {
            // The returned map is read for "id" and "name" on success, or for "isSaveErrorMark"
            // when the service rejected a field.
            resultMap = payRollTaskService.addPayrollTask(getModel().getDataEntity());
        }
        catch (Exception exception) {
            log.error("CalAutoCreatePayrollTaskPlugin.updatePayrollTask: ", exception);
            // A code-rule exception is shown as a notification and the form stays open; any other
            // exception is logged and rethrown.
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo != null) {
                getView().showErrorNotification(codeRuleInfo);
                return;
            }
            throw exception;
        }
        // A save error mark keeps the form open and resets the rejected fields instead of closing.
        if (resultMap.get("isSaveErrorMark") != null) {
            this.updateViewByOpMark(resultMap);
            return;
        }
        IFormView parentView = this.getView().getParentView();
        // 获取提交页面平台标识
        String calPlatform = (String) this.getView().getFormShowParameter().getCustomParam("calplatformflag");
        // When opened from the platform, the flag goes back to the parent only if auto-add is off;
        // when opened elsewhere, the parent is refreshed.
        if (parentView != null) {
            // 判断是否是数字化核算平台
            if (!StringUtils.isEmpty(calPlatform)) {
                // 判断在主页面是否选择自动添加人员
                if (!srcTaskInfoDyObj.getBoolean("isautoaddperson")) {
                    // 将平台标识回传给主页面
                    this.getView().returnDataToParent("calplatformflag");
                }
            }
            else {
                // 调用主页面刷新（数据在子页面操作，需要父页面刷新）
                parentView.invokeOperation("refresh");
                // Pushes the parent's refresh to the client, since the data changed in this child
                // form.
                getView().sendFormAction(parentView);
            }
        }
        // This form closes before persons are added, so the later messages and progress are shown
        // on the parent view.
        this.getView().close();
        // 自动添加核算人员
        Long taskId = Long.valueOf(resultMap.get("id"));
        // Persons are added only when auto-add is on and validateRuleVersion accepts the new task
        // for the parent view.
        if (srcTaskInfoDyObj.getBoolean("isautoaddperson")
                && CalPersonListHelper.validateRuleVersion(taskId, getView().getParentView(), true)) {
            String taskName = resultMap.get("name");
            // A non-empty code from autoAddCalPerson is turned into a message through
            // CalPersonLockEnum; otherwise a progress display starts on the parent.
            String errorCode = payRollTaskService.autoAddCalPerson(taskId);
            if (SWCStringUtils.isNotEmpty(errorCode)) {
                this.getView().getParentView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
            }
            else {
                CalPersonHelper.showAddPersonProgress(taskId, taskName, this.getView().getParentView(), true, false);
            }
        }
        // Sends the parent's pending actions, such as the notifications or progress display above,
        // to the client.
        getView().sendFormAction(getView().getParentView());
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存成功。", "CalAutoCreatePayrollTaskPlugin_5",
                "swc-hsas-formplugin");

        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskPlugin_4",
                "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(getView(), OP_SAVE, opNameBridge, null, opDescBridge, null);
    }

    /**
     * The error mark decides how far up the chain fields are reset. "payrollgroup" clears
     * everything including the group. "payrollscene" keeps the group, clears from the scene down
     * and locks period. "period" or "calrulev" clears only those two. Both mark and field must be
     * non-empty.
     */
    private void updateViewByOpMark(Map<String, String> resultMap) {
        String errMark = resultMap.get("isSaveErrorMark");
        String errField = resultMap.get("SaveErrorField");
        if (SWCStringUtils.isEmpty(errMark) || SWCStringUtils.isEmpty(errField)) {
            return;
        }

        switch (errMark) {
            case "payrollgroup":
                this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "period",
                        "calrulev", "callistviewv");
                getView().setEnable(Boolean.FALSE, new String[] { "payrollscene" });
                getView().setEnable(Boolean.FALSE, new String[] { "period" });
                break;
            case "payrollscene":
                this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "period", "calrulev",
                        "callistviewv");
                getView().setEnable(Boolean.FALSE, new String[] { "period" });
                break;
            case "period":
            case "calrulev":
                this.clearFields("calrulev", "period");
                break;
            default:
                break;
        }
        // The message is looked up by the error field, not the mark; when none is found, no
        // notification appears but the view is still refreshed.
        Map<String, String> fieldErrMsgWhenSaveMap = PayRollTaskService.getFieldErrMsgWhenSaveMap(true);
        String errMsg = fieldErrMsgWhenSaveMap.get(errField);
        if (!SWCStringUtils.isEmpty(errMsg)) {
            // 显示保存失败信息
            this.getView().showErrorNotification(errMsg);
        }
        this.getView().updateView();
    }

    /**
     * Writes null to each named field through the model, in the given order; no names means no
     * change.
     */
    private void clearFields(String... fieldNames) {
        for (String fieldName : fieldNames) {
            this.getModel().setValue(fieldName, null);
        }
    }

}
