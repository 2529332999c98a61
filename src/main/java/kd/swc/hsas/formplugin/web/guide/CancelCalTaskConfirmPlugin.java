/*
 * Confirms cancelling payroll calculation for the tasks in the context supplied by the parent
 * plugin class. Before binding, the count returned by initEntry decides whether the cancel
 * controls or the "nothing to cancel" panel are shown. After the cancel operation, each valid task
 * is rolled back through CalRollBackService under one shared batch number. The per-task responses
 * and the trace id are stored in an app cache keyed by that batch number, then handed to the
 * parent view before this view closes. If no task rolled back, an error notification is shown and
 * the view stays open.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算-取消核算确认
 */
public class CancelCalTaskConfirmPlugin extends CalCalPersonFormPlugin {

    private static final Log logger = LogFactory.getLog(CancelCalTaskConfirmPlugin.class);

    /**
     * Control keys toggled in beforeBindData: the first two show only when nothing can be
     * cancelled, the other three only when something can; CANCEL_CAL is also passed as the
     * operation type to calRollBack.
     */
    public static final String BUTTON_AP = "buttonap";
    public static final String CANCEL = "cancel";
    public static final String CANCEL_CAL = "cancelcal";
    public static final String CAN_CANCEL_CAL = "cancancelcal";
    public static final String NOT_CANCEL_CAL_LABEL = "flexpanelap1";

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();

        int sumCancelCalCount = initEntry(calPayRollTaskContext);

        // The two visibility flags are exact opposites, so exactly one group is visible: a count
        // of 0 shows the button area and label panel, while a count of 3 shows the cancel controls
        // instead.
        getView().setVisible(0 == sumCancelCalCount, new String[] {BUTTON_AP, NOT_CANCEL_CAL_LABEL});
        getView().setVisible(0 != sumCancelCalCount, new String[] {CANCEL, CANCEL_CAL, CAN_CANCEL_CAL});
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate) arg.getSource();
        // Only the cancel-calculation operation key triggers the rollback; any other operation
        // gets just the parent class behaviour.
        if (SWCStringUtils.equals(operate.getOperateKey(), CalPersonOperationEnum.CANCEL_CAL.getOperationKey())) {
            List<Map<String, Object>> calPersonCancelCalResponses = invokeCancelCal();
            // An empty list means there were no valid tasks or every rollback threw, since
            // failures are only logged, so there is nothing to return.
            if(calPersonCancelCalResponses.size() == 0) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("调用微服务失败，请联系相关人员处理。", "CalCalPersonFormPlugin_0",
                        "swc-hsas-formplugin", new Object[0]));
                return;
            } 
            // The flag is written to the parent's page cache before the data is returned, so the
            // parent can read it while handling the returned responses.
            getView().getParentView().getPageCache().put("invokeOperation", "true");
            getView().returnDataToParent(calPersonCancelCalResponses);
            getView().close();   
        }
    }
    
    private List<Map<String, Object>> invokeCancelCal() {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<Map<String, Object>> calPersonCancelCalResponses = new ArrayList<Map<String, Object>>();
        // One batch number covers all tasks in this call and also forms the cache key used below.
        String batchNum = CalRequestHelper.getBatchNum();
        
        CalRollBackService calRollBackService = null;
        // Each task is rolled back independently and a failure is logged and skipped, so with 3
        // tasks where the second throws, 2 responses are returned.
        for (CalPayRollTask validData : validDatas) {
            Long calPayRollTaskId = validData.getCalPayRollTaskId();
            List<Long> calPersons = validData.getCalPersons();
            try {
                calRollBackService = new CalRollBackService(calPayRollTaskId, calPersons);
                Long recordId = calRollBackService.calRollBack(CANCEL_CAL, batchNum);

                Map<String, Object> calPersonCancelCalResponse = new HashMap<>(5);
                calPersonCancelCalResponse.put("calTaskId", validData.getCalPayRollTaskId());
                calPersonCancelCalResponse.put("calTaskName", validData.getName()); 
                calPersonCancelCalResponse.put("calRecordId", recordId);
                // calCount is the size of the person list sent to the rollback, not a figure taken
                // from the rollback result.
                calPersonCancelCalResponse.put("calCount", validData.getCalPersons().size());
                calPersonCancelCalResponse.put("starttime", SWCDateTimeUtils.format(new Date()));
                calPersonCancelCalResponses.add(calPersonCancelCalResponse);             
            } catch (Exception e) {
                logger.error("CalRollBackService.calRollBack is fail,calTaskId = {}", calPayRollTaskId);
                logger.error("cancelCal error", e);
            }
        }
        // The cache is written even when the response list is empty. The key is formatted with
        // Locale.ROOT so the batch number is inserted the same way under any default locale.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("data", calPersonCancelCalResponses);
        // 传递traceId
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);
        
        return calPersonCancelCalResponses;
    }
}
