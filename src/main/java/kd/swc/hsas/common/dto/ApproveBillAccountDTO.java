/*
 * Holds the totals for one approval bill: the number of calculation records and per-item
 * statistics keyed by item field code plus item id. The bill id is set after construction.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 审批单的项目统计：核算记录总数与各薪资项目的统计，键为项目字段编码加项目id
 */
public class ApproveBillAccountDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long approveBillId;
    private int totalAccount;
    /**
     * The getter hands out this same map, so changes made through it show up in the DTO.
     */
    private Map<String, ApproveBillSalaryItemDTO> salaryItemMap;

    public ApproveBillAccountDTO(int totalAccount, Map<String, ApproveBillSalaryItemDTO> salaryItemMap) {
        this.totalAccount = totalAccount;
        this.salaryItemMap = salaryItemMap;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public int getTotalAccount() {
        return totalAccount;
    }

    public Map<String, ApproveBillSalaryItemDTO> getSalaryItemMap() {
        return salaryItemMap;
    }
}
