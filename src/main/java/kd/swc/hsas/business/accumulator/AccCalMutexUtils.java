/*
 * Guards per-person work with rows in a mutex entity, one row per person and type. One method
 * reports persons already held by payroll calculation. Another inserts a row for each free person
 * and returns the ids it locked. A third deletes the rows of one type for a set of persons.
 * Callers check, then add, and finally release with the set the add call returned, as the check
 * service does in a try/finally. The public methods are static synchronized, so they run one at a
 * time within this JVM.
 */
package kd.swc.hsas.business.accumulator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果与薪资核算的人员互斥：互斥数据记录在hsas_salarycalmutex（personindexid、type），
 * type 1为薪资核算，3为累加结果维护。
 */
public class AccCalMutexUtils {

    private static final String MUTEX_ENTITY = "hsas_salarycalmutex";

    /**
     * Only the pre-check filters on this type; addSalaryCalMutexData treats a row of any type as a
     * conflict.
     */
    private static final String TYPE_CAL = "1";

    /**
     * 人员正在薪资核算时记入错误信息
     *
     * @param personIndexMap personIndexId -> {employee, salaryfile}
     * @param errorDataMap personIndexId -> 错误信息
     */
    public static synchronized void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap,
            Map<Long, String> errorDataMap) {
        // Only reads; rows are inserted by addSalaryCalMutexData. Each person costs one existence
        // query.
        for (Long personIndexId : personIndexMap.keySet()) {
            if (hasMutex(personIndexId, TYPE_CAL)) {
                errorDataMap.put(personIndexId, ResManager.loadKDString("该人员正在薪资核算中，请稍后再试。",
                        "AccCalMutexUtils_0", "swc-hsas-business"));
            }
        }
    }

    /**
     * 为未出错的人员加互斥，已被占用的记入错误信息
     *
     * @return 本次加上互斥的personIndexId
     */
    public static synchronized Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap,
            Map<Long, String> errorDataMap, String type) {
        Set<Long> locked = new HashSet<>(personIndexMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MUTEX_ENTITY);
        for (Long personIndexId : personIndexMap.keySet()) {
            // Persons already flagged, for example by the calculation pre-check, are skipped, so
            // they are neither locked nor given a second message.
            if (errorDataMap.containsKey(personIndexId)) {
                continue;
            }
            // A null type matches a row of any type, so a person already held by the same type
            // through another call also counts as busy.
            if (hasMutex(personIndexId, null)) {
                errorDataMap.put(personIndexId, ResManager.loadKDString("该人员的数据正在被其他操作处理，请稍后再试。",
                        "AccCalMutexUtils_1", "swc-hsas-business"));
                continue;
            }
            DynamicObject mutex = helper.generateEmptyDynamicObject();
            mutex.set("personindexid", personIndexId);
            mutex.set("type", type);
            helper.saveOne(mutex);
            // Only persons saved here go into the returned set, so a later release touches only
            // the locks this call created.
            locked.add(personIndexId);
        }
        return locked;
    }

    public static synchronized void releaseSalaryCalMutexData(Set<Long> personIndexIdSet, String type) {
        // Deletes only rows of the given type, so releasing type 3 leaves calculation locks in
        // place.
        QFilter filter = new QFilter("personindexid", "in", personIndexIdSet);
        filter.and(new QFilter("type", "=", type));
        new SWCDataServiceHelper(MUTEX_ENTITY).deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Filters on the person, adds the type condition only when type is non-null, then asks the
     * store whether any row matches.
     */
    private static boolean hasMutex(Long personIndexId, String type) {
        QFilter filter = new QFilter("personindexid", "=", personIndexId);
        if (type != null) {
            filter.and(new QFilter("type", "=", type));
        }
        return new SWCDataServiceHelper(MUTEX_ENTITY).isExists(filter);
    }
}
