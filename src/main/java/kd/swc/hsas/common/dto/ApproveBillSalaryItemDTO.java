/*
 * Holds counting figures for one salary item on an approval bill. The identity fields and the
 * total are fixed by the constructor; the zero and other counts start at 0 and are filled in later
 * through setters.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 审批单中一个薪资项目的统计：为零的人数与其他人数
 */
public class ApproveBillSalaryItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long itemId;
    private String itemFieldCode;
    private int totalAccount;
    /**
     * Number of persons whose value for this item is zero; stays 0 until set.
     */
    private int zeroItemAccount;
    /**
     * Number of the remaining persons; nothing here checks that zero plus other equals the total.
     */
    private int otherItemAccount;

    public ApproveBillSalaryItemDTO(Long id, Long itemId, String itemFieldCode, int totalAccount) {
        this.id = id;
        this.itemId = itemId;
        this.itemFieldCode = itemFieldCode;
        this.totalAccount = totalAccount;
    }

    public Long getId() {
        return id;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public int getTotalAccount() {
        return totalAccount;
    }

    public int getZeroItemAccount() {
        return zeroItemAccount;
    }

    public void setZeroItemAccount(int zeroItemAccount) {
        this.zeroItemAccount = zeroItemAccount;
    }

    public int getOtherItemAccount() {
        return otherItemAccount;
    }

    public void setOtherItemAccount(int otherItemAccount) {
        this.otherItemAccount = otherItemAccount;
    }
}
