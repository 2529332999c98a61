/*
 * Sorts pay-detail DTOs that are waiting for a bank card into two lists: those that need a manual
 * choice and those to be matched by pay rule. The getters return the live lists, so callers such
 * as MatchBankCardByRuleService move entries between them in place.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.List;

/**
 * 待补充银行卡的发放明细分类：需手工指定的、可按规则匹配的
 */
public class AssignBankCardType {

    private final List<AssignBankCardDTO> detailNeedManuallyAssign = new ArrayList<>(10);
    private final List<AssignBankCardDTO> detailCardMatchByRule = new ArrayList<>(10);

    public void addDetailNeedManuallyAssign(AssignBankCardDTO dto) {
        detailNeedManuallyAssign.add(dto);
    }

    public void addDetailCardMatchByRule(AssignBankCardDTO dto) {
        detailCardMatchByRule.add(dto);
    }

    public List<AssignBankCardDTO> getDetailNeedManuallyAssign() {
        return detailNeedManuallyAssign;
    }

    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }
}
