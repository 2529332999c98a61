// Stand-in for the host platform's class of this name: the outcome of a service call (success, data).
package kd.bos.entity.api;

public class ApiResult {
    private boolean success = true;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
