/*
 * Immutable service response: a success flag, a typed result and a message, all fixed by the
 * constructor with no checks.
 */
package kd.swc.hsas.common.dto;

/**
 * 服务响应：是否成功、结果及提示
 */
public class ResponseDTO<T> {

    private final boolean success;

    private final T result;

    private final String message;

    /**
     * No checks are made: a successful response may carry a null result, and a failed one may
     * carry a non-null result or a null message.
     */
    public ResponseDTO(boolean success, T result, String message) {
        this.success = success;
        this.result = result;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
