// Stand-in for the host platform's class of this name: helpers of versioned base data. The store
// keeps whole rows, so the selected properties are all of them.
package kd.swc.hsbp.business.servicehelper;

public class SWCHisBaseDataHelper {
    public static String getSelectProperties(String entityName) {
        return "*";
    }
}
