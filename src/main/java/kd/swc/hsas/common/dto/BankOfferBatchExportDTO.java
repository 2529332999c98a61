/*
 * Collects the result of exporting one bank offer template: its file addresses and the failed
 * detail rows, both starting as empty lists.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个报盘模板导出的批次：文件地址和失败的明细
 */
public class BankOfferBatchExportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> url = new ArrayList<>(4);
    private List<BankOfferExportErrorDTO> exportErrorDTOS = new ArrayList<>(10);

    /** 报盘文件地址，一个模板可拆分多个文件 */
    public List<String> getUrl() {
        return url;
    }

    /**
     * Replaces the list outright; passing null makes getUrl return null afterwards.
     */
    public void setUrl(List<String> url) {
        this.url = url;
    }

    public List<BankOfferExportErrorDTO> getExportErrorDTOS() {
        return exportErrorDTOS;
    }

    public void setExportErrorDTOS(List<BankOfferExportErrorDTO> exportErrorDTOS) {
        this.exportErrorDTOS = exportErrorDTOS;
    }
}
