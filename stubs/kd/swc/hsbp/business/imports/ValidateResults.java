// Stand-in for the host platform's class of this name: whether an uploaded sheet passed its checks.
package kd.swc.hsbp.business.imports;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults {
    private final ErrorLevel level;
    private boolean success = true;

    public ValidateResults(ErrorLevel level) {
        this.level = level;
    }

    public void failed() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }
}
