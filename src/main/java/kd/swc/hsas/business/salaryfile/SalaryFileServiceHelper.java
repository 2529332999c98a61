/*
 * Finds salary files for a batch of employment records. Each parameter entry gets its own query,
 * and its result map is added in input order, so result i answers params i.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案服务
 */
public class SalaryFileServiceHelper {

    /**
     * 按任职经历和日期匹配已审核的档案：发薪开始日期不晚于该日期，且发薪结束日期为空或不早于该日期。
     *
     * @param params 每项 {depEmpId, endDate}
     * @return 每项 {queryRowCount, matchSalaryFileVers}
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get("endDate");
            // The employment id and the status condition always apply; the date window below is
            // added only when a date is given.
            QFilter filter = new QFilter("depemp.id", "=", param.get("depEmpId")).and(new QFilter("status", "=", "C"));
            // Without an end date there is no window, and every file of that employment record
            // with status C is returned.
            if (date != null) {
                filter.and(new QFilter("paystartdate", "<=", date))
                        .and(new QFilter("payenddate", "is null", null).or(new QFilter("payenddate", ">=", date)));
            }
            // Files are sorted by number. queryRowCount equals the list size, so an entry with no
            // match reports 0 and an empty list.
            List<DynamicObject> files = Arrays.asList(helper.query("*", new QFilter[] {filter}, "number"));
            Map<String, Object> match = new HashMap<>(2);
            match.put("queryRowCount", files.size());
            match.put("matchSalaryFileVers", files);
            result.add(match);
        }
        return result;
    }
}
