/*
 * Lists accumulator results for one calculation person in one task. The task comes from the
 * calPerson record and the person from calPersonId. Accumulation detail rows are read in index
 * order, and each points at an accumulator result. Each result found becomes a DTO with the
 * accumulator id, the formatted value and the date range.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * 累加器结果：本核算任务中该核算名单的累加明细（hsas_accdetails）所属的累加结果（hsas_accresult）
 */
public class AccDataResultFactory extends AbstractItemResultFactory {

    private final Long calPersonId;
    private final DynamicObject calPerson;

    public AccDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency, Long calPersonId,
            DynamicObject calPerson) {
        super(calTableId, isProration, calCurrency);
        this.calPersonId = calPersonId;
        this.calPerson = calPerson;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // Both task and person must match, so the same person's details in other tasks are
        // excluded.
        QFilter filter = new QFilter("caltask.id", "=", calPerson.getLong("caltask.id"));
        filter.and(new QFilter("calpersonid", "=", calPersonId));
        List<BaseItemResultDTO> result = new ArrayList<>(10);
        SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
        for (DynamicObject detail : new SWCDataServiceHelper("hsas_accdetails").query("accresult.id",
                new QFilter[] {filter}, "index")) {
            // Results are loaded with one query per detail. A detail whose result no longer exists
            // is skipped, so the list may be shorter than the details.
            DynamicObject accResult = accResultHelper.queryOne("acc,resultvalue,startdate,enddate", detail.getLong("accresult.id"));
            if (accResult == null) {
                continue;
            }
            AccItemResultDTO dto = new AccItemResultDTO();
            dto.setItemId(accResult.getLong("acc.id"));
            // Values are formatted as amounts regardless of dataTypeMap. They take the currency's
            // amount precision when a currency is set, and 2 decimals otherwise, with HALF_UP.
            dto.setItemResult(format(accResult.get("resultvalue"), SWCShowType.AMOUNT.getCode(), null));
            dto.setStartDate(accResult.getDate("startdate"));
            dto.setEndDate(accResult.getDate("enddate"));
            result.add(dto);
        }
        return result;
    }
}
