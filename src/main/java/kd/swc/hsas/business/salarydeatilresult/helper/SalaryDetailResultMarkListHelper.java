/*
 * Reads and writes salary detail result marks: each mark belongs to one calculation task and lists
 * its marked calculation persons in calpersonentry rows. Every mark read, save, update and delete
 * goes through the single markHelper bound to the mark entity, while calculation person ids come
 * from a separate query. addMarkInfo creates a mark from the edit dialog's return data,
 * saveMarkInfo changes reason and approval display on existing marks, and
 * getAllCalPersonMarkInfoByCalTaskId inverts a task's marks into a per-person map.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工资单结果标记：标记（hsas_salarydtmark，分录calpersonentry记录被标记的核算名单）的读写
 */
public class SalaryDetailResultMarkListHelper {
    private static final String MARK_ENTITY = "hsas_salarydtmark";
    private static final String CAL_PERSON_ENTITY = "hsas_calperson";

    /**
     * One helper per instance, shared by all mark methods of this class.
     */
    private final SWCDataServiceHelper markHelper = new SWCDataServiceHelper(MARK_ENTITY);

    /**
     * 核算任务下含有所选核算名单的标记
     */
    public DynamicObject[] getSelectMarkInfoByCalPersonIds(long[] calPersonIds, Long calTaskId) {
        List<Long> ids = new ArrayList<>(calPersonIds.length);
        for (long calPersonId : calPersonIds) {
            ids.add(calPersonId);
        }
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        // A mark matches when any of its person entries holds one of the ids, in addition to
        // belonging to the task.
        filter.and(new QFilter("calpersonentry.calpersonid", "in", ids));
        return markHelper.query(new QFilter[] {filter});
    }

    public void delCalPersonListMarkInfo(DynamicObject[] markInfos) {
        // Deletion is by the primary key of each given mark; its person entries are not touched
        // separately here.
        Object[] pks = new Object[markInfos.length];
        for (int i = 0; i < markInfos.length; i++) {
            pks[i] = markInfos[i].getPkValue();
        }
        markHelper.delete(pks);
    }

    public void updateCalPersonListMarkInfo(DynamicObject[] markInfos) {
        markHelper.update(markInfos);
    }

    /**
     * 保存标记编辑页面返回的标记：markreason标记原因，selectList所选核算名单
     */
    public void addMarkInfo(Long calTaskId, Map<String, Object> returnData) {
        List<?> selectList = (List<?>) returnData.get("selectList");
        // An empty object from the entity already has the calpersonentry collection that the loop
        // below fills.
        DynamicObject markObj = markHelper.generateEmptyDynamicObject();
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        markObj.set("caltaskid", calTaskId);
        markObj.set("markreason", returnData.get("markreason"));
        // marknum counts selected items, duplicates included; without selectList it is 0 and no
        // entry rows are added.
        markObj.set("marknum", selectList == null ? 0 : selectList.size());
        markObj.set("isapproveshow", returnData.get("isapproveshow"));
        markObj.set("createtime", now);
        markObj.set("modifytime", now);
        markObj.set("creator", userId);
        markObj.set("modifier", userId);
        DynamicObjectCollection calPersonColl = markObj.getDynamicObjectCollection("calpersonentry");
        if (selectList != null) {
            for (Object calPersonId : selectList) {
                // Each selected item must be a Number, otherwise the cast throws; an Integer 12 is
                // stored as 12L.
                calPersonColl.addNew().set("calpersonid", ((Number) calPersonId).longValue());
            }
        }
        markHelper.saveOne(markObj);
    }

    public DynamicObject[] getMarkInfoByCalTaskId(Long calTaskId) {
        return markHelper.query(new QFilter[] {new QFilter("caltaskid", "=", calTaskId)});
    }

    /**
     * 核算任务的核算名单id
     */
    public Set<Long> getCalPersonIds(Long calTaskId) {
        DynamicObject[] calPersons = new SWCDataServiceHelper(CAL_PERSON_ENTITY)
                .query("id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        Set<Long> ids = new HashSet<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            ids.add(calPerson.getLong("id"));
        }
        return ids;
    }

    /**
     * 保存标记列表修改后的标记原因与是否审批显示
     */
    public void saveMarkInfo(long[] markIds, Map<Long, DynamicObject> updateMap) {
        List<DynamicObject> updateList = new ArrayList<>(markIds.length);
        Date now = new Date();
        for (long markId : markIds) {
            // One query per mark id; ids with no stored mark or no row in updateMap are skipped
            // without error.
            DynamicObject markObj = markHelper.queryOne(markId);
            DynamicObject rowObj = updateMap.get(markId);
            if (markObj == null || rowObj == null) {
                continue;
            }
            markObj.set("markreason", rowObj.getString("markreason"));
            markObj.set("isapproveshow", rowObj.getString("isapproveshow"));
            markObj.set("modifytime", now);
            markObj.set("modifier", RequestContext.get().getCurrUserId());
            updateList.add(markObj);
        }
        // Update runs even when every id was skipped, with an empty array.
        markHelper.update(updateList.toArray(new DynamicObject[0]));
    }

    public void delMarkInfo(long[] markIds) {
        Object[] pks = new Object[markIds.length];
        for (int i = 0; i < markIds.length; i++) {
            // Each long is boxed because delete takes Object keys.
            pks[i] = markIds[i];
        }
        markHelper.delete(pks);
    }

    public DynamicObject getCalPersonIdsByMarkId(long markId) {
        return markHelper.queryOne(markId);
    }

    /**
     * 核算任务下每个核算名单的标记
     *
     * @return 核算名单id -> 标记
     */
    public Map<Long, List<DynamicObject>> getAllCalPersonMarkInfoByCalTaskId(Long calTaskId) {
        Map<Long, List<DynamicObject>> markMap = new java.util.HashMap<>(16);
        for (DynamicObject mark : getMarkInfoByCalTaskId(calTaskId)) {
            for (DynamicObject entry : mark.getDynamicObjectCollection("calpersonentry")) {
                // A mark listing three persons appears in three lists; a person marked twice gets
                // two marks, and a person repeated inside one mark gets that mark twice.
                markMap.computeIfAbsent(entry.getLong("calpersonid"), key -> new ArrayList<>(4)).add(mark);
            }
        }
        return markMap;
    }
}
