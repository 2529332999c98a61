/*
 * Tracks the progress of a payroll calculation or rollback. It adds up the expected head counts
 * from the task's process entries and the success and failure counts stored on the matching
 * calculation records. All database work happens once, in the constructor reached through the two
 * factories, and the getters then derive percentage, pending count and start time from those fixed
 * totals. The static helpers prune entries whose record is gone, recolor a finished progress bar
 * and decide which view opens follow-up forms.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算与回滚进度：按核算记录（hsas_calrecord）统计成功、失败与待处理人数
 */
public class CalProcessHandler {
    private final String progressKey;
    private int calCount;
    private int successCount;
    private int failCount;
    private Date startTime;

    private CalProcessHandler(String progressKey, CalPayRollTaskProcessVO processVO) {
        this.progressKey = progressKey;
        this.startTime = processVO.getStartTime();
        List<Long> recordIds = new ArrayList<>(10);
        for (CalProcessVO calProcessVO : processVO.getCalProcessVOs()) {
            recordIds.add(calProcessVO.getCalRecordId());
            // A null expected count on a process entry counts as 0.
            calCount += calProcessVO.getCalCount() == null ? 0 : calProcessVO.getCalCount();
        }
        for (DynamicObject record : new SWCDataServiceHelper("hsas_calrecord").queryOriginalArray("id,successcount,failcount,starttime",
                new QFilter[] {new QFilter("id", "in", recordIds)})) {
            successCount += record.getInt("successcount");
            failCount += record.getInt("failcount");
            Date recordStart = record.getDate("starttime");
            // Keeps the earliest known start. For example, a task start of 10:00 with records
            // starting at 09:30 and 09:45 ends at 09:30; a record without a start time is ignored
            // unless nothing is known yet.
            if (startTime == null || recordStart != null && recordStart.before(startTime)) {
                startTime = recordStart;
            }
        }
    }

    public static CalProcessHandler buildCalProcessHandler(String progressKey, CalPayRollTaskProcessVO processVO) {
        return new CalProcessHandler(progressKey, processVO);
    }

    public static CalProcessHandler buildCancelCalProcessHandler(CalPayRollTaskProcessVO processVO) {
        // The cancel variant uses a fixed progress control key instead of one passed by the
        // caller.
        return new CalProcessHandler("progressbarap", processVO);
    }

    public int getCalProcess() {
        // Integer percentage, capped at 100 and reported as 100 when nothing is expected; 150
        // successes and 7 failures out of 200 give 157 * 100 / 200 = 78.
        return calCount == 0 ? 100 : Math.min(100, (successCount + failCount) * 100 / calCount);
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getPendingCount() {
        // Clamped at 0, so records reporting more results than expected never yield a negative
        // count.
        return Math.max(0, calCount - successCount - failCount);
    }

    public Date getStartTime() {
        // Falls back to the current time when neither the process object nor any record had a
        // start time.
        return startTime == null ? new Date() : startTime;
    }

    /**
     * 去掉已终止（核算记录已删除）的核算任务
     */
    public static void filterStopTask(CalPayRollTaskProcessVO processVO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // Removes entries in place, so the list must be mutable; call it before building a handler
        // so deleted records do not inflate the expected count.
        processVO.getCalProcessVOs().removeIf(calProcessVO -> !helper.isExists(calProcessVO.getCalRecordId()));
    }

    /**
     * 进度完成后进度条显示为绿色
     */
    public static void changeGreenProgressColor(IFormView view, String progressKey) {
        Map<String, Object> style = new HashMap<>(1);
        style.put("color", "#1BA854");
        view.updateControlMetadata(progressKey, style);
    }

    /**
     * 父页面是否为计算请求列表
     */
    public static boolean isParentRequestList(IFormView view) {
        IFormView parent = view.getParentView();
        // False when the view has no parent.
        return parent != null && "hsas_calrequest".equals(parent.getEntityId());
    }

    /**
     * 由父页面的上级页面打开
     */
    public static void grandfatherShow(IFormView view, FormShowParameter showParameter) {
        // The view must have a parent; when that parent has no parent of its own, the form opens
        // on the parent instead.
        IFormView grandfather = view.getParentView().getParentView();
        (grandfather == null ? view.getParentView() : grandfather).showForm(showParameter);
    }

    public static void openRequestList(IFormView view) {
        view.showForm(CalRequestHelper.getCalRequestListForm());
    }
}
