// Stand-in for the host platform's class of this name: the errors one validator found.
package kd.bos.entity.validate;

/**
 * In this stub success starts false and errors are added through getAllErrorInfo.
 */
public class ValidateResult {
    private final String message;

    public ValidateResult(String message) {
        this.message = message;
    }

    public ValidateResult() {
        this(null);
    }

    public String getMessage() {
        return message;
    }

    private final java.util.List<kd.bos.entity.operate.result.OperateErrorInfo> allErrorInfo = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
