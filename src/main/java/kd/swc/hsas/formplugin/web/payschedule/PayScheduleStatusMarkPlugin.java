/*
 * Lets a user mark one pay schedule's status, with the option to mark its unfinished predecessor
 * schedules at the same time. When data is bound, the schedule id from the "payScheduleId" custom
 * parameter is loaded, and the status options that are not allowed are disabled. When the mark
 * operation targets "finished", the plugin follows the template's predecessor business actions,
 * both direct and indirect. It looks up schedules in the same period and template that are not
 * finished, stores them in the page cache as JSON, and shows a confirm dialog. The dialog answer
 * re-invokes the mark operation with a yes/no option. afterDoOperation then marks the schedule,
 * plus the cached predecessors on a yes answer, saves them, returns them to the parent and closes
 * the form.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪资日程状态标记时的标记前序日程
 */
public class PayScheduleStatusMarkPlugin extends SWCDataBaseEdit {

    /**
     * Both operation hooks act only on this key, and confirmCallBack invokes it a second time with
     * the yes_or_no option set.
     */
    private static final String       OP_MARK           = "donothing_mark";
    /**
     * Keys of the three status option controls that validateStatusAndSetEnable enables or
     * disables.
     */
    private static final String       KEY_UNSTARTED     = "unstarted";
    private static final String       KEY_PROCESSING    = "processing";
    private static final String       KEY_FINISHED      = "finished";
    /**
     * Field on the form's data entity that holds the chosen status code, which is compared against
     * PayScheduleStatusEnum codes.
     */
    private static final String       KEY_MARKSTATUS    = "markstatus";
    /*pagecache中缓存未完成的前序日程信息*/
    private static final String       PAGE_CACHE_PRESCHEDULE_INFO = "page_cache_preschedule_info";

