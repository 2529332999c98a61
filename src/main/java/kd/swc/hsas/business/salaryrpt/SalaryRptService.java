/*
 * Helpers for salary report pages: display settings, field tag editability on a display scheme,
 * and copying display schemes. Display settings move through the page cache.
 * updateDisplaySettingCache stores them as JSON under a key per report type, and getDisplaySetting
 * reads that key first, then falls back to the user's saved row and then to defaults. Scheme
 * copies are read and saved through the display scheme entity, and the batch copy calls the single
 * copy for each found id.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.Map;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryRptService {
    /**
     * Prefix of the page cache key; the report type is appended, so each report type keeps its own
     * setting on the page.
     */
    private static final String DISPLAY_SETTING_CACHE = "salaryrptdisplaysetting_";

    /**
     * 将显示设置（小计类型、是否显示总计）放入报表页面缓存
     */
    public static void updateDisplaySettingCache(IFormView view, Map<String, Object> displaySetting, int reportType) {
        // Overwrites any setting stored earlier for this report type; getDisplaySetting returns
        // this value for as long as the page cache keeps it.
        view.getPageCache().put(DISPLAY_SETTING_CACHE + reportType, JSON.toJSONString(displaySetting));
    }

    /**
     * 显示方案字段标签的可编辑性：只有维度列（isdimension 非空且不为 0）可设置字段标签；冻结后字段标签锁定
     */
    public static void setFieldTagEnable(IFormView view) {
        DynamicObject scheme = view.getModel().getDataEntity();
        boolean freeze = scheme.getBoolean("freeze");
        DynamicObjectCollection columns = scheme.getDynamicObjectCollection("entryentity");
        for (int row = 0; row < columns.size(); row++) {
            String isDimension = columns.get(row).getString("isdimension");
            // For example, "1" makes the row editable unless the scheme is frozen, while null, ""
            // and "0" lock it.
            boolean dimension = isDimension != null && !isDimension.isEmpty() && !"0".equals(isDimension);
            view.setEnable(dimension && !freeze, row, "fieldtag");
        }
    }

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
        // The primary key is reset after the bulk value copy so the source's key is not carried
        // over; sourceid keeps the link to the source instead.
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
        // Only ids found by this query get an entry, so unknown ids are absent from the result.
        // Each found id is loaded again inside copyDisplayScheme, with one save per scheme.
        for (DynamicObject source : helper.query("id", new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            copies.put(source.getLong("id"), copyDisplayScheme(source.getLong("id"), formId));
        }
        return copies;
    }

    /**
     * 项目的显示类型（SWCShowType 编码）与报表列字段类型的对应
     */
    public static Map<String, String> getRlsMap() {
        // Codes outside 1 to 4 have no entry, so get returns null for them.
        Map<String, String> rlsMap = new HashMap<>(4);
        rlsMap.put("1", "text");
        rlsMap.put("2", "decimal");
        rlsMap.put("3", "amount");
        rlsMap.put("4", "date");
        return rlsMap;
    }

    /**
     * 报表的显示设置（小计类型、是否显示总计）：本页已应用的设置，否则当前用户保存的设置，否则默认（小计类型 2、显示总计）
     */
    public static Map<String, Object> getDisplaySetting(IFormView view, int reportType) {
        String applied = view.getPageCache().get(DISPLAY_SETTING_CACHE + reportType);
        if (applied != null) {
            // The cached JSON is returned as parsed, without the default keys added below.
            return JSON.parseObject(applied);
        }
        Map<String, Object> setting = new HashMap<>(4);
        setting.put("reporttype", reportType);
        setting.put("sumtype", 2);
        setting.put("isshowtotal", Boolean.TRUE);
        // The saved row is matched by report type as a string and by the current user's id; when
        // no row matches, the defaults stay.
        DynamicObject saved = new SWCDataServiceHelper("hsas_salaryrptdisset").queryOne("sumtype,isshowtotal",
            new QFilter[]{new QFilter("reporttype", "=", String.valueOf(reportType)),
                new QFilter("operateuser.id", "=", Long.valueOf(kd.bos.context.RequestContext.get().getUserId()))});
        if (saved != null) {
            setting.put("sumtype", saved.getInt("sumtype"));
            setting.put("isshowtotal", saved.getBoolean("isshowtotal"));
        }
        return setting;
    }

    /**
     * 按id查显示方案（薪酬报表方案或差异表方案），已删除时返回 null
     */
    public static DynamicObject queryRptDisplaySchemeObj(long schemeId) {
        DynamicObject scheme = new SWCDataServiceHelper(DISPLAY_SCHEME).queryOne(schemeId);
        // The salary report scheme entity is tried first; the difference report entity is queried
        // only when the id is not found there.
        return scheme != null ? scheme : new SWCDataServiceHelper("hsas_sadiffrptdipschm").queryOne(schemeId);
    }
}
