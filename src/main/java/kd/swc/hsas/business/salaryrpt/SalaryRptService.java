package kd.swc.hsas.business.salaryrpt;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资报表显示方案服务
 */
public class SalaryRptService {

    private static final String DISPLAY_SCHEME = "hsas_salaryrptdisplayschm";

    /**
     * 复制显示方案给某个表单使用：新方案记下来源方案id
     */
    public static DynamicObject copyDisplayScheme(Long schemeId, String formId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(DISPLAY_SCHEME);
        DynamicObject source = helper.queryOne(schemeId);
        if (source == null) {
            return null;
        }
        DynamicObject copy = helper.generateEmptyDynamicObject();
        copy.getValueMap().putAll(source.getValueMap());
        copy.setPkValue(0L);
        copy.set("sourceid", schemeId);
        copy.set("formid", formId);
        copy.set("createtime", new Date());
        helper.saveOne(copy);
        return copy;
    }

    /**
     * 批量复制显示方案，返回 来源方案id -> 复制出的方案
     */
    public static Map<Long, DynamicObject> copyDisplaySchemes(Collection<Long> schemeIds, String formId) {
        Map<Long, DynamicObject> copies = new HashMap<>(schemeIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(DISPLAY_SCHEME);
        for (DynamicObject source : helper.query("id", new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            copies.put(source.getLong("id"), copyDisplayScheme(source.getLong("id"), formId));
        }
        return copies;
    }
}
