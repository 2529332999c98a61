// Stand-in for the host platform's class of this name: the result of generating pay details (count of
// calc persons done, messages of those that failed), addable across calc tasks.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PayDetailResult implements Serializable {
    private int successNum;
    private final List<String> errorList = new ArrayList<>();

    public static PayDetailResult getInstance() {
        return new PayDetailResult();
    }

    public void addResult(PayDetailResult other) {
        if (other != null) {
            successNum += other.successNum;
            errorList.addAll(other.errorList);
        }
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public List<String> getErrorList() {
        return errorList;
    }
}
