// Stand-in for the host platform's class of this name: the validators' errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** No validator reported an error. */
    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
