/*
 * A bill list whose entity type can be supplied at construction; getEntityType returns that type,
 * and falls back to the base list's own type when it was constructed with null.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.rel;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

public class CalBizDataRelEntityTypeBillList extends BillList {

    private EntityType entityType;

    public CalBizDataRelEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    // 获取实体类型
    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        return this.entityType == null ? super.getEntityType() : this.entityType;
    }

}
