// Stand-in for the host platform's class of this name: the salary-file page is about to embed its
// sub-pages (extension point initEmbedChildPage).
package kd.sdk.swc.hsas.common.events.salaryfile;

import java.util.List;
import java.util.Map;
import kd.sdk.swc.hsas.common.dto.salaryfile.InitPageDataDTO;

public class InitEmbedChildPageEvent {
    private final InitPageDataDTO initPageDataDTO;

    public InitEmbedChildPageEvent(Long salaryFileBoId, Map<String, Object> customParams, List<String> pageList,
        InitPageDataDTO initPageDataDTO) {
        this.initPageDataDTO = initPageDataDTO;
    }

    public InitPageDataDTO getInitPageDataDTO() {
        return initPageDataDTO;
    }
}
