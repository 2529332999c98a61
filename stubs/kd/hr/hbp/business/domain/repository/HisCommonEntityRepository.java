// Stand-in for the host platform's class of this name: reads versions of versioned (history) base data.
package kd.hr.hbp.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisCommonEntityRepository {
    /** The temporary (not yet effective, datastatus "0") version of a business object, or null. */
    public static DynamicObject getNonLineTimeTempByBoid(HRBaseServiceHelper helper, Long boid) {
        DynamicObject[] rows = helper.query("id", new QFilter[] {new QFilter("boid", "=", boid),
            new QFilter("datastatus", "=", "0")});
        return rows.length == 0 ? null : rows[0];
    }
}
