// Stand-in for the host platform's class of this name: constants of the report display scheme forms (none read by this module).
package kd.swc.hsbp.common.constants;

public interface RptDisplayConstants {
}
