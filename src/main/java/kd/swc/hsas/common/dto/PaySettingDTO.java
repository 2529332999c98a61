/*
 * Mutable bean for one generated pay-setting row. It names the salary item by name, identifier and
 * id, and holds the currency, payment way, a scale and an amount, a subject, a type and a personal
 * bank card id. Every field is a nullable reference with a plain getter and setter. The bean does
 * not enforce any relationship between its fields, such as which of payScale or payAmount applies,
 * or whether salaryItemId matches salaryItem.
 */
package kd.swc.hsas.common.dto;

import java.math.BigDecimal;

/**
 * 按规则生成的一行发放设置
 */
public class PaySettingDTO {

    /**
     * Display name of the salary item; free text with no checks.
     */
    private String salaryName;

    /** 实发项目标识：other 为“其他”实发项目 */
    private String salaryItem;

    /**
     * Id of the salary item record, kept alongside the salaryItem identifier; the two are not
     * checked against each other.
     */
    private Long salaryItemId;

    /**
     * Id of the payment currency; null until set.
     */
    private Long payCurrencyId;

    /**
     * Payment way kept as a string code.
     */
    private String paymentWay;

    /**
     * BigDecimal preserves the exact decimal value that was set; no scale or rounding is applied
     * here.
     */
    private BigDecimal payScale;

    /**
     * Fixed amount, stored the same way as payScale; both may be set or null at once.
     */
    private BigDecimal payAmount;

    /**
     * Id of the pay subject; null until set.
     */
    private Long paySubjectId;

    /**
     * Boxed Long, despite the type-like name.
     */
    private Long payType;

    /**
     * Id of the person's bank card; null until set.
     */
    private Long perBankCardId;

    public String getSalaryName() {
        return salaryName;
    }

    public void setSalaryName(String salaryName) {
        this.salaryName = salaryName;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(String salaryItem) {
        this.salaryItem = salaryItem;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public void setPaymentWay(String paymentWay) {
        this.paymentWay = paymentWay;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }

    public void setPayScale(BigDecimal payScale) {
        this.payScale = payScale;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId;
    }

    public Long getPayType() {
        return payType;
    }

    public void setPayType(Long payType) {
        this.payType = payType;
    }

    public Long getPerBankCardId() {
        return perBankCardId;
    }

    public void setPerBankCardId(Long perBankCardId) {
        this.perBankCardId = perBankCardId;
    }
}
