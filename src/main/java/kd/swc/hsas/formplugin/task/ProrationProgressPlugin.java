/*
 * Progress dialog for proration. After binding, it shows the task name and the person count passed
 * by the opener and starts the progress bar, which then calls onProgress repeatedly. Each call
 * reads the percentage that the proration job writes into the SWC_CAL application cache, and the
 * bar stops once the value reaches 100.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 执行分段进度界面：展示打开方传入的核算任务（calTaskId）、分段人数（prorationCount）及分段进度
 */
public class ProrationProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBARAP = "progressbarap";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        // Registered here so that the bar reports to onProgress once afterBindData starts it.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = parameter.getCustomParam("calTaskId");
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("name", calTaskId);
        Label taskNameLabel = this.getControl("caltaskname");
        // An unknown or missing task shows an empty name.
        taskNameLabel.setText(calTask == null ? "" : calTask.getString("name"));
        Object prorationCount = parameter.getCustomParam("prorationCount");
        Label countLabel = this.getControl("countlabel");
        // The count fills {0} as given, so 25 gives 共25人.
        countLabel.setText(ResManager.loadKDString("共{0}人", "ProrationProgressPlugin_0", "swc-hsas-formplugin", prorationCount));
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.start();
    }

    /**
     * 分段进度：与分段后台任务读取同一缓存（handle_process_核算任务id）
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long calTaskId = this.getView().getFormShowParameter().getCustomParam("calTaskId");
        Map<String, Object> handleMap = (Map<String, Object>) SWCAppCache.get("SWC_CAL")
                .get(MessageFormat.format("handle_process_{0}", String.valueOf(calTaskId)), Map.class);
        int progress = 0;
        // With no cached map or no process entry, the bar shows 0.
        if (handleMap != null && handleMap.get("process") != null) {
            progress = (Integer) handleMap.get("process");
        }
        // Values above 100 are shown as 100, and stopping the bar ends the polling.
        if (progress >= 100) {
            progress = 100;
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            progressBar.stop();
        }
        progressEvent.setProgress(progress);
    }
}
