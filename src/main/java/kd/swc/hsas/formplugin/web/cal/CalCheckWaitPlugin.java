/*
 * Shows a progress dialog while the calculation check runs in the background, and returns control
 * to the parent page when the check ends. On bind the waitprogress bar starts at 0. Each tick of
 * the bar reads counters kept in the per-user cache SWC_CALCHECK_<userId>, under keys suffixed
 * with the cacheUUID passed in. Progress weights finished calculation checks by 10 and finished
 * certificate checks by 90, then divides by personCount. The dialog returns cacheUUID and
 * isOneCalTaskForTax to the parent and closes when progress reaches 100, when an error message is
 * cached, or when the certificate-failure flag is set. pageRelease removes these cache entries.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 校验金额进度条
 */
public class CalCheckWaitPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(CalCheckWaitPlugin.class);

    /**
     * 绑定事件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registered in initialize so that every tick of this bar reaches onProgress.
        ProgressBar calCheckWaitProcess = this.getControl("waitprogress");
        calCheckWaitProcess.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        int progress = progressEvent.getProgress();
        log.info("onProgress:{}", progress);
        // When the reported progress is 100, the parent receives the result and the dialog closes;
        // the cache query below still runs on the same tick.
        if (100 == progress) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The cacheUUID custom parameter must be present; calling toString on a missing value
            // throws.
            String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
            Boolean isOneCalTaskForTax = (Boolean)formShowParameter.getCustomParam("isOneCalTaskForTax");
            Map<String, Object> backData = new HashMap<>(3);
            backData.put("cacheUUID", cacheUUID);
            backData.put("isOneCalTaskForTax", isOneCalTaskForTax);
            this.getView().returnDataToParent(backData);
            this.getView().close();
        }
        // Only ticks from the waitprogress bar trigger the cache query.
        if (StringUtils.equals(progressKey, "waitprogress")) {
            queryAndSetProgressDetails(progressEvent);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        ProgressBar calCheckWaitProcess = this.getControl("waitprogress");
        // 设置进度条
        calCheckWaitProcess.start();
        calCheckWaitProcess.setPercent(0);
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // Removes the cached error message and the three counter and flag keys for this cacheUUID
        // from the per-user cache.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
        ISWCAppCache errMsgCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        errMsgCache.remove("cal_param");
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String finishCacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        String finishCheckCertCacheKey = String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID);
        String checkCertFailKey = String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID);
        appCache.remove(finishCacheKey);
        appCache.remove(finishCheckCertCacheKey);
        appCache.remove(checkCertFailKey);
    }

    /**
     * 从缓存中获取计算进度，设置进度条
     *
     * @param progressEvent
     */
    private void queryAndSetProgressDetails(ProgressEvent progressEvent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String cacheUUID = formShowParameter.getCustomParam("cacheUUID").toString();
        Boolean isOneCalTaskForTax =
            (Boolean)formShowParameter.getCustomParam("isOneCalTaskForTax");
        // Used as the divisor at the progress step, so it must be a non-zero Integer.
        Integer personCount = (Integer)formShowParameter.getCustomParam("personCount");
        Map<String, Object> backData = new HashMap<>(3);
        backData.put("cacheUUID", cacheUUID);
        backData.put("isOneCalTaskForTax", isOneCalTaskForTax);
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String finishCacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        String finishCheckCertCacheKey = String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID);
        String checkCertFailKey = String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID);
        // Without a parent view, both finish counters are cleared and the method stops without
        // returning any data.
        if (this.getView() == null || this.getView().getParentView() == null) {
            appCache.remove(finishCacheKey);
            appCache.remove(finishCheckCertCacheKey);
            return;
        }

        String parentPageId = this.getView().getParentView().getPageId();
        ISWCAppCache errMsgCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
        String errMsg = errMsgCache.get("cal_param", String.class);
        // A non-empty cached error is returned as errMap {errMsg: message}, with progress forced
        // to 100, and the dialog closes.
        if (SWCStringUtils.isNotEmpty(errMsg)) {
            Map<String,String> errMsgMap=new HashMap<>(1);
            errMsgMap.put("errMsg",errMsg);
            backData.put("errMap",errMsgMap);
            progressEvent.setProgress(100);
            this.getView().returnDataToParent(backData);
            this.getView().close();
            return;
        }

        // The failure flag "1" ends the dialog with the plain back data and no error map.
        if ("1".equals(appCache.get(checkCertFailKey, String.class))) {
            progressEvent.setProgress(100);
            this.getView().returnDataToParent(backData);
            this.getView().close();
            return;
        }
        Integer finishCheckCertCount = appCache.get(finishCheckCertCacheKey, Integer.class);
        Integer finishCount = appCache.get(finishCacheKey, Integer.class);
        // A counter that is missing from the cache counts as 0.
        if (finishCount == null) {
            finishCount = 0;
        }
        if (finishCheckCertCount == null) {
            finishCheckCertCount = 0;
        }
        // Integer division: with 20 persons, 20 finished checks and 10 finished certificates, the
        // result is (200 + 900) / 20 = 55; once both counters reach 20, it is 100.
        int progress = (finishCount * 10 + finishCheckCertCount * 90) / personCount;
        progressEvent.setProgress(progress);
        // Uses >= so that a result above 100 also closes the dialog.
        if (progress >= 100) {
            this.getView().returnDataToParent(backData);
            this.getView().close();
        }

    }

}
