/*
 * Shows the progress and then the outcome of a result-cover import, polling counts that are kept
 * in the app cache. initialize hooks up the progress bar, afterBindData starts it and shows the
 * total from the custom parameters, and each onProgress tick recomputes the percentage through
 * updateProgressAndRetLabel. That method sets finished to 1 in the page cache once every row is
 * counted, and beforeClosed checks this flag to reopen the background task of an unfinished
 * import, using the id CalResultCoverImportViewPlugin cached. Buttons let the user download the
 * error file or move the import to the background.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(CalResultCoverImportingPlugin.class);
    private static final String KEY_BTN_ERRORDETAIL = "errordetail";
    private static final String KEY_BTN_VIEWLOG = "viewlog";
    private static final String LABEL_SUCCESSCOUNT = "success";
    /**
     * total is both a label key and the name of the custom parameter that afterBindData reads the
     * initial count from.
     */
    private static final String LABEL_TOTALCOUNT = "total";
    private static final String LABEL_FAILCOUNT = "fail";
    private static final String LABEL_PROCESS = "process";
    private static final String LABEL_TITLE="title";
    private static final String KEY_BTN_BG = "btn_bg";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{KEY_BTN_ERRORDETAIL, KEY_BTN_VIEWLOG, KEY_BTN_BG});
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        int progress = progressEvent.getProgress();
        log.info("onProgress:{}", progress);
        // A tick that reports 100 stops polling and hides the progress controls, including logid
        // and the background button; any other value is replaced by the percentage computed from
        // the cache.
        if (100 == progress) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"logid", "flexpanelap", "flexpanelap2", KEY_BTN_ERRORDETAIL, KEY_BTN_BG});
            bar.stop();
        } else {
            progress = this.updateProgressAndRetLabel(this.getView());
            progressEvent.setProgress(progress);
        }

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        ProgressBar importProgress = this.getControl("progressbarap");
        importProgress.start();
        // Sets invokeOperation to true in the parent view's page cache as soon as this page binds
        // its data.
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"flexpanelap", "flexpanelap2", KEY_BTN_ERRORDETAIL, "btn_know"});
        IFormView view = this.getView();
        Label totallabel = view.getControl(LABEL_TOTALCOUNT);
        Label titlelabel = view.getControl(LABEL_TITLE);
		titlelabel.setText(
				ResManager.loadKDString("导入进度", "CalResultCoverImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
        FormShowParameter params = this.getView().getFormShowParameter();
        // The cast expects the opener to pass total as an Integer.
        int totalCnt = ((Integer)params.getCustomParam(LABEL_TOTALCOUNT)).intValue();
        totallabel.setText(totalCnt + "");
    }

    @Override
    public void click(EventObject evt) {
        // The same import permission as in the upload dialog; without it, neither button does
        // anything.
        boolean canImport = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson",
                "4730fc9f000003ae");
        if (!canImport) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。", "HSASCalTableImportLogPlugin_1",
									"swc-hsas-formplugin", new Object[0]));
        }else {
        	 String controlKey = ((Control)evt.getSource()).getKey();
        	 Long taskId = getTaskId();
             if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            	 
            	 // The error file path is stored under calResultCover_ plus the task id; until it
            	 // is written, the user gets a tip to try again instead of a download.
            	 ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"calResultCover_%s", taskId));
             	 String errFilePath = (String) appCache.get("importErrorFilePath", String.class);
            	 
                 if(StringUtils.isNotBlank(errFilePath)) {
                	this.getView().download(errFilePath);
                 }else {
                	this.getView().showTipNotification(ResManager.loadKDString("生成失败详情文件中，请稍后再试。若长时间无响应，请联系管理员。", "CalResultCoverImportingPlugin_4", "swc-hsas-formplugin", new Object[0])); 
                 }
             }else if(KEY_BTN_BG.equals(controlKey)) {
            	 ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT,"resultcoverimport_bggroud_taskid_%s", taskId));
            	 String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
            	 
            	 // The background task is shown only if an id was cached; either way the labels
            	 // are refreshed once more and the page closes.
            	 if(SWCStringUtils.isNotEmpty(bgTaskId)) {
            		 HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
            	 }
            	 
            	 updateProgressAndRetLabel(this.getView());
            	 this.getView().close();
            	 
             }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	// Only updateProgressAndRetLabel sets finished to 1, once success plus fail equals total;
    	// any other state, including a page closed before the first tick, counts as unfinished.
    	String finished = this.getView().getPageCache().get("finished");
    	Long taskId = getTaskId();
    	if (!SWCStringUtils.equals("1", finished)){
    		ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT,"resultcoverimport_bggroud_taskid_%s", taskId));
        	String bgTaskId = (String) bgAppCache.get("bgTaskId", String.class);
        	if(SWCStringUtils.isNotEmpty(bgTaskId)) {
       		 HRBackgroundTaskHelper.getInstance().showBaskgroundTask(bgTaskId);
       	 	}
        }
    	// Runs whether or not the import finished, calling release on hsas_calpayrolltask for this
    	// task id and the import operation key.
    	PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
    			CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    private int updateProgressAndRetLabel(IFormView view) {
        Label success = view.getControl(LABEL_SUCCESSCOUNT);
        Label total = view.getControl(LABEL_TOTALCOUNT);
        Label fail = view.getControl(LABEL_FAILCOUNT);
        Label process = view.getControl(LABEL_PROCESS);
        Label titlelabel = view.getControl(LABEL_TITLE);
        Long taskId = getTaskId();
        String cacheKey;
        // Cover type "2" reads counts under the resultcoverimport_ key and any other type under
        // prorationcoverimport_, in line with the two titles the upload dialog picks by cover
        // type.
        if(SWCStringUtils.equals("2", getCoverType())) {
        	cacheKey = "resultcoverimport_%s";
        }else {
        	cacheKey = "prorationcoverimport_%s";
        }
        Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(taskId,cacheKey);
        log.info("progressMap:{}", progressMap.toString());
        Integer totalCnt = progressMap.get("totalcount");
        Integer successCnt = progressMap.get("successcount");
        Integer failCnt = progressMap.get("failcount");
        success.setText(successCnt + "");
        total.setText(totalCnt + "");
        fail.setText(failCnt + "");
        int percentage;
        // The import is done when success plus fail equals total; this also holds when all three
        // are zero, so an empty run ends at 100 without dividing by zero.
        if (totalCnt.intValue() == successCnt.intValue() + failCnt.intValue()) {
            // For a finished run: if every row failed, flexpanelap2 is shown; if some failed,
            // flexpanelap is shown; both show the error-detail button. If none failed, only
            // flexpanelap is shown.
            if (failCnt.intValue() > 0) {
                if (totalCnt.equals(failCnt)) {
                    view.setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap3",KEY_BTN_BG});
                    view.setVisible(Boolean.valueOf(true), new String[]{"flexpanelap2", KEY_BTN_ERRORDETAIL});
                } else {
                    view.setVisible(Boolean.valueOf(false), new String[]{"flexpanelap2", "flexpanelap3",KEY_BTN_BG});
                    view.setVisible(Boolean.valueOf(true), new String[]{"flexpanelap", KEY_BTN_ERRORDETAIL});
                }
            } else {
                view.setVisible(Boolean.valueOf(true), new String[]{"flexpanelap"});
                view.setVisible(Boolean.valueOf(false), new String[]{"flexpanelap2", "flexpanelap3", KEY_BTN_BG, KEY_BTN_ERRORDETAIL});
            }

            percentage = 100;
            view.setVisible(Boolean.valueOf(true), new String[]{"btn_know"});
   			titlelabel.setText(
   					ResManager.loadKDString("导入结果", "CalResultCoverImportingPlugin_8", "swc-hsas-formplugin", new Object[0]));
   			// Stored in the page cache so that beforeClosed can tell a completed import from one
   			// still running.
   			view.getPageCache().put("finished","1");
        } else {
   			titlelabel.setText(
   					ResManager.loadKDString("导入进度", "CalResultCoverImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
   			view.setVisible(Boolean.valueOf(false), new String[]{"btn_know"});
        	// Divides processed rows by total to two decimals with rounding mode 1 (round down),
        	// then scales to a whole percent: 7 of 9 gives 0.77 and so 77. Rounding down keeps
        	// this branch below 100, e.g. 99.9 percent shows as 99.
        	percentage = (new BigDecimal(String.valueOf(successCnt.intValue() + failCnt.intValue()))).divide(new BigDecimal(String.valueOf(totalCnt)), 2, 1).multiply(new BigDecimal("100")).intValue();
        }

        process.setText(percentage + "");
		// Passes the same percentage to CalResultCoverHelper for this task's floating progress
		// before returning it to onProgress.
		CalResultCoverHelper.updateImportFloatingProcess(percentage,taskId);
        return percentage;
    }
    
    private Long getTaskId() {
    	FormShowParameter params = this.getView().getFormShowParameter();
        return (Long)params.getCustomParam("taskId");
    }
    
    private String getCoverType() {
    	FormShowParameter params = this.getView().getFormShowParameter();
        return (String)params.getCustomParam("coverType");
    }
}
