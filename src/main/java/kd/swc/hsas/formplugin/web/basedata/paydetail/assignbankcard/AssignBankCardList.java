/*
 * Handles the list page's "assignbankcard" operation, which fills in bank cards for the selected
 * pay detail rows. After a permission check, it loads the selected details that can still take a
 * card. It then splits them into two groups: details that need a manual choice, and details whose
 * pay rule history version is still the source of the current audited, enabled account config.
 * MatchBankCardByRuleService processes the rule group, and a notification reports the counts. When
 * any detail is left for manual choice, the hsas_assignbankcard form opens modally, and its close
 * callback refreshes the list and reports the success and failure counts it returns.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.assignbankcard.AssignBankCardDTO;
import kd.swc.hsas.business.assignbankcard.AssignBankCardHelper;
import kd.swc.hsas.business.assignbankcard.AssignBankCardType;
import kd.swc.hsas.business.assignbankcard.MatchBankCardByRuleService;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class AssignBankCardList extends SWCDataBaseList implements AssignBankCardConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class handles the event first; only the "assignbankcard" key gets custom
        // handling here.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "assignbankcard":
                assignBankCard();
                // Cancelling stops the framework's standard operation from running after the
                // custom handling has already done the work.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    private void assignBankCard() {
        long userId = RequestContext.get().getCurrUserId();
        // The check runs before any data query, so a user without the right gets only the error
        // and nothing is read or changed.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_paydetail", "2GIBYCJDRF+T");
        if (!permFlag) {
            getView().showErrorNotification(ResManager.loadKDString("您没有“发放明细”的“补充银行卡”权限。", "AssignBankCardList_1", "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        List<AssignBankCardDTO> AssignBankCardDTOLists = findPayDetailAbleToAssign();
        // An empty list means none of the selected rows passed the helper's filter; the message
        // lists the conditions a row must meet.
        if (AssignBankCardDTOLists.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("银行卡补充失败。请确保明细具有权限，并同时满足以下条件：" +
                    "①银行卡未维护；" +
                    "②停缓发状态为空或解除；" +
                    "③银行卡变更状态为空或审批不通过；" +
                    "④未废弃。", "AssignBankCardList_0", "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        // Classification must come first, because the rule service is built with the already split
        // groups and works on the rule-matchable one.
        AssignBankCardType assignBankCardType = classifyDetailByManualOrNot(AssignBankCardDTOLists);
        MatchBankCardByRuleService matchBankCardByRuleService = new MatchBankCardByRuleService(assignBankCardType);
        // The service's returned value replaces the local one, so the counts and the form below
        // use its result.
        assignBankCardType = matchBankCardByRuleService.matchBankCardByRule();
        // True exactly when at least one detail still needs a manual card.
        boolean needOpen = countPayDetailMatchOrManualAssign(assignBankCardType);
        if (needOpen) {
            openAssignBankCardF7(assignBankCardType);
        }

    }


    /**
     * 查询可以指定银行卡的发放明细
     * 存入DTO中，返回指定明细DTO的List
     *
     * @return List<AssignBankCardDTO>
     */
    private List<AssignBankCardDTO> findPayDetailAbleToAssign() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        //查询选中的明细id
        Object[] payDetailIds = selectedRows.getPrimaryKeyValues();
        // Primary keys are turned into Long through their string form, so a key whose text is not
        // numeric would throw NumberFormatException.
        List<Long> payDetailIdList = Arrays.stream(payDetailIds).map(payDetailId -> Long.parseLong(String.valueOf(payDetailId)))
                .collect(Collectors.toList());
        // Only rows that meet the assignable conditions come back, so this array can be shorter
        // than the selection or empty.
        DynamicObject[] paydetailResults = AssignBankCardHelper.findDetailAbleToAssign(payDetailIdList);
        List<DynamicObject> paydetailResultsList = Arrays.asList(paydetailResults);
        List<AssignBankCardDTO> AssignBankCardDTOLists = Lists.newArrayListWithCapacity(10);
        //放进AssignBankCardDTO中
        paydetailResultsList.forEach(paydetailResult -> {
            // Each DTO starts with just the pay detail; the pay rule is set later only for details
            // that can be matched by rule.
            AssignBankCardDTO assignBankCardDTO = new AssignBankCardDTO();
            assignBankCardDTO.setPayDetail(paydetailResult);
            AssignBankCardDTOLists.add(assignBankCardDTO);
        });
        return AssignBankCardDTOLists;
    }


    /**
     * 将发放明细分类：①按规则匹配②需要手动指定银行卡两类
     *
     * @param AssignBankCardDTOLists 所有的发放明细（已筛选过可指定的）
     * @return assignBankCardType 可指定的发放明细，已分类好
     */
    private AssignBankCardType classifyDetailByManualOrNot(List<AssignBankCardDTO> AssignBankCardDTOLists) {
        AssignBankCardType assignBankCardType = new AssignBankCardType();
        List<AssignBankCardDTO> notManualDTOList = Lists.newArrayListWithCapacity(10);
        List<Long> ruleHisIds = Lists.newArrayListWithCapacity(10);
        ArrayList<Long> boIds = Lists.newArrayListWithCapacity(10);
        //根据是否手动划分明细到两个list中
        for (AssignBankCardDTO assignBankCardDTO : AssignBankCardDTOLists) {
            DynamicObject paydetail = assignBankCardDTO.getPayDetail();
            Boolean isManually = paydetail.getBoolean("paysettinghis.ismanuallymodify");
            // Details flagged as manually modified go straight to the manual group, with no rule
            // lookup.
            if (isManually) {
                assignBankCardType.addDetailNeedManuallyAssign(assignBankCardDTO);
            } else {
                // Rule history ids are collected so that all versions can be resolved in one batch
                // query below.
                Long paySettingRuleHisID = paydetail.getLong("paysettinghis.payrule.id");
                ruleHisIds.add(paySettingRuleHisID);
                notManualDTOList.add(assignBankCardDTO);
            }
        }
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        //baseDataId映射,ruleHisCurrentMap <id，boid>
        QFilter boidFilter = new QFilter("id", "in", ruleHisIds);
        // Maps each rule history id to its base data id (boid); for example, history 501 with boid
        // 100 gives {501: 100}.
        final DynamicObject[] currentVersionQuerys = ruleHelper.query("id,boid", new QFilter[]{boidFilter});
        HashMap<Long, Long> ruleHisCurrentMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(currentVersionQuerys).forEach(currentVersionQuery -> {
            Long Id = currentVersionQuery.getLong("id");
            Long boId = currentVersionQuery.getLong("boid");
            boIds.add(boId);
            ruleHisCurrentMap.put(Id, boId);
        });

        //sourceId映射,currentSourceMap <id，sourcevid>
        QFilter sourceFilter = new QFilter("id", "in", boIds);
        // Only current records with status C and enable 1 are kept, so a disabled or unaudited
        // config leaves no entry and its details fall to manual.
        sourceFilter.and(new QFilter("status", "=", "C"));
        sourceFilter.and(new QFilter("enable", "=", "1"));
        String payCfgSelectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_payaccountcfg");
        final DynamicObject[] sourceQuerys = ruleHelper.query(payCfgSelectProperties,
                new QFilter[]{sourceFilter});
        HashMap<Long, Long> currentSourceMap = Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, DynamicObject> currentQueryMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(sourceQuerys).forEach(sourceQuery -> {
            // sourcevid is the history version the current record was built from, which lets the
            // code tell whether a detail's version is still current.
            Long sourceVId = sourceQuery.getLong("sourcevid");
            Long Id = sourceQuery.getLong("id");
            currentSourceMap.put(Id, sourceVId);
            currentQueryMap.put(Id, sourceQuery);
        });

        //规则版本仍为当前生效版本的按规则匹配，否则需手动指定
        notManualDTOList.forEach(notManualDTO -> {
            DynamicObject paydetail1 = notManualDTO.getPayDetail();
            Long ruleHisId = paydetail1.getLong("paysettinghis.payrule.id");
            Long ruleCurrentId = ruleHisCurrentMap.get(ruleHisId);
            Long sourcevid = currentSourceMap.get(ruleCurrentId);
            // For example, detail -> history 501 -> boid 100 -> sourcevid 501 matches, so the
            // detail goes by rule. If sourcevid were 502, or boid 100 were filtered out, the
            // lookups would give a mismatch or null and the detail would go to manual.
            if (ruleHisId == null || !ruleHisId.equals(sourcevid)) {
                assignBankCardType.addDetailNeedManuallyAssign(notManualDTO);
            } else {
                //判断符合条件放进detailCardMatchByRule中
                DynamicObject sourceQuery = currentQueryMap.get(ruleCurrentId);
                // The current config record is attached so the rule service matches against the
                // live rule and not the history snapshot.
                notManualDTO.setPayRule(sourceQuery);
                assignBankCardType.addDetailCardMatchByRule(notManualDTO);
            }
        });
        return assignBankCardType;
    }

    /**
     * 按规则匹配银行卡明细数量、需要手动指定银行卡明细数量，并给出提示
     *
     * @param assignBankCardType 分类好的发放明细
     * @return needOpen 是否需要打开指定银行卡页面
     */
    private boolean countPayDetailMatchOrManualAssign(AssignBankCardType assignBankCardType) {
        //明细分类被分为①按规则匹配 ②需要手动指定银行卡两个list
        List<AssignBankCardDTO> detailCardMatchByRule = assignBankCardType.getDetailCardMatchByRule();
        List<AssignBankCardDTO> detailNeedManuallyAssign = assignBankCardType.getDetailNeedManuallyAssign();
        //统计他们各自的数量
        int matchCount = detailCardMatchByRule.size();
        int manualCount = detailNeedManuallyAssign.size();
        // The total counts only rows that passed the eligibility filter. For example, with 10
        // selected, 6 eligible, 4 matched and 2 manual, the tip shows 6, 2 and 4, and the other 4
        // count as excluded.
        int total = matchCount + manualCount;
        // With no manual details the work is finished here: the list refreshes, success is shown
        // and logged, and false keeps the form closed.
        if (manualCount == 0) {
            //用户选择的明细如全部符合条件直接完成,并在页面提示
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(MessageFormat.format(ResManager.loadKDString
                    ("共{0}条发放明细补充银行卡成功。", "AssignBankCardList_2", "swc-hsas-formplugin", new Object[]{}), matchCount), 5000);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("按规则匹配银行卡成功。", "AssignBankCardList_8", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "assignbankcard", "", enumBridge);
            return false;
        } else if (matchCount != 0) {
            //部分需要手动指定，给出提示后打开指定页面
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString
                    ("共{0}条发放明细符合条件，{1}条需手工指定，{2}条已按规则重新匹配银行卡，其余已为您自动排除。",
                            "AssignBankCardList_3", "swc-hsas-formplugin", new Object[]{}), total, manualCount, matchCount), 5000);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("按规则匹配银行卡成功。", "AssignBankCardList_8", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "assignbankcard", "", enumBridge);
            return true;
        } else {
            //都需要手动指定，提示后打开指定页面
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString
                    ("共{0}条发放明细符合条件，{1}条需手工指定，其余已为您自动排除。",
                            "AssignBankCardList_12", "swc-hsas-formplugin", new Object[]{}), total, manualCount), 5000);
            // This branch writes no log of its own; the log comes when the form is opened.
            return true;
        }
    }


    /**
     * 打开手动指定银行卡页面
     *
     * @param assignBankCardType 分类好的发放明细
     */
    private void openAssignBankCardF7(AssignBankCardType assignBankCardType) {
        List<AssignBankCardDTO> detailNeedManuallyAssign = assignBankCardType.getDetailNeedManuallyAssign();
        List<Long> payDetailIds = Lists.newArrayListWithExpectedSize(10);
        Map<Long, Long> payDetailSalaryFileMap = Maps.newHashMapWithExpectedSize(16);
        // Every manual detail id is passed to the form; only those with a salary file history get
        // an entry in the salary file map.
        detailNeedManuallyAssign.forEach(assignBankCardDTO -> {
            Long payDetailId = assignBankCardDTO.getPayDetail().getLong("id");
            payDetailIds.add(payDetailId);
            DynamicObject salaryFile = assignBankCardDTO.getPayDetail().getDynamicObject("salaryfilehis");
            if (salaryFile != null) {
                Long salaryFileId = salaryFile.getLong("id");
                payDetailSalaryFileMap.put(payDetailId, salaryFileId);
            }
        });
        // The form reads these two keys from its custom parameters, so the key names must match on
        // both sides.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        customParams.put("payDetailIds", payDetailIds);
        customParams.put("payDetailSalaryFileMap", payDetailSalaryFileMap);

        FormShowParameter assignBankCardShowParameter = new FormShowParameter();
        assignBankCardShowParameter.setFormId("hsas_assignbankcard");
        // Modal display, so the list waits for the form to close before the callback below runs.
        assignBankCardShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id given here is the value closedCallBack switches on to route the result.
        assignBankCardShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_assignbankcard"));
        assignBankCardShowParameter.setCustomParams(customParams);
        this.getView().showForm(assignBankCardShowParameter);
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("指定银行卡页面打开成功。", "AssignBankCardList_7", "swc-hsas-formplugin");
        // The log records that the form opened, not whether any card was assigned.
        SWCOpLogServiceHelper.addOpLog(this.getView(), "assignbankcard", "", enumBridge);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only callbacks from the assign bank card form are handled; other actions pass through
        // untouched.
        switch (actionId) {
            case "hsas_assignbankcard":
                showNotificationAndRefresh(closedCallBackEvent);
                break;
            default:
                break;
        }

    }

    private void showNotificationAndRefresh(ClosedCallBackEvent closedCallBackEvent) {
        // The form is expected to return a map of counts; the cast is unchecked.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // The refresh runs before the null check, so the list reloads even when the form closes
        // without returning data.
        this.getView().invokeOperation("refresh");
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        // Both counts must be present as Integer values; a missing key would fail when unboxed to
        // int.
        int successNum = (int) returnData.get("successNum");
        int failNum = (int) returnData.get("failNum");
        // Success is reported and logged only when nothing failed; any failure produces a tip with
        // both counts and a failure log entry.
        if (failNum == 0) {
            this.getView().showSuccessNotification(MessageFormat.format(ResManager.loadKDString
                    ("共{0}条发放明细补充银行卡成功。", "AssignBankCardList_4", "swc-hsas-formplugin", new Object[]{}), successNum), 5000);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("手动指定银行卡成功。", "AssignBankCardList_9", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "assignbankcard", "", enumBridge);
        } else {
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString
                            ("共{0}条发放明细补充银行卡成功，{1}条失败。明细需有权限且同时满足以下条件：" +
                                    "①需要但未维护银行卡；" +
                                    "②停缓发状态为空或“解”；" +
                                    "③银行卡变更状态为空或“审批不通过”；" +
                                    "④是否废弃等于否。", "AssignBankCardList_5", "swc-hsas-formplugin", new Object[]{}),
                    successNum, failNum), 5000);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("手动指定银行卡部分或全部失败。", "AssignBankCardList_10", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "assignbankcard", "", enumBridge);
        }
    }
}
