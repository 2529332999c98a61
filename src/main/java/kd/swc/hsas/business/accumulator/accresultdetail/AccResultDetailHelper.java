/*
 * Backs the accumulator-result detail and adjustment pages. It loads a result with its adjustment
 * entries and its accumulation details, resolves each detail's salary file number and period,
 * builds the modal adjustment form parameters, and writes adjustment rows. writeDateToEntry saves
 * only the rows the page has not saved yet, then copies the new entry ids back into the page rows
 * so that a second save skips them. getScale picks the decimal places, preferring currency
 * precision, then the accumulator's data precision, then 2.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加结果详情：查询累加结果、累加明细，保存调整记录
 */
public class AccResultDetailHelper {

    private static final String ACC_RESULT = "hsas_accresult";

    /**
     * 累加结果（含调整分录adjustentry）
     */
    public DynamicObject queryAllEntryDatas(Long accResultId) {
        // A null id yields null without a query; getAdjustPageParameter relies on this to fall
        // back to the result it was passed.
        return accResultId == null ? null : new SWCDataServiceHelper(ACC_RESULT).queryOne(accResultId);
    }

    /**
     * 累加结果基础信息
     */
    public DynamicObject getAccResultDetailInfo(Long accResultId) {
        return queryAllEntryDatas(accResultId);
    }

    /**
     * 累加结果的累加明细
     */
    public DynamicObject[] getAccDetailInfo(Long accResultId) {
        // Details are returned ordered by their index field.
        return new SWCDataServiceHelper("hsas_accdetails").query(
                "id,calpersonid,caltask,currency,initvalue,currentvalue,index",
                new QFilter[] {new QFilter("accresult.id", "=", accResultId)}, "index");
    }

