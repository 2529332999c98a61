/*
 * Selects pay details that can still receive a bank card, and writes the chosen cards and deposit
 * banks back onto them. findDetailAbleToAssign builds one combined filter on hsas_paydetail and
 * runs a single query. setBankCardForBatchDetail reloads each detail by id, sets its card and bank
 * references from the DTO, and saves all of them in one update call. It expects DTOs whose chosen
 * card id and bank id are already filled, which MatchBankCardByRuleService does before calling it.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 补充银行卡帮助类
 */
public class AssignBankCardHelper {

    private static final String PAY_DETAIL = "hsas_paydetail";

    /**
     * 可补充银行卡的发放明细：需要但未维护银行卡，停缓发状态为空或解除，未关联银行卡变更单或变更单审批不通过，未废弃
     */
    public static DynamicObject[] findDetailAbleToAssign(List<Long> payDetailIds) {
        QFilter filter = new QFilter("id", "in", payDetailIds);
        filter.and("ismustbankcard", "=", Boolean.TRUE);
        // A missing card may be stored as 0 or as null, so both are matched. The OR group is ANDed
        // in as one unit, so it narrows the id filter instead of widening it.
        QFilter cardFilter = new QFilter("perbankcard", "=", 0L);
        cardFilter.or(new QFilter("perbankcard", "is null", null));
        filter.and(cardFilter);
        // A single-space string stands for a blank hold status and is listed next to the release
        // and to-pay codes.
        filter.and("onholdstatus", "in", Arrays.asList(" ", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode())));
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        modifyBillFilter.or(new QFilter("acctmodifybill", "is null", null));
        // Details whose linked account change bill has billstatus D also qualify.
        modifyBillFilter.or(new QFilter("acctmodifybill.billstatus", "=", "D"));
        filter.and(modifyBillFilter);
        filter.and("abandonedstatus", "!=", Boolean.TRUE);
        return new SWCDataServiceHelper(PAY_DETAIL).query(new QFilter[] {filter});
    }

    /**
     * 为发放明细写入所选银行卡和开户行
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> dtoList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAY_DETAIL);
        SWCDataServiceHelper cardHelper = new SWCDataServiceHelper("hsas_perbankcard");
        SWCDataServiceHelper bankHelper = new SWCDataServiceHelper("bd_finorginfo");
        // The array keeps DTO order, so slot i always pairs with dtoList.get(i). An empty list
        // leads to an update of an empty array.
        DynamicObject[] details = new DynamicObject[dtoList.size()];
        for (int i = 0; i < dtoList.size(); i++) {
            AssignBankCardDTO dto = dtoList.get(i);
            // Each detail is queried fresh by id, so the saved object starts from the stored row
            // rather than from the DTO's copy.
            DynamicObject detail = helper.queryOne(dto.getPayDetail().getLong("id"));
            detail.set("perbankcard", cardHelper.queryOne(dto.getChosenPerBankCard()));
            detail.set("agentpaybank", bankHelper.queryOne(dto.getChosenBankId()));
            details[i] = detail;
        }
        helper.update(details);
    }
}
