// Stand-in for the host platform's class of this name: the value kinds of payroll items.
package kd.swc.hsbp.common.enums;

public enum SWCFieldType {
    NUM
}
