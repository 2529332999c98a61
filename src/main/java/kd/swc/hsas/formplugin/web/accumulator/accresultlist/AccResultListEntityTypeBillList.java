/*
 * A bill list whose entity type can be fixed through its constructor, falling back to the
 * inherited one when null is given.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import kd.bos.entity.EntityType;
import kd.bos.list.BillList;

public class AccResultListEntityTypeBillList extends BillList {

	private EntityType entityType;
	
	public AccResultListEntityTypeBillList(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public EntityType getEntityType() {
		super.getEntityType();
		return entityType == null ? super.getEntityType() : entityType;
	}
}
