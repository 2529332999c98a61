/*
 * Approve-bill operations mapped to permission item id strings, used as opaque ids.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪资审批单的操作与其权限项
 */
public enum ApproveBillOperationEnum {
    QUERY("47150e89000000ac"),
    MODIFY("4715a0df000000ac");

    /**
     * Kept exactly as the constant declares it; nothing in this enum parses or checks the value.
     */
    private final String permItemId;

    ApproveBillOperationEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
