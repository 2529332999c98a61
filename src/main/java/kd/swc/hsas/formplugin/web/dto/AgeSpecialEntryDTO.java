/*
 * A mutable wrapper that holds the list of views shown for agent approval under a special rule.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.util.List;

/**
 * 特殊规则中代办人审批时显示的视图列表（以 JSON 传给特殊规则页面）
 */
public class AgeSpecialEntryDTO {

    private List<AgeSpecialDTO> ageSpecialDTOList;

    public List<AgeSpecialDTO> getAgeSpecialDTOList() {
        return ageSpecialDTOList;
    }

    public void setAgeSpecialDTOList(List<AgeSpecialDTO> ageSpecialDTOList) {
        this.ageSpecialDTOList = ageSpecialDTOList;
    }
}