    /**
     * 明细ID -> 核算人员的档案编号
     */
    public Map<Long, String> getCalPersonSalaryFileNumber(Map<Long, Long> detailCalPersonMap) {
        Map<Long, String> result = new HashMap<>(detailCalPersonMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        for (Map.Entry<Long, Long> entry : detailCalPersonMap.entrySet()) {
            // One query per detail. Details whose calculated person no longer exists are left out
            // of the map.
            DynamicObject calPerson = helper.queryOne(entry.getValue());
            if (calPerson != null) {
                result.put(entry.getKey(), calPerson.getString("salaryfile.number"));
            }
        }
        return result;
    }

    /**
     * 明细ID -> 核算任务的期间ID
     */
    public Map<Long, Long> getCalTaskPeriodId(Map<Long, Long> detailCalTaskMap) {
        Map<Long, Long> result = new HashMap<>(detailCalTaskMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        for (Map.Entry<Long, Long> entry : detailCalTaskMap.entrySet()) {
            DynamicObject calTask = helper.queryOne(entry.getValue());
            // Tasks without a period are omitted, so callers must expect missing keys.
            if (calTask != null && calTask.getDynamicObject("period") != null) {
                result.put(entry.getKey(), calTask.getLong("period.id"));
            }
        }
        return result;
    }

    /**
     * 调整初始值页面参数
     */
    public FormShowParameter getAdjustPageParameter(DynamicObject accResult, Long accResultId) {
        DynamicObject saved = queryAllEntryDatas(accResultId);
        // Prefers the stored result so the dialog shows the saved value; the passed object is used
        // only when the id is null or the row is gone.
        DynamicObject source = saved == null ? accResult : saved;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_accresultadjust");
        parameter.setCaption(ResManager.loadKDString("调整初始值", "AccResultDetailHelper_0", "swc-hsas-business"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("accResultId", accResultId);
        parameter.setCustomParam("resultValue", source.getBigDecimal("resultvalue"));
        parameter.setCustomParam("scale", getScale(source));
        parameter.setCustomParam("employee", source.getLong("employee.id"));
        parameter.setCustomParam("salaryfile", String.valueOf(source.getLong("salaryfile.id")));
        parameter.setCustomParam("personindexid", source.getLong("personindexid"));
        return parameter;
    }

    /**
     * 小数位数：币别金额精度优先，否则累加器的数据精度
     */
    public static int getScale(DynamicObject accResult) {
        DynamicObject currency = accResult.getDynamicObject("currency");
        // Currency precision wins even when the accumulator has its own precision. Example: a
        // currency with amtprecision 2 gives 2 whatever the dataprecision is.
        if (currency != null) {
            return currency.getInt("amtprecision");
        }
        DynamicObject acc = accResult.getDynamicObject("acc");
        DynamicObject precision = acc == null ? null : acc.getDynamicObject("dataprecision");
        if (precision == null) {
            return 2;
        }
        // Reloads the precision record by its primary key to read scale; a missing record falls
        // back to 2.
        DynamicObject row = new SWCDataServiceHelper("hsbs_dataprecision").queryOne(precision.getPkValue());
        return row == null ? 2 : row.getInt("scale");
    }

    /**
     * 保存新增的调整行（无entryid），累加结果值加上调整值
     */
    public void writeDateToEntry(DynamicObjectCollection entryDatas, Long accResultId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ACC_RESULT);
        // The stored result is reloaded, so page rows are added to the current value rather than
        // to the value the page opened with.
        DynamicObject accResult = helper.queryOne(accResultId);
        DynamicObjectCollection adjustEntry = accResult.getDynamicObjectCollection("adjustentry");
        BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
        if (resultValue == null) {
            resultValue = BigDecimal.ZERO;
        }
        for (DynamicObject row : entryDatas) {
            // Rows that carry an entry id were saved before. Only new rows are applied, so saving
            // the page again does not count them twice.
            if (row.getLong("entryid") != 0L) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("adjustamount");
            DynamicObject newRow = adjustEntry.addNew();
            newRow.set("adjustamount", amount);
            newRow.set("adjustdescript", row.getString("adjustreason"));
            newRow.set("adjusttime", new Date());
            newRow.set("adjustperson", RequestContext.get().getCurrUserId());
            // Example: a stored 100 with new rows 5 and -2 becomes 103.
            resultValue = resultValue.add(amount);
        }
        accResult.set("resultvalue", resultValue);
        helper.updateOne(accResult);
        // 回写新调整行的分录ID，再次保存时不重复写入
        DynamicObjectCollection saved = helper.queryOne(accResultId).getDynamicObjectCollection("adjustentry");
        int index = saved.size();
        // Walks both lists from the end, pairing the last unsaved page row with the last stored
        // entry and so on until either runs out. This matches ids correctly only while the new
        // entries are the last ones in both lists and in the same order.
        for (int i = entryDatas.size() - 1; i >= 0 && index > 0; i--) {
            DynamicObject row = entryDatas.get(i);
            if (row.getLong("entryid") == 0L) {
                row.set("entryid", saved.get(--index).getPkValue());
            }
        }
    }

    /**
     * 员工的人员档案索引ID（取自员工的薪资档案）
     */
    public Set<Long> getPersonIndexIdSet(Set<Long> employeeIdSet) {
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id,personindexid",
                new QFilter[] {new QFilter("employee.id", "in", employeeIdSet)});
        Set<Long> result = new HashSet<>(files.length);
        for (DynamicObject file : files) {
            // An employee with several salary files can add several ids; duplicates collapse in
            // the set.
            result.add(file.getLong("personindexid"));
        }
        return result;
    }

    /**
     * 符合条件的累加结果（含累加器、币别、调整分录）
     */
    public DynamicObject[] getAccResultInfo(QFilter filter) {
        return new SWCDataServiceHelper(ACC_RESULT).query(new QFilter[] {filter});
    }

    /**
     * 批量保存累加结果（导入的调整行及累加结果值）
     */
    public void batchWriteData(java.util.List<DynamicObject> dataList) {
        // Saves all results in a single update call.
        new SWCDataServiceHelper(ACC_RESULT).update(dataList.toArray(new DynamicObject[0]));
    }
}
