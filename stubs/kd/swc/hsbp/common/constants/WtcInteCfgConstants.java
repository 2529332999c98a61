// Stand-in for the host platform's class of this name: the schemes of the
// attendance-integration parameter.
package kd.swc.hsbp.common.constants;

public interface WtcInteCfgConstants {
    Integer FIELD_SCHEME_ONE = 1;
    Integer FIELD_SCHEME_TWO = 2;
    Integer FIELD_SCHEME_THREE = 3;
}
