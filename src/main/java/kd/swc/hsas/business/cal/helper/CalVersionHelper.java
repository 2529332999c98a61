/*
 * Reads the content rows of a calculation version from hsas_calversion. It returns either all rows
 * for a version number, or only those whose formula, data grade, tax scheme or salary item name
 * contains a search text. Both paths share one query that returns a list callers may modify.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算版本：某次计算用到的个税项目映射方案、计算公式与数据分级
 */
public class CalVersionHelper {

    private static final String ENTITY = "hsas_calversion";

    /**
     * 核算版本的全部内容
     */
    public static List<DynamicObject> getEntryContent(String calVersionNo) {
        return query(new QFilter("calversionno", "=", calVersionNo));
    }

    /**
     * 核算版本中名称或薪酬项目含搜索文本的内容
     */
    public static List<DynamicObject> getEntryContentByQueryText(String calVersionNo, String queryText) {
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        // Null or blank search text falls back to the full version content. Otherwise the text is
        // trimmed and wrapped in % for a contains match.
        if (queryText != null && !queryText.trim().isEmpty()) {
            String like = "%" + queryText.trim() + "%";
            filter.and(new QFilter("formulav.name", "like", like).or(new QFilter("datagradev.name", "like", like))
                    .or(new QFilter("taxprojschemev.name", "like", like)).or(new QFilter("salaryitemname", "like", like)));
        }
        return query(filter);
    }

    private static List<DynamicObject> query(QFilter filter) {
        // The rows are copied into an ArrayList so callers can add or remove them.
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper(ENTITY).query(new QFilter[] {filter})));
    }
}
