/*
 * Bill list control whose getEntityType returns the main entity type given to its constructor, so
 * the list's columns are resolved against that supplied type.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;

/**
 * description:导入批量数据查看详情的列表控件，列绑定在给定的实体类型（含动态项目列）上
 */
public class ImportTaskGuideEntityTypeBillList extends BillList {

    private final MainEntityType entityType;

    public ImportTaskGuideEntityTypeBillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }
}
