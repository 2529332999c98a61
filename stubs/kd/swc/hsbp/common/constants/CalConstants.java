// Stand-in for the host platform's class of this name: calculation constants.
package kd.swc.hsbp.common.constants;

public class CalConstants {
    /** Up to this many persons the certificate is checked before the calculation starts. */
    public static final int SYN_CHECK_CERT_MAX_KEY = 10000;
}
