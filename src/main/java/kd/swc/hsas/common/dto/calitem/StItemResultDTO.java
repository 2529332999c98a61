/*
 * Salary-item result row that forms a tree: each row can hold child rows of the same type, one per
 * proration segment. It adds an entry id, a data source and a proportion.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.ArrayList;
import java.util.List;

/**
 * 薪酬项目结果：结果分录行id、数据来源、分段比例，及各分段的子结果
 */
public class StItemResultDTO extends BaseItemResultDTO {

    private Long entryId;
    private String dataSource;
    /**
     * Proportion kept as a display string, not a number.
     */
    private String proportion;
    /**
     * Pre-filled with an empty list and given no setter. Children are added by calling add on the
     * list returned by getChildItemResultList, which is the live list owned by this row.
     */
    private List<StItemResultDTO> childItemResultList = new ArrayList<>(0);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getProportion() {
        return proportion;
    }

    public void setProportion(String proportion) {
        this.proportion = proportion;
    }

    public List<StItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }
}
