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

    private final List<kd.bos.entity.operate.result.IOperateInfo> errorInfos = new ArrayList<>();

    /** The errors and validation messages of the rows that failed. */
    public List<kd.bos.entity.operate.result.IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    private boolean showMessage = true;

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }
}
