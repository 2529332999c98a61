// Stand-in for the host platform's class of this name: why pay details are generated.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL, ONHOLD, CREATE, RESEND
}
