/*
 * Serializable record of one calculation: task and record ids, calculation count and type, and the
 * payroll task name, filled through plain setters.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 一个核算任务的一次核算（核算记录）
 */
public class CalProcessVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The ids and the count are boxed, so each stays null until its setter is called.
     */
    private Long calTaskId;
    private Long calRecordId;
    private Integer calCount;
    /**
     * calType is free text; this class checks no values.
     */
    private String calType;
    private String calPayRollTaskName;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    public Integer getCalCount() {
        return calCount;
    }

    public void setCalCount(Integer calCount) {
        this.calCount = calCount;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getCalPayRollTaskName() {
        return calPayRollTaskName;
    }

    public void setCalPayRollTaskName(String calPayRollTaskName) {
        this.calPayRollTaskName = calPayRollTaskName;
    }
}
