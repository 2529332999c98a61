package kd.swc.hsas.common.utils;

/**
 * 服务结果：是否成功、提示及数据
 */
public class BaseResult<T> {

    private final boolean success;

    private final String message;

    private final T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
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
}
