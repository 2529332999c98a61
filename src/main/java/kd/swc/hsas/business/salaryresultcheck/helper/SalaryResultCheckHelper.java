/*
 * Read-only queries for the salary result check. Each method builds QFilter conditions and runs
 * one query through SWCDataServiceHelper, selecting only the listed fields. The check records of a
 * calculation task, filtered by caltask, supply the ids that select index statistics and index
 * persons through checkstatid. The check scheme's valueentry rows describe the items. The
 * not-prompt settings and the check marks are keyed by caltaskid instead. Some methods return
 * DynamicObject arrays from query and others return DynamicObjectCollection from
 * queryOriginalCollection.
 */
package kd.swc.hsas.business.salaryresultcheck.helper;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资结果核对：核对记录（hsas_checkretstats）、核对方案项目顺序（hsas_resultcheckscheme，分录valueentry）、
 * 指标统计（hsas_checkindexstats）与指标人员（hsas_checkindexperson）、不再提示（hsas_salarychecknotprompt）、
 * 核对标记（hsas_salarycheckmark）和工资单标记（hsas_salarydtmark）的读取
 */
public class SalaryResultCheckHelper {
    /**
     * Entity ids shared by several queries below; the not-prompt, check mark and payroll mark
     * entities are named inline.
     */
    private static final String RET_STATS = "hsas_checkretstats";
    private static final String SCHEME = "hsas_resultcheckscheme";
    private static final String INDEX_STATS = "hsas_checkindexstats";
    private static final String INDEX_PERSON = "hsas_checkindexperson";

    /** 核算任务的核对记录，含核对方案 */
    public DynamicObject[] getSalaryResultCheckInfoByCalTaskId(long calTaskId) {
        return new SWCDataServiceHelper(RET_STATS).query("id,caltask,checkscheme",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
    }

    /**
     * Returns ids only, ready to pass as the checkRetStatsIds argument of the index queries below.
     */
    public DynamicObjectCollection getCheckStatsIdByCalTaskId(long calTaskId) {
        return new SWCDataServiceHelper(RET_STATS).queryOriginalCollection("id",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
    }

    /** 核对方案，分录valueentry按项目顺序 */
    public DynamicObject[] getItemSeqByCheckSchemeId(Collection<Long> checkSchemeIds) {
        // Schemes are sorted by id, and each comes with its valueentry.
        return new SWCDataServiceHelper(SCHEME).query("id,valueentry",
                new QFilter[] {new QFilter("id", "in", checkSchemeIds)}, "id");
    }

    /** 核对方案中的项目信息（分录valueentry：itemid、itemtype、itemname） */
    public DynamicObject[] getItemInfoByItemIdAndSchemeId(Collection<Long> checkSchemeIds, Collection<Long> itemIds) {
        // Both conditions must hold: the scheme id is in the set and a valueentry itemid is in the
        // item set.
        QFilter filter = new QFilter("id", "in", checkSchemeIds);
        filter.and(new QFilter("valueentry.itemid", "in", itemIds));
        return new SWCDataServiceHelper(SCHEME).query("id,valueentry", new QFilter[] {filter}, "id");
    }

    /**
     * Returns item, index code and value for every statistics row linked to any of the given check
     * records.
     */
    public DynamicObjectCollection getCheckIndexStatsByCheckRetStatsIds(Collection<Long> checkRetStatsIds) {
        return new SWCDataServiceHelper(INDEX_STATS).queryOriginalCollection("id,itemid,indexcode,indexvalue",
                new QFilter[] {new QFilter("checkstatid", "in", checkRetStatsIds)});
    }

    /**
     * Same columns as above, narrowed to a single item.
     */
    public DynamicObjectCollection getCheckIndexStatsByItemIdAndCheckStatsId(Collection<Long> checkRetStatsIds, long itemId) {
        QFilter filter = new QFilter("checkstatid", "in", checkRetStatsIds);
        filter.and(new QFilter("itemid", "=", itemId));
        return new SWCDataServiceHelper(INDEX_STATS).queryOriginalCollection("id,itemid,indexcode,indexvalue",
                new QFilter[] {filter});
    }

    /**
     * Person rows carry personid in place of indexvalue.
     */
    public DynamicObjectCollection getCheckIndexPersonByCheckRetStatsIds(Collection<Long> checkRetStatsIds) {
        return new SWCDataServiceHelper(INDEX_PERSON).queryOriginalCollection("id,itemid,indexcode,personid",
                new QFilter[] {new QFilter("checkstatid", "in", checkRetStatsIds)});
    }

    /**
     * Narrows to one item and the given index codes; all three conditions must hold.
     */
    public DynamicObjectCollection getCheckIndexPersonByItemIdAndCheckStatsId(Collection<Long> checkRetStatsIds,
            long itemId, Collection<String> indexCodes) {
        QFilter filter = new QFilter("checkstatid", "in", checkRetStatsIds);
        filter.and(new QFilter("itemid", "=", itemId));
        filter.and(new QFilter("indexcode", "in", indexCodes));
        return new SWCDataServiceHelper(INDEX_PERSON).queryOriginalCollection("id,itemid,indexcode,personid",
                new QFilter[] {filter});
    }

    /** 当前用户在核算任务下设置了不再提示的项目 */
    public DynamicObjectCollection getCheckNotPromptInfo(long calTaskId, long userId) {
        // Both the task and the user must match, so these settings are kept per user and per task.
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        filter.and(new QFilter("userid", "=", userId));
        return new SWCDataServiceHelper("hsas_salarychecknotprompt").queryOriginalCollection("id,itemid",
                new QFilter[] {filter});
    }

    /** 核算任务的核对标记；itemId为空时取全部 */
    public DynamicObject[] getSalaryCheckMarkInfoByCalTaskId(long calTaskId, Long itemId) {
        // When itemId is given, it is matched against markid.
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        if (itemId != null) {
            filter.and(new QFilter("markid", "=", itemId));
        }
        return new SWCDataServiceHelper("hsas_salarycheckmark").query(
                "id,caltaskid,markid,checktype,salaryretmarkids", new QFilter[] {filter});
    }

    public DynamicObject[] getSalaryRetMarkInfoByIds(Long[] markIds) {
        // Null or empty input returns null rather than an empty array, so callers must check for
        // null before iterating.
        if (markIds == null || markIds.length == 0) {
            return null;
        }
        // The id array is wrapped as a list for the in condition.
        return new SWCDataServiceHelper("hsas_salarydtmark").query("id,caltaskid,markreason,marknum",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(markIds))});
    }
}
