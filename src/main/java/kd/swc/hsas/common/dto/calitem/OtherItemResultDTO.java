/*
 * Result row for basic items (C, S) and welfare items (P). It adds the item category, number and
 * name, and an error flag for rows whose item was changed or deleted.
 */
package kd.swc.hsas.common.dto.calitem;

import kd.swc.hsas.common.enums.CalOtherItemTypeEnum;

/**
 * 基础项目（C、S）与福利项目（P）结果：项目编码、名称；项目已被修改或删除时为错误行
 */
public class OtherItemResultDTO extends BaseItemResultDTO {

    /**
     * A CalOtherItemTypeEnum value. That enum's getByCode returns null for unknown codes, so this
     * field may be null if it was filled that way.
     */
    private CalOtherItemTypeEnum itemEnum;
    private String itemNumber;
    private String itemName;
    /**
     * Starts as Boolean.FALSE so a new row is not an error row. The setter accepts null, so
     * getError can return null.
     */
    private Boolean error = Boolean.FALSE;

    public CalOtherItemTypeEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalOtherItemTypeEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
