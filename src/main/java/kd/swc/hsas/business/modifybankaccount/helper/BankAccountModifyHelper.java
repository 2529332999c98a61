/*
 * Static helpers for changing the bank card on pay details. A filter event holds per-field
 * conditions, which getPayStateFilter combines. queryValidPkIdList applies that combined filter
 * together with fixed rules to find eligible pay details. Other methods look up related bills,
 * current contact records, card info and enabled message templates. generateBankAccountModifyBill
 * saves one bill per caller-supplied group and links each pay detail to its bill, reading card
 * choices from the page cache.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.HashMap;
import java.util.List;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 发放明细银行卡变更帮助类
 */
public class BankAccountModifyHelper {

    private static final String PAY_DETAIL = "hsas_paydetail";

    private static final String MODIFY_BILL = "hsas_acctmodifybill";

    private static final Log logger = LogFactory.getLog(BankAccountModifyHelper.class);

    /**
     * 银行卡变更的发放明细条件：付款状态为待付款、停缓发状态为空或已解除（可由扩展改变）
     */
    public static BankAccountModifyFilterEvent beforeBankAccountModifyFilterEvent() {
        Map<String, QFilter> fieldFilterMap = new HashMap<>(4);
        QFilter payStateFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        // The single-space value stands for an empty hold status, alongside the release and to-pay
        // codes.
        QFilter onHoldFilter = new QFilter("onholdstatus", "in",
            new String[] {" ", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode())});
        // Filters are keyed by property name, so an extension can replace or remove the condition
        // for one field through the event's map.
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(onHoldFilter.getProperty(), onHoldFilter);
        return new BankAccountModifyFilterEvent(fieldFilterMap);
    }

    /**
     * 可变更银行卡的发放明细：满足事件条件，需要银行卡，未废弃，未关联变更单或变更单审批不通过
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> payDetailIds, BankAccountModifyFilterEvent filterEvent) {
        QFilter filter = new QFilter("id", "in", payDetailIds);
        QFilter stateFilter = getPayStateFilter(filterEvent);
        // A missing or empty event map gives null here, which drops the state conditions but keeps
        // the fixed rules below.
        if (stateFilter != null) {
            filter.and(stateFilter);
        }
        filter.and("ismustbankcard", "=", Boolean.TRUE);
        filter.and("abandonedstatus", "!=", Boolean.TRUE);
        // The three alternatives are or'ed into one group, which is then and'ed with the rest, so
        // a detail passes when any one of them holds.
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or(new QFilter("acctmodifybill", "is null", null));
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "D"));
        filter.and(modifyBillFilter);
        return new SWCDataServiceHelper(PAY_DETAIL).query("id", new QFilter[] {filter});
    }

    /**
     * 事件中各字段条件之积；payFailEffect时付款失败的明细也可变更
     */
    public static QFilter getPayStateFilter(BankAccountModifyFilterEvent filterEvent) {
        if (filterEvent == null || filterEvent.getFieldFilterMap() == null || filterEvent.getFieldFilterMap().isEmpty()) {
            return null;
        }
        QFilter stateFilter = null;
        for (QFilter fieldFilter : filterEvent.getFieldFilterMap().values()) {
            // The first filter is copied so the event's own QFilter is not the one extended. Later
            // filters are and'ed onto that copy.
            stateFilter = stateFilter == null ? fieldFilter.copy() : stateFilter.and(fieldFilter);
        }
        // stateFilter is non-null here because the map was checked to be non-empty above.
        if (filterEvent.isPayFailEffect()) {
            stateFilter.or(new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode()));
        }
        return stateFilter;
    }

    /**
     * 银行卡变更通知的消息模板数
     */
    public static int queryMsgTmplCount() {
        return new SWCDataServiceHelper("hsas_acctmodifymsg").count(new QFilter[] {new QFilter("enable", "=", "1")});
    }

    /**
     * 含给定发放明细的银行卡变更单id
     */
    public static DynamicObjectCollection getBankAccountBillPkIdList(Set<Long> payDetailIds) {
        return new SWCDataServiceHelper("hsas_acctmodifybill").queryOriginalCollection("id",
            new QFilter[] {new QFilter("entryentity.paydetail.id", "in", payDetailIds)});
    }

    /**
     * 人员当前的联系方式：人员id -> 联系方式id（hrpi_percontact）
     */
    public static Map<Long, Long> getPerContactMapByPersonIds(List<Long> personIds) {
        // Only current-version contacts are read. If a person has several, the last one read
        // overwrites the map entry, and persons with none are absent.
        Map<Long, Long> contactMap = new HashMap<>(personIds.size());
        QFilter filter = new QFilter("person.id", "in", personIds);
        filter.and("iscurrentversion", "=", "1");
        for (DynamicObject contact : new SWCDataServiceHelper("hrpi_percontact").query("id,person.id", new QFilter[] {filter})) {
            contactMap.put(contact.getLong("person.id"), contact.getLong("id"));
        }
        return contactMap;
    }

    /**
     * 发放明细及其档案、银行卡信息
     */
    public static DynamicObject[] getPayDetailInfoArr(Set<Long> payDetailIds) {
        // The result is ordered by id.
        return new SWCDataServiceHelper(PAY_DETAIL).query("id,salaryfilehis,perbankcard", new QFilter[] {new QFilter("id", "in", payDetailIds)}, "id");
    }

    /**
     * 按变更方式、处理人分组生成银行卡变更单：直接变更（方式3）审核通过并带上页面缓存中更正后的银行卡，其余提交给员工或处理人；
     * 发放明细关联生成的变更单。成功返回null，保存失败返回"system error"
     */
    public static String generateBankAccountModifyBill(Map<String, Map<String, List<DynamicObject>>> entityGroup, IPageCache pageCache) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper(MODIFY_BILL);
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper(PAY_DETAIL);
        try {
            for (Map<String, List<DynamicObject>> auditorGroup : entityGroup.values()) {
                for (List<DynamicObject> rows : auditorGroup.values()) {
                    DynamicObject bill = billHelper.generateEmptyDynamicObject();
                    // The first row decides the way and auditor of the whole bill, so the caller's
                    // grouping must put rows that share both into one list. An empty list throws
                    // here and is reported as system error.
                    String modifyWay = rows.get(0).getString("acctmodifyway");
                    bill.set("billno", CodeRuleHelper.getNumber(bill, null));
                    bill.set("acctmodifyway", modifyWay);
                    bill.set("auditor", rows.get(0).get("auditor"));
                    // Way 3 gets status E and every other way gets B.
                    bill.set("billstatus", "3".equals(modifyWay) ? "E" : "B");
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : rows) {
                        DynamicObject entry = entries.addNew();
                        for (String key : new String[] {"paydetail", "salaryfilehis", "percontact"}) {
                            entry.set(key, row.get(key));
                        }
                        // Page cache entries keyed first or last plus the pay detail id hold JSON
                        // with a perbankcard id. The first entry's card becomes perbankcard,
                        // falling back to the row's own card. The last entry's card becomes
                        // modifyperbankcard, which stays unset if there is no last entry.
                        String lastBankInfo = pageCache.get("last" + row.getLong("paydetail.id"));
                        JSONObject first = JSON.parseObject(pageCache.get("first" + row.getLong("paydetail.id")));
                        entry.set("perbankcard", first == null ? row.get("perbankcard") : new SWCDataServiceHelper("hsas_perbankcard").queryOne(first.get("perbankcard")));
                        if (lastBankInfo != null) {
                            entry.set("modifyperbankcard", new SWCDataServiceHelper("hsas_perbankcard").queryOne(JSON.parseObject(lastBankInfo).get("perbankcard")));
                        }
                    }
                    // Each bill is saved before its pay details are linked, so the link can use
                    // the new id.
                    Object billId = billHelper.saveOne(bill);
                    for (DynamicObject row : rows) {
                        DynamicObject payDetail = payDetailHelper.queryOne(row.getLong("paydetail.id"));
                        // The saved bill is read again by its id for every row.
                        payDetail.set("acctmodifybill", billHelper.queryOne(billId));
                        payDetailHelper.updateOne(payDetail);
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.error("BankAccountModifyHelper.generateBankAccountModifyBill: ", e);
            return "system error";
        }
        return null;
    }
}
