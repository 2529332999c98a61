// Stand-in for the host platform's enum of this name: the import's standard validators.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR, CUSTOM_VALIDATOR
}
