/*
 * A mutable wrapper that holds the list of views shown for approver approval under a special rule.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.util.List;

/**
 * 特殊规则中审批人审批时显示的视图列表（以 JSON 传给特殊规则页面）
 */
public class ApvSpecialEntryDTO {

    private List<ApvSpecialDTO> apvSpecialDTOList;

    public List<ApvSpecialDTO> getApvSpecialDTOList() {
        return apvSpecialDTOList;
    }

    public void setApvSpecialDTOList(List<ApvSpecialDTO> apvSpecialDTOList) {
        this.apvSpecialDTOList = apvSpecialDTOList;
    }
}
