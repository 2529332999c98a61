/*
 * Drives an export progress page. On creation it sets the title from the entityName parameter,
 * starts the progress bar and submits SalaryFileExportDataTask to the common export thread pool
 * with the request context, a config built from the show parameters, and this page's id. Each
 * progress tick reads progress, url and a data map of counts from the page cache; this page itself
 * writes only isfinish there. At 100 the bar is held at 99 while the download starts, and the
 * following tick closes the page.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportConfig;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportDataTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 导出进度条页面，1.实时显示导出进度，2.后台线程执行导出
 */
public class SalaryFileExportingPlugin extends AbstractFormPlugin implements ProgresssListener{
    
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";
    private static final String KEY_TOTAL = "total";
    /**
     * Serves both as the key in the cached data map and as the key of the label that displays that
     * count.
     */
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_INITTIPS = "inittips";
    /**
     * Set to "1" once progress reaches 100; the next tick sees it, stops the bar and closes the
     * page.
     */
    private static final String IS_FINISH = "isfinish";
    /**
     * Control whose metadata is updated to reveal the count display once a total is known.
     */
    private static final String KEY_PROGRESSDATAS = "progressdatas";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Label title = this.getControl(KEY_BILLNAME);
        // {0} is filled with the entityName custom parameter.
        String text = ResManager.loadKDString("正在导出{0}，完成后将自动下载", "SalaryFileExportingPlugin_0", "swc-hsas-formplugin", getEntityName());
        title.setText(text);
        // The bar starts before the task is submitted, so ticks begin right away; if submission
        // throws, the bar is stopped and an error is shown.
        this.startBar();
        // 启动导出数据线程
        try {
            SalaryFileExportConfig config = this.getConfig();
            RequestContext requestConext = RequestContext.get();
            // The request context is read here on the request thread and handed to the task that
            // runs on a pool thread.
            SWCThreadPoolFactory.getCommonExportThreadpool().execute(new SalaryFileExportDataTask(requestConext, config, this.getView().getPageId()));
        } catch (Throwable ex) {
            this.stopBar();
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "SalaryFileExportingPlugin_2", "swc-hsas-formplugin"));
        }
    }

    /**
     * Copies four custom parameters unchanged, null ones included, into the config map.
     */
    private SalaryFileExportConfig getConfig() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put("hastaxfileperm", showParameter.getCustomParam("hastaxfileperm"));
        params.put("targetpageid", showParameter.getCustomParam("targetpageid"));
        params.put("isexportall", showParameter.getCustomParam("isexportall"));
        params.put("isimport", showParameter.getCustomParam("isimport"));
        return new SalaryFileExportConfig(params);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        SWCPageCache cache = new SWCPageCache(this.getView());
        String url = cache.get("url", String.class);
        Integer cacheProgress = cache.get("progress", Integer.class);
        // No cached progress yet counts as 0.
        int progress = cacheProgress  == null ? 0 : cacheProgress.intValue();
        boolean isFinish = getFinishFlag();
        // The finish flag is checked before progress, so the tick after isfinish is set closes the
        // page whatever the cached progress is.
        if (isFinish) {
            this.stopBar();
            this.getView().close();
        } else if (progress >= 100) {
            progress = 99;
            cache.put(IS_FINISH, "1");
            // A blank url skips the download, but the page still closes on the next tick.
            if(StringUtils.isNotBlank(url)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }
        }
        e.setProgress(progress);
        // Counts are refreshed on every tick, including the one that closes the page.
        showExportDetails();
    }
    
    private void showExportDetails() {
        SWCPageCache paCache = new SWCPageCache(this.getView());
        // Nothing is shown until a data map appears in the cache.
        Map<String, Object> data = (Map<String, Object>)paCache.get("data", Map.class);
        if(data == null) {
            return;
        }
        Object total = data.get(KEY_TOTAL);
        String totalCount = total == null ? "" : String.valueOf(total);
        // A missing or empty count shows the localized unknown text instead.
        if (SWCStringUtils.isEmpty(totalCount)) {
            totalCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1", "swc-hsas-formplugin");
        }
        Object complete = data.get(KEY_COMPLETE);
        String completeCount = complete == null ? "" : String.valueOf(complete);
        if (SWCStringUtils.isEmpty(completeCount)) {
            completeCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1", "swc-hsas-formplugin");
        }
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);
        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);
        // Once total is present, the initial tips are hidden and progressdatas gets gr set to 1;
        // this repeats on every later tick.
        if(data.containsKey(KEY_TOTAL)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_INITTIPS});
            Map<String, Object> notHidden = new HashMap();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }
    
    
    /**
     * True only when isfinish is exactly "1"; an absent value gives false.
     */
    private boolean getFinishFlag() {
        SWCPageCache cache = new SWCPageCache(this.getView());
        return SWCStringUtils.equals(cache.get(IS_FINISH, String.class), "1");
    }
    
    private String getEntityName() {
        return (String)this.getView().getFormShowParameter().getCustomParam("entityName");
    }
    
    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

}