    /**
     * Links the confirm dialog raised in beforeDoOperation to its handling in confirmCallBack.
     */
    private static final String       CONFIRMBACK_ID = "confirmback_id";
    /**
     * Option variable that carries the dialog answer as "yes" or "no"; when it is present, the
     * mark operation is on its second pass.
     */
    private static final String  YES_OR_NO = "yes_or_no";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before data is shown, so the disallowed status options are already disabled when
        // the form opens.
        validateStatusAndSetEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (OP_MARK.equals(operateKey)) {
            RefObject<Boolean> bln = new RefObject<>();
            // On the second pass the user has already answered, so every check is skipped and the
            // operation runs; afterDoOperation reads the same variable.
            if (formOperate.getOption().tryGetVariableValue(YES_OR_NO, bln)) {
                return;
            }
            String markStatus = this.getModel().getDataEntity().getString(KEY_MARKSTATUS);
            if (SWCObjectUtils.isEmpty(markStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要标记的状态。",
                        "PayScheduleStatusMarkPlugin_2", "swc-hsas-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // Only marking as finished checks predecessors; unstarted or processing go straight
            // through, and afterDoOperation then marks only this schedule.
            if (PayScheduleStatusEnum.FINISHED.getCode().equals(markStatus)) {

                List<Map<String,String>> maps = validatePrePayScheduleStatus();
                // A null or empty list lets the operation go on without asking; a non-empty list
                // cancels this pass, and the user's answer starts a second pass.
                if(maps != null && !maps.isEmpty()){
                    args.setCancel(true);
                    StringBuilder sb = new StringBuilder();
                    for(Map<String,String> map:maps){
                        String name = map.get("name");
                        String startDate = map.get("startdate");
                        String endDate = map.get("enddate");
                        // Each unfinished predecessor becomes one line of the dialog detail, in
                        // the form "name:startdate~enddate".
                        sb.append(name).append(':').append(startDate).append('~').append(endDate).append("\r\n");
                    }
                    String msg = ResManager.loadKDString("检测到以下前序日程未完成，是否全部标记？", "PayScheduleStatusMarkPlugin_3", "swc-hsas-formplugin", new Object[] {});
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_ID, this);
                    Map<Integer,String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("否", "PayScheduleStatusMarkPlugin_4", "swc-hsas-formplugin", new Object[] {}));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "PayScheduleStatusMarkPlugin_5", "swc-hsas-formplugin", new Object[] {}));
                    // The OKCancel buttons are relabelled through btnNameMaps; confirmCallBack
                    // treats Cancel as no and any other result as yes.
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    this.getView().showConfirm(msg,sb.toString(),options, ConfirmTypes.Default, confirmCallBacks,btnNameMaps);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = args.getOperateKey();

        if (OP_MARK.equals(operateKey)) {
            String markStatus = this.getModel().getDataEntity().getString(KEY_MARKSTATUS);
            DynamicObject[] payScheduleDys = null;
            // The current schedule is always marked; predecessor ids are added only after a "yes"
            // answer.
            Set<Long> payScheduleIds = new HashSet<>(16);
            payScheduleIds.add(getPayScheduleId());
            // 确认一并标记前序
            RefObject<Boolean> bln = new RefObject<>();
            if (option.tryGetVariableValue(YES_OR_NO, bln)) {
                String yesOrNo = (String) option.getVariableValue(YES_OR_NO);
                if (SWCObjectUtils.equals(yesOrNo, "yes")) {
                    // The cache was filled on the first pass, before the dialog was shown, by
                    // validatePrePayScheduleStatus in this same page.
                    String pageCacheInfo = getView().getPageCache().get(PAGE_CACHE_PRESCHEDULE_INFO);
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> cacheMapInfo = (List<Map<String, String>>)SerializationUtils.fromJsonString(pageCacheInfo,List.class);
                    for(Map<String,String> map : cacheMapInfo){
                        // Ids were stored as strings, so they are parsed back to Long; the set
                        // drops duplicates, including the current id.
                        payScheduleIds.add(Long.parseLong(map.get("id")));
                    }
                }

            }
            // The chosen status code picks the operation key passed to PayScheduleHelper; any
            // other code leaves payScheduleDys null, and that null is returned to the parent.
            if (PayScheduleStatusEnum.UNSTARTED.getCode().equals(markStatus)) {
                payScheduleDys = markPayScheduleStatus(payScheduleIds, "donothing_unstarted");
            } else if (PayScheduleStatusEnum.PROCESSING.getCode().equals(markStatus)) {
                payScheduleDys = markPayScheduleStatus(payScheduleIds, "donothing_processing");
            } else if (PayScheduleStatusEnum.FINISHED.getCode().equals(markStatus)) {
                payScheduleDys = markPayScheduleStatus(payScheduleIds, "donothing_finished");
            }
            // The updated schedules go back to the calling form before this form closes.
            this.getView().returnDataToParent(payScheduleDys);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // 得到用户在确认框的选择
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case CONFIRMBACK_ID:
                // A new option carries the answer; invoking OP_MARK again passes through
                // beforeDoOperation's early return and on to afterDoOperation.
                OperateOption markOperate = OperateOption.create();
                if (MessageBoxResult.Cancel.equals(result)) {
                    markOperate.setVariableValue(YES_OR_NO, "no");
                } else {
                    markOperate.setVariableValue(YES_OR_NO, "yes");
                }
                this.getView().invokeOperation(OP_MARK, markOperate);
                break;
            default:
                break;
        }
    }

