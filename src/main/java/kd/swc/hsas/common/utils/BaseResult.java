/*
 * Carries the outcome of an operation: success holds data with no message, fail holds a message
 * with no data, and tip is a failure flagged to continue. Instances come only from these three
 * factory methods because the constructor is private.
 */
package kd.swc.hsas.common.utils;

public class BaseResult<T> {

    private final boolean success;

    private final String message;

    private final T data;

    /** 未成功但可以继续（提示而非报错） */
    private boolean isContinue;

    private BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * 未成功、但不必报错的结果：调用方以提示显示
     */
    public static <T> BaseResult<T> tip(String message) {
        BaseResult<T> result = new BaseResult<>(false, message, null);
        // Set after construction, which is why this field is not final; success and fail leave it
        // false.
        result.isContinue = true;
        return result;
    }

    public boolean isContinue() {
        return isContinue;
    }
}
