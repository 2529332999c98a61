/*
 * Serializable carrier for one payroll task in a batch operation. It holds the task's identity and
 * type, the chosen persons and their count, the outcome of validation and the operation
 * parameters. Its defaults let a fresh instance pass: cancelEnum starts at OK and validatorResult
 * at true. The progress tracker uses countCalPersons as the number of persons to expect for the
 * task.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 核算任务批量操作中的一个核算任务
 */
public class CalPayRollTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 校验后的处理方式：继续、需确认、取消
     */
    public enum CancelEnum {
        OK, Confirm, Cancel
    }

    private Long calPayRollTaskId;
    private String number;
    private String name;
    private String taskType;
    private List<Long> calPersons;
    /**
     * This count is kept apart from calPersons, so it is not updated when the list changes;
     * callers set it themselves.
     */
    private int countCalPersons;
    private CancelEnum cancelEnum = CancelEnum.OK;
    private String calPayRollTaskValidatorErrorMsg;
    private Map<String, String> operationParam;
    private String payRollTaskStatus;
    private String openTaxCal;
    private Long countryId;
    /**
     * Starts true, so a task counts as valid until a validator sets it to false.
     */
    private boolean validatorResult = true;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    public int getCountCalPersons() {
        return countCalPersons;
    }

    public void setCountCalPersons(int countCalPersons) {
        this.countCalPersons = countCalPersons;
    }

    public CancelEnum getCancelEnum() {
        return cancelEnum;
    }

    public void setCancelEnum(CancelEnum cancelEnum) {
        this.cancelEnum = cancelEnum;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    /** Takes a map of text values; callers also hand over a Map<String, Object> they fill with text. */
    @SuppressWarnings("unchecked")
    public void setOperationParam(Map<String, ?> operationParam) {
        // The same map object is kept under the text-valued type. The cast converts none of its
        // entries.
        this.operationParam = (Map<String, String>) operationParam;
    }

    public String getPayRollTaskStatus() {
        return payRollTaskStatus;
    }

    public void setPayRollTaskStatus(String payRollTaskStatus) {
        this.payRollTaskStatus = payRollTaskStatus;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public boolean isValidatorResult() {
        return validatorResult;
    }

    public void setValidatorResult(boolean validatorResult) {
        this.validatorResult = validatorResult;
    }
}
