/*
 * Before import validators are initialised, registers a CalResultTemplateImportValidator as the
 * custom validator for the import.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class CalResultTemplateImportPlugin implements HRImportPlugin {

    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new CalResultTemplateImportValidator());
    }

}