    /**
     * 设置可标记选项
     */
    private void validateStatusAndSetEnable() {
        // When there is no id or no stored schedule, only a tip is shown and no option is
        // disabled.
        Long payScheduleId = getPayScheduleId();
        if (payScheduleId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("薪资日程数据丢失。", "PayScheduleStatusMarkPlugin_0",
                            "swc-hsas-formplugin", new Object[] {}));
            return;
        }
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        String selProps = "schedulestatus";
        QFilter qFilter = new QFilter("id", "=", payScheduleId);
        DynamicObject payScheduleDy = paySchHelper.queryOne(selProps, qFilter.toArray());
        if (payScheduleDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("薪资日程数据丢失。",
                    "PayScheduleStatusMarkPlugin_0", "swc-hsas-formplugin", new Object[] {}));
            return;
        }
        // Each branch disables the option for the current status; overdue leaves only finished
        // open, and any other status, unstarted included, disables only unstarted.
        String scheduleStatus = payScheduleDy.getString("schedulestatus");
        // 已过时已完成，什么都不能标记了
        if (PayScheduleStatusEnum.OVERDUE_FINISHED.getCode().equals(scheduleStatus)) {
            this.getView().setEnable(Boolean.FALSE, KEY_UNSTARTED, KEY_PROCESSING, KEY_FINISHED);
        } else if (PayScheduleStatusEnum.PROCESSING.getCode().equals(scheduleStatus)) {
            this.getView().setEnable(Boolean.FALSE, KEY_PROCESSING);
        } else if (PayScheduleStatusEnum.FINISHED.getCode().equals(scheduleStatus)) {
            this.getView().setEnable(Boolean.FALSE, KEY_FINISHED);
        } else if (PayScheduleStatusEnum.OVERDUE.getCode().equals(scheduleStatus)) {
            this.getView().setEnable(Boolean.FALSE, KEY_UNSTARTED, KEY_PROCESSING);
        } else {
            this.getView().setEnable(Boolean.FALSE, KEY_UNSTARTED);
        }
    }

    /**
     * 检验前序业务日程的状态 若选择已完成的标准时，需要校验前序业务日程是否已完成，前序业务日程的状态为未开始\进行中\已过时未完成时进行提示，
     */
    private List<Map<String,String>> validatePrePayScheduleStatus() {
        Long payScheduleId = getPayScheduleId();
        if (payScheduleId == null) {
            // Returning null here, and in the lookup failures below, lets the caller continue the
            // operation without any predecessor check.
            return null;
        }
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        String selProps = "payschtpl,calperiod,prepaybizaction,schedulestatus";
        QFilter qFilter = new QFilter("id", "=", payScheduleId);
        DynamicObject payScheduleDy = paySchHelper.queryOne(selProps, qFilter.toArray());
        if (payScheduleDy == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("薪资日程数据丢失。", "PayScheduleStatusMarkPlugin_0", "swc-hsas-formplugin", new Object[] {}));
            return null;
        }
        SWCDataServiceHelper paySchTplHelper = new SWCDataServiceHelper("hsas_payscheduletpl");
        selProps = "entryentity,paybizaction,prepaybizaction";
        // The template id is used both to load the template entries and to limit the later
        // schedule query to the same template.
        long paySchTplId = payScheduleDy.getLong("payschtpl.id");
        QFilter filter = new QFilter("id", "=", paySchTplId);
        DynamicObject payScheduleTplDy = paySchTplHelper.queryOne(selProps, filter.toArray());
        if (payScheduleTplDy == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("薪资日程模板数据丢失。", "PayScheduleStatusMarkPlugin_1", "swc-hsas-formplugin", new Object[] {}));
            return null;
        }
        // Direct predecessor business actions of this schedule, read from the multi-select field
        // through fbasedataid_id.
        DynamicObjectCollection prePayBizActions = payScheduleDy.getDynamicObjectCollection("prepaybizaction");
        Set<Long> curPreIds = new HashSet<>(16);
        for (DynamicObject prePayBizAction : prePayBizActions) {
            curPreIds.add(prePayBizAction.getLong("fbasedataid_id"));
        }
        // 前序仅为该固定业务动作时，不用检查前序日程的状态
        if(curPreIds.size() == 1 && curPreIds.contains(1139088596750377984L)){
            return null;
        }
        DynamicObjectCollection dyColl = payScheduleTplDy.getDynamicObjectCollection("entryentity");
        Set<Long> allPreIds = new HashSet<>(16);
        // allPreIds starts with the direct predecessors, and setAllPreMap adds the indirect ones
        // found in the template entries.
        allPreIds.addAll(curPreIds);
        setAllPreMap(getEntryPreMap(dyColl), curPreIds, allPreIds);

        // Candidate schedules share this schedule's calculation period and template, and carry any
        // of the collected business actions.
        QFilter actFilter  = new QFilter("paybizaction", "in", allPreIds);
        QFilter periodFilter  = new QFilter("calperiod", "=", payScheduleDy.getLong("calperiod.id"));
        QFilter tplFilter  = new QFilter("payschtpl", "=", paySchTplId);

        selProps = "id,name,startdate,enddate,schedulestatus";
        DynamicObject[] payScheduleDys = paySchHelper.query(selProps,new QFilter[]{actFilter,periodFilter,tplFilter});
        List<Map<String, String>> cacheMapInfo = new ArrayList<>(payScheduleDys.length);
        Map<String, String> map;
        for (DynamicObject dyObj : payScheduleDys) {
            String scheduleStatus = dyObj.getString("schedulestatus");
            // 任意一个前序业务日程未完成的，即需要提示
            if (!(PayScheduleStatusEnum.FINISHED.getCode().equals(scheduleStatus)
                    || PayScheduleStatusEnum.OVERDUE_FINISHED.getCode().equals(scheduleStatus))) {
                // Keeps the id for marking and the fields shown in the dialog; dates are formatted
                // by the settings of the hsas_payschedule fields.
                map = new HashMap<>(16);
                map.put("id",dyObj.getString("id"));
                map.put("name",dyObj.getString("name"));
                map.put("startdate", HRInteDateTimeUtil.formatDate("hsas_payschedule","startdate",dyObj.getDate("startdate")));
                map.put("enddate", HRInteDateTimeUtil.formatDate("hsas_payschedule","enddate",dyObj.getDate("enddate")));
                cacheMapInfo.add(map);
            }
        }
        // Cached even when empty; afterDoOperation reads it only after a yes answer.
        getView().getPageCache().put(PAGE_CACHE_PRESCHEDULE_INFO, SerializationUtils.toJsonString(cacheMapInfo));
        return cacheMapInfo;
    }


    /**
     * Reloads the given schedules with the fields the status helper needs, applies markOp through
     * PayScheduleHelper, saves them in one call and returns them; ids that match no row are left
     * out of the result.
     */
    private DynamicObject[] markPayScheduleStatus(Set<Long> payScheduleIds, String markOp) {
        SWCDataServiceHelper paySchHelper = new SWCDataServiceHelper("hsas_payschedule");
        String selProps = "id,schedulestatus,markuser,finishtime";
        QFilter qFilter = new QFilter("id", "in", payScheduleIds);
        DynamicObject[] payScheduleDys = paySchHelper.query(selProps, qFilter.toArray());
        PayScheduleHelper.markPayScheduleStatus(markOp, payScheduleDys);
        paySchHelper.save(payScheduleDys);
        return payScheduleDys;
    }

    /**
     * 获取单据体内标准映射的映射前序标准
     * 
     * @param dyColl 单据体
     * @return 单据体内标准映射的映射前序标准
     */
    private Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        // 前序节点
        final String prePayBizActions = "prepaybizaction";
        // Maps each entry's business action id to its direct predecessor ids; if two entries share
        // an action id, the later entry's list replaces the earlier one.
        Map<Long, List<Long>> nodeMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> prePayTasks = new ArrayList<>(10);
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection(prePayBizActions);
            for (DynamicObject prepaybizaction : mulBaseData) {
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
            nodeMap.put(dyObj.getLong("paybizaction.id"), prePayTasks);
        }
        return nodeMap;
    }

    /**
     * 递归获取前序的所有前序节点
     * 
     * @param preMap 前序控制
     * @param curSet 当前需要处理的节点
     * @param preSet 保存的所有前序
     */
    private void setAllPreMap(Map<Long, List<Long>> preMap, Set<Long> curSet, Set<Long> preSet) {
        // Walks predecessors one level at a time. Example: with entries C→[B], B→[A], A→[] and
        // curSet {C}, the first call adds B and recurses on {B}. The second call adds A and
        // recurses on {A}. The third call finds nothing and stops, so preSet grows from {C} to {C,
        // B, A}.
        Set<Long> prePayBizActionIds = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : preMap.entrySet()) {
            if (curSet.contains(entry.getKey())) {
                List<Long> preIds = entry.getValue();
                // 记录这些前序
                preSet.addAll(preIds);
                for (Long preId : preIds) {
                    // Ids already in the current level are not queued again, so an entry that
                    // lists itself does not recurse.
                    if (!curSet.contains(preId)) {
                        prePayBizActionIds.add(preId);
                    }
                }
            }
        }
        // Recursion ends when a level yields no ids outside the current level.
        if (prePayBizActionIds.isEmpty()) {
            return;
        }
        setAllPreMap(preMap, prePayBizActionIds, preSet);
    }

    private Long getPayScheduleId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom parameter is cast to String; a missing or blank value gives null, and other
        // non-numeric text makes parseLong throw NumberFormatException.
        String payScheduleIdStr =
                (String) formShowParameter.getCustomParam("payScheduleId");
        if (SWCObjectUtils.isEmpty(payScheduleIdStr)) {
            return null;
        }
        return Long.parseLong(payScheduleIdStr.trim());
    }

}
