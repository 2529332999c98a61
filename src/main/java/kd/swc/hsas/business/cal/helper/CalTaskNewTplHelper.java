package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务模板
 */
public class CalTaskNewTplHelper {

    /**
     * The version of the template (by its business object id) that is in force today, or null.
     */
    public static DynamicObject getTplV(Long tplId) {
        Date now = new Date();
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and("datastatus", "in", new String[] {"1", "2"});
        filter.and("bsed", "<=", now);
        filter.and(new QFilter("bsled", ">=", now).or(new QFilter("bsled", "is null", null)));
        return new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne(new QFilter[] {filter});
    }
}
