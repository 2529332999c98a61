// Stand-in for the host platform's enum of this name: when a validator runs; IGNORE skips it.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    DEFAULT, IGNORE, AFTER
}
