/*
 * Turns the operation's pay details into agency pay bills inside the transaction. Details are
 * grouped by a key, and each group becomes one new bill with one entry per detail. Each bill is
 * saved and read back, and then its details are linked to it and marked generated in one batch
 * update. The saved bill ids go into a set held in the page's AppCache, which keeps growing across
 * runs on the same page id.
 */
package kd.swc.hsas.opplugin.paydetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细生成代发单（donothing_createagency）：符合条件的明细按算发薪管理组织、薪资核算组（选择按币别拆分时再按收款币别）
 * 生成代发单，明细回写代发单及代发状态；生成的代发单id记入页面的AppCache（billIdSet），由列表插件展示结果
 */
public class PayDetailCreateAgencyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayDetailCreateAgencyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean isSplitCur = Boolean.parseBoolean(getOption().getVariableValue("isSplitCur", "false"));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : e.getDataEntities()) {
            // Key example: org 10, payroll group 20 and currency 3 give "10_20_3" when isSplitCur
            // is true and "10_20" otherwise, so details that differ only in currency share a bill
            // unless the option is set.
            String key = detail.getLong("org.id") + "_" + detail.getLong("payrollgroup.id")
                + (isSplitCur ? "_" + detail.getLong("paycurrency.id") : "");
            // LinkedHashMap keeps the groups in the order their first detail arrives, and bills
            // are created in that order.
            groups.computeIfAbsent(key, k -> new ArrayList<>(10)).add(detail);
        }
        IAppCache cache = AppCache.get(getOption().getVariableValue("pageid", ""));
        @SuppressWarnings("unchecked")
        Set<String> billIdSet = cache.get("billIdSet", Set.class);
        // The set is absent on a page's first run, so a new one is made; later runs on the same
        // page add to the ids already stored.
        if (billIdSet == null) {
            billIdSet = new HashSet<>(16);
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (List<DynamicObject> details : groups.values()) {
            // Every detail in a group shares org and payroll group through its key, so the first
            // detail can supply them for the whole bill.
            DynamicObject first = details.get(0);
            DynamicObject bill = billHelper.generateEmptyDynamicObject();
            bill.set("org", first.get("org"));
            bill.set("payrollgrp", first.get("payrollgroup"));
            bill.set("billno", CodeRuleHelper.getNumber(bill, null));
            bill.set("creator", userId);
            bill.set("createtime", now);
            bill.set("auditstatus", "A");
            bill.set("totalcount", details.size());
            bill.set("unpaycount", details.size());
            bill.set("paidcount", 0);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                DynamicObject entry = entries.addNew();
                entry.set("paydetail", detail);
                entry.set("salaryfilehis", detail.get("salaryfilehis"));
                entry.set("paysubjectv", detail.get("paysubjecthis"));
                entry.set("agentpayorg", getDefaultPayer(detail.getDynamicObject("paysubjecthis")));
                entry.set("operator", userId);
                entry.set("operatedate", now);
                entry.set("payrollgroup", detail.get("payrollgroup"));
                entry.set("paystate", "0");
                entry.set("perbankcardv", detail.get("perbankcard"));
                entry.set("paytype", detail.get("paytype"));
            }
            // The bill is read back after saving so that the details are linked to the stored
            // object with its assigned id.
            Object billId = billHelper.saveOne(bill);
            DynamicObject savedBill = billHelper.queryOne(billId);
            for (DynamicObject detail : details) {
                detail.set("agencypaybill", savedBill);
                detail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
            }
            // All details of the group are written in one update, after their bill exists, so the
            // link always points to a saved bill.
            detailHelper.update(details.toArray(new DynamicObject[0]));
            billIdSet.add(String.valueOf(billId));
        }
        // The set is put back only after every group is done, so a set created in this run reaches
        // the cache; if a group throws first, no ids from this run are stored.
        cache.put("billIdSet", billIdSet);
    }

    /**
     * 发放主体的默认付款方，没有时为0
     */
    private static long getDefaultPayer(DynamicObject paySubjectHis) {
        // Scans the subject's payorgent entries in order and returns the agent pay org of the
        // first entry flagged isdefault, so the earliest flagged entry wins when several are
        // flagged; a null subject also gives 0.
        if (paySubjectHis == null) {
            return 0L;
        }
        for (DynamicObject ent : paySubjectHis.getDynamicObjectCollection("payorgent")) {
            if (ent.getBoolean("isdefault")) {
                return ent.getLong("agentpayorg.id");
            }
        }
        return 0L;
    }
}
