/*
 * A bill list that reports the main entity type given at construction, which the list lets carry
 * the template's business item properties, instead of the type it would otherwise resolve. When
 * constructed with null, it falls back to the inherited type.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * 前端业务数据（横表）列表：实体类型为加上了模板业务项目属性的类型
 */
public class BizDataEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public BizDataEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        return this.entityType == null ? super.getEntityType() : this.entityType;
    }
}
