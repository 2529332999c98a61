/*
 * A list control that carries the MainEntityType given at construction and returns it from
 * getEntityType.
 */
package kd.swc.hsas.business.salarydeatilresult;

import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 使用按明细结果模板动态生成的实体类型的列表控件
 */
public class SalaryDetailResultEntityTypeBillList extends BillList {
    /**
     * Final, so each list instance keeps one entity type for its whole life.
     */
    private final MainEntityType entityType;

    public SalaryDetailResultEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
