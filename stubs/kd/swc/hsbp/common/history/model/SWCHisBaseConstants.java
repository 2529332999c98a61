// Stand-in for the host platform's class of this name: data statuses of versioned base data.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    /** Versions in force (1) and to come (2); 0 is a draft, -1 a discarded one. */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
