/*
 * Pairs a pay detail number with the reason its bank offer export failed; the no-argument
 * constructor and setters allow the fields to be filled one by one.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 银行报盘导出失败的明细及原因
 */
public class BankOfferExportErrorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the failed pay detail by its number, not by its id.
     */
    private String payDetailNumber;
    private String errorMsg;

    public BankOfferExportErrorDTO() {
    }

    public BankOfferExportErrorDTO(String payDetailNumber, String errorMsg) {
        this.payDetailNumber = payDetailNumber;
        this.errorMsg = errorMsg;
    }

    public String getPayDetailNumber() {
        return payDetailNumber;
    }

    public void setPayDetailNumber(String payDetailNumber) {
        this.payDetailNumber = payDetailNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
