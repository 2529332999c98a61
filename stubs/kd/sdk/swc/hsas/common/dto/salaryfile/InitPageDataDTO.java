// Stand-in for the host platform's class of this name: what a salary-file page extension decides as the
// page opens (the sub-pages to hide).
package kd.sdk.swc.hsas.common.dto.salaryfile;

import java.util.ArrayList;
import java.util.List;

public class InitPageDataDTO {
    private List<String> hidePages = new ArrayList<>();

    public List<String> getHidePages() {
        return hidePages;
    }
}
