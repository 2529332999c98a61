/*
 * Shared helpers for running a payroll calculation task. They read formula versions, check the
 * license, pick the calculation persons that may be calculated, and start a run. startCal ties
 * these together: it checks the license for the task's persons, creates a calculation record,
 * marks each person as calculating and returns the map the progress page is built from. The other
 * methods support the surrounding UI with report numbers, prompt display, ordering of info levels
 * and status counts.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class CalHelper {

    private static final Log LOGGER = LogFactory.getLog(CalHelper.class);

    /**
     * 打印日志：说明与数据
     */
    public static void printLog(String msg, Object data) {
        LOGGER.info(msg + " " + data);
    }

    /**
     * This is the shared counter behind report numbers. Only its last four digits are used, so the
     * suffix wraps after 10000 calls.
     */
    private static final java.util.concurrent.atomic.AtomicLong REPORT_SEQ = new java.util.concurrent.atomic.AtomicLong();

    /**
     * 新的报告编号：BG + 时间 + 序号
     */
    public static String getReportNum() {
        // A call yields BG, then a 14-digit local timestamp, then the counter modulo 10000 padded
        // to four digits. For example, the 3rd call ends in 0003 and the 10000th call ends in
        // 0000.
        return "BG" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
            + String.format("%04d", REPORT_SEQ.incrementAndGet() % 10000);
    }

    /**
     * 提示级别，由轻到重
     */
    private static final List<String> INFO_LEVELS = Arrays.asList("info", "warning", "error");

    /**
     * 计算元素（公式、职级）版本：无新版本时返回空，versionData 放入本次计算使用的版本
     *
     * @return 新版本的确认提示
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        // Reads every formula-version row of the task. Each row adds its formula id to the list,
        // and one row with isnew set marks the whole set as new.
        DynamicObject[] formulas = new SWCDataServiceHelper("hsas_calformulaversion").queryOriginalArray("id,formula.id,isnew",
                new QFilter[] {new QFilter("caltask.id", "=", calPayRollTask.getCalPayRollTaskId())});
        Map<String, List<Long>> version = new HashMap<>(2);
        List<Long> formulaBaseIdList = new ArrayList<>(formulas.length);
        boolean hasNew = false;
        for (DynamicObject formula : formulas) {
            formulaBaseIdList.add(formula.getLong("formula.id"));
            hasNew |= formula.getBoolean("isnew");
        }
        version.put("formulaBaseIdList", formulaBaseIdList);
        // versionData always receives the id list under formula_grade_verion, even when no row is
        // new.
        versionData.put("formula_grade_verion", version);
        if (!hasNew) {
            return null;
        }
        // Only when some version is new are the cache key and the old-version entry added. Both
        // hold the same id list, and the old-version entry is the very same map object as
        // formula_grade_verion.
        Map<String, Object> cacheKey = new HashMap<>(2);
        cacheKey.put("formulaBaseIdList", formulaBaseIdList);
        versionData.put("formula_grade_cachekey", cacheKey);
        versionData.put("formula_grade_verionold", version);
        return ResManager.loadKDString("有计算元素产生新版本。", "CalHelper_0", "swc-hsas-business");
    }

    /**
     * 证书校验：计算人数须在许可证书范围内
     *
     * @return success、msg、infoType、messageList
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIds, List<CalPayRollTask> calPayRollTasks) {
        Map<String, Object> result = new HashMap<>(4);
        // The license group SWC_HSAS_CAL is checked against the number of persons.
        boolean success = LicenseServiceHelper.checkPerformGroup("SWC_HSAS_CAL", calPersonIds.size());
        result.put("success", success);
        List<String> messageList = new ArrayList<>(1);
        if (!success) {
            // The count is put in with a plain String.replace, so 120 persons gives a message
            // ending in 无法计算120人。. On success messageList stays empty and there are no msg or
            // infoType entries.
            messageList.add(ResManager.loadKDString("许可证书校验未通过，无法计算%s人。", "CalHelper_1", "swc-hsas-business")
                    .replace("%s", String.valueOf(calPersonIds.size())));
            result.put("infoType", "error");
            result.put("msg", messageList.get(0));
        }
        result.put("messageList", messageList);
        return result;
    }

    /**
     * 按校验结果提示用户
     */
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        // Nothing is shown unless msg is non-empty, so a successful checkCert result shows
        // nothing. A success of true gives a tip, and false or a missing value gives an error
        // notification.
        String msg = (String) result.get("msg");
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (Boolean.TRUE.equals(result.get("success"))) {
            view.showTipNotification(msg);
        } else {
            view.showErrorNotification(msg);
        }
    }

    /**
     * Orders levels as info < warning < error by their position in INFO_LEVELS. An unknown level
     * has index -1 and so ranks below info. For example, compareInfoLevel("error", "info") returns
     * 1.
     */
    public static int compareInfoLevel(String first, String second) {
        return Integer.compare(INFO_LEVELS.indexOf(first), INFO_LEVELS.indexOf(second));
    }

    public static DynamicObjectCollection getCalPersonData(String selectFields, Long calTaskId, QFilter filter) {
        // When a filter is given, calTaskId is ignored and the filter alone picks the rows. A null
        // selectFields reads id and calstatus.
        QFilter calFilter = filter == null ? new QFilter("caltask", "=", calTaskId) : filter;
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
                selectFields == null ? "id,calstatus" : selectFields, new QFilter[] {calFilter});
    }

    /**
     * 按核算状态统计待核算人员，写入操作参数
     */
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersons, Map<String, String> operationParam) {
        Map<String, Integer> counts = new HashMap<>(8);
        for (DynamicObject calPerson : calPersons) {
            // A person with a null calstatus is counted under the null key, which later becomes
            // calstatus_null.
            counts.merge(calPerson.getString("calstatus"), 1, Integer::sum);
        }
        // Each status becomes calstatus_<code> with its count as text; for example, three persons
        // in status X give calstatus_X=3. Entries already in operationParam for other keys stay as
        // they are.
        counts.forEach((state, count) -> operationParam.put("calstatus_" + state, String.valueOf(count)));
    }

    /**
     * 开始计算：生成核算记录，核算人员置为计算中
     *
     * @return 进度页面参数：calTaskId、calRecordId、calCount、calType、calTaskName、starttime
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask, Map<String, List<Long>> versionData, Map<String, String> calModeMap,
            boolean resultCheck, String batchNum, String cacheUUID) {
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // 计算前校验许可证书：未通过则不生成核算记录
        Map<String, Object> certResult = checkCert(calPersons, Arrays.asList(calPayRollTask));
        if (!Boolean.TRUE.equals(certResult.get("success"))) {
            // The exception carries checkCert's localized message, which includes the person
            // count.
            throw new kd.bos.exception.KDBizException((String) certResult.get("msg"));
        }
        // calType defaults to cal when there are no operation params or no calType entry.
        String calType = calPayRollTask.getOperationParam() == null ? "cal" : calPayRollTask.getOperationParam().getOrDefault("calType", "cal");
        // The record is created with state 1, the person count and the batch number before any
        // person is updated.
        Long recordId = CalRecordHelper.createRecord(calPayRollTask.getCalPayRollTaskId(), "1", calPersons.size(), batchNum);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Each person is loaded by id and saved one at a time with the calculating status.
        for (DynamicObject calPerson : helper.query(calPersons.toArray())) {
            calPerson.set("calstatus", CalStateEnum.CALING.getCode());
            helper.updateOne(calPerson);
        }
        // These keys are the ones CalPayRollTaskCalHelper.getCalProcessPage reads. calCount is the
        // boxed Integer from size(), which is the type that method casts to.
        Map<String, Object> map = new HashMap<>(8);
        map.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
        map.put("calRecordId", recordId);
        map.put("calCount", calPersons.size());
        map.put("calType", calType);
        map.put("calTaskName", calPayRollTask.getName());
        map.put("starttime", SWCDateTimeUtils.format(new Date()));
        return map;
    }

    /**
     * 可以计算的核算人员：未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, Long calTaskId, String selectFields) {
        // Limits rows to the task and the given ids, keeps only the listed calculable statuses and
        // drops stop-pay persons. Because this filter is passed in, the overload ignores
        // calTaskId.
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("id", "in", calPersonIds));
        filter.and(new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode())));
        filter.and(new QFilter("onholdstatus", "!=", kd.swc.hsbp.common.enums.OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        return getCalPersonData(selectFields, calTaskId, filter);
    }

    /** 操作结果页：提示文本 */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String msg) {
        // Builds the shared operation-result page titled 计算结果覆盖, with msg and an empty detail
        // list.
        return kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper.getOperationResultParameter(
            ResManager.loadKDString("计算结果覆盖", "CalHelper_2", "swc-hsas-business"), msg, new ArrayList<>(0));
    }
}
