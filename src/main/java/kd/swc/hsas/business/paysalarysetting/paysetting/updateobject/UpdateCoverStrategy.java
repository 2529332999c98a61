/*
 * Rebuilds a pay setting's entry rows from a pay rule, replacing whatever rows it had.
 * strategyMethod takes the matched special rule's sub-entry or else the default rows, and drops
 * rows for salary items the payroll group does not allow. It then fills currency, payment and bank
 * card per row and reports problems through the shared ErrorResultObserver. The caller saves the
 * setting only when it returns true.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;

/**
 * 覆盖更新：按发放规则（命中的特殊规则，否则默认规则）重建发放设置的分录
 */
public class UpdateCoverStrategy {

    /**
     * Salary item mark for a row not tied to a specific salary item; such rows skip the item
     * filter and store no salary item.
     */
    private static final String OTHER = "other";

    private final ErrorResultObserver observer;

    public UpdateCoverStrategy(ErrorResultObserver observer) {
        this.observer = observer;
    }

    /**
     * @return 是否更新了发放设置；没有可用规则时为false
     */
    public boolean strategyMethod(UpdatePaySettingDTO dto) {
        DynamicObject rule = dto.getPaySettingRule();
        DynamicObject salaryFile = dto.getSalaryFile();
        if (rule == null) {
            addError(dto, UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, ErrorLevel.Error, ResManager.loadKDString(
                    "薪资档案“{0}”所属组织没有可用的发放规则，未更新发放设置。", "UpdateCoverStrategy_0", "swc-hsas-business",
                    salaryFile.getString("number")));
            return false;
        }
        DynamicObjectCollection ruleRows = rule.getDynamicObjectCollection("opentryentity");
        // A missing person range counts as -1, which keeps the default rows.
        int special = dto.getPersonRange() == null ? -1 : dto.getPersonRange().getSpecialRuleIndex();
        if (special >= 0) {
            ruleRows = rule.getDynamicObjectCollection("specialentryentity").get(special).getDynamicObjectCollection("subentryentity");
        }
        List<DynamicObject> cards = dto.getPerBankCardList();
        DynamicObject card = cards == null || cards.isEmpty() ? null : cards.get(0);
        DynamicObject paySetting = dto.getPaySetting();
        paySetting.set("payrule", rule);
        DynamicObjectCollection entry = paySetting.getDynamicObjectCollection("entryentity");
        // Old rows are cleared, so the result reflects only the rule and not earlier manual edits.
        entry.clear();
        boolean noCard = false;
        for (DynamicObject ruleRow : ruleRows) {
            String mark = ruleRow.getString("opsalaryitem");
            DynamicObject item = ruleRow.getDynamicObject("opsalaryitemdata");
            // A row is skipped only when it names a real item, the group restricts items, and that
            // item's id is not among them. With allowed items {10, 20}, a row for item 30 is
            // dropped while an "other" row stays.
            if (!OTHER.equals(mark) && item != null && dto.getSalaryItem() != null
                    && !dto.getSalaryItem().contains(item.getLong("id"))) {
                continue;
            }
            DynamicObject row = entry.addNew();
            // Read after addNew, so sequence numbers start at 1 and stay consecutive over the rows
            // that are kept.
            row.set("seq", entry.size());
            row.set("salaryitemmark", mark);
            row.set("salaryitem", OTHER.equals(mark) ? null : item);
            row.set("salaryitemshow", item == null ? mark : item.getString("name"));
            row.set("currency", currencyOf(ruleRow, card, dto.getCalCurrency()));
            row.set("paymentway", ruleRow.getString("oppaymentway"));
            row.set("payrate", ruleRow.get("oppayscale"));
            row.set("payamount", ruleRow.get("oppayamount"));
            row.set("paysubject", ruleRow.getDynamicObject("oppaysubject"));
            DynamicObject payType = ruleRow.getDynamicObject("oppaytype");
            row.set("paytype", payType);
            // Only pay types whose pay category id is in NEEDBANKCARDIDS get the card. A single
            // such row without a card is enough to raise one warning after the loop.
            if (payType != null && PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payType.getLong("paycategory.id"))) {
                row.set("perbankcard", card);
                noCard |= card == null;
            }
        }
        if (noCard) {
            addError(dto, UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD, ErrorLevel.Warning, ResManager.loadKDString(
                    "薪资档案“{0}”的员工没有银行卡，未更新银行卡。", "UpdateCoverStrategy_1", "swc-hsas-business",
                    salaryFile.getString("number")));
        }
        // Returns true even after the missing-card warning, so the caller still saves the setting.
        return true;
    }

    /** 发放币种：0 核算币种，1 指定币种，2 账户币种（无卡时取核算币种） */
    private DynamicObject currencyOf(DynamicObject ruleRow, DynamicObject card, DynamicObject calCurrency) {
        String mark = ruleRow.getString("oppaycurrency");
        if ("1".equals(mark)) {
            return ruleRow.getDynamicObject("oppaycurrencydata");
        }
        // With mark "2", a card that lacks a currency property or value falls through to the
        // calculation currency. That currency may itself be null when the payroll group was not
        // found.
        if ("2".equals(mark) && card != null && card.containsProperty("currency") && card.getDynamicObject("currency") != null) {
            return card.getDynamicObject("currency");
        }
        return calCurrency;
    }

    /**
     * Only the salary file number and the person name are filled; the person number stays null.
     */
    private void addError(UpdatePaySettingDTO dto, UpdatePaySettingErrorEnum errorEnum, ErrorLevel level, String reason) {
        UpdateErrorResult error = new UpdateErrorResult(errorEnum, level, reason);
        error.setSalaryFileNumber(dto.getSalaryFile().getString("number"));
        error.setPersonName(dto.getSalaryFile().getString("person.name"));
        observer.addError(error);
    }
}
