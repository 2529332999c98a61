/*
 * Matches rule-based pay details to one of the person's bank cards whose purpose equals the pay
 * rule's card purpose. For each DTO in the rule list, it queries the person's current, undeleted
 * cards and takes the first card with a matching purpose. It records that card and its bank on the
 * DTO, and moves DTOs with no match to the manual list. Matched details are then saved through
 * AssignBankCardHelper.setBankCardForBatchDetail, and the same AssignBankCardType object is
 * returned after these changes.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按发放规则匹配银行卡：取员工当前有效的、卡用途为规则所定用途的银行卡；匹配不到的明细改为手工指定
 */
public class MatchBankCardByRuleService {

    /**
     * Shared with the caller: matchBankCardByRule changes both of its lists.
     */
    private final AssignBankCardType assignBankCardType;

    public MatchBankCardByRuleService(AssignBankCardType assignBankCardType) {
        this.assignBankCardType = assignBankCardType;
    }

    public AssignBankCardType matchBankCardByRule() {
        SWCDataServiceHelper cardHelper = new SWCDataServiceHelper("hrpi_perbankcard");
        List<AssignBankCardDTO> matched = new ArrayList<>(10);
        for (AssignBankCardDTO dto : assignBankCardType.getDetailCardMatchByRule()) {
            long personId = dto.getPayDetail().getLong("salaryfilehis.person.id");
            long purposeId = dto.getPayRule().getLong("cardpurpose.id");
            QFilter filter = new QFilter("person.id", "=", personId);
            filter.and("iscurrentversion", "=", "1");
            filter.and("isdelete", "=", "0");
            DynamicObject card = null;
            // The card == null test keeps the first match in query order. Later cards and purposes
            // are still looped over but never replace it.
            for (DynamicObject personCard : cardHelper.query(new QFilter[] {filter})) {
                for (DynamicObject purpose : personCard.getDynamicObjectCollection("cardpurpose")) {
                    if (card == null && purpose.getLong("fbasedataid.id") == purposeId) {
                        card = personCard;
                    }
                }
            }
            if (card == null) {
                // The manual list is a different list from the one being iterated, so adding to it
                // here does not disturb the loop.
                assignBankCardType.addDetailNeedManuallyAssign(dto);
                continue;
            }
            // The card's sourcevid, not its id, is stored as the chosen card.
            dto.setChosenPerBankCard(card.getLong("sourcevid"));
            dto.setChosenBankId(card.getLong("bankdeposit.id"));
            matched.add(dto);
        }
        // Removes from the rule list every DTO that is not in matched, that is, those just moved
        // to the manual list.
        assignBankCardType.getDetailCardMatchByRule().retainAll(matched);
        if (!matched.isEmpty()) {
            AssignBankCardHelper.setBankCardForBatchDetail(matched);
        }
        return assignBankCardType;
    }
}
