/*
 * Wrapper that carries a single PayRuleDetailDTO; the reference stays null until the setter is
 * called.
 */
package kd.swc.hsas.common.dto;

/**
 * 发薪账户特殊规则：员工范围条件与发放明细
 */
public class PaySalAccountConfigDTO {

    private PayRuleDetailDTO payRuleDetailDTO;

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }
}
