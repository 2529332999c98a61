/*
 * Business-data result row that adds the business item type to the base row's fields.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 业务数据结果：业务项目类型为项目实体（hsbs_bizitem 业务项目，其余为考勤项目）
 */
public class BsItemResultDTO extends BaseItemResultDTO {

    /**
     * Holds an entity code. The class comment names hsbs_bizitem for business items; any other
     * value denotes attendance items.
     */
    private String bizItemType;

    public String getBizItemType() {
        return bizItemType;
    }

    public void setBizItemType(String bizItemType) {
        this.bizItemType = bizItemType;
    }
}
