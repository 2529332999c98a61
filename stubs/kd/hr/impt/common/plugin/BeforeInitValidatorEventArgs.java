// Stand-in for the host platform's class of this name: the validators an import is about to run, which a plugin may replace.
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(Map<ValidatorEnum, AbstractValidateHandler> validators) {
        this.validators = validators;
    }

    public void setValidator(ValidatorEnum key, AbstractValidateHandler handler) {
        validators.put(key, handler);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
