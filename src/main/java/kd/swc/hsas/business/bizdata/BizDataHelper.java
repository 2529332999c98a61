/*
 * Builds query filters and in-memory groupings for recurring and non-recurring business data, and
 * applies the date rules that chain rows of one salary file and business item. getRecurBizData
 * loads audited recurring rows into a table keyed by salary file and item, each cell ordered by
 * effective date. The two dealNeedUpdateBsled methods read that table and set each overlapped
 * older row's end date to the day before the new row starts. getUpdateBsledErrorList and
 * checkUpdateBsledIsOverlap share the private overlaps and before helpers, where a null end date
 * means open-ended. The class only queries; the rows it changes are returned for the caller to
 * save.
 */
package kd.swc.hsas.business.bizdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据查询与生失效日期规则：循环业务数据按“薪资档案 + 业务项目”成链，新数据生效后覆盖旧数据的失效日期。
 */
public class BizDataHelper {

    /**
     * Entity read by getRecurBizData. Rows are grouped in memory by salary file and item, not
     * filtered by date.
     */
    private static final String RECUR_ENTITY = "hsas_recurbizdata";

    /** 失效日期流水：opbizdatacode 覆盖了 bizdatacode */
    private static final String BSLED_RECORD_ENTITY = "hsas_bizdatabsledrecord";

    /** 业务项目选择：不含分类为“1”（考勤）的项目 */
    public static QFilter getClassificationFilter() {
        // A new filter object is built on each call, so a caller can combine it with and/or
        // without affecting other callers.
        return new QFilter("classification", QCP.not_equals, "1");
    }

    /**
     * 所属年月（yyyy-MM，可多个）转为日期条件：循环数据取与该月相交的，非循环数据取生效日期在该月内的
     */
    public QFilter buildMonthAndYearsFilter(Object value, Boolean isRecur) {
        // The value may be a Collection, an Object array or a single value; a single value becomes
        // a one-element list.
        Collection<?> months = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : Collections.singletonList(value);
        QFilter result = null;
        for (Object month : months) {
            // Appending "-01" gives the first day of the month. An entry that does not parse is
            // skipped instead of failing the whole filter.
            Date start = getDateValue(month + "-01");
            if (start == null) {
                continue;
            }
            // Adding one month and then subtracting one day gives the month's last day. For
            // example, the 1st of February moves to the 1st of March and then back to the 28th, or
            // the 29th in a leap year.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date end = calendar.getTime();
            QFilter monthFilter;
            // A recurring row matches when its span intersects the month: it starts on or before
            // the last day and ends on or after the first day, or has no end. A non-recurring row
            // matches only when its effective date falls inside the month.
            if (Boolean.TRUE.equals(isRecur)) {
                monthFilter = new QFilter("bsed", QCP.less_than_or_equals, end);
                monthFilter.and(new QFilter("bsled", QCP.large_equals, start).or(QFilter.isNull("bsled")));
            } else {
                monthFilter = new QFilter("bsed", QCP.large_equals, start);
                monthFilter.and("bsed", QCP.less_than_or_equals, end);
            }
            // Filters for each month are joined with OR, so several months widen the match.
            result = result == null ? monthFilter : result.or(monthFilter);
        }
        // When no entry parses, including an empty input, the method returns a condition comparing
        // 1 with 1 by not-equals. No row matches it, and the method never returns null.
        return result == null ? new QFilter("1", QCP.not_equals, 1) : result;
    }

