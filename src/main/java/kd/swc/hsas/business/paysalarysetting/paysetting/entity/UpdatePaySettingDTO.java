/*
 * Per-file context that updateByRule builds and UpdateCoverStrategy reads. The salary file, the
 * pay setting to rewrite, the rule, the person's bank cards and the calculation currency are fixed
 * in the constructor, while the person range and the allowed salary items are set afterwards.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * 更新一份薪资档案发放设置的上下文
 */
public class UpdatePaySettingDTO {

    private final Boolean isUpdateBankCardOnly;

    private final DynamicObject salaryFile;

    /**
     * UpdateCoverStrategy changes this object in place, and updateByRule then saves the same
     * object.
     */
    private final DynamicObject paySetting;

    private final UpdatePaySettingEnum updateType;

    /**
     * Null when no rule matched; the strategy then reports an error and returns false.
     */
    private final DynamicObject paySettingRule;

    /**
     * UpdateCoverStrategy uses only the first card; an empty or null list means no card.
     */
    private final List<DynamicObject> perBankCardList;

    private final DynamicObject calCurrency;

    /**
     * A null range, or a negative special rule index, selects the rule's default rows.
     */
    private PersonRangeDTO personRange;

    /** 薪资核算组的实发项目id，为null时不限 */
    private Set<Long> salaryItem;

    public UpdatePaySettingDTO(Boolean isUpdateBankCardOnly, DynamicObject salaryFile, DynamicObject paySetting,
            UpdatePaySettingEnum updateType, DynamicObject paySettingRule, List<DynamicObject> perBankCardList,
            DynamicObject calCurrency) {
        this.isUpdateBankCardOnly = isUpdateBankCardOnly;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateType = updateType;
        this.paySettingRule = paySettingRule;
        this.perBankCardList = perBankCardList;
        this.calCurrency = calCurrency;
    }

    public Boolean getIsUpdateBankCardOnly() {
        return isUpdateBankCardOnly;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public UpdatePaySettingEnum getUpdateType() {
        return updateType;
    }

    public DynamicObject getPaySettingRule() {
        return paySettingRule;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    @SuppressWarnings("unchecked")
    public void setSalaryItem(Set<?> salaryItem) {
        this.salaryItem = (Set<Long>) salaryItem;
    }
}
