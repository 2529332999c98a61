// Stand-in for the host platform's class of this name: the data states of versioned base data.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    /** The states of a version in force: effective ("1") and to take effect ("2"). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
