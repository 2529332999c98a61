/*
 * Maintains the list of position rows ("entryentity") on a salary file. Each row points to a
 * workrole record and carries a pay start date, a pay end date and a main-role flag. Lifecycle
 * hooks check rights against the parent salary-file page, lock the workrole cell on main rows, and
 * route toolbar operations to mode switches, an add-new list picker and pre-save checks. Pay dates
 * are checked when each one changes and again on save, against the row's workrole dates and the
 * file's earliest effective date. Save and workrole changes can pause on a confirm dialog, keeping
 * their state in the page cache until the confirm callback resumes them.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 任职经历编辑界面
 */
public class EmpPosOrgRelEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only to log JSON failures around the workrole-change confirm.
     */
    private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelEdit.class);
    /**
     * Serves as the confirm callback id and as a page-cache key. A TRUE value lets the next save
     * skip the date-range confirm, and onBeforeSave removes the key so that only one save is
     * skipped.
     */
    private static final String CALLBACKID_BEFOREEMPSTARTDATE = "callback_beforeEmpStartDate_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "pageids" map lives in the parent view's page cache. The rights check runs only when
        // that map exists, and it runs against the view registered under "hsas_salaryfile".
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String, String> pageIds = pageCache.get("pageids", Map.class);
        if (pageIds != null) {
            String filepageid = pageIds.get("hsas_salaryfile");
            SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(this.getView().getView(filepageid), true);

        }
        // Registering this plugin makes beforeF7Select add the same filter to the workrole picker
        // that the add-new list uses.
        BasedataEdit workrole = this.getView().getControl("workrole");
        workrole.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        String isOnlyView = (String) this.getView().getFormShowParameter().getCustomParam("isOnlyView");
        // The modify button stays only when status equals "C" (ignoring case) and isOnlyView is
        // not "true". A missing status also hides it, because "C".equalsIgnoreCase(null) is false.
        if ("true".equals(isOnlyView) || !"C".equalsIgnoreCase(status)) {
            this.getView().setVisible(Boolean.FALSE, "modify");
        }
        /* 新增好了之后，如果是主要任职经历那么不能修改政组织信息 */
        updateEntryEntityView();
    }

    /**
     * Disables the workrole cell on every row whose ismainworkrole is "1". It never re-enables a
     * cell, so callers run it after each entry refresh to cover newly added or changed rows.
     */
    private void updateEntryEntityView() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // 如果是主要岗位，那么不能修该政组织信息
            String isMainWorkRole = dynamicObject.getString("ismainworkrole");
            if ("1".equals(isMainWorkRole)) {
                this.getView().setEnable(Boolean.FALSE, i, "workrole");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key selects the handler. Unlisted keys fall through with no effect.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_modifyentry":
                this.modifyEntry(args);
                break;
            case "donothing_cancel":
                this.cancelEntry(args);
                break;
            case "donothing_addnew":
                this.showAddNewF7(args);
                break;
            case "save":
                this.onBeforeSave(args);
                break;
            default:
                break;
        }
    }


    /**
     * 保存前校验算薪日期并弹框提示
     */
    private void onBeforeSave(BeforeDoOperationEventArgs args) {
        // Only the "save" key reaches here, so the source is cast to Save. The "isValidate" option
        // variable is set to "false" on every save attempt before the row checks run.
        Save saveOperation = (Save) args.getSource();
        OperateOption option = saveOperation.getOption();
        option.setVariableValue("isValidate", "false");
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // The "&& validate" comes after each call, so every row is checked and every notification
        // is shown. For example, if row 0 fails, row 1 is still validated, and validate stays
        // false.
        Boolean validate = Boolean.TRUE;
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Date payStartDate = dynamicObject.getDate("paystartdate");
            Date payEndDate = dynamicObject.getDate("payenddate");
            //开始日期>=生效日期；开始日期<=结束日期；结束日期 >= 生效日期
            validate = validatePayStartDate(payStartDate, i) && validate;
            validate = validatePayEndDate(payEndDate, i) && validate;
        }
        // Any failing row cancels the save here, before the date-range confirm can appear.
        args.setCancel(!validate);
        if (args.isCancel()) {
            return;
        }

        SWCPageCache pageCache = new SWCPageCache(getView());
        // The flag is set by confirmAfterBeforeEmpStartDate when the user accepted the warning.
        // Removing it here means the skip applies only to that one rerun of save.
        Boolean isContinue = pageCache.get(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.class);
        if (isContinue != null && isContinue) {
            pageCache.remove(CALLBACKID_BEFOREEMPSTARTDATE);
            return;
        }
        // 1、工作岗位的任职日期范围不能覆盖计算岗任的任职日期范围（算薪开始日期、结束日期）
        // 提醒：”XX：算薪开始日期超出所选岗位的日期范围，请确认是否继续？”
        StringBuilder sb = new StringBuilder();
        String confirmMsgTpl = ResManager.loadKDString("{0}：算薪开始日期超出所选岗位的日期范围，请确认是否继续？",
            "EmpPosOrgRelEdit_5", "swc-hsas-formplugin",
            new Object[0]);
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            //如果是工作岗位（非主要岗位）进行校验
            if (!"1".equals(dynamicObject.getString("ismainworkrole"))) {
                Date payStartDate = dynamicObject.getDate("paystartdate");
                //校验支付开始日期是否在任职日期范围内
                DynamicObject workRole = (DynamicObject) this.getModel().getValue("workrole", i);
                if (workRole == null) {
                    continue;
                }
                //获取任职开始时间和结束时间
                //判断是否在范围内（如果不存在一个为空
                Date startDate = workRole.getDate("startdate");
                Date endDate = workRole.getDate("enddate");
                // Both workrole dates go through getDateDay before the day comparisons, just like
                // the pay dates in the field checks.
                startDate = startDate != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(startDate) : startDate;
                endDate = endDate != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(endDate) : endDate;
                Boolean overFlag = Boolean.FALSE;
                // A row is flagged only when its pay start and both workrole dates are present.
                // For example, with a role running from day 10 to day 20, a pay start on day 5 or
                // day 21 is flagged. A missing end date never flags the row.
                if (payStartDate != null && startDate != null && endDate != null) {
                    if (SWCDateTimeUtils.dayBefore(payStartDate, startDate)
                        || SWCDateTimeUtils.dayAfter(payStartDate, endDate)) {
                        overFlag = Boolean.TRUE;
                    }
                }
                if (overFlag) {
                    // The separator goes only between numbers, so flagged roles A and B produce
                    // "A、B" in the {0} slot of one message.
                    if (sb.length() >= 1) {
                        sb.append(ResManager.loadKDString("、", "PersonImportEntityMapping_8", "swc-hsas-business", new Object[0]));
                    }
                    sb.append(workRole.getString("number"));
                }
            }
        }
        //弹框显示
        //1、工作岗位的任职日期范围不能覆盖计算岗任的任职日期范围（算薪开始日期、结束日期） 提醒：”XX：算薪开始日期超出所选岗位的日期范围，请确认是否继续？”
        if (sb.length() >= 1) {
            String confirmMsg = MessageFormat.format(confirmMsgTpl, sb.toString());
            // The user's answer returns through confirmCallBack under the shared id, while the
            // save in progress is cancelled on the next line.
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATE, this));
            args.setCancel(true);
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        if ("entryentity".equals(entryProp.getName())) {
        }
    }

    /**
     * Counts, per workrole id, the rows flagged main. It then cancels the delete when a selected
     * main row is the only main row left for its id. For example, a count of 2 lets a row go, and
     * a count of 1 blocks it.
     */
    private void onBeforeEntryEntityDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //为了避免循环查询，先把主要岗位的次数保存到内存中
        Map<Long, Integer> mainWorkRoleCount = new HashMap<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            if ("1".equals(dynamicObject.getString("ismainworkrole"))) {
                long workRoleId = dynamicObject.getLong("workrole.id");
                // Main rows without a workrole (id 0) are not counted.
                if (workRoleId == 0) {
                    continue;
                }
                Integer count = mainWorkRoleCount.getOrDefault(workRoleId, 0);
                mainWorkRoleCount.put(workRoleId, ++count);
            }
        }
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            if ("1".equals(dynamicObject.getString("ismainworkrole"))) {
                //主要岗位只剩这一条时不能删除
                if (1 == mainWorkRoleCount.get(dynamicObject.getLong("workrole.id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该行政组织为主要岗位，不能删除；若需要删除，请修改薪资档案基础信息。", "EmpPosOrgRelEdit_7", "swc-hsas-formplugin", new Object[0]));
                    e.setCancel(true);
                    // Stops at the first blocked row, so only one notification is shown.
                    break;
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // The id matches the CloseCallBack created in showAddNewF7.
            case "CALLBACK_ADD_NEW_DEPEMP_ENTRY":
                this.onDepempF7Closed(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "paystartdate":
                this.onPayStartDateChanged(e);
                break;
            case "payenddate":
                this.onPayEndDateChanged(e);
                break;
            case "workrole":
                this.onWorkRoleChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * @Description 岗位改变，提醒：“更改岗位，会更新“算薪开始日期”和“算薪结束日期”，是否继续？”
     */
    private void onWorkRoleChanged(PropertyChangedArgs e) {
        // Only the first change item is read, and its row index identifies the row to update
        // later.
        ChangeData changeSet = e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeSet.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();
        // Filling an empty workrole cell copies the role's startdate into pay start at once,
        // without a confirm.
        if (oldValue == null) {
            this.getModel().setValue("paystartdate", newValue.getDate("startdate"));
            return;
        }
        // 保存参数对象
        Map<String, Object> data = new HashMap<>();
        data.put("oldValue", oldValue);
        data.put("newValue", newValue);
        // The start date is read back in the callback as a Long and rebuilt into a Date.
        data.put("newStartDateValue", newValue == null ? null : newValue.getDate("startdate"));
        data.put("rowIndex", changeSet.getRowIndex());

        try {
            this.getView().getPageCache().put("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA", SWCJSONUtils.toString(data));
        } catch (IOException ex) {
            // If serialization fails, the change is logged and no confirm is shown. The new
            // workrole stays, and the pay dates are unchanged.
            LOGGER.info("parse json error.", ex);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("更改岗位，会更新“算薪开始日期”和“算薪结束日期”，是否继续？", "EmpPosOrgRelEdit_9", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("CALLBACK_WORK_ROLE_CHANGED"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("CALLBACK_WORK_ROLE_CHANGED".equals(callBackId)) {
            this.onWorkRoleConfirmCallBack(messageBoxClosedEvent);
        }

        // Each callback id is checked on its own; this id leads to a save rerun.
        if (CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)) {
            confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
        }
    }

    private void confirmAfterBeforeEmpStartDate(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result resumes the save. Any other result leaves the save cancelled and the
        // flag unset.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            // The flag makes the rerun skip only the range confirm. The pay-date checks in
            // onBeforeSave run before the flag is read, so they still apply.
            pageCache.put(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if (CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)) {
                // This passes through beforeDoOperation again and then afterDoOperation, which
                // switches the form to view mode on success.
                this.getView().invokeOperation("save");
            }
        }
    }


    private void onWorkRoleConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取结果
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        Map<String, Object> workRoleData = null;
        try {
            String workRoleDataStr = this.getView().getPageCache().get("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA");
            // No cached data means there is nothing to apply or revert.
            if (SWCStringUtils.isEmpty(workRoleDataStr)) {
                return;
            }
            workRoleData = (Map<String, Object>) SWCJSONUtils.cast(workRoleDataStr, Map.class);
        } catch (IOException e) {
            LOGGER.info("parse json error.");
        } finally {
            // The cache entry is removed on every path, including a parse error or an early
            // return, so a later confirm cannot apply stale row data.
            this.getView().getPageCache().remove("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA");
        }

        // A parse failure leaves workRoleData null, and the method ends here without touching the
        // row.
        if (CollectionUtils.isEmpty(workRoleData)) {
            return;
        }

        // The row index saved in onWorkRoleChanged selects the row to update or revert.
        Integer rowIndex = (Integer) workRoleData.get("rowIndex");

        if (MessageBoxResult.Yes.equals(result)) {
            Map<String, Object> newValue = (Map<String, Object>) workRoleData.get("newValue");
            // 更新是否主要工作岗位字段
            this.getModel().beginInit();
            if (newValue == null) {
                this.getModel().setValue("ismainworkrole", null, rowIndex.intValue());
            } else {
                Long id = (Long) newValue.get("id");
                Set<Long> mainWorkRoleIdSet = this.getMainWorkRoleIdSet();
                // The flag is '1' when the new workrole's id is in the salary file's main-role
                // set, and '0' otherwise.
                this.getModel().setValue("ismainworkrole", mainWorkRoleIdSet.contains(id) ? '1' : '0', rowIndex.intValue());
            }
            this.getModel().endInit();

            // 更新算薪开始日期
            Long newStartDateValue = (Long) workRoleData.get("newStartDateValue");
            // The pay start is set outside init mode, so onPayStartDateChanged validates it. The
            // pay end cleared next passes its check, because a null end date skips every
            // comparison.
            this.getModel().setValue("paystartdate", newStartDateValue == null ? null : new Date(newStartDateValue), rowIndex.intValue());
            // 清空算薪结束日期
            this.getModel().setValue("payenddate", null, rowIndex.intValue());
        } else {
            // On No, the old workrole id is restored inside init mode, so onWorkRoleChanged does
            // not run again and raise a second confirm. The pay dates keep their values.
            Map<String, Object> oldValue = (Map<String, Object>) workRoleData.get("oldValue");
            this.getModel().beginInit();
            if (oldValue == null) {
                this.getModel().setValue("workrole", null, rowIndex.intValue());
            } else {
                this.getModel().setValue("workrole", oldValue.get("id"), rowIndex.intValue());
            }
            this.getModel().endInit();
        }
        // Redraws the rows and locks the workrole cell again if the row is now main.
        this.getView().updateView("entryentity");
        this.updateEntryEntityView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String name = property.getName();
        switch (name) {
            case "workrole":
                // The workrole picker gets the same person and classify filter as the add-new
                // list.
                List<QFilter> customQFilters = event.getCustomQFilters();
                customQFilters.add(this.getAddNewQfilter());
                break;
            default:
                break;
        }
    }

    private void onPayEndDateChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date oldValue = (Date) changeSet[0].getOldValue();
        Date newValue = (Date) changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();

        //结束日期>=开始日期；结束日期>=岗位开始日期；结束日期 >= 生效日期
        this.validatePayEndDate(newValue, rowIndex);
    }

    /**
     * Checks the pay end against the row's pay start, the workrole's startdate and the file's
     * earliest effective date. Each failure shows its own notification, and the result is false if
     * any check fails. A row without a workrole passes. For example, a pay start on day 10 and a
     * pay end on day 8 trigger the first message.
     */
    private Boolean validatePayEndDate(Date newValue, int rowIndex) {
        //获取开始日期
        Date payStartDate = (Date) this.getModel().getValue("paystartdate", rowIndex);
        DynamicObject workRole = (DynamicObject) this.getModel().getValue("workrole", rowIndex);
        Boolean result = Boolean.TRUE;
        if (workRole == null) {
            return result;
        }
        newValue = newValue != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(newValue) : null;
        payStartDate = payStartDate != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(payStartDate) : null;

        //结束日期>=开始日期(若结束日期小于开始日期，提醒：”XX：算薪结束日期应晚于或等于算薪开始日期，请重新选择。”)
        result = validateBeforeAndNotify(newValue, payStartDate, "payenddate", ResManager.loadKDString("{0}：算薪结束日期应晚于或等于算薪开始日期，请重新选择。", "EmpPosOrgRelEdit_0", "swc-hsas-formplugin", new Object[]{workRole.getString("number")})) && result;
        //结束日期>=岗位开始日期（若结束日期小于岗位开始日期，提醒：“XX：算薪结束日期应晚于或等于开始日期，请重新选择。”）
        Date startDate = workRole.getDate("startdate");
        startDate = startDate != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(startDate) : null;
        result = validateBeforeAndNotify(newValue, startDate, "payenddate", ResManager.loadKDString("{0}：算薪结束日期应晚于或等于开始日期，请重新选择。", "EmpPosOrgRelEdit_1", "swc-hsas-formplugin", new Object[]{workRole.getString("number")})) && result;
        //结束日期>=薪资档案最早生效日期（若结束日期小于该日期，提醒：“XX：算薪结束日期应晚于或等于薪资档案的最早生效日期，请重新选择。”）
        Date earliestBsedDate = this.getEarliestBsedDate();
        result = validateBeforeAndNotify(newValue, earliestBsedDate, "payenddate", ResManager.loadKDString("{0}：算薪结束日期应晚于或等于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelEdit_2", "swc-hsas-formplugin", new Object[]{workRole.getString("number")})) && result;
        return result;
    }

    private void onPayStartDateChanged(PropertyChangedArgs e) {
        //对算薪开始日期进行校验
        ChangeData[] changeSet = e.getChangeSet();
        Date oldValue = (Date) changeSet[0].getOldValue();
        Date newValue = (Date) changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();

        this.validatePayStartDate(newValue, rowIndex);
    }

    /**
     * Checks that the pay start is not after the pay end and not before the file's earliest
     * effective date. It does not compare against the workrole dates; the save-time range check
     * covers that for non-main rows.
     */
    private Boolean validatePayStartDate(Date newValue, int rowIndex) {
        Boolean result = Boolean.TRUE;
        DynamicObject workRole = (DynamicObject) this.getModel().getValue("workrole", rowIndex);
        if (workRole == null) {
            return result;
        }
        newValue = newValue != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(newValue) : null;
        //校验算薪结束日期>=算薪开始日期（如果晚于结束日期，提醒：”XX：算薪结束日期应晚于或等于算薪开始日期，请重新选择。”）
        Date payEndDate = (Date) this.getModel().getValue("payenddate", rowIndex);
        payEndDate = payEndDate != null ? SalaryFileEmpPosOrgRelHelper.getDateDay(payEndDate) : null;
        result = validateAfterAndNotify(newValue, payEndDate, "paystartdate", ResManager.loadKDString("{0}：算薪结束日期应晚于或等于算薪开始日期，请重新选择。", "EmpPosOrgRelEdit_3", "swc-hsas-formplugin", new Object[]{workRole.getString("number")})) && result;
        //校验算薪开始日期>=薪资档案的最早生效日期（如果早于该日期，提醒：“XX：算薪开始日期应晚于或等于薪资档案的最早生效日期，请重新选择。”）
        Date earliestBsedDate = this.getEarliestBsedDate();
        result = validateBeforeAndNotify(newValue, earliestBsedDate, "paystartdate", ResManager.loadKDString("{0}：算薪开始日期应晚于或等于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelEdit_4", "swc-hsas-formplugin", new Object[]{workRole.getString("number")})) && result;
        return result;
    }

    /**
     * @Description 判断前的一个日期是否在后面的时间之前，如果是那么提示消息
     */
    private Boolean validateBeforeAndNotify(Date first, Date second, String fieldName, String msg) {
        // Null on either side counts as passing. Date.before is strict, so equal days pass: an end
        // on day 10 with a start on day 10 is allowed.
        if (first == null || second == null) {
            return Boolean.TRUE;
        }
        if (first.before(second)) {
            this.getView().showErrorNotification(msg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private Boolean validateAfterAndNotify(Date first, Date second, String fieldName, String msg) {
        if (first == null || second == null) {
            return Boolean.TRUE;
        }
        // Date.after is strict, so a start equal to the end passes, and a null date passes.
        if (first.after(second)) {
            this.getView().showErrorNotification(msg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private Date getEarliestBsedDate() {
        // Reads the file's firstbsed through the "salaryfile" reference on the edited entity and
        // passes it through getDateDay.
        Date date = getModel().getDataEntity().getDate("salaryfile.firstbsed");
        return SalaryFileEmpPosOrgRelHelper.getDateDay(date);
    }

    private DynamicObject[] getSalaryFiles() {
        // 获取薪资档案
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Builds a single-id filter from the "salaryfileid" custom param and returns the matching
        // rows ordered by bsed. An empty param returns null.
        String salaryFileId = (String) customParams.get("salaryfileid");
        if (SWCStringUtils.isEmpty(salaryFileId)) {
            return null;
        }
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] query = swcDataServiceHelper.query("id,name,number,bsed"
            , new QFilter[]{new QFilter("id", "=", Long.valueOf(salaryFileId))}
            , "bsed asc");
        return query;
    }

    private void onDepempF7Closed(ClosedCallBackEvent event) {
        // The picker returns its selected rows. A null or empty selection, such as closing without
        // choosing, adds nothing.
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(returnDatas)) {
            return;
        }
        List<Long> selectIds = returnDatas.stream().map(item -> (Long) item.getPrimaryKeyValue()).collect(Collectors.toList());
        this.addSubEntryEntity(selectIds);
    }


    /**
     * Loads the chosen hsas_depemp records in one query and appends one row per found id in a
     * single batch. The main-role flag and pay start are filled from the file's main-role set and
     * the record's startdate.
     */
    private void addSubEntryEntity(List<Long> selectIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        Set<Long> mainWorkRoleIdSet = this.getMainWorkRoleIdSet();

        SWCDataServiceHelper depEmpOrm = new SWCDataServiceHelper("hsas_depemp");
        DynamicObject[] query = depEmpOrm.query("id,number,startdate", new QFilter[]{new QFilter("id", "in", selectIds)});
        // If the query returns an id more than once, the merge keeps the first record.
        Map<Long, DynamicObject> depEmpIdMap = Arrays.stream(query).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (first, second) -> first));

        // Rows are created in init mode, so propertyChanged does not fire onWorkRoleChanged and
        // its confirm for each new row.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("workrole");
        setter.addField("ismainworkrole");
        setter.addField("paystartdate");
        // Rows follow the picker's selection order. Ids the query did not return are skipped.
        for (Long selectId : selectIds) {
            DynamicObject depEmp = depEmpIdMap.get(selectId);
            if (depEmp == null) {
                continue;
            }
            // The values follow the addField order: workrole id, main flag, then the record's
            // startdate as pay start.
            setter.addRow(selectId
                , mainWorkRoleIdSet.contains(selectId) ? '1' : '0'
                , depEmp.getDate("startdate"));
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
        this.updateEntryEntityView();
    }

    /**
     * Asks the helper for the main workrole ids of the current salary file. It returns an empty
     * set when the helper has none for that id, so callers can call contains without a null check.
     */
    private Set<Long> getMainWorkRoleIdSet() {
        Set<Long> mainWorkRoleIdSet = null;
        long salaryFileId = this.getModel().getDataEntity().getLong("salaryfile.id");
        Map<Long, Set<Long>> mainWorkRoleBySalaryFileIds = SalaryFileEmpPosOrgRelHelper.getMainWorkRoleBySalaryFileIds(Collections.singletonList(salaryFileId));
        if (!CollectionUtils.isEmpty(mainWorkRoleBySalaryFileIds)) {
            mainWorkRoleIdSet = mainWorkRoleBySalaryFileIds.get(salaryFileId);
        }
        if (mainWorkRoleIdSet == null) {
            return Collections.emptySet();
        }
        return mainWorkRoleIdSet;
    }


    private void showAddNewF7(BeforeDoOperationEventArgs args) {
        // Opens a multi-select list of hsas_depemp. The result comes back through closedCallBack
        // under the id set on the next line.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_depemp", true, 2, true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_NEW_DEPEMP_ENTRY"));
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(getAddNewQfilter());
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the picker filter: the fixed otclassify id, the person from the "personhrid" param,
     * and either an id already used on a row or in the main set, or istimeremained not "0". It
     * returns null when the param is empty.
     */
    private QFilter getAddNewQfilter() {

        String personIdStr = (String) this.getView().getFormShowParameter().getCustomParam("personhrid");
        if (SWCStringUtils.isEmpty(personIdStr)) {
            return null;
        }
        QFilter classifyNumberFilter = new QFilter("otclassify.id", "in", new Long[]{1010L});
        QFilter personIdQFilter = new QFilter("person.id", "=", Long.valueOf(personIdStr));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Long> workRoleIds = new ArrayList<>(10);
        // Rows without a workrole add id 0 to the list.
        workRoleIds.addAll(entryEntity.stream().map(item -> item.getLong("workrole.id")).collect(Collectors.toList()));
        workRoleIds.addAll(getMainWorkRoleIdSet());
        QFilter existWorkRoleIdQFilter = new QFilter("id", "in", workRoleIds);
        QFilter timeRemainedQFilter = new QFilter("istimeremained", "!=", "0");
        // The result is classify AND person AND (existing id OR istimeremained != "0"). For
        // example, a record of this person whose istimeremained is "0" passes only if its id is
        // already referenced.
        return classifyNumberFilter.and(personIdQFilter).and(existWorkRoleIdQFilter.or(timeRemainedQFilter));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only save has follow-up work after the operation.
        switch (operateKey) {
            case "save":
                this.saveEntry(args);
                break;
            default:
                break;
        }
    }

    private void modifyEntry(BeforeDoOperationEventArgs args) {
        this.setStatusEdit();
    }

    private void saveEntry(AfterDoOperationEventArgs args) {
        // A failed save leaves the form in its current status so the user can correct it.
        if (args.getOperationResult().isSuccess()) {
            this.setStatusView();
        }
    }

    /**
     * Cancel switches to view mode through setStatus, which invokes refresh.
     */
    private void cancelEntry(BeforeDoOperationEventArgs args) {
        this.setStatusView();
    }

    private void setStatusView() {
        this.setStatus(OperationStatus.VIEW);
    }

    private void setStatusEdit() {
        this.setStatus(OperationStatus.EDIT);
    }

    /**
     * The status is written to the show parameter before "refresh" is invoked, so the refreshed
     * form opens in that status. The parameter carries whichever status the caller passes.
     */
    private void setStatus(OperationStatus view) {
        this.getView().getFormShowParameter().setStatus(view);
        this.getView().invokeOperation("refresh");
    }


}
