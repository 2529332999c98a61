/*
 * Drives the create and edit page of a payroll calculation task by reacting to form events and
 * cascading field values. Choosing a payroll group unlocks the payroll scene, the scene version
 * unlocks the period, and a valid period fills dates, calculation count and task name; each
 * upstream change clears the fields that depend on it. F7 lookups are filtered or replaced by a
 * custom list, whose choice comes back through closedCallBack. Save and modify pass permission,
 * status, add-person-progress and result-cover checks first, and a successful save can start
 * adding calculation persons. Page-cache flags keep the copy initialisation to the first bind, and
 * a page-cache flag carries a confirmed save into the re-invoked save.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskSummaryService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪资核算任务新建/修改
 */
public class CalPayrollTaskNewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * log
     */
    private static final Log log = LogFactory.getLog(CalPayrollTaskNewEdit.class);   

    /**
     * Field key of the proration-handling switch, used in the new-record disable list, in both
     * locking lists and in setProrationCalEnable.
     */
    private final static String ISHANDLEPRORATION = "ishandleproration";
    /**
     * 新建时设置不可编辑的字段
     */
    private static final String[] BATCH_DISABLE_FIELDS = {"payrollscene","period","calrulev","exratedate","paydate", ISHANDLEPRORATION};
    /**
     * Lower bound sent as effdatestart to the calculation-rule-version F7; beforeF7Select parses
     * it and, if parsing fails, logs the error and passes null.
     */
    private static final String DEFAULT_START_DATE = "0001-01-01";

    /**
     * Callback id of the result-cover confirmation raised during save; confirmCallBack compares
     * against it to tell this prompt apart from the callbacks that TaskConfirmEnum handles.
     */
    private static final String RESULT_COVER_CALLBACK_KEY = "result_cover_callback";

    /**
     * 选择薪资方案时使用的权限项
     */
    private static final String HRQXX0183 = "2B+PAOIVQZOE";

    /**
     * 重写注册监听器,并指定为某个动态类型字段注册 BeforeF7SelectListener回调事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the BeforeF7SelectListener of four fields. beforeF7Select
        // handles payrollgroup, payrollscene and calrulev; period falls to its default branch,
        // because its filter is set through checkPeriodTypeInfoAndSetFilterForPeriod instead.
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this, new String[]{"payrollscene", "payrollgroup", "calrulev", "period"});
    }


    /**
     * Runs only for a new record and does not call super. The disabled fields open step by step
     * through propertyChanged: a payroll group enables payrollscene, a scene version enables
     * period, a valid period enables exratedate and paydate, and setProrationCalEnable decides the
     * proration switch.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 新建时禁用依赖前置字段的控件
        for (String field : BATCH_DISABLE_FIELDS) {
            this.getView().setEnable(false, field);
        }
    }

    /**
     * Fills the defaults of a brand-new task after the framework has created the empty record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化设置追踪字段,新建时默认值为“默认追踪”
        setDefaultTracker();

        // 初始化完成后，将模型更改为未更改的
        this.getModel().setDataChanged(false);
        // The attendance date range starts hidden; setAttDaterangeVisible shows it only when the
        // chosen scene version has isenableatt set. Setting dataChanged to false just before this
        // means that defaults such as the tracker do not count as user edits.
        this.getView().setVisible(false, "attdaterange");
    }

    /**
     * 绑定单据前触发的初始化动作
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // beforeBindData runs on every bind of the page, so the copy-specific reset below is
        // guarded to run once per page.
        super.beforeBindData(e);
        // 复制单据
        final String isFirstCopy = "isFirstCopy";
        // The flag is stored under the page id plus "isFirstCopy", so each opened page has its own
        // flag.
        IPageCache pageCache = this.getPageCache();
        // True only when the page was opened with an iscopy custom parameter and the flag has not
        // yet been written. On the first bind the cache returns no value and the block runs; it
        // then stores "false", and later binds skip it.
        if (getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(getView().getPageId() + isFirstCopy))) {
            // On a copied task these three fields stay locked until a new period is chosen.
            this.getView().setEnable(false, "calrulev", "exratedate", "paydate"); // 单据列表复制按钮打开新建页面后，核算规则和版本不可编辑
            setDefaultTracker(); // 初始化设置追踪字段,复制新建时默认值为“默认追踪”
            IDataModel iDataModel = this.getModel();
            // A copy is recorded as created by method "1", with no history template, and the rule
            // version is cleared because it must be picked again for the new period.
            iDataModel.setValue("tasknewmethod", "1");
            iDataModel.setValue("tasknewtplhis", null);
            iDataModel.setValue("calrulev", null); // 复制时将‘核算规则版本’置空
            // 复制时需重新选择核算期间
            iDataModel.setValue("period", null);

            // 复制时将核算次数置空，然后根据方案和核算期间自动计算
            iDataModel.setValue("calcount", null);
            // 复制时清空任务编号
            iDataModel.setValue("number", null);

            // The copied entity still holds the source task's group, scene and rule references,
            // which may no longer be valid.
            DynamicObject dataEntity = iDataModel.getDataEntity();
            // Order matters: checkFieldValid returns the position of the first invalid reference
            // in this list, or a negative value when all are valid, and that position also selects
            // the error message below.
            List<String> orderFieldList = Arrays.asList("payrollgroup.id",
                    "payrollgroupv.id",
                    "payrollscene.id",
                    "payrollscenev.id",
                    "calrule.id",
                    "periodtype.id",
                    "callistrule.id"
            );
            // allOrderFieldList holds the seven field keys followed by the two list-view keys, so
            // that positions past the seventh, which the list-view check can return, still map to
            // a key in the error-message map.
            List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
            allOrderFieldList.addAll(
                    Arrays.asList(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                            CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()
                    )
            );

            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();

            // 验证薪资核算组等关联数据的有效性
            int index = payRollTaskService.checkFieldValid(orderFieldList, dataEntity);
            // The list-view check runs only when every field reference is valid, and it receives
            // the field list size as its starting position.
            if (index < 0) {
                // 验证核算名单视图的有效性
                index = payRollTaskService.checkCalListViewValid(dataEntity, orderFieldList.size());
            }
            // Everything is valid, so the copied values are kept and only the period F7 filter is
            // set from the copied period type.
            if (index < 0) {
                // 设置核算期间F7过滤
                payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, dataEntity.getLong("periodtype.id"));
            } else {
                // Position 0 means the payroll group itself is invalid, so the group and org are
                // cleared along with everything below them. Any other position, for example 2 for
                // payrollscene.id, keeps the group and org and clears from the group version down.
                if (index == 0) {
                    clearFields("payrollgroup",
                            "payrollgroupv",
                            "payrollscene",
                            "payrollscenev",
                            "calrule",
                            "periodtype",
                            "calfrequency",
                            "aftercal",
                            "callistviewv",
                            "org"
                    );
                } else {
                    clearFields(
                            "payrollgroupv",
                            "payrollscene",
                            "payrollscenev",
                            "calrule",
                            "periodtype",
                            "calfrequency",
                            "aftercal",
                            "callistviewv"
                    );
                }
                // The message is chosen by the key at the failing position; for example, position
                // 0 looks up "payrollgroup.id".
                Map<String, String> fieldErrMsgWhenCopyMap = payRollTaskService.getFieldErrMsgWhenCopyMap();
                String errFieldKey = allOrderFieldList.get(index);
                String errMsg = fieldErrMsgWhenCopyMap.get(errFieldKey);
                getView().showErrorNotification(errMsg);
            }
            // 标记已完成首次复制处理，后续不再重复处理
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
            // Called with isInit true, so only the enable state of the proration switch is set and
            // the copied value is kept.
            setProrationCalEnable(true);
        }
        // Runs on every bind, copy or not, so the attendance range follows the current scene
        // version.
        setAttDaterangeVisible();
        //控制是否展示限制自动添加人员字段
        String tasktype = this.getModel().getDataEntity().getString("tasktype");
        // islimitadd is shown only for task type "1" and can be edited only when a payroll scene
        // is set; adjustAutoAddPersonSwitch and the payrollscene case of propertyChanged apply the
        // same rules.
        this.getView().setVisible("1".equals(tasktype),"islimitadd");
        DynamicObject payrollscene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
        this.getView().setEnable(payrollscene != null,"islimitadd");
    }

    /**
     * 绑定单据后触发的初始化动作,与{@link #beforeBindData}不同，这里是在实体数据设置完成后调用
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Unlike beforeBindData, this works on the fully loaded entity, so values such as
        // periodtype and payrollyear are available here.
        super.afterBindData(e);
        // 修改时部分字段锁定
        setViewLockableForModify();
        // 编辑时，设置核算期间F7过滤
        setFilterForPeriod();
        // 编辑时，设置年度
        setPayrollYearShow();
        // 为追踪字段增加过滤条件
        setTrackerFilter();
        // Called after the setters above, because their setValue calls (for example
        // payrollyearshow) would otherwise leave a freshly copied page marked as changed.
        clearDataChangeForFirstInit();
        // 设置当前任务的 summary 字段值
        updateSummary();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
    }

    /**
     * Acts only when both the payroll group version id and the scene id are non-zero; otherwise
     * the switch keeps its current state and value. The switch is enabled only when the helper
     * returns "1" and the task status is CREATE. With isInit false, the helper's value is also
     * written into the field, as closedCallBack does after a new scene is chosen.
     */
    private void setProrationCalEnable(boolean isInit) {
        DynamicObject data = this.getModel().getDataEntity();
        long payrollgroupVid = data.getLong("payrollgroupv.id");
        long payrollsceneId = data.getLong("payrollscene.id");
        if (payrollgroupVid !=0  && payrollsceneId !=0) {
            String prorationCal = PayRollTaskHelper.getProrationCalValue(payrollgroupVid, payrollsceneId);
            if ("1".equals(prorationCal) && SWCStringUtils.equals(data.getString("taskstatus"), CalPayrollTaskStateEnum.CREATE.getCode())) {
                getView().setEnable(true, ISHANDLEPRORATION);
            } else {
                getView().setEnable(false, ISHANDLEPRORATION);
            }

            // Init callers (copy, modify) keep the stored value and only adjust editability.
            if(!isInit){
                getModel().setValue(ISHANDLEPRORATION, prorationCal);
            }

        }
    }

    /**
     * 设置当前任务的 summary 字段值
     */
    private void updateSummary() {
        // The summary is produced by PayRollTaskSummaryService from this plugin's view and model.
        PayRollTaskSummaryService.createInstance().setTaskSummary(this);
    }

    /**
     * 根据当前单据页面来源，设置字段信息
     */
    private void setViewLockableForModify() {
        // Applies the modify-mode locking only when the form is in EDIT status and was opened with
        // from=modify.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String from = (String) formShowParameter.getCustomParam("from");
        if (OperationStatus.EDIT.equals(status) && SWCStringUtils.equalsIgnoreCase(from, "modify")) {
            setFieldsEditAndLock();
            // 处理比例字段的可编辑性初始化
            setProrationCalEnable(true);
        }
    }

    /**
     * 复制单据，首次初始化时将模型置为未改变状态
     */
    private void clearDataChangeForFirstInit() {
        // Uses a separate key from beforeBindData's "isFirstCopy", so each of the two copy steps
        // runs once per page on its own.
        final String isFirstInit = "IsFirstInit";
        IPageCache pageCache = this.getPageCache();
        // Same guard as in beforeBindData: an iscopy parameter and no flag stored yet for this
        // page.
        if (getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(getView().getPageId() + isFirstInit))) {
            this.getModel().setDataChanged(false);
            pageCache.put(this.getView().getPageId() + isFirstInit, Boolean.FALSE.toString());
        }
    }

    /**
     * 设置核算期间F7过滤条件
     */
    private void setFilterForPeriod() {
        // Used when an existing task is opened; a task without a period type (id 0) gets no period
        // filter.
        IDataModel iDataModel = this.getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();

        Long periodTypeId = dataEntity.getLong("periodtype.id");
        if (periodTypeId != 0) {
            //设置核算期间F7过滤
            PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, periodTypeId);
        }
    }

    /**
     * 设置核算次数
     * 若薪资核算组、薪资方案、核算期间与已保存的原任务一致，沿用原核算次数；
     * 否则按当前数据计算核算次数，无结果时默认为1
     */
    private void setCalCount() {
        // The primary key is 0 for a task that has not been saved yet, and the cast assumes a Long
        // key.
        Long taskId = (Long) this.getModel().getDataEntity().getPkValue(); // 核算任务Id
        DynamicObject srcTaskDyObj = null; // 已保存的原核算任务信息
        // Only a saved task has an original record to compare with; for a new task srcTaskDyObj
        // stays null.
        if (taskId != 0) {
            srcTaskDyObj = CalPayrollTaskHelper.queryOriginalTaskInfoById("id,payrollgroup.id,payrollscene.id,period.id,calcount", taskId);
        }

        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Builds comparable keys from group, scene and period for the saved original and for the
        // current entity.
        String srcPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(srcTaskDyObj);
        String currPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(this.getModel().getDataEntity());
        // 编辑的情况下，改回之前的三个字段信息，需要返回之前的核算次数
        boolean isNeedRollBackCalCount = srcPayRollGrpSceneAndPeriodKey != null && srcTaskDyObj != null
                && srcPayRollGrpSceneAndPeriodKey.equals(currPayRollGrpSceneAndPeriodKey);
        // Example: a saved task with group A, scene B, period P and calcount 3 has its period
        // changed to Q and then back to P. The keys match again, so 3 is restored instead of being
        // recomputed.
        if (isNeedRollBackCalCount) {
            this.getModel().setValue("calcount", srcTaskDyObj.get("calcount"));
            return;
        }

        // 获取计算次数
        String calCount = payRollTaskService.getCalCount(this.getModel().getDataEntity());
        // When the service cannot compute a count, the count defaults to "1".
        this.getModel().setValue("calcount", calCount == null ? "1" : calCount);
    }

    /**
     * Only the first ChangeData of the set is read in each case, and an empty change set is
     * ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets = args.getChangeSet();

        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }

        String name = args.getProperty().getName();

        switch (name) {
            case "payrollgroup":
                // The old and new ids are compared so that picking the same group again does not
                // wipe the dependent fields.
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                Long oldPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getOldValue());
                Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getNewValue());

                // 清空薪资方案,薪资方案版本,核算规则,核算规则版本,核算期间类型，核算期间，核算名单视图,核算组织等
                if (newPayRollGroupId == null) {
                    // The group was cleared, so everything that depends on it is emptied and the
                    // fields that need it are locked again.
                    clearFields("payrollgroupv",
                            "payrollscene",
                            "payrollscenev",
                            "calrule",
                            "calrulev",
                            "periodtype",
                            "period",
                            "callistviewv",
                            "org",
                            "exratedate",
                            "paydate"
                    );
                    this.getView().setEnable(false, "payrollscene",
                            "period",
                            "calrulev",
                            "exratedate",
                            "paydate");
                } else if (!newPayRollGroupId.equals(oldPayRollGroupId)) {
                    // A different group was chosen, so the dependents are cleared first and then
                    // the new group's org is copied into the org field.
                    clearFields("payrollgroupv",
                            "payrollscene",
                            "payrollscenev",
                            "calrule",
                            "calrulev",
                            "periodtype",
                            "period",
                            "callistviewv",
                            "org",
                            "exratedate",
                            "paydate"
                    );
                    // 带出薪资核算组的组织
                    this.getModel().setValue(
                            "org",
                            PayRollTaskService.createInstance().getDyObjFieldId((DynamicObject) changeSets[0].getNewValue(), "org")
                    );
                    //设置薪资方案可编辑
                    getView().setEnable(true, "payrollscene");
                } else {
                    // The same group was chosen again; nothing is cleared and the scene stays
                    // selectable.
                    getView().setEnable(true, "payrollscene");
                }
                break;
            case "tasktype":
                // Only the new task type value is passed on; a null value is ignored downstream.
                adjustAutoAddPersonSwitch((String) args.getChangeSet()[0].getNewValue());
                break;
            case "payrollscenev":
                // The attendance range is refreshed after the cascade, because its visibility
                // depends on the new scene version's isenableatt.
                adjustCalRuleAndPeriodType((DynamicObject) changeSets[0].getNewValue());
                setAttDaterangeVisible();
                break;
            case "payrollscene":// 依据薪资方案-是否限制自动添加人员，设置核算任务的限制自动添加人员
                // Reads the scene from the entity rather than from the change set; when the scene
                // is cleared, islimitadd keeps its value but is locked.
                DynamicObject payrollscene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
                if(payrollscene != null){
                    this.getModel().setValue("islimitadd",payrollscene.get("islimitadd"));
                }
                this.getView().setEnable(payrollscene != null,"islimitadd");
                break;
            case "periodtype":
                DynamicObject periodTypeInfo;
                // The calculation frequency is taken from the period type's own calfrequency
                // reference, and it is cleared when the period type is empty or has id 0.
                if ((periodTypeInfo = (DynamicObject) changeSets[0].getNewValue()) != null && periodTypeInfo.getLong("id") != 0) {
                    this.getModel().setValue("calfrequency", periodTypeInfo.getLong("calfrequency" + ".id"));
                } else {
                    this.getModel().setValue("calfrequency", null);
                }
                break;
            case "period":
                // 重新选择相同的核算期间时不处理，避免清空核算规则版本等信息
                if (checkDataUnChanged(changeSets)) {
                    // Picking the same period again keeps the rule version, dates and count that
                    // are already filled.
                    break;
                }

                // Any other change, including clearing the period, recalculates the
                // period-dependent fields.
                adjustFieldAboutPeriod((DynamicObject) changeSets[0].getNewValue());
                setAttDaterangeVisible();
                break;
            case "calrulev":
                // Checks the new rule version against the after-calculation mode and may clear it
                // again.
                verifyCalRuleVHasPayoutItem();
                break;
            default:
                break;

        }
    }

    /**
     * True only when both values are present and have the same id. A change from null to a value,
     * or from a value to null, counts as a change.
     */
    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        DynamicObject oldDyObj = (DynamicObject) changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject) changeSets[0].getNewValue();
        return oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id");
    }

    /**
     * 核算期间修改后，对应的“核算规则版本,开始时间,结束时间,薪资年月,汇率日期,支付日期"等也相应变更。
     */
    private void adjustFieldAboutPeriod(DynamicObject periodDyObj) {
        // Clears all period-derived fields first, so that a failure later in this method leaves
        // them empty rather than stale.
        clearFields("calrulev", "STARTDATE", "ENDDATE", "payrollyearshow", "payrolldate", "payrollyear", "payrollmonth", "exratedate", "paydate", "ATTSTARTDATE", "ATTENDDATE");

        // With no usable period, the fields that need one are locked and nothing more is derived.
        if (periodDyObj == null || periodDyObj.getLong("id") == 0) {
            getView().setEnable(false, new String[]{"calrulev", "exratedate", "paydate"});
            return;
        }

        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // 检测薪资方案版本的核算名单规则在核算期间结束日期是否有效，无效时提示错误信息
        DynamicObject payRollSceneVDyObj;
        Long calListRuleID;
        // Runs only when the scene version references a calculation list rule. The rule is checked
        // at the period's end date, and an invalid rule clears the chosen period.
        if ((payRollSceneVDyObj = getModel().getDataEntity().getDynamicObject("payrollscenev")) != null && (calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0) {
            String errMsg =
                    payRollTaskService.checkCalListRuleV(calListRuleID
                            , periodDyObj.getDate("enddate")
                    );
            if (errMsg != null) {
                getView().showErrorNotification(errMsg);
                getView().setEnable(false, "calrulev", "exratedate", "paydate");
                clearFields("period");
                return;
            }
        }

        // 根据核算期间和核算规则设置日期相关字段
        long calRuleId = this.getModel().getDataEntity().getLong("calrule.id");
        // Fills the date fields from the period and the calculation rule id; the rule id is 0 when
        // no rule is set.
        payRollTaskService.setDateAboutPeriodAndCalRuleV(getView(), periodDyObj,calRuleId);

        // 设置核算次数
        setCalCount();

        // 生成任务名称
        String defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(this.getModel().getDataEntity());
        // An empty default name clears any name set before, so it does not describe an earlier
        // period.
        if (defaultPayRollTaskName.length() > 0) {
            this.getModel().setValue("name", defaultPayRollTaskName);
        } else {
            // 任务名称无值的话，清空之前设定的值
            this.getModel().setValue("name", null);
        }

        // The refresh makes the cleared and derived values show at once.
        this.getView().setEnable(true, "exratedate", "paydate");
        this.getView().updateView();

    }

    /**
     * 薪资方案版本修改后，相关字段随之变更。
     */
    private void adjustCalRuleAndPeriodType(DynamicObject paySceneVDyObj) {
        // A chosen version resets its dependent fields and takes aftercal from the version. An
        // empty version also clears the group version, rule, period type and list view, and locks
        // period.
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            clearFields("calrulev", "period", "aftercal", "exratedate", "paydate", "ATTENDDATE", "ATTSTARTDATE");
            this.getModel().setValue("aftercal", paySceneVDyObj.getString("aftercal"));
            this.getView().setEnable(true, "period");
        } else {
            clearFields("payrollgroupv", "calrule", "calrulev", "periodtype", "period", "aftercal", "callistviewv", "exratedate", "paydate" , "ATTENDDATE", "ATTSTARTDATE");
            this.getView().setEnable(false, "period");
        }
        // In both branches the rule version and dates stay locked until a period is chosen.
        this.getView().setEnable(false, "calrulev", "exratedate", "paydate");
    }

    /**
     * 根据任务类型控制【自动加人员】及限制自动添加人员字段
     */
    private void adjustAutoAddPersonSwitch(String taskType) {
        // A null task type leaves every dependent field untouched.
        if (taskType == null) {
            return;
        }
        // Automatic person adding is switched on only for task type "0" and off for every other
        // type.
        Boolean isCommonSwitch = "0".equals(taskType);
        this.getModel().setValue("isautoaddperson", isCommonSwitch);

        //控制是否展示限制自动添加人员字段
        this.getView().setVisible("1".equals(taskType),"islimitadd");
        DynamicObject payrollscene = this.getModel().getDataEntity().getDynamicObject("payrollscene");
        // For type "1" islimitadd is taken from the chosen scene, and for any other type it is
        // forced to false.
        if(payrollscene != null && "1".equals(taskType)){
            this.getModel().setValue("islimitadd",payrollscene.get("islimitadd"));
        }
        if(!"1".equals(taskType)){
            this.getModel().setValue("islimitadd",false);
        }
        // Only this control is refreshed.
        this.getView().updateView("isautoaddperson");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // The cast assumes that every F7 registered in registerListener opens a list form.
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup":
                // 设置薪资核算组F7过滤
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                // Adds the org authority filter to the list's existing filters in place.
                PayRollTaskService.setOrgAuthorFilter(qFilters);
                break;
            case "payrollscene":
                // The standard scene F7 is always cancelled. A custom list opens only when a group
                // is chosen, and its choice returns through closedCallBack under
                // "hsas_payrollgrpschis".
                event.setCancel(true);
                // 获取当前选择的薪资核算组，以获取薪资方案
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                if ((payRollGrpDyObj = (DynamicObject) this.getModel().getValue("payrollgroup")) != null
                        &&
                        (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0) {

                    // 按选定薪资核算组和当前日期过滤出符合条件的薪资方案
                    ListShowParameter showParameter = PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));

                    // The permission id sent to the list depends on whether the page was opened
                    // from modify.
                    if (SWCStringUtils.equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("from"), "modify")) {
                        showParameter.setCustomParam("permissionId", "4715a0df000000ac");
                    } else {
                        showParameter.setCustomParam("permissionId", HRQXX0183);
                    }
                    // The callback action id must match the case label in closedCallBack.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "calrulev":
                // 设置核算规则版本过滤
                DynamicObject calRuleDy;
                // Without a calculation rule, no filter is added and the F7 shows its default
                // list.
                if ((calRuleDy = (DynamicObject) this.getModel().getValue("calrule")) != null) {
                    long calRuleId = calRuleDy.getLong("id");
                    // Lists only versions of the chosen rule (boid) whose data status is one of
                    // the valid history statuses.
                    QFilter qFilter = new QFilter("boid", "=", calRuleId);
                    qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
                    // 增加核算规则版本按核算期间的结束日期的范围的过滤
                    Date enddate = this.getModel().getDataEntity().getDate("period.enddate");
                    Date startdate = null;
                    try {
                        // 默认开始时间为0001-01-01
                        startdate = SWCDateTimeUtils.parseDate(DEFAULT_START_DATE);
                    } catch (ParseException parseException) {
                        log.error(parseException);
                    }
                    // The effective-date window runs from the fixed lower bound to the period's
                    // end date, which is null when no period is chosen.
                    param.setCustomParam("effdatestart", startdate);
                    param.setCustomParam("effdateend", enddate);

                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch cancels the operation by calling setCancel(true) on args.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        switch (operateKey) {
            case "save":
                // Only tasks in CREATE or UNCAL status go through the save checks; for any other
                // status the method returns without cancelling.
                if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
                    return;
                }
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // The flag is set by confirmCallBack after the user confirms; once true, the
                // result-cover check is skipped so that the save re-invoked there is not asked
                // again.
                Boolean isContinueChange = pageCache.get("saveContinueConfirm", Boolean.class);
                if (!Boolean.TRUE.equals(isContinueChange) && checkResultCoverChanged()) {
                    String msg = ResManager.loadKDString("检测到调整后的计算规则版本中，存在薪酬项目被调整为不允许结果覆盖。若存在覆盖数据，系统将会清空。", "CalPayrollTaskNewEdit_9", "swc-hsas-formplugin", new Object[0]);
                    // The save is cancelled here and resumed from confirmCallBack when the user
                    // confirms.
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RESULT_COVER_CALLBACK_KEY));
                    args.setCancel(true);
                    break;
                }
                TaskConfirmEnum taskConfirmEnum;
                // Only for a new task (primary key 0): TaskConfirmEnum is looked up by entity and
                // by whether the task type is "0", and a prompt it raises cancels the save; its
                // answer is handled in confirmCallBack's else branch.
                if (Long.valueOf(0).equals(this.getModel().getDataEntity().getPkValue()) &&
                        (taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(), "0".equals(getModel().getValue("tasktype")))) != null &&
                        taskConfirmEnum.confirmBeforeSave(this)) {
                    args.setCancel(true);
                    break;
                }
                //判断是否正在添加核算人员，如果是，则不允许保存
                if (checkIsOpenAddPersonTable(args)) {return;}

                // A true result means the permission check failed, so the save is cancelled.
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }

                // checkBeforeSave has already set the cancel flag when it returns true.
                if (checkBeforeSave(args)) {return;}
                // The count is recomputed just before saving, so it matches the final group, scene
                // and period.
                setCalCount();

                // Stamps the creation fields only when the record has no id yet.
                setCreateTaskInfo();

                // 未计算状态下不是全量修改
                if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), this.getModel().getDataEntity().getString("taskstatus"))) {
                    // For an UNCAL task the save option allmodify is set to "false".
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("allmodify", Boolean.FALSE.toString());
                }

                break;
            case "modify":

                // Uses the same permission check as save, on the parent view.
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }
                // 核算任务修改时校验数据规则权限
                if (!PayRollTaskService.checkDataPermission(getModel().getDataEntity(true).getPkValue(), operateKey)) {
                    // Entity name and permission item name are read for the data-rule permission
                    // message.
                    String entityName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    String permItemName = PayrollTaskHelper.getPermItemName(formOperate.getPermissionItemId());
                    // The message is built from the operation name, the entity name and the
                    // permission item name.
                    String msg = String.format(ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。", "CalPayrollTaskNewEdit_10", "swc-hsas-formplugin", new Object[0]),
                            formOperate.getOperateName(), entityName, permItemName);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    break;

                }
                //已废弃的任务不允许修改
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    // A DISUSED task is refused with a tip rather than an error.
                    this.getView().showTipNotification(ResManager.loadKDString("任务已废弃，无法修改。", "CalPayrollTaskNewEdit_1", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //判断是否正在添加核算人员，如果是，则不允许修改
                if (checkIsOpenAddPersonTable(args)) {return;}

                // 修改
                checkBeforeModify();

                // When all checks pass, the page has been switched to modify mode with fields
                // locked by status.
                break;
            // Only hides the notice bar; nothing else runs.
            case "donothing_closenotice":
                // 关闭提示工具条
                this.getView().setVisible(false, "noticeflex");
                break;
            default:
                break;
        }
    }

    /**
     * For a task not yet saved, the id passed is 0.
     */
    private boolean checkResultCoverChanged() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long calRuleVid = dataEntity.getLong("calrulev.id");
        long calTaskId = dataEntity.getLong("id");
        return payRollTaskService.checkResultCoverChanged(calTaskId, calRuleVid);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // An empty return value, such as a list closed without a choice, is ignored.
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnDataObj;
                // Only the first selected row is used. The service returns either a List of error
                // messages or a Map of field key to id.
                Object result = PayRollTaskService.checkAndGetPayRollGroupInfo((Long) returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for (String errMsg : (List<String>) result) {
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    Map<String, Long> resultMap = (Map<String, Long>) result;
                    // 校验核算期间类型并设置核算期间F7过滤条件，无效时不回填
                    boolean isInValid = PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                    if (isInValid){
                        return;
                    }

                    // Each returned key is set as a model field.
                    resultMap.forEach((k, value) -> getModel().setValue(k, value));
                    // With isInit false the proration value is written as well, because it depends
                    // on the newly set group version and scene.
                    setProrationCalEnable(false); //处理比例默认值需要单独设置
                    this.getView().updateView();
                    // 初始化对象内容改变项
                    BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), Collections.singletonList("payrollscene"), BizChangedHelper.OperateEnum.ADD);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only save has follow-up handling here.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView parentView = null;

        switch (operateKey) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                // On a failed save the isSaveErrorMark option names the field that caused it, and
                // updateViewByOpMark clears that field and its dependents.
                if (operationResult != null && !operationResult.isSuccess()) {
                    OperateOption option = formOperate.getOption();
                    String variableValue = option.getVariableValue("isSaveErrorMark", "");
                    updateViewByOpMark(variableValue);
                    return;
                }
                // Removing iscopy stops later binds of this page from treating the saved task as a
                // copy again.
                getView().getFormShowParameter().getCustomParams().remove("iscopy");
                parentView = getView().getParentView();
                // The parent list is refreshed so that it shows the saved task.
                if (parentView != null) {
                    parentView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
                if (args.getOperationResult().isSuccess()) {
                    // 保存成功后，开启自动加人员时自动添加核算人员
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject dataEntity = getModel().getDataEntity();
                    Long taskPkId = payRollTaskService.getPkId(dataEntity.getPkValue());
                    // With no id, none of the post-save steps below run.
                    if (taskPkId == null) {
                        return;
                    }

                    // Persons are added only when isautoaddperson is on and the rule version
                    // passes validation. Otherwise execution goes on to the summary update below.
                    if (Boolean.TRUE.equals(this.getModel().getValue("isautoaddperson")) && CalPersonListHelper.validateRuleVersion(taskPkId, this.getView(), true)) {
                        // Only a task still in CREATE status triggers adding; in any other status
                        // the outer break skips the summary update too.
                        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(dataEntity.getString("taskstatus"))) {
                            // 先关闭当前页面，然后再弹出加人进度界面
                            this.getView().close();

                            // 自动添加核算人员,只有在新建状态下才自动加人员
                            String errorCode = payRollTaskService.autoAddCalPerson(taskPkId);
                            // A non-empty error code stops adding, and the message is shown on the
                            // parent view because this page has been closed.
                            if (SWCStringUtils.isNotEmpty(errorCode)) {
                                // 取错误码对应的描述，无描述时直接显示错误码
                                String desc = CalPersonLockEnum.getDesc(errorCode);
                                // When CalPersonLockEnum has no description for the code, the raw
                                // code is shown.
                                if (SWCStringUtils.isEmpty(desc)) {
                                    desc = errorCode;
                                }
                                getView().getParentView().showErrorNotification(desc);
                                getView().sendFormAction(getView().getParentView());
                                break;
                            }
                            // The progress dialog opens on the parent view, because the current
                            // page was closed above.
                            CalPersonHelper.showAddPersonProgress(taskPkId, dataEntity.getString("name"), this.getView().getParentView(), true, false);
                            getView().sendFormAction(getView().getParentView());
                        }
                        break;
                    }
                    // 设置当前任务的 summary 字段值
                    PayRollTaskSummaryService.createInstance().updateSummaryCache(this);
                    // 清理数据是否被更改的状态
                    this.getModel().setDataChanged(false);
                    this.getView().updateView();
                }

                break;
            default:
                break;
        }
    }

    /**
     * An empty mark returns without any change or refresh. "payrollgroup" clears the whole chain
     * and locks scene, "payrollscene" keeps the group and org, and "period" and "calrulev" clear
     * only their own parts. An unknown mark only refreshes the view.
     */
    private void updateViewByOpMark(String variableValue) {
        if (SWCStringUtils.isEmpty(variableValue)) {
            return;
        }
        switch (variableValue) {
            case "payrollgroup":
                clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype",
                        "calfrequency", "aftercal", "callistviewv", "calcount", "org");
                getView().setEnable(false, "payrollscene");
                break;
            case "payrollscene":
                clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype",
                        "calfrequency", "aftercal", "callistviewv", "calcount");
                break;
            case "period":
                clearFields("period", "calrulev", "exratedate", "paydate");
                break;
            case "calrulev":
                clearFields("calrulev");
                break;
            default:
        }
        this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer does anything; any other answer leaves the save cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (RESULT_COVER_CALLBACK_KEY.equals(callBackId)) {
                // Setting the flag lets the save invoked below skip the result-cover prompt.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("saveContinueConfirm", true);
                long calTaskId = this.getModel().getDataEntity().getLong("id");
                // The item ids are read from an app cache and a key that both carry the task id,
                // so tasks do not share entries.
                ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId));
                String cacheKey = String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId);
                List<Long> itemIdList = appCache.get(cacheKey, List.class);
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // Cover data is deleted before the save is run again.
                payRollTaskService.deleteItemCoverData(calTaskId, itemIdList);
                getView().invokeOperation("save");
            } else {
                // Every other confirmed callback is passed on to TaskConfirmEnum.
                TaskConfirmEnum.confirmCallBack(this, callBackId);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<String> allNeedShowFieldBorderList = Arrays.asList(
                "name",
                "tasktype",
                "payrollgroup",
                "payrollscene",
                "period",
                "isautoaddperson",
                "tracker",
                "calrulev",
                "exratedate",
                "paydate"
        );
        // RETAIN is applied to the task entity's changed-business set with these ten keys.
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.RETAIN);
    }


    /**
     * 新建核算任务时， 设置追踪字段默认值是“默认追踪”
     */
    private void setDefaultTracker() {
        // 获取模型对象
        IDataModel model = this.getModel();
        // The tracker is a multi-value field, so the single default tracker is wrapped in a
        // collection.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        model.setValue("tracker",collection);
    }

    /**
     * 设置追踪过滤条件
     */
    private void setTrackerFilter() {
        // 取被过滤控件
        QFilter qFilter = new QFilter("enable", "=", "1");
        // The tracker F7 lists only entries whose enable value is "1".
        BasedataEdit trackerF7 = getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    /**
     * The check runs only when aftercal contains the PERSONALPAY code and a rule version is
     * chosen. A version without a payout item is cleared and an error is shown.
     */
    private void verifyCalRuleVHasPayoutItem(){
        String afterCal = (String) this.getModel().getValue("aftercal");
        DynamicObject calRuleVObj;
        /**
         * 核算后处理方式含个体发放时，需校验核算规则版本是否有实发项目
         */
        if (SWCStringUtils.isEmpty(afterCal) || !afterCal.contains(AfterCalEnum.PERSONALPAY.getCode())
                || (calRuleVObj = (DynamicObject) this.getModel().getValue("calrulev")) == null) {
            return;
        }
        if(!PayRollTaskService.createInstance().verifyHasPayoutItem(calRuleVObj)){
            this.getModel().setValue("calrulev", null);
            String msg = ResManager.loadKDString("核算后处理方式含个体发放，所选计算规则版本需包含至少一项实发项目，请重新选择。", "CalPayrollTaskNewEdit_3", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
        return;
    }


    //校验当前数据是否允许修改
    private boolean checkAllowModified(){
        // A task that has not been saved yet is always allowed.
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Long taskPkId = payRollTaskService.getPkId(this.getModel().getDataEntity().getPkValue());
        if (taskPkId == null) {return true;}
        String task_status = getModel().getDataEntity().getString("taskstatus");
        // A non-null message from the service means the task cannot be changed, so it is shown and
        // false is returned.
        String errMsg = payRollTaskService.checkAllowModified(taskPkId, task_status);
        if (errMsg != null) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }
        return true;
    }


    // 设置创建核算任务的创建信息
    private void setCreateTaskInfo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Only new records are stamped; an existing task keeps its creation method, template and
        // creator.
        if (dataEntity.getLong("id") == 0) {
            // 创建新的核算任务
            dataEntity.set("tasknewmethod", "1"); // 创建方式
            dataEntity.set("tasknewtplhis", null); // 参考历史核算任务清空
            // The creator's name is copied into tasknewperson.
            dataEntity.set("tasknewperson", model.getDataEntity().get("creator" + ".name")); // 任务创建人
        }
    }


    // 修改时部分字段锁定
    private void setPartModifyPage() {
        // Used for UNCAL tasks: the structure fields are locked, and rule version, dates and name
        // stay editable.
        this.getView().setEnable(false, ISHANDLEPRORATION, "payrollgroup",
                "description",
                "period",
                "tasktype",
                "org",
                "tracker",
                "payrollscene",
                "callistviewv",
                "isautoaddperson",
                "islimitadd"
        );
        this.getView().setEnable(true, "calrulev", "exratedate", "paydate",
                "name");
    }


    // 根据薪资年度设置年度显示字段
    private void setPayrollYearShow() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // payrollyear is an int, and 0 means no year, in which case nothing changes.
        int payrollYear = dataEntity.getInt("payrollyear");
        Date lastYear = dataEntity.getDate("payrollyearshow");
        if (payrollYear != 0) {
            // Date.getYear counts from 1900, so 1900 is added before comparing with payrollyear;
            // the display date is rewritten only when it is missing or its year differs.
            if (lastYear == null || lastYear.getYear() + 1900 != payrollYear) {
                // The calendar starts at the current time and only the year is replaced, so month
                // and day come from today.
                Calendar calendar = Calendar.getInstance();
                // 设置年
                calendar.set(Calendar.YEAR, payrollYear);
                model.setValue("payrollyearshow", calendar.getTime());
            }
        }
    }

    private boolean checkIsOpenAddPersonTable(BeforeDoOperationEventArgs args) {
        // Add-person progress is stored in the "hsas" app cache under a key that includes the
        // task's primary key.
        CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(
                String.format(Locale.ROOT, "cache_addperson_key_%s", getModel().getDataEntity().getPkValue()),
                CalPersonAddProgressInfo.class);
        // Cancels when a progress entry exists with any status other than 2.
        if(progressMap != null && 2 != progressMap.getStatus()){
            args.setCancel(true);
            String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskNewEdit_4", "swc-hsas-formplugin", new Object[0]);
            // The task number fills the %s placeholder.
            String errorMsg = String.format(Locale.ROOT, format, getModel().getDataEntity().getString("number"));
            this.getView().showErrorNotification(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 保存前检查
     */
    private boolean checkBeforeSave(BeforeDoOperationEventArgs args){
        //检查当前数据是否允许修改
        boolean notAllowModified = !checkAllowModified();//该变量表明是否不允许修改
        // The cancel flag is set to the result in both cases.
        args.setCancel(notAllowModified);
        return notAllowModified;
    }

    /**
     * Enters modify mode by applying the status-based locking.
     */
    private void checkBeforeModify() {
        setFieldsEditAndLock();
    }


    /**
     * Marks the page as opened from modify, sets the form status to VIEW and the bill status to
     * EDIT, then locks fields by task status.
     */
    private void setFieldsEditAndLock() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setCustomParam("from", "modify");
        formShowParameter.setStatus(OperationStatus.VIEW);
        ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
        // CREATE leaves every field as it is, UNCAL locks only part of the page, and any other
        // status locks everything except name.
        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus) || CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            // 未计算状态下仅部分字段可修改
            if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(), dataEntity.getString("taskstatus"))) {
                setPartModifyPage();
            }
        } else {
            this.getView().setEnable(false,
                    ISHANDLEPRORATION,
                    "payrollgroup",
                    "description",
                    "period",
                    "tasktype",
                    "org",
                    "tracker",
                    "payrollscene",
                    "callistviewv",
                    "isautoaddperson",
                    "calrulev",
                    "exratedate",
                    "paydate",
                    "islimitadd"
            );
            // Name stays editable for every status beyond UNCAL.
            this.getView().setEnable(true, "name");
        }
    }

    /**
     * 清空字段值
     *
     * @param fieldNameArr
     */
    private void clearFields(String... fieldNameArr) {
        // Fields are cleared one by one in the order given.
        for (String fieldName : fieldNameArr) {
            this.getModel().setValue(fieldName, null);
        }
    }

    // 显示或隐藏考勤日期范围
    private void setAttDaterangeVisible() {
        // Visibility comes only from the scene version's isenableatt, and stays false when no
        // version is chosen.
        Boolean flag = Boolean.FALSE;
        DynamicObject payRollScene = (DynamicObject) this.getModel().getValue("payrollscenev");
        if (!SWCObjectUtils.isEmpty(payRollScene)) {
            flag = payRollScene.getBoolean("isenableatt");
        }
        this.getView().setVisible(flag, "attdaterange");
        // 如果可见设置默认值
        if (flag) {
            DynamicObject calTask = this.getModel().getDataEntity();
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            // The default range comes from the scene version, the task's period and the scene
            // version's period type.
            DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(
                    payRollScene, calTask.getDynamicObject("period"),
                    payRollScene.getDynamicObject("periodtype")
            );

            // When no range is returned, the existing attendance dates are kept, but the field
            // becomes mandatory anyway.
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                this.getModel().setValue("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                this.getModel().setValue("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("attdaterange");
            fieldEdit.setMustInput(true);
        } else {
            // When the range is hidden its dates are cleared and it stops being mandatory, so no
            // hidden value can block saving.
            this.getModel().setValue("ATTSTARTDATE", null);
            this.getModel().setValue("ATTENDDATE", null);
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("attdaterange");
            fieldEdit.setMustInput(false);
        }
    }
}
