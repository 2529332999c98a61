/*
 * Drives a dialog that generates pay schedules from a pay schedule template over a run of
 * consecutive periods. The template is either passed in as the custom parameter "paySchTplId" or
 * picked on the form. Picking a start period checks that it has a next period when the template
 * needs one, and changing the start period or the count refreshes a summary of the first and last
 * periods. The new-schedule operation validates the range, the template's payroll group version,
 * any existing schedules and the add permission. It then builds one schedule per template entry
 * per period and saves them in a transaction together with a log record, then opens a result form.
 * A thread-local batch id links the saved schedules, the log and the result form for one request.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Form plugin for the generate-by-template dialog; it also serves as the F7 listener for the
 * template and start period fields, so their selection lists are filtered here.
 */
public class PayScheduleTplNewSchPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {
    //薪资日程模板
    private final static String KEY_PAYSCHTPL = "payschtpl";
    //开始期间
    private final static String KEY_STARTPERIOD = "startperiod";
    //期数
    private final static String KEY_PERIODCOUNT = "periodcount";

    /**
     * Keys of the labels in the tip panel, which setLabelInfo fills with the start period, the
     * count and the first and last periods.
     */
    private final static String LABEL_PERIODNAME = "periodname";
    private final static String LABEL_PERIODCOUNTLABEL = "periodcountlabel";
    //Tip
    private final static String TIP_FLEX_PANEL = "tipflexpanelap";

    private final static String LABEL_FIRSTPERIODNAME = "firstperiodname";
    private final static String LABEL_FIRSTPERIODDATE = "firstperioddate";
    private final static String LABEL_LASTPERIODNAME = "lastperiodname";
    private final static String LABEL_LASTPERIODDATE = "lastperioddate";
    //按钮
    private final static String OP_NEW_SCHEDULE = "donothing_newsch";

    private final static String QXX_CREATURE_PAYSCH = "1T5CUVT4+S+A";

    /**
     * Callback ids: the first routes the overwrite Yes/No/Cancel answer to confirmCallBack, the
     * second routes closing of the result form to closedCallBack.
     */
    private final static String ACTION_CLOSE_CALLBACK_CHECK = "action_close_callback_check";
    private final static String ACTION_CLOSE_CALLBACK_KNOW = "action_close_callback_know";
    //生成结果显示页
    private final static String HSAS_CREATEPAYSCHRESULT = "hsas_createpayschresult";
    //薪资日程生成批次号，用于显示生成结果
    private static ThreadLocal<String> thBatch = new ThreadLocal<>();
    //log
    private static final Log logger = LogFactory.getLog(PayScheduleTplNewSchPlugin.class);

    /**
     * The start period control is cast and used without a null check, so the form must always
     * contain it; the template control is optional and only gets the listener when present.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit startPeriodEdit = (BasedataEdit) this.getControl(KEY_STARTPERIOD);
        startPeriodEdit.addBeforeF7SelectListener(this);
        BasedataEdit payschTpl = (BasedataEdit) this.getControl(KEY_PAYSCHTPL);
        if (payschTpl != null) {
            payschTpl.addBeforeF7SelectListener(this);
        }
    }


    /**
     * The tip panel stays hidden until both a start period and a count have values; setLabelInfo
     * shows it later.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject startPeriodDys = this.getModel().getDataEntity().getDynamicObject(KEY_STARTPERIOD);
        String periodCount = this.getModel().getDataEntity().getString(KEY_PERIODCOUNT);
        if(SWCObjectUtils.isEmpty(startPeriodDys) || SWCObjectUtils.isEmpty(periodCount)) {
            this.getView().setVisible(Boolean.FALSE, new String []{TIP_FLEX_PANEL});
        }
        // A nonzero template id from the caller fixes the template, so its field is hidden;
        // otherwise the start period stays disabled until propertyChanged sees a template chosen.
        Long paySchTplId = (Long) this.getView().getFormShowParameter().getCustomParam("paySchTplId");
        if (paySchTplId != null && paySchTplId != 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PAYSCHTPL});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{KEY_STARTPERIOD});
        }
    }


    /**
     * Restricts the F7 lists: start periods to the period type taken from the caller or the chosen
     * template, ANDed with the data rule when one exists; templates to the data rule and, without
     * full org permission, to the permitted orgs.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (KEY_STARTPERIOD.equals(fieldKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object periodTypeId = this.getPeriodTypeId(formShowParameter);
            // With no period type known (no caller parameter and no template picked) the start
            // period list is left unfiltered.
            if (periodTypeId != null) {
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                QFilter qFilter = new QFilter("periodtypeid", "=", periodTypeId);
                QFilter periodForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X","hsas_payschedule","calperiod" );
                if (periodForBdProp != null) {
                    logger.info("期间 数据权限及数据规则权限 periodForBdProp {}",periodForBdProp);
                    qFilter.and(periodForBdProp);
                }
                param.getListFilterParameter().setFilter(qFilter);
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
                // The name of the period type is looked up and kept in the page cache under
                // "periodtypename" when the record exists.
                DynamicObject periodType = swcDataServiceHelper.queryOne("name", periodTypeId);
                if (periodType != null) {
                    this.getView().getPageCache().put("periodtypename", periodType.getString("name"));
                }
            }
        } else if (KEY_PAYSCHTPL.equals(fieldKey)) {
            QFilter tplForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X","hsas_payschedule","payschtpl" );
            if (tplForBdProp != null) {
                logger.info("薪资日程上的薪资日程模板 数据权限过滤 tplForBdProp {}",tplForBdProp);
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(tplForBdProp);
            }

            // The org filter is appended to the list's QFilter collection instead of replacing the
            // data-rule filter that was set just above.
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_payschedule", "47156aff000000ac");
            if (!permOrgs.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * The new-schedule operation arrives here twice at most: once from the button, and again from
     * confirmCallBack carrying an option variable that changes how clickSureToCreateSchedule
     * proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OP_NEW_SCHEDULE:
                clickSureToCreateSchedule(operate);
                break;
            default:
                break;
        }
    }

    /**
     * Changing the template clears the start period and enables it only for a non-null new
     * template; changing the start period validates it and then refreshes the labels; changing the
     * count only refreshes the labels.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case KEY_PAYSCHTPL:
                getModel().setValue(KEY_STARTPERIOD, null);
                this.getView().setEnable(Objects.nonNull(e.getChangeSet()[0].getNewValue()), new String[]{KEY_STARTPERIOD});
                break;
            case KEY_STARTPERIOD:
                checkNextPeriod();
                setLabelInfo();
                break;
            case KEY_PERIODCOUNT:
                setLabelInfo();
                break;
        }
    }
    /**
     * A nonzero caller parameter wins; otherwise the id of the template picked on the form is
     * returned, which can be null when none is picked.
     */
    private Object getPaySchTplId(FormShowParameter parameter) {
        Long paySchTplId = (Long) parameter.getCustomParam("paySchTplId");
        if (paySchTplId != null && paySchTplId != 0) {
            return paySchTplId;
        } else {
            return this.getModel().getDataEntity().get("payschtpl.id");
        }
    }

