/*
 * Records one template selected for a bank offer export, either for a bank category setting or for
 * the no-account export. All fields are final and set once by the constructor, and toString builds
 * a short label from them.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 银行报盘所选模板：一家银行（或无账号报盘）一条
 */
public class BankOfferSelectTplDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 银行类别设置id，单模板报盘为0 */
    private final Long bankCgSettingId;
    private final String bankCgSettingName;
    private final String bankOfferDesc;
    private final Long bankOfferTplId;
    /**
     * Source version id of the template; toString shows it with a leading "v" when it is not null.
     */
    private final Long bankOfferTplSourceVid;
    private final String bankOfferTplName;
    /** 银行类别编码 */
    private final String bankCateCode;
    /** 无账号是否导出 */
    private final Boolean noAcctExport;
    /** 是否多家银行报盘 */
    private final Boolean isMul;

    public BankOfferSelectTplDTO(Long bankCgSettingId, String bankCgSettingName, String bankOfferDesc, Long bankOfferTplId,
        Long bankOfferTplSourceVid, String bankOfferTplName, String bankCateCode, Boolean noAcctExport, Boolean isMul) {
        this.bankCgSettingId = bankCgSettingId;
        this.bankCgSettingName = bankCgSettingName;
        this.bankOfferDesc = bankOfferDesc;
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplSourceVid = bankOfferTplSourceVid;
        this.bankOfferTplName = bankOfferTplName;
        this.bankCateCode = bankCateCode;
        this.noAcctExport = noAcctExport;
        this.isMul = isMul;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }

    public Boolean getNoAcctExport() {
        return noAcctExport;
    }

    @Override
    public String toString() {
        // Null or empty parts are skipped. For example, name "T", id 5, setting name "",
        // noAcctExport true, isMul null, category code null, source vid 7 and desc null give "T(5)
        // noacct v7".
        return bankOfferTplName + "(" + bankOfferTplId + ")" + (bankCgSettingName == null || bankCgSettingName.isEmpty() ? ""
            : " " + bankCgSettingName) + (Boolean.TRUE.equals(noAcctExport) ? " noacct" : "") + (Boolean.TRUE.equals(isMul) ? " mul" : "")
            + (bankCateCode == null || bankCateCode.isEmpty() ? "" : " " + bankCateCode)
            + (bankOfferTplSourceVid == null ? "" : " v" + bankOfferTplSourceVid) + (bankOfferDesc == null ? "" : " " + bankOfferDesc);
    }
}
