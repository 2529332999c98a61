/*
 * Loads proration events matching one filter with a fixed set of fields and indexes them by id
 * text.
 */
package kd.swc.hsas.business.prorationevent;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分段事件工具类
 */
public class ProrationEventUtils {

    /**
     * 查询满足条件的分段事件
     *
     * @param filter 过滤条件
     * @return 分段事件id -> 分段事件
     */
    public static Map<String, DynamicObject> getProrationEventMap(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationevent");
        // Only these fields are loaded, so other properties are not filled on the returned
        // objects.
        DynamicObject[] events = helper.query("id,salaryfile,prorationdate,changereason,prorationtype,eventstatus",
                new QFilter[] {filter});
        Map<String, DynamicObject> eventMap = new LinkedHashMap<>(events.length);
        for (DynamicObject event : events) {
            // Keys are the primary key as a String, in query order, so callers must look up with
            // String ids.
            eventMap.put(String.valueOf(event.getPkValue()), event);
        }
        return eventMap;
    }
}
