/*
 * Serializable holder that a batch operation on payroll tasks passes along. It carries the tasks
 * split into those that passed and those that failed validation, plus the deduplicated failure
 * messages. It also records the operation, trace id, start time, selection count and source type
 * name of the run. The collections start empty, so callers can add through the getters without
 * null checks. Setters replace them outright, after which the getters return whatever was passed,
 * including null.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 核算任务批量操作上下文：通过校验与未通过校验的核算任务
 */
public class CalPayRollTaskContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The getters hand out this live list rather than a copy, so adding through getValidDatas()
     * changes the context itself.
     */
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);
    /**
     * LinkedHashSet keeps each distinct failure cause once, in the order it was first added, so
     * the same message reported by several tasks collapses into one entry.
     */
    private Set<String> validateCauseOfFailure = new LinkedHashSet<>(10);
    private CalPersonOperationEnum calPersonOperationEnum;
    private String traceId;
    private Date startTime;
    /**
     * Boxed Long stays null until set; unboxing it before then throws NullPointerException.
     */
    private Long selectDatas;
    private String sourceTypeName;

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public void setValidDatas(List<CalPayRollTask> validDatas) {
        this.validDatas = validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas;
    }

    public Set<String> getValidateCauseOfFailure() {
        return validateCauseOfFailure;
    }

    public void setValidateCauseOfFailure(Set<String> validateCauseOfFailure) {
        this.validateCauseOfFailure = validateCauseOfFailure;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public void setCalPersonOperationEnum(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Long getSelectDatas() {
        return selectDatas;
    }

    public void setSelectDatas(Long selectDatas) {
        this.selectDatas = selectDatas;
    }

    public String getSourceTypeName() {
        return sourceTypeName;
    }

    public void setSourceTypeName(String sourceTypeName) {
        this.sourceTypeName = sourceTypeName;
    }
}