    /** 失效日期流水：isEffect 为真时查被覆盖的数据（按 opbizdatacode），否则查覆盖者（按 bizdatacode） */
    public List<DynamicObject> queryEffectOrAffectedBizDatas(QFilter filter, boolean isEffect) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(BSLED_RECORD_ENTITY);
        // isEffect only chooses the sort column. Which rows come back depends entirely on the
        // caller's filter.
        String orderBy = isEffect ? "opbizdatacode" : "bizdatacode";
        List<DynamicObject> list = new ArrayList<>();
        // The query array is copied into a mutable ArrayList, so callers can sort it or remove
        // from it.
        Collections.addAll(list, helper.query("bizdatacode,opbizdatacode,optype", new QFilter[] {filter}, orderBy));
        return list;
    }

    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, QFilter filter) {
        // Reads the fixed field list from whichever entity the passed helper is bound to.
        return helper.query("id,identifynumber,salaryfile,bizitem,datavalue,currency,bsed,bsled,frequency,"
            + "description,auditstatus,datasources,usagecount", new QFilter[] {filter});
    }

    public List<Long> getBizDataIdList(SWCDataServiceHelper helper, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        // Only ids are selected. The list is empty when nothing matches.
        for (DynamicObject row : helper.query("id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 可驳回的数据：数据来源为“前端提报”、已审核、使用次数为0 */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        // The primary keys of the selected rows feed the "in" condition.
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            ids.add(row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", QCP.in, ids);
        // The three extra conditions are ANDed. A selected row that fails any of them is dropped
        // without notice, so the result can be shorter than the selection.
        filter.and("datasources", QCP.equals, "3");
        filter.and("auditstatus", QCP.equals, "C");
        filter.and("usagecount", QCP.less_than_or_equals, 0);
        return getBizDataIdList(helper, filter);
    }

    /** 按生效日期由早到晚排序 */
    public void sortListData(List<DynamicObject> list) {
        // Sorts in place and keeps rows with a null effective date first. List.sort is stable, so
        // rows with equal dates keep their input order.
        list.sort(Comparator.comparing(row -> row.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /**
     * 按“薪资档案 + 业务项目”分批：每个组合的第 n 条数据落在第 n 批，批数大于1即同一人同一项目选了多条
     */
    public List<List<DynamicObject>> getSamePersonSameItemBizDatas(List<DynamicObject> list) {
        List<List<DynamicObject>> batches = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>(list.size());
        for (DynamicObject row : list) {
            // The key joins the two ids with "#". merge returns the new count, so subtracting 1
            // gives a zero-based position within the combination.
            String key = row.getLong("salaryfile.id") + "#" + row.getLong("bizitem.id");
            int index = counts.merge(key, 1, Integer::sum) - 1;
            // The index is at most one past the current batch count, so at most one batch is added
            // per row. Example: rows A1, A2, B1, A3, where A and B are different combinations,
            // give [[A1, B1], [A2], [A3]].
            if (batches.size() <= index) {
                batches.add(new ArrayList<>());
            }
            batches.get(index).add(row);
        }
        return batches;
    }

    /** 已审核的循环业务数据，按薪资档案、业务项目分组，组内按生效日期排序 */
    public Table<Long, Long, List<DynamicObject>> getRecurBizData(Set<Long> salaryFileIds, Set<Long> bizItemIds) {
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIds);
        filter.and("bizitem.id", QCP.in, bizItemIds);
        filter.and("auditstatus", QCP.equals, "C");
        // Sorting by bsed makes each cell list ascend by effective date. The lists stay mutable,
        // and needUpdateBsled changes these same row objects.
        DynamicObject[] rows = new SWCDataServiceHelper(RECUR_ENTITY).query("", new QFilter[] {filter}, "bsed");
        for (DynamicObject row : rows) {
            Long fileId = row.getLong("salaryfile.id");
            Long itemId = row.getLong("bizitem.id");
            List<DynamicObject> cell = table.get(fileId, itemId);
            if (cell == null) {
                cell = new ArrayList<>();
                table.put(fileId, itemId, cell);
            }
            cell.add(row);
        }
        return table;
    }

    /** 审核 data 后需更新失效日期的已有数据（返回的行已带新的失效日期：data 生效日期前一天） */
    public List<DynamicObject> dealNeedUpdateBsledData(Table<Long, Long, List<DynamicObject>> table, DynamicObject data) {
        // Passes the row's own identifynumber so that the row is not cut if it is already in the
        // table.
        return needUpdateBsled(table, data.getLong("salaryfile.id"), data.getLong("bizitem.id"), data.getDate("bsed"),
            data.getString("identifynumber"));
    }

    public List<DynamicObject> dealNeedUpdateBsledDataByCondition(Table<Long, Long, List<DynamicObject>> table,
        JSONObject condition) {
        // Reads the salaryFileId, bizItemId and bsed keys. No self code is passed, so every row in
        // the cell is a candidate.
        return needUpdateBsled(table, condition.getLong("salaryFileId"), condition.getLong("bizItemId"),
            condition.getDate("bsed"), null);
    }

    private List<DynamicObject> needUpdateBsled(Table<Long, Long, List<DynamicObject>> table, Long fileId, Long itemId,
        Date bsed, String selfCode) {
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> oldRows = table == null ? null : table.get(fileId, itemId);
        // Returns an empty list when there is no table, no cell for the pair, or no effective
        // date.
        if (oldRows == null || bsed == null) {
            return result;
        }
        // For example, a new row starting on the 10th cuts the older rows to end on the 9th.
        Date newBsled = addDays(bsed, -1);
        for (DynamicObject oldRow : oldRows) {
            // With a null selfCode, equals is always false, so no row is skipped here.
            if (oldRow.getString("identifynumber").equals(selfCode)) {
                continue;
            }
            Date oldBsed = oldRow.getDate("bsed");
            Date oldBsled = oldRow.getDate("bsled");
            // 旧数据在新数据生效前开始、且失效日期晚于新数据生效日期的，失效日期截至新数据生效前一天
            if (oldBsed != null && oldBsed.before(bsed) && (oldBsled == null || !oldBsled.before(bsed))) {
                // Changes the row in place, so the table cell sees the new end date too.
                oldRow.set("bsled", newBsled);
                result.add(oldRow);
            }
        }
        return result;
    }

    /**
     * 与已有数据重叠且不能自动处理的数据识别号：仅当新数据生效日期晚于最新数据的生效日期、且失效日期不早于其失效日期时可自动处理
     */
    public List<String> getUpdateBsledErrorList(Date newBsed, Date newBsled, List<DynamicObject> oldRows,
        String identifyNumber) {
        List<String> errors = new ArrayList<>();
        DynamicObject latest = null;
        for (DynamicObject oldRow : oldRows) {
            // Picks the row with the greatest effective date. Because of !before, a tie goes to
            // the later row in iteration order.
            if (latest == null || !oldRow.getDate("bsed").before(latest.getDate("bsed"))) {
                latest = oldRow;
            }
        }
        for (DynamicObject oldRow : oldRows) {
            String code = oldRow.getString("identifynumber");
            // Skips the new row's own record and every row whose span does not touch the new span.
            if (code.equals(identifyNumber) || !overlaps(newBsed, newBsled, oldRow.getDate("bsed"), oldRow.getDate("bsled"))) {
                continue;
            }
            // Only the latest row can be handled automatically, and only when the new row starts
            // strictly after it and either the new row is open-ended or the old row has an end no
            // later than the new end. Example: latest row from the 1st with no end; a new row from
            // the 10th with no end is automatic, but a new row from the 10th to the 20th is an
            // error. Any overlapping row that is not the latest is always an error.
            boolean auto = oldRow == latest && newBsed.after(oldRow.getDate("bsed"))
                && (newBsled == null || oldRow.getDate("bsled") != null && !before(newBsled, oldRow.getDate("bsled")));
            if (!auto) {
                errors.add(code);
            }
        }
        return errors;
    }

    /** 已审核的循环业务数据，按薪资档案、业务项目分组，excludeIds 中的除外 */
    public Table<Long, Long, Set<DynamicObject>> checkBizDateUpdateBsledFailTable(SWCDataServiceHelper helper,
        Set<Long> salaryFileIds, Set<Long> bizItemIds, Set<Long> excludeIds) {
        Table<Long, Long, Set<DynamicObject>> table = HashBasedTable.create();
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIds);
        filter.and("bizitem.id", QCP.in, bizItemIds);
        filter.and("auditstatus", QCP.equals, "C");
        // The not-in condition is added only for a non-empty set, so null or empty excludeIds
        // leaves every audited row in.
        if (excludeIds != null && !excludeIds.isEmpty()) {
            filter.and("id", QCP.not_in, excludeIds);
        }
        // The table has the same grouping as getRecurBizData but holds sets and limits the fields.
        // The entity comes from the passed helper.
        for (DynamicObject row : helper.query("id,salaryfile,bizitem,bsed,bsled", new QFilter[] {filter})) {
            Long fileId = row.getLong("salaryfile.id");
            Long itemId = row.getLong("bizitem.id");
            Set<DynamicObject> cell = table.get(fileId, itemId);
            if (cell == null) {
                cell = new java.util.HashSet<>();
                table.put(fileId, itemId, cell);
            }
            cell.add(row);
        }
        return table;
    }

    /** 失效日期改为 newBsled 后，是否不与同一人同一项目的其他数据重叠 */
    public boolean checkUpdateBsledIsOverlap(long updateId, Date newBsled, Date bsed, Set<DynamicObject> rows) {
        // True means no conflict, so a missing cell returns true.
        if (rows == null) {
            return true;
        }
        for (DynamicObject row : rows) {
            // The row being updated is skipped so it is not compared with itself. End dates count
            // as inclusive: a new span ending on the 15th clashes with a row starting on the 15th
            // but not with one starting on the 16th.
            if (row.getLong("id") != updateId && overlaps(bsed, newBsled, row.getDate("bsed"), row.getDate("bsled"))) {
                return false;
            }
        }
        return true;
    }

    /** 薪资核算组的算发薪管理组织与名称 */
    public Map<String, Object> getPayRollGroupOrgId(Long payRollGroupId) {
        // The map is empty when the group is not found. The org id is stored under the key
        // payRollGroupId.
        Map<String, Object> info = new LinkedHashMap<>(2);
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("id,name,org", payRollGroupId);
        if (group != null) {
            info.put("payRollGroupId", group.getLong("org.id"));
            info.put("payRollGroupName", group.getString("name"));
        }
        return info;
    }

    /** 业务项目的属性分录 */
    public DynamicObjectCollection getBizItemPropInfo(Long bizItemId) {
        DynamicObject bizItem = new SWCDataServiceHelper("hsbs_bizitem").queryOne("entryentity", bizItemId);
        // Returns null when the business item is not found, and its entry collection otherwise.
        return bizItem == null ? null : bizItem.getDynamicObjectCollection("entryentity");
    }

    /** 文本值（yyyy-MM-dd）转日期，不能解析时为空 */
    public Date getDateValue(String text) {
        try {
            // A new SimpleDateFormat is created on each call, so no formatter is shared between
            // threads. Parsing is lenient by default, so out-of-range fields roll over and text
            // after the date is ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean overlaps(Date bsed1, Date bsled1, Date bsed2, Date bsled2) {
        // Spans count as inclusive and overlap unless one ends strictly before the other starts.
        // Example: ending on the 9th against starting on the 10th is no overlap; ending on the
        // 10th against starting on the 10th is an overlap.
        return !before(bsled1, bsed2) && !before(bsled2, bsed1);
    }

    /** end 早于 start（空的失效日期为无限期） */
    private static boolean before(Date end, Date start) {
        // A null on either side gives false, so an open end never counts as before anything.
        return end != null && start != null && end.before(start);
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar handles month and year rollover in the default time zone. For example, one day
        // before the 1st of a month is the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
