// Stand-in for the host platform's class of this name: the frequencies of period types.
package kd.swc.hsbp.common.enums;

public enum CalFrequencyEnum {
    DAY, WEEK, MONTH, QUARTER, YEAR
}
