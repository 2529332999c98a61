/*
 * Base row of item-based calculation results. It holds the item id, data type, display value,
 * proration segment index, start and end dates, and calculation block. Subclasses extend it with
 * fields for their own item kinds. Every field is nullable, with a plain getter and setter and no
 * checks.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.Date;

/**
 * 核算结果——按项目查看的一行：项目、数据类型、显示的结果值、分段序号、起止日期、核算分块
 */
public class BaseItemResultDTO {

    /**
     * For AccItemResultDTO this holds the accumulator id rather than an item id.
     */
    private Long itemId;
    /**
     * Data type stored as a Long id, not as an enum.
     */
    private Long dataType;
    /**
     * The result value is kept as a string, so numbers arrive already formatted and are not
     * recomputed here.
     */
    private String itemResult;
    /**
     * Boxed Integer; null when the row is not tied to a proration segment.
     */
    private Integer prorationIndex;
    /**
     * Start and end dates are independent: nothing orders them or requires both to be set.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Calculation block as a string; null until set.
     */
    private String calBlock;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    public Integer getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(Integer prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
