/*
 * Helpers for the attendance business data list: they open the archived-data page and an embedded
 * list, and turn list filter values into QFilter conditions. openHisAttPop passes its map as a
 * Base64-serialized custom parameter, and getAttBizdataFilterList decodes a string of that form
 * back into filters, reusing buildUsageCountOptionFilter. getMonthAndYearFilter relies on the
 * private day and optionRange helpers to build a half-open range on attstartdate. The page openers
 * are static; the filter builders are instance methods.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 考勤业务数据列表辅助：归档查询弹窗、业务项目权限过滤、使用次数与所属年月筛选条件的转换。
 */
public class AttBizDataListHelper {

    /** 考勤数据归档查询页面 */
    public static final String FORM_ATTBIZDATA_HIS = "hsas_attbizdatahis";

    /** 使用次数筛选：0 未使用（使用次数为0），1 已使用（使用次数大于0） */
    private static final String USAGECOUNT_UNUSED = "0";

    /**
     * 打开“已归档”考勤数据查询页面，列表的选中行与筛选条件序列化后放入自定义参数 params。
     */
    public static void openHisAttPop(Map<String, Object> paramMap, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ATTBIZDATA_HIS);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("已归档考勤数据", "AttBizDataListHelper_0", "swc-hsas-business", new Object[0]));
        // The map is serialized to a Base64 string so it can travel as a string custom parameter.
        // getAttBizdataFilterList decodes strings of this form.
        showParameter.setCustomParam("params", SerializationUtils.serializeToBase64(paramMap));
        view.showForm(showParameter);
    }

    /**
     * 在 targetKey 容器中嵌入 billFormId 的列表（模板 formId），返回列表页面的 pageId。
     */
    public static String openPopPage(String billFormId, String formId, String targetKey, ShowType showType, IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(formId);
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setShowType(showType);
        // The target key makes the list render inside that container of the current view instead
        // of in its own page.
        showParameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(showParameter);
        // Returns the page id so the caller can reach the embedded list view later.
        return showParameter.getPageId();
    }

    /**
     * 当前用户可使用的考勤业务项目：已启用，且创建组织在该实体权限项授权的组织内（全部组织授权时不限组织）。
     */
    public QFilter getAttBizDataBizItemFilter(String entityId, String permItemId) {
        QFilter filter = new QFilter("enable", "=", "1");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entityId, permItemId);
        // With all-organization permission, no organization condition is added, so only enable = 1
        // applies.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and(new QFilter("createorg.id", "in", permOrgs.getHasPermOrgs()));
        }
        return filter;
    }

    /**
     * 使用次数下拉（可多选）转换为使用次数条件；两项都选时不限。
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        List<String> options = new ArrayList<>();
        // Accepts either a collection or a single value, and splits every item on commas. For
        // example, ["0","1"] and "0,1" both give the codes [0, 1]; duplicates and blanks are
        // dropped.
        for (Object option : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            for (String code : String.valueOf(option).split(",")) {
                if (!code.trim().isEmpty() && !options.contains(code.trim())) {
                    options.add(code.trim());
                }
            }
        }
        // Zero codes, or both codes, mean no restriction, which is returned as null. Callers must
        // skip null, as getAttBizdataFilterList does.
        if (options.size() != 1) {
            return null;
        }
        // Any single code other than "0" is treated as "used", meaning usagecount > 0.
        return USAGECOUNT_UNUSED.equals(options.get(0)) ? new QFilter("usagecount", "=", 0)
            : new QFilter("usagecount", ">", 0);
    }

    /**
     * 所属年月条件转换为考勤开始日期的区间 [开始, 结束)：值为两个日期（yyyy-MM-dd）时为自定义区间（含结束日），
     * 否则为选项编码：92 上月、63 本月、8 下月、24 近3个月。
     */
    public QFilter getMonthAndYearFilter(QFilter filter) {
        Object value = filter.getValue();
        List<?> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Collections.singletonList(value);
        Date[] range;
        // Two or more values form a custom range. day(..., 1) moves the end forward one day so the
        // exclusive < bound still covers the whole end day; for example, an end on the 31st
        // becomes the 1st of the next month.
        if (values.size() > 1) {
            range = new Date[] {day(values.get(0), 0), day(values.get(1), 1)};
        } else {
            range = optionRange(String.valueOf(values.get(0)));
        }
        // An unknown option code gives a null range, and the method returns null to the caller.
        if (range == null) {
            return null;
        }
        return new QFilter("attstartdate", ">=", range[0]).and(new QFilter("attstartdate", "<", range[1]));
    }

    /**
     * 由归档查询页面缓存的条件（序列化的 Map）重建列表过滤条件。
     */
    @SuppressWarnings("unchecked")
    public List<QFilter> getAttBizdataFilterList(String allFilterList) {
        // Keys absent from the map, or holding null, add no filter.
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(allFilterList);
        List<QFilter> filters = new ArrayList<>();
        if (map.get("depemp") != null) {
            filters.add(new QFilter("depemp.id", "in", map.get("depemp")));
        }
        if (map.get("attbizitem") != null) {
            filters.add(new QFilter("attbizitem.id", "in", map.get("attbizitem")));
        }
        if (map.get("usagecountoption") != null) {
            QFilter usage = buildUsageCountOptionFilter(map.get("usagecountoption"));
            if (usage != null) {
                filters.add(usage);
            }
        }
        if (map.get("auditstatus") != null) {
            List<String> status = new ArrayList<>();
            // The status is stored as a comma-joined string; empty pieces are skipped. For
            // example, ",1,2" gives [1, 2].
            for (String code : String.valueOf(map.get("auditstatus")).split(",")) {
                if (!code.isEmpty()) {
                    status.add(code);
                }
            }
            // If no codes remain, the filter is "in" an empty list.
            filters.add(new QFilter("auditstatus", "in", status));
        }
        // Both ends are required. attenddate is used as the exclusive upper bound on attstartdate,
        // matching the half-open range built by getMonthAndYearFilter.
        if (map.get("attstartdate") != null && map.get("attenddate") != null) {
            filters.add(new QFilter("attstartdate", ">=", map.get("attstartdate")));
            filters.add(new QFilter("attstartdate", "<", map.get("attenddate")));
        }
        return filters;
    }

    /**
     * 任职经历（hrpi_depemp）的主键。
     */
    public DynamicObjectCollection getDepEmp(QFilter[] filters) {
        // Only the id column is fetched.
        return new SWCDataServiceHelper("hrpi_depemp").queryOriginalCollection("id", filters);
    }

    /**
     * Parses yyyy-MM-dd text through java.sql.Date.valueOf, which throws IllegalArgumentException
     * for any other format, then shifts the date by addDays days; the result is local midnight.
     */
    private static Date day(Object text, int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(java.sql.Date.valueOf(String.valueOf(text)));
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        return calendar.getTime();
    }

    private static Date[] optionRange(String option) {
        // Clearing the time fields puts every range bound at midnight in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int fromMonth;
        switch (option) {
            case "92":
                fromMonth = -1;
                break;
            case "63":
                fromMonth = 0;
                break;
            case "8":
                fromMonth = 1;
                break;
            case "24":
                // Option 24: the end is tomorrow at midnight and the start is three months before
                // that. If today is the 15th, the range runs from the 16th three months back up to
                // the start of the 16th of this month, so today is included.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                Date end = calendar.getTime();
                calendar.add(Calendar.MONTH, -3);
                return new Date[] {calendar.getTime(), end};
            default:
                return null;
        }
        // The day is set to 1 before shifting months, so the range is one whole calendar month.
        // For option 92, this gives [first of last month, first of this month).
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, fromMonth);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        return new Date[] {start, calendar.getTime()};
    }
}
