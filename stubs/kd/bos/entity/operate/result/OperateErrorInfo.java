// Stand-in for the host platform's class of this name: an error of an operation on one row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private String message;
    private Object pkValue;

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }

    private int rowIndex = -1;

    /** The entry row the error is on (-1: the header). */
    public int getRowIndex() {
        return rowIndex;
    }

    private kd.bos.entity.validate.ErrorLevel level;

    public OperateErrorInfo() {
    }

    public void setLevel(kd.bos.entity.validate.ErrorLevel level) {
        this.level = level;
    }

    public kd.bos.entity.validate.ErrorLevel getLevel() {
        return level;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
