/*
 * Moves the calculation persons of one task back to the uncalculated state. It logs the run as a
 * calculation record of type "2" and counts persons that are not found as failures.
 */
package kd.swc.hsas.business.cal.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算回滚：已计算的核算人员回到未计算
 */
public class CalRollBackService {
    private final Long calTaskId;
    private final List<Long> calPersons;

    /**
     * @param calPersons 要回滚的核算人员，为空时回滚任务下全部已计算人员
     */
    public CalRollBackService(Long calTaskId, List<Long> calPersons) {
        this.calTaskId = calTaskId;
        this.calPersons = calPersons;
    }

    /**
     * @return 回滚的核算记录id
     */
    public Long calRollBack(String operationKey, String batchNum) {
        // A null list means every person the helper selects for cancelling this task's
        // calculation. An empty list is used as given.
        List<Long> ids = calPersons != null ? calPersons
                : CalPayRollTaskCalHelper.filterCalData(calTaskId, CalPersonOperationEnum.CANCEL_CAL, null);
        // The record is opened with the planned count before any person is updated.
        Long recordId = CalRecordHelper.createRecord(calTaskId, "2", ids.size(), batchNum);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        int success = 0;
        // Each matching person is updated on its own. Ids that match no row are never counted as
        // successes.
        for (DynamicObject calPerson : helper.query(new QFilter[] {new QFilter("id", "in", ids)})) {
            calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
            helper.updateOne(calPerson);
            success++;
        }
        // Example: 5 ids with 4 rows found finish the record with 4 successes and 1 failure.
        CalRecordHelper.finish(recordId, success, ids.size() - success);
        return recordId;
    }
}
