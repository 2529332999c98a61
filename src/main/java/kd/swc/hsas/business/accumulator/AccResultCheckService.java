/*
 * Adjusts the initial value of one accumulator result under a per-person lock. checkDataAndSave
 * runs the mutex pre-check and takes the lock. It then checks that the result still exists, that
 * it has no accumulation details from payroll calculation, and that the new value fits 13 integer
 * and 10 fraction digits. Only then does it append an adjustment row holding the difference and
 * store the new value. The lock set is released in a finally block whether validation throws or
 * the save succeeds.
 */
package kd.swc.hsas.business.accumulator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果校验与调整初始值
 */
public class AccResultCheckService {

    private static final String ACC_RESULT = "hsas_accresult";

    /**
     * 累加结果ID -> 薪资核算生成的累加明细（无明细的结果不在其中）
     */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        // Only the id and the parent id are loaded. Results without details get no key, so an
        // empty map means none of the ids has details.
        DynamicObject[] details = new SWCDataServiceHelper("hsas_accdetails").query("id,accresult.id",
                new QFilter[] {new QFilter("accresult.id", "in", accResultIdSet)});
        Map<Long, List<DynamicObject>> result = new HashMap<>(details.length);
        for (DynamicObject detail : details) {
            result.computeIfAbsent(detail.getLong("accresult.id"), k -> new ArrayList<>()).add(detail);
        }
        return result;
    }

    public DynamicObject getAccResultById(Long accResultId, String fields) {
        return new SWCDataServiceHelper(ACC_RESULT).queryOne(fields, accResultId);
    }

    /**
     * 调整累加结果的初始值：加人员互斥，校验后写入调整记录和新的累加结果值
     */
    public void checkDataAndSave(Long accResultId, BigDecimal newValue, Long personIndexId, Map<String, Long> personMap) {
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(1);
        personIndexMap.put(personIndexId, personMap);
        Map<Long, String> errorDataMap = new HashMap<>(1);
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        // Copied into a new set so the finally block releases exactly the persons this call
        // locked; if the person was rejected, the set is empty.
        Set<Long> locked = new HashSet<>(AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3"));
        try {
            // The message may come from the calculation pre-check or from an existing lock of any
            // type.
            if (errorDataMap.containsKey(personIndexId)) {
                throw new KDBizException(errorDataMap.get(personIndexId));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(ACC_RESULT);
            DynamicObject accResult = helper.queryOne(accResultId);
            if (accResult == null) {
                throw new KDBizException(ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。",
                        "AccResultCheckService_0", "swc-hsas-business"));
            }
            Set<Long> idSet = new HashSet<>(1);
            idSet.add(accResultId);
            if (!getAccDetailMapByAccResultId(idSet).isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。",
                        "AccResultCheckService_1", "swc-hsas-business"));
            }
            // Precision minus scale counts integer digits. Example: 12345.678 has precision 8 and
            // scale 3, so 5 integer and 3 fraction digits, and it is accepted. 1E+14 has precision
            // 1 and scale -14, so 15 integer digits, and it is rejected.
            if (newValue.precision() - newValue.scale() > 13 || newValue.scale() > 10) {
                throw new KDBizException(ResManager.loadKDString("累加结果值已超过小数点位前13位或超过小数点位后10位，请调整。",
                        "AccResultCheckService_2", "swc-hsas-business"));
            }
            BigDecimal oldValue = accResult.getBigDecimal("resultvalue");
            DynamicObjectCollection adjustEntry = accResult.getDynamicObjectCollection("adjustentry");
            DynamicObject row = adjustEntry.addNew();
            // The row stores the difference, not the new value, and a null old value counts as
            // zero. Example: old 100.50 and new 120 give an adjustment of 19.50.
            row.set("adjustamount", newValue.subtract(oldValue == null ? BigDecimal.ZERO : oldValue));
            row.set("adjustdescript", ResManager.loadKDString("调整初始值", "AccResultCheckService_3", "swc-hsas-business"));
            row.set("adjusttime", new Date());
            row.set("adjustperson", RequestContext.get().getCurrUserId());
            // The new row and the new total are saved by the same updateOne call.
            accResult.set("resultvalue", newValue);
            helper.updateOne(accResult);
        } finally {
            AccCalMutexUtils.releaseSalaryCalMutexData(locked, "3");
        }
    }
}