    /**
     * Same precedence as getPaySchTplId, falling back to the period type of the picked template.
     */
    private Object getPeriodTypeId(FormShowParameter parameter) {
        Long periodTypeId = (Long) parameter.getCustomParam("periodTypeId");
        if (periodTypeId != null && periodTypeId != 0) {
            return periodTypeId;
        }else{
            return this.getModel().getDataEntity().get("payschtpl.calperiodtype.id");
        }
    }

    /**
     * Yes re-invokes the operation with the variable set to "true" (overwrite existing schedules)
     * and No with "false" (skip periods that already have schedules). Cancel matches neither
     * branch, so nothing runs and the dialog stays open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case ACTION_CLOSE_CALLBACK_CHECK:
                int result = messageBoxClosedEvent.getResult().getValue();
                OperateOption oo = OperateOption.create();
                if (MessageBoxResult.Yes.getValue() == result) {
                    oo.setVariableValue(OP_NEW_SCHEDULE, "true");
                    this.getView().invokeOperation(OP_NEW_SCHEDULE, oo);
                } else if (MessageBoxResult.No.getValue() == result) {
                    oo.setVariableValue(OP_NEW_SCHEDULE, "false");
                    this.getView().invokeOperation(OP_NEW_SCHEDULE, oo);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The result form opened by showErrorMsg closes through here; its return data is handed on to
     * this dialog's parent before this dialog closes too.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case ACTION_CLOSE_CALLBACK_KNOW:
                this.getView().returnDataToParent(event.getReturnData());
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * 生成日程：
     * 1、点击确定，判断当前起始期间 + 期数 是否正确
     * 2、点击确定，判断新增权限
     * 3、点击确定，判断当前起始期间+期数内是否已存在薪资日程
     * 4、创建薪资日程
     */
    private void clickSureToCreateSchedule(FormOperate operate) {
        DynamicObject startPeriodDy = this.getModel().getDataEntity().getDynamicObject(KEY_STARTPERIOD);
        String periodCount = this.getModel().getDataEntity().getString(KEY_PERIODCOUNT);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object paySchTplId = getPaySchTplId(parameter);
        Object periodTypeId = getPeriodTypeId(this.getView().getFormShowParameter());
        // Ordered list of all periods of the type; the positions in this list define the range
        // index .. index+total-1 used throughout.
        DynamicObjectCollection periodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
        //当前所选开始期间的索引
        int index = 0;
        // Finds the position of the start period. If it is not in the list, index ends equal to
        // the list size and the range checks below reject any positive count.
        for (DynamicObject periodDy : periodDys) {
            if (SWCObjectUtils.equals(startPeriodDy, periodDy)) {
                break;
            } else {
                index++;
            }
        }
        //total生成日程的总期数
        int total;
        // The count field is parsed as an int, so the method relies on it holding a number.
        total = Integer.parseInt(periodCount);

        DynamicObject paySchTplDy = PaySchTplHelper.queryPaySchTplDy(paySchTplId);

        Map<String, List<Long>> existSchMap = new HashMap<>(16);
        boolean isRecover = false;
        MultiLangEnumBridge opName = new MultiLangEnumBridge("按模板新增", "PayScheduleTplNewSchPlugin_14", "swc-hsas-formplugin");
        // On the first click the option carries no variable and all checks run; on the re-entry
        // from confirmCallBack the variable exists and only the else branch and the permission
        // check run.
        if (!operate.getOption().tryGetVariableValue(OP_NEW_SCHEDULE, new RefObject())) {
            //按当前期间的下一期间生成时，生成期数不能超出最大可生成期数
            if ("1".equals(paySchTplDy.getString("actdatetype")) && "1".equals(paySchTplDy.getString("selperiod")) && (index + total + 1) > periodDys.size()) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("按当前期间的下一期间生成，生成期数过大，当前所选期间最大生成%s期，请重新选择。",
                        "PayScheduleTplNewSchPlugin_15", "swc-hsas-formplugin"), (periodDys.size() - index - 1));
                this.getView().showErrorNotification(msg);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("按当前期间的下一期间生成，生成期数过大，当前所选期间最大生成%s期，请重新选择。",
                        "PayScheduleTplNewSchPlugin_15", "swc-hsas-formplugin");
                // The operation log gets the same message key with the computed maximum as its
                // argument, so the logged text matches the notification.
                SWCOpLogServiceHelper.addOpLog(this.getView(), "new by template", opName, "",opDesc, new String[]{(periodDys.size() - index - 1) +""});
                return;
            }
            // Plain range check. Example: 12 periods with the start at index 9 allow 3; a count of
            // 4 gives 9+4 = 13 > 12 and is rejected with a maximum of 3.
            if ((index + total) > periodDys.size()) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("当前所选期间最多可生成%s期，请重新选择。",
                        "PayScheduleTplNewSchPlugin_0", "swc-hsas-formplugin"), (periodDys.size() - index));
                this.getView().showErrorNotification(msg);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("当前所选期间最多可生成%s期，请重新选择。",
                        "PayScheduleTplNewSchPlugin_0", "swc-hsas-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), "new by template", opName, "", opDesc,new String[]{(periodDys.size() - index) +""});

                return;
            }


            // A payroll group record with the template's version id and datastatus "2" or "-2"
            // blocks generation.
            long payRollGrpvId = paySchTplDy.getLong("payrollgrpv.id");
            SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter payRollGrpFilter = new QFilter("id", "=", payRollGrpvId);
            payRollGrpFilter.and("datastatus", "in", new String[]{"2", "-2"});
            boolean isPayRollGrpInvalid = payRollGrpHelper.isExists(payRollGrpFilter.toArray());
            if (isPayRollGrpInvalid) {
                String msg = ResManager.loadKDString("该模板的薪资核算组版本已失效，请修改薪资日程模板的薪资核算组版本后再生成日程。",
                        "PayScheduleTplNewSchPlugin_3", "swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("该模板的薪资核算组版本已失效，请修改薪资日程模板的薪资核算组版本后再生成日程。",
                        "PayScheduleTplNewSchPlugin_3", "swc-hsas-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), "new by template", opName, "",opDesc, new String[]{(periodDys.size() - index) +""});
                return;
            }

            // Looks for schedules already in the target periods with the same org, payroll group
            // version, scene, period type and one of the template's business actions.
            DynamicObject[] existPaySchDys = getExistPaySchDys(periodDys, index, total, paySchTplDy);
            if (existPaySchDys != null && existPaySchDys.length > 0) {
                String msg = ResManager.loadKDString("下列期间已存在日程，是否覆盖原日程？",
                        "PayScheduleTplNewSchPlugin_2", "swc-hsas-formplugin");
                String msgPrefix = ResManager.loadKDString("期间名称",
                        "PayScheduleTplNewSchPlugin_16", "swc-hsas-formplugin");
                StringBuilder moreInfo = new StringBuilder();
                int indexStr = 1;
                // The map keeps each period once even when it holds several schedules; because it
                // is a HashMap, the numbered list does not follow period order.
                Map<Long, String> existPeriodIdNameMap = new HashMap<>(16);
                for (DynamicObject paySchDy : existPaySchDys) {
                    existPeriodIdNameMap.put(paySchDy.getLong("calperiod.id"), paySchDy.getString("calperiod.name"));
                }
                for (Map.Entry<Long, String> entry : existPeriodIdNameMap.entrySet()) {
                    moreInfo.append('(').append(indexStr).append(')').append(msgPrefix).append(": ");
                    moreInfo.append(entry.getValue()).append("\r\n");
                    indexStr++;
                }
                // Only Yes and No get custom captions; Cancel keeps the default caption of the
                // YesNoCancel box.
                Map<Integer, String> map = new HashMap<Integer, String>(3);
                map.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "PayScheduleTplNewSchPlugin_9", "swc-hsas-formplugin"));
                map.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("否", "PayScheduleTplNewSchPlugin_10", "swc-hsas-formplugin"));
                this.getView().showConfirm(msg, moreInfo.toString(), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ACTION_CLOSE_CALLBACK_CHECK, this), map);
                // Generation stops here; the user's answer resumes it through confirmCallBack.
                return;
            }
        } else {
            //校验重复，恢复原有日程
            existSchMap = validateExistPaySchDys(periodDys, index, total, paySchTplDy);
            // Only a Yes answer sets the variable to "true", which switches createSchedules to
            // overwrite mode.
            if (SWCStringUtils.equals("true", operate.getOption().getVariableValue(OP_NEW_SCHEDULE))) {
                isRecover = true;
            }
        }
        //判断新增权限
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_payschedule", "47156aff000000ac")) {
            String msg = ResManager.loadKDString("对不起，您没有“薪资日程”新增权限，无法继续操作。",
                    "PayScheduleTplNewSchPlugin_12", "swc-hsas-formplugin");
            this.getView().showErrorNotification(msg);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("对不起，您没有“薪资日程”新增权限，无法继续操作。",
                    "PayScheduleTplNewSchPlugin_12", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "new by template", opName, "",opDesc, new String[]{(periodDys.size() - index) +""});
            return;
        }
        List<String> errorMsg = new ArrayList<>(10);
        Map<String, Integer> statisticsMap = new HashMap<>(16);
        // The batch id must be in the thread-local before createSchedules, because getLogDy,
        // setPaySchDy and showErrorMsg all read it; it is removed only after the result form has
        // been opened.
        String generateBatch = String.valueOf(DB.genGlobalLongId());
        thBatch.set(generateBatch);
        createSchedules(startPeriodDy, periodDys, index, total, paySchTplDy, existSchMap, isRecover, errorMsg, statisticsMap);
        // "success" counts schedules that were built, which are saved in createSchedules before
        // this check; the cached tree is cleared only when at least one was built.
        if (statisticsMap.get("success") > 0) {
            PayScheduleHelper.clearTreeNodeInCache();
        }
        showErrorMsg(errorMsg, statisticsMap);
        thBatch.remove();
    }

    /**
     * Groups the ids of existing schedules by period id. The keys are strings because
     * createSchedules looks them up with periodDy.getString("id"). Example: schedules 11 and 12 in
     * period 100 give {"100": [11, 12]}.
     */
    private Map<String, List<Long>> validateExistPaySchDys(DynamicObjectCollection periodDys, int index, int total, DynamicObject paySchTplDy) {
        Map<String, List<Long>> existSchMap = new HashMap<>(16);
        DynamicObject[] existPaySchDys = getExistPaySchDys(periodDys, index, total, paySchTplDy);
        // No match gives an empty map, which createSchedules treats as "no conflicts" and uses to
        // generate every period.
        if (existPaySchDys == null || existPaySchDys.length <= 0) {
            return existSchMap;
        }
        Map<Long, String> existPeriodIdNameMap = new HashMap<>(16);
        for (DynamicObject paySchDy : existPaySchDys) {
            existPeriodIdNameMap.put(paySchDy.getLong("calperiod.id"), paySchDy.getString("calperiod.name"));
        }
        for (Map.Entry<Long, String> entry : existPeriodIdNameMap.entrySet()) {
            Long existPeriodId = entry.getKey();
            List<Long> paySchIds = new ArrayList<>(10);
            for (DynamicObject paySchDy : existPaySchDys) {
                // A long is compared with the unboxed Long key; re-putting the same list on each
                // match still leaves one entry per period.
                if (paySchDy.getLong("calperiod.id") == existPeriodId) {
                    paySchIds.add(paySchDy.getLong("id"));
                    existSchMap.put(String.valueOf(existPeriodId), paySchIds);
                }
            }
        }
        return existSchMap;
    }

    /**
     * 创建薪资日程
     * 1、统计总日程数
     * 2、创建日程
     * 3、日程跳过过去日期
     */
    private void createSchedules(DynamicObject startPeriod, DynamicObjectCollection periodDys, int index, int periodCount, DynamicObject paySchTplDy, Map<String, List<Long>> existPaySchMap, boolean isRecover, List<String> errorMsg, Map<String, Integer> statisticsMap) {

        //获取日程的薪资业务活动定制信息
        Map<Long, List<Map<String, Object>>> subEntryMap = PaySchTplHelper.queryTplSubEntryInfoMap(paySchTplDy);
        //薪资日程类型
        DynamicObjectType paySchType = EntityMetadataCache.getDataEntityType("hsas_payschedule");
        //当前用户id
        long userId = RequestContext.get().getCurrUserId();
        //设置创建时间
        Date createDate = new Date();

        //薪资日程单据体
        DynamicObjectCollection payScheduleDyColls = new DynamicObjectCollection();
        // The log record is built before any schedule so that setPaySchDy can mark it as failed
        // when a schedule is skipped.
        DynamicObject logDy = getLogDy(startPeriod, periodCount, paySchTplDy, userId, createDate);
        // The counters start at zero here and are only incremented in setPaySchDy; showErrorMsg
        // reads all three.
        statisticsMap.put("total", 0);
        statisticsMap.put("success", 0);
        statisticsMap.put("fail", 0);
        // Collects the ids of old schedules to delete when overwriting.
        List<Long> schIdList = new ArrayList<>(10);

        // Three modes. With no conflicts, every period is generated. In overwrite mode, every
        // period is generated, and a period's old schedules are queued for deletion only if that
        // period produced at least one new schedule. Otherwise, periods that already have
        // schedules are skipped.
        if (existPaySchMap.isEmpty()) {

            for (int i = 0; i < periodCount; i++) {
                DynamicObject nextPeriod = null;
                // The last period in the list has no successor, so nextPeriod stays null for it.
                if (index + i + 1 < periodDys.size()) {
                    nextPeriod = periodDys.get(index + i + 1);
                }
                DynamicObjectCollection payScheduleDyColl = getPayScheduleDyColl(paySchTplDy, periodDys.get(index + i), nextPeriod, subEntryMap, createDate, userId, paySchType, logDy, errorMsg, statisticsMap);
                payScheduleDyColls.addAll(payScheduleDyColl);
            }

        } else if (isRecover) {
            for (int i = 0; i < periodCount; i++) {
                DynamicObject periodDy = periodDys.get(index + i);
                String periodId = periodDy.getString("id");
                List<Long> list = existPaySchMap.get(periodId);
                DynamicObject nextPeriod = null;
                if (index + i + 1 < periodDys.size()) {
                    nextPeriod = periodDys.get(index + i + 1);
                }
                DynamicObjectCollection payScheduleDyColl = getPayScheduleDyColl(paySchTplDy, periodDy, nextPeriod, subEntryMap, createDate, userId, paySchType, logDy, errorMsg, statisticsMap);
                // Example: if every step of period 100 ends in the past, nothing is built for it,
                // so its old schedules 11 and 12 are kept instead of being deleted.
                if (list != null && !list.isEmpty() && !payScheduleDyColl.isEmpty()) {
                    schIdList.addAll(list);
                }
                payScheduleDyColls.addAll(payScheduleDyColl);
            }
        } else {
            for (int i = 0; i < periodCount; i++) {
                DynamicObject periodDy = periodDys.get(index + i);
                if (existPaySchMap.containsKey(periodDy.getString("id"))) {
                    continue;
                }
                DynamicObject nextPeriod = null;
                if (index + i + 1 < periodDys.size()) {
                    nextPeriod = periodDys.get(index + i + 1);
                }
                DynamicObjectCollection payScheduleDyColl = getPayScheduleDyColl(paySchTplDy, periodDy, nextPeriod, subEntryMap, createDate, userId, paySchType, logDy, errorMsg, statisticsMap);
                payScheduleDyColls.addAll(payScheduleDyColl);

            }
        }
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_payschtpllog");
        // When nothing was built (all periods skipped or all dates past) nothing is deleted or
        // saved, and no log record is written either.
        if (payScheduleDyColls.size() > 0) {
            // The deletion of overwritten schedules and the save of the new ones share one
            // transaction handle; an exception marks it for rollback, so the old rows are not
            // removed without the new ones.
            TXHandle txHandle = TX.required();
            try {
                if (!schIdList.isEmpty()) {
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
                    QFilter filter = new QFilter("id", "in", schIdList);
                    helper.deleteByFilter(filter.toArray());
                }
                paySchHelper.save(payScheduleDyColls);
            } catch (Exception e) {
                txHandle.markRollback();
                // A failed save marks the log as failed before the exception is rethrown.
                logDy.set("createstatus", "1");
                throw e;
            } finally {
                // The log record is saved in finally, after the handle is closed, so a log is
                // written whether the save succeeded or failed.
                txHandle.close();
                logHelper.saveOne(logDy);
            }
        }



    }

    /**
     * Builds the generation log record; the batch id is read from the thread-local, so it must
     * already be set.
     */
    private DynamicObject getLogDy(DynamicObject startPeriod, int periodCount, DynamicObject paySchTplDy, long userId, Date createDate) {
        DynamicObjectType paySchTplLogType = EntityMetadataCache.getDataEntityType("hsas_payschtpllog");
        DynamicObject logDy = (DynamicObject) paySchTplLogType.createInstance();
        //Create-模板名称-时间-期数
        String logNumber = getLogNumber(paySchTplDy.getString("name"), createDate, periodCount);
        logDy.set("number", logNumber);
        logDy.set("creator", userId);
        logDy.set("modifier", userId);
        logDy.set("createtime", createDate);
        logDy.set("modifytime", createDate);
        logDy.set("period", startPeriod.getLong("id"));
        String batch = thBatch.get();
        logDy.set("generatebatch", batch);
        logDy.set("periodnum", periodCount);
        logDy.set("payschtpl", paySchTplDy.getLong("id"));
        logDy.set("createstatus", "0");
        return logDy;
    }

    /**
     * Example: template "T" and 5 periods give "Create-T-" followed by the formatted creation time
     * and "-005".
     */
    private String getLogNumber(String paySchTplName, Date createDate, int i) {
        return "Create-" + paySchTplName + "-" + SWCDateTimeUtils.format(createDate) + "-" + String.format(Locale.ROOT, "%03d", i);
    }

    /**
     * Queries the existing schedules in periods index .. index+total-1 that match the template on
     * org, payroll group version, scene and period type, and whose business action is one of the
     * template's entries; only id, period id and period name are read.
     */
    private DynamicObject[] getExistPaySchDys(DynamicObjectCollection periodDys, int index, int total, DynamicObject paySchTplDy) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        //将要生成日程的期间
        List<Long> periodIds = new ArrayList<>(10);
        for (int i = 0; i < total; i++) {
            DynamicObject periodDy = periodDys.get(index + i);
            periodIds.add(periodDy.getLong("id"));
        }
        QFilter filter = new QFilter("calperiod", "in", periodIds);

        //org= 当前模板组织
        filter.and("org", "=", paySchTplDy.getLong("org.id"));
        //payrollgrpv = 当前模板所在薪资核算组版本
        filter.and("payrollgrpv", "=", paySchTplDy.getLong("payrollgrpv.id"));

        filter.and("payrollscene", "=", paySchTplDy.getLong("payrollscene.id"));
        //calperiodtype = 当前模板激活期间类型
        filter.and("calperiodtype", "=", paySchTplDy.getLong("calperiodtype.id"));
        //paybizaction
        DynamicObjectCollection dyColl = paySchTplDy.getDynamicObjectCollection("entryentity");
        List<Long> payBizActIds = new ArrayList<>(10);
        for (DynamicObject dyObj : dyColl) {
            payBizActIds.add(dyObj.getLong("paybizaction.id"));
        }
        // With no template entries, the "in" list is empty.
        filter.and("paybizaction", "in", payBizActIds);
        return helper.queryOriginalArray("id,calperiod.id,calperiod.name", filter.toArray());
    }

    /**
     * Builds the schedules of one period: the effective date comes from the template, the period
     * and its successor, and the work calendar of that date's year feeds the per-action start and
     * end dates.
     */
    private DynamicObjectCollection getPayScheduleDyColl(DynamicObject paySchTplDy, DynamicObject startPeriod, DynamicObject nextPeriod, Map<Long, List<Map<String, Object>>> subEntryMap, Date createDate, long userId, DynamicObjectType type, DynamicObject logDy, List<String> errorMsg, Map<String, Integer> statisticsMap) {
        //保存生成的薪资日程
        DynamicObjectCollection paySchDyColl = new DynamicObjectCollection();

        //薪资日程模板-单据体 薪资日程模板单据体
        DynamicObjectCollection paySchTplEntryDyColl = paySchTplDy.getDynamicObjectCollection("entryentity");

        //获取实际生效时间
        Date selPayTaskDate = PaySchTplHelper.getSelPayTaskDate(paySchTplDy, startPeriod, nextPeriod);
        // 获取当前工作日历
        List<Map<String, String>> workCalendar = PayScheduleHelper.getWorkCalendar(paySchTplDy.getLong("workplan.id"), SWCDateTimeUtils.getYear(selPayTaskDate));
        //薪资业务流程
        long payBizProcId = paySchTplDy.getLong("paybizproc.id");

        //前置业务活动map
        DynamicObjectCollection payBizProcEntry = paySchTplDy.getDynamicObjectCollection("entryentity");
        // Maps each business action to its preceding actions; this map feeds both the date
        // calculation and the prepaybizaction field.
        Map<Long, List<Long>> entryPreMap = PaySchTplHelper.getEntryPreMap(payBizProcEntry);

        //生成薪资日程的时间 业务活动 - 时间map<startDate:Date, endDate:Date>
        Map<Long, Map<String, Date>> paySchDate = PaySchTplHelper.getPaySchDate(paySchTplDy, selPayTaskDate, workCalendar, entryPreMap);
        // The serial number advances only for schedules that were built, so the suffixes stay
        // contiguous (-001, -002, ...) even when past steps are skipped.
        int serialNum = 1;
        for (DynamicObject dyObj : paySchTplEntryDyColl) {
            long bizActId = dyObj.getLong("paybizaction.id");
            //跳过这两个预置业务活动
            if (1139088596750377984L == bizActId || 1139088905400819712L == bizActId) continue;
            DynamicObject paySchDy = (DynamicObject) type.createInstance();
            if (setPaySchDy(paySchTplDy, startPeriod, createDate, userId, payBizProcId, entryPreMap, dyObj, bizActId, paySchDy, subEntryMap, paySchDate, logDy, errorMsg, serialNum, statisticsMap)) {
                paySchDyColl.add(paySchDy);
                serialNum++;
            }
        }
        return paySchDyColl;
    }

    /**
     * Counts the entry, then either rejects it because its end date has passed, or fills every
     * field of the new schedule and returns true so the caller keeps it.
     */
    private boolean setPaySchDy(DynamicObject paySchTplDy, DynamicObject startPeriod, Date createDate, long userId, long payBizProcId, Map<Long, List<Long>> entryPreMap, DynamicObject paySchTplEntryDyObj, long bizActId, DynamicObject paySchDy, Map<Long, List<Map<String, Object>>> subEntryMap, Map<Long, Map<String, Date>> paySchDate, DynamicObject logDy, List<String> errorMsg, int serialNum, Map<String, Integer> statisticsMap) {
        //总数
        Integer total = statisticsMap.get("total") + 1;
        statisticsMap.put("total", total);
        //判断日程结束日期是否在当前日期之前,如果是，则跳过
        Map<String, Date> dateMap = paySchDate.get(bizActId);
        Date endDate = dateMap.get("endDate");
        // A step whose end date is earlier than the current time counts as failed and is reported
        // by action name and period name.
        if (new Date(System.currentTimeMillis()).after(endDate)) {
            Integer fail = statisticsMap.get("fail") + 1;
            statisticsMap.put("fail", fail);
            String periodName = ResManager.loadKDString("薪资期间",
                    "PayScheduleTplNewSchPlugin_1", "swc-hsas-formplugin");
            String payBizActName = ResManager.loadKDString("算发薪步骤",
                    "PayScheduleTplNewSchPlugin_5", "swc-hsas-formplugin");
            StringBuilder msgSb = new StringBuilder();

            msgSb.append(payBizActName).append(": ").append(paySchTplEntryDyObj.getString("paybizaction.name"));
            msgSb.append(',').append(periodName).append(": ").append(startPeriod.getString("name"));
            msgSb.append("\r\n");
            errorMsg.add(msgSb.toString());
            // One skipped step is enough to mark the whole generation log as failed, even when
            // other schedules are saved.
            logDy.set("createstatus", "1");
            return false;
        }
        Integer success = statisticsMap.get("success") + 1;
        statisticsMap.put("success", success);
        List<Map<String, Object>> subEntryList = subEntryMap.get(bizActId);
        // The code rule gives the base number and the serial suffix is appended, e.g. base "X"
        // with serial 2 gives "X-002".
        String number = CodeRuleHelper.getNumber(paySchDy, null);
        //编码-序号
        number = number + "-" + String.format(Locale.ROOT, "%03d", serialNum);
        //编码 名称
        paySchDy.set("number", number);
        paySchDy.set("name", paySchTplEntryDyObj.getString("paybizaction.name"));
        //生成来源
        paySchDy.set("generatesource", "0");
        //生成批次
        paySchDy.set("generatebatch", thBatch.get());
        //业务活动 开始日期 结束日期
        paySchDy.set("paybizaction", bizActId);
        paySchDy.set("startdate", dateMap.get("startDate"));
        paySchDy.set("enddate", endDate);
        //跟踪人
        copyMulBaseDataField(paySchTplEntryDyObj, paySchDy, "tracker");
        //单据体的描述与业务活动描述相同
        paySchDy.set("description", paySchTplEntryDyObj.get("paybizactiondesc"));
        // 系统信息
        paySchDy.set("createtime", createDate);
        paySchDy.set("creator", userId);
        paySchDy.set("modifytime", createDate);
        paySchDy.set("modifier", userId);
        // New schedules start with fixed system values: status "A", enabled, not preset, no
        // disabler and index 0.
        paySchDy.set("status", "A");
        paySchDy.set("disabler", 0L);
        paySchDy.set("index", 0);
        paySchDy.set("enable", "1");
        paySchDy.set("issyspreset", "0");
        //组织
        paySchDy.set("org", paySchTplDy.getLong("org.id"));
        //薪资核算组、薪资核算组版本
        paySchDy.set("payrollgrp", paySchTplDy.getLong("payrollgrp.id"));
        paySchDy.set("payrollgrpv", paySchTplDy.getLong("payrollgrpv.id"));
        //激活期间类型
        paySchDy.set("calperiodtype", paySchTplDy.getLong("calperiodtype.id"));
        //激活期间
        paySchDy.set("calperiod", startPeriod.getLong("id"));
        //前置业务活动
        paySchDy.set("prepaybizaction", SWCHisBaseDataHelper.getMulBaseDataDyColl("hsas_payschedule",
                entryPreMap.get(bizActId), "prepaybizaction", "hsbs_paybizaction"));
        //核算频次
        paySchDy.set("calfrequency", paySchTplDy.getLong("calfrequency.id"));
        //薪资业务流程
        paySchDy.set("paybizproc", payBizProcId);
        //薪资场景
        paySchDy.set("payrollscene", paySchTplDy.getLong("payrollscene.id"));
        //薪资日程模板
        paySchDy.set("payschtpl", paySchTplDy.getLong("id"));
        //日程状态为未执行
        paySchDy.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
        // Each message setting stored for this action in the template becomes one entry row of the
        // schedule.
        DynamicObjectCollection schEntryDyColl = paySchDy.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = schEntryDyColl.getDynamicObjectType();
        for (Map<String, Object> subEntryInfo : subEntryList) {
            DynamicObject entry = new DynamicObject(entryType);
            entry.set("isenable", subEntryInfo.get("isenable"));
            entry.set("msgtpl", subEntryInfo.get("msgtpl"));
            entry.set("msgpushstep", subEntryInfo.get("msgpushstep"));
            entry.set("msgpushnum", subEntryInfo.get("msgpushnum"));
            entry.set("msgpushdaytype", subEntryInfo.get("msgpushdaytype"));
            entry.set("msgpushtime", subEntryInfo.get("msgpushtime"));
            // The receiver ids stored in the template settings are turned into a multi-basedata
            // collection of users.
            entry.set("receiver", SWCHisBaseDataHelper.getMulBaseDataDyColl("hsas_payschedule",
                    (List<Long>) subEntryInfo.get("receiver"), "tracker", "bos_user"));
            schEntryDyColl.add(entry);
        }
        return true;
    }

    /**
     * Replaces the target's multi-basedata field with clones of the source rows, each flagged
     * dirty, instead of sharing the source's row objects.
     */
    private void copyMulBaseDataField(DynamicObject oldDyObj, DynamicObject newDyObj, String mulBaseDataField) {
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        DynamicObjectCollection mulBasedataColl = oldDyObj.getDynamicObjectCollection(mulBaseDataField);
        for (DynamicObject mulBasedataDy : mulBasedataColl) {
            DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(mulBasedataDy, false, true);
            copyDynObj.getDataEntityState().setDirty(true);
            newMulBasedataColl.add(copyDynObj);
        }
        newDyObj.set(mulBaseDataField, newMulBasedataColl);
    }

    /**
     * The reason header is added only when some step failed; the count title is always shown. The
     * result form gets the batch id so it can show this run's schedules, and closing it reaches
     * closedCallBack.
     */
    private void showErrorMsg(List<String> errorMsg, Map<String, Integer> statisticsMap) {
        int total = statisticsMap.get("total");
        int success = statisticsMap.get("success");
        int fail = statisticsMap.get("fail");
        StringBuilder stringBuilder = new StringBuilder();
        if (!errorMsg.isEmpty()) {
            String reasonMsg = ResManager.loadKDString("不能创建过去日期的薪资日程：",
                    "PayScheduleTplNewSchPlugin_13", "swc-hsas-formplugin");
            stringBuilder.append(reasonMsg);
            stringBuilder.append("\r\n");
        }
        for (String msg : errorMsg) {
            stringBuilder.append(msg);
        }
        // Example: 6 steps with 2 in the past give a total of 6, 4 successes and 2 failures.
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条日程，{1}条创建成功，{2}条创建失败。",
                "PayScheduleTplNewSchPlugin_7", "swc-hsas-formplugin"), total, success, fail);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setFormId(HSAS_CREATEPAYSCHRESULT);
        parameter.setCustomParam("generatebatch", thBatch.get());
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorMsg", stringBuilder.toString());
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSE_CALLBACK_KNOW));
        this.getView().showForm(parameter);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共{0}条日程，{1}条创建成功，{2}条创建失败。",
                "PayScheduleTplNewSchPlugin_7", "swc-hsas-formplugin");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("按模板新增", "PayScheduleTplNewSchPlugin_14", "swc-hsas-formplugin");
        // The operation log uses the same message key with the three counts as its arguments.
        SWCOpLogServiceHelper.addOpLog(this.getView(), "new by template", opName, "",opDesc, new String[]{total+"", success +"",   fail + ""});
    }

    /**
     * Runs only when the template's actdatetype and selperiod are both "1", the mode in which each
     * period also needs its following period.
     */
    private void checkNextPeriod() {
        DynamicObject startPeriodDy = this.getModel().getDataEntity().getDynamicObject(KEY_STARTPERIOD);
        if(SWCObjectUtils.isEmpty(startPeriodDy)) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object periodTypeId = getPeriodTypeId(parameter);
        Object paySchTplId = getPaySchTplId(parameter);
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsas_payscheduletpl");
        // A template that cannot be found or does not use that mode ends the check without
        // changes.
        DynamicObject paySchTplDy = paySchTplHelper.queryOriginalOne("actdatetype, selperiod", paySchTplId);
        if (paySchTplDy == null || !"1".equals(paySchTplDy.getString("actdatetype")) || !"1".equals(paySchTplDy.getString("selperiod"))) {
            return;
        }
        DynamicObjectCollection periodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
        int index = 0;
        for (DynamicObject periodDy : periodDys) {
            if (SWCObjectUtils.equals(startPeriodDy, periodDy)) {
                break;
            } else {
                index++;
            }
        }
        int total = 1;
        // Example: with 12 periods, a start at index 11 gives 11+1 >= 12, so it is the last period
        // and is rejected.
        if (index + total >= periodDys.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该期间为最后的期间，无法按照规则生成，如仍需创建请先维护期间。",
                    "PayScheduleTplNewSchPlugin_8", "swc-hsas-formplugin"));
            // The reset is wrapped in beginInit/endInit, so the field is cleared without the
            // normal change handling running again.
            this.getModel().beginInit();
            getModel().setValue(KEY_STARTPERIOD, null);
            this.getModel().endInit();
        }
    }


    /**
     * Fills the tip panel for the current start period and count, or hides the panel when either
     * one is empty.
     */
    private void setLabelInfo() {
        DynamicObject startPeriodDys = this.getModel().getDataEntity().getDynamicObject(KEY_STARTPERIOD);
        String periodCount = this.getModel().getDataEntity().getString(KEY_PERIODCOUNT);
        if(SWCObjectUtils.isEmpty(startPeriodDys) || SWCObjectUtils.isEmpty(periodCount)) {
            this.getView().setVisible(Boolean.FALSE, new String []{TIP_FLEX_PANEL});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String []{TIP_FLEX_PANEL});
        Label periodName = (Label)this.getControl(LABEL_PERIODNAME);
        Label countLab = (Label)this.getControl(LABEL_PERIODCOUNTLABEL);
        Label firstName = (Label)this.getControl(LABEL_FIRSTPERIODNAME);
        Label firstDate = (Label)this.getControl(LABEL_FIRSTPERIODDATE);
        Label lastName = (Label) this.getControl(LABEL_LASTPERIODNAME);
        Label lastDate = (Label)this.getControl(LABEL_LASTPERIODDATE);

        periodName.setText(startPeriodDys.getString("name"));
        firstName.setText(startPeriodDys.getString("name"));
        Date startDate = startPeriodDys.getDate("startdate");
        Date endDate = startPeriodDys.getDate("enddate");
        firstDate.setText(SWCInteDateTimeUtil.formateDate(startDate) +"~"+  SWCInteDateTimeUtil.formateDate(endDate));
        countLab.setText(periodCount);

        // The start period's position is found the same way as in clickSureToCreateSchedule, so
        // the last period shown matches what would be generated.
        int index = 0, total;
        total = Integer.parseInt(periodCount);
        Object periodTypeId = getPeriodTypeId(this.getView().getFormShowParameter());
        DynamicObjectCollection periodDys = PaySchTplHelper.getPeriodDys(periodTypeId);
        for (DynamicObject periodDy : periodDys) {
            if (SWCObjectUtils.equals(startPeriodDys, periodDy)) {
                break;
            } else {
                index++;
            }
        }

        DynamicObject lastPeriodDy = null;
        // Example: 12 periods, start at index 9 and count 3 give 3+9 = 12 <= 12, so the last
        // period is the one at index 11.
        if( ((total + index) <= periodDys.size()) && (periodDys.size()  > 0)) {
            lastPeriodDy =  periodDys.get(total + index -1);
            if(lastPeriodDy != null) {
                lastName.setText(lastPeriodDy.getString("name"));
                Date lstartDate = lastPeriodDy.getDate("startdate");
                Date lendDate = lastPeriodDy.getDate("enddate");
                lastDate.setText(SWCInteDateTimeUtil.formateDate(lstartDate) +"~"+  SWCInteDateTimeUtil.formateDate(lendDate));
            }
        }else {
            // When the range overruns, the user gets a tip and the count is lowered to the
            // maximum. Example: 12 periods, index 9 and count 5 give a count of 3.
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("当前所选期间最多可生成%s期，请重新选择。",
                    "PayScheduleTplNewSchPlugin_0", "swc-hsas-formplugin"), (periodDys.size() - index));
            this.getView().showTipNotification(msg);
            this.getModel().setValue(KEY_PERIODCOUNT, periodDys.size() - index);
        }



    }
}
