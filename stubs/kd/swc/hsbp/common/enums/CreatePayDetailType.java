// Stand-in for the host platform's class of this name: how pay details are created.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL, ONHOLD
}
