// Stand-in for the host platform's class of this name: how an operation went.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    private boolean showMessage = true;
    private int billCount = -1;

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** The number of bills the operation was run on: as set, else those it succeeded on. */
    public int getBillCount() {
        return billCount < 0 ? successPkIds.size() : billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    private List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    private final List<kd.bos.entity.operate.result.IOperateInfo> errorInfos = new ArrayList<>();

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    private java.util.Map<Object, String> billNos = new java.util.HashMap<>();

    /** The bills the operation ran on, their numbers by id. */
    public void setBillNos(java.util.Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** Adds an error; the operation then counts as failed. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorOrValidateInfo.add(errorInfo);
        success = false;
    }
}
