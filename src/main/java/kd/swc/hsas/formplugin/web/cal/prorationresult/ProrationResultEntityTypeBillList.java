/*
 * List control that uses the entity type given at construction, falling back to the standard
 * entity type when null, so extended fields can be listed.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

/**
 * 可指定实体类型的列表控件
 */
public class ProrationResultEntityTypeBillList extends BillList {

    private EntityType entityType;

    public ProrationResultEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        return this.entityType == null ? super.getEntityType() : this.entityType;
    }
}
