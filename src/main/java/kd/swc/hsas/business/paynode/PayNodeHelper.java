package kd.swc.hsas.business.paynode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 时间窗口（业务数据模板的时间约束）
 */
public class PayNodeHelper {

    /**
     * Another enabled record of the same creating org that applies to all business items, or null.
     */
    public static DynamicObject getSameCons(DynamicObject dataEntity) {
        QFilter filter = new QFilter("bizallcfg", "=", Boolean.TRUE);
        filter.and("enable", "=", "1");
        filter.and("id", "!=", dataEntity.getPkValue());
        filter.and("createorg", "=", dataEntity.getLong("createorg.id"));
        return new SWCDataServiceHelper("hsas_paynode").queryOne("id,name", new QFilter[] {filter});
    }

    /**
     * 有效的时间窗口：已审核且可用（可继续追加条件）
     */
    public static List<QFilter> getAvailableFilters() {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }
}
