/*
 * Mutable holder pairing one pay-detail record with the chosen personal bank card id, the chosen
 * bank id and the matched pay rule; each field starts null and is set and read only through plain
 * accessors.
 */
package kd.swc.hsas.business.assignbankcard;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一条待补充银行卡的发放明细：所选银行卡、开户行和匹配的发放规则
 */
public class AssignBankCardDTO {

    private DynamicObject payDetail;
    private Long chosenPerBankCard;
    private Long chosenBankId;
    private DynamicObject payRule;

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }

    public Long getChosenBankId() {
        return chosenBankId;
    }

    public void setChosenBankId(Long chosenBankId) {
        this.chosenBankId = chosenBankId;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public void setPayRule(DynamicObject payRule) {
        this.payRule = payRule;
    }
}
